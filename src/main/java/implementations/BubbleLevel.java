/*
 * A screen shown between levels that stacks three labelled numbers, taken from the global values
 * level.score, level.next and level.clear, down the display. Below them it shows a flashing
 * outlined "Game Saved!" message. frame() counts frames and hides the message once FRAMES frames
 * have passed since init. The input and lifecycle methods are left empty.
 */
package implementations;

import com.exploringxml.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import diamond.Grid;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BubbleLevel implements IView
{
	final static int FRAMES = 60;
	final static int NR_OF_TIPS = 5;
	int flipCounter;
	Image imgLC, imgNextLevel, imgToClear, imgScore, imgNumbox, imgTip;
	String s_msg = "Game Saved!";
	int	YMSG = 3;
	boolean showSaved;

	public void close(boolean isTopLevel)
	{
	}
	/**
	 * showSaved is set true only by init, so the message is visible for the first 60 frames; after
	 * that the counter just cycles.
	 */
	public void frame()
	{
		if (flipCounter >= FRAMES)
		{
			flipCounter = 0;
			showSaved = false;
		}
		flipCounter++;
		
		
	}
	
	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
	{
		imgLC 		= App.loadImage("/level_title.png");
		imgNextLevel 	= App.loadImage("/nextlevel.png");
		imgToClear 		= App.loadImage("/clearplanes.png");
		imgScore 	= App.loadImage("/score.png");

		imgNumbox = App.loadImage("/numbox.png");

		flipCounter = 0;
		showSaved = true;
	}

	public void initPosition(int x, int y, int width, int height)
	{		
	}

	public void keyPressed(int key, int action)
	{		
	}

	public void keyReleased(int key, int action)
	{		
	}

	public void move(int x, int y)
	{		
	}
	
	/**
	 * Draws the label, then the number box beneath it with the value centred in the box. It
	 * returns the y just below the box so that calls can be chained. Example: start y 40, label 20
	 * high and box 30 high put the box at 60 and the number centre at 75, and it returns 90.
	 */
	int drawNameVal(Graphics g, Image nm, int y, int val)
	{
		g.drawImage(nm, App.DISPLAYWIDTH >> 1, y, Graphics.HCENTER | Graphics.TOP);
		y += nm.getHeight();
		g.drawImage(imgNumbox, App.DISPLAYWIDTH >> 1, y, Graphics.HCENTER | Graphics.TOP);
		Grid.setNumberStyle("green");
		Grid.drawNumber(g, val, App.DISPLAYWIDTH >> 1, (imgNumbox.getHeight() >> 1) + y, 96);
		Grid.setNumberStyleDefault();
		
		return y + imgNumbox.getHeight();
	}

	public void paint(Graphics g)
	{
		int y = 0;
		g.drawImage(imgLC, 0, y, Graphics.LEFT | Graphics.TOP);
		y += imgLC.getHeight();
		
		y = drawNameVal(g, imgScore, y, App.getGlobalValueInt("level.score"));
		y = drawNameVal(g, imgNextLevel, y, App.getGlobalValueInt("level.next"));
		y = drawNameVal(g, imgToClear, y, App.getGlobalValueInt("level.clear"));
		
		// The message sits just below the last number box.
		YMSG = y;
		if (showSaved)
		{
			g.setFont(App.getFont("$header"));
			// dark outline around the message
			g.setColor(0);
			g.drawString(s_msg, (App.DISPLAYWIDTH >> 1) - 1, YMSG - 1, Graphics.HCENTER | Graphics.TOP);
			g.drawString(s_msg, (App.DISPLAYWIDTH >> 1) + 1, YMSG + 1, Graphics.HCENTER | Graphics.TOP);
			g.drawString(s_msg, (App.DISPLAYWIDTH >> 1) - 1, YMSG + 1, Graphics.HCENTER | Graphics.TOP);
			g.drawString(s_msg, (App.DISPLAYWIDTH >> 1) + 1, YMSG - 1, Graphics.HCENTER | Graphics.TOP);
			if (App.isFlashed())
				g.setColor(196, 196, 196);
			else
				g.setColor(-1);
			g.drawString(s_msg, App.DISPLAYWIDTH >> 1, YMSG, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public void pause()
	{		
	}

	public void pointerDragged(int x, int y)
	{		
	}

	public void pointerPressed(int x, int y)
	{		
	}

	public void pointerReleased(int x, int y)
	{		
	}

	public void resume()
	{		
	}
}
