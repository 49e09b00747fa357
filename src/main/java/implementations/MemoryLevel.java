/*
 * Shows a level summary screen like the gems one, but the header swaps every 60 frames between a
 * hint image and the title image. The hint index is static, so each init shows the next of five
 * hints across all instances and wraps back to the first. paint stacks the header and three
 * labelled number boxes, then the "Game Saved!" message for the first 60 frames after init.
 */
package implementations;

import com.exploringxml.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import diamond.Grid;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MemoryLevel implements IView 
{
	Image imgLC;
	Image imgTip;
	Image imgScore;
	Image imgNextLevel;
	Image imgToClear;
	Image imgNumbox;
	static final int FRAMES = 60;
	static final int NR_OF_TIPS = 5;
	/**
	 * Shared across every MemoryLevel, so the hint advances even when a new view object is made.
	 */
	static int tip = 0;
	int flipCounter;
	boolean showTip;
	boolean showSaved;
	String s_msg = "Game Saved!";
	int YMSG = 3;
		
	public void close(boolean isTopLevel) {
	}

	public void frame() {
		
		// On each 61st call the header flips and the counter restarts at 1, so each header shows
		// for 60 frames; the saved message goes away at the first flip.
		if (flipCounter >= FRAMES)
		{
			showTip = !showTip;
			flipCounter = 0;
			showSaved = false;
		}
		flipCounter ++;
	}

	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {
		// Loads the hint for the current index before it moves on: with tip at 4 it loads tip4 and
		// the index wraps to 0.
		imgTip = App.loadImage("/tip" + tip + ".png");
		imgLC = App.loadImage("/level_title.png");
		imgNextLevel = App.loadImage("/nextlevel.png");
		imgToClear = App.loadImage("/clearplanes.png");
		imgScore = App.loadImage("/score.png");
		imgNumbox = App.loadImage("/numbox.png");
		flipCounter = 0;
		showTip = true;
		showSaved = true;
		tip++;
		if (tip >= NR_OF_TIPS)
			tip = 0;
	}

	public void initPosition(int x, int y, int width, int height) {
	}

	public void keyPressed(int key, int action) {

	}

	public void keyReleased(int key, int action) {
	}

	public void move(int x, int y) {
	}
	/**
	 * Returns the y under the number box; the value is centred on the box's vertical midpoint.
	 */
	int drawNameVal(Graphics g, Image nm, int y, int val)
	{
		g.drawImage(nm, App.DISPLAYWIDTH >> 1,  y, Graphics.HCENTER | Graphics.TOP );
		y += nm.getHeight();
		g.drawImage(imgNumbox,  App.DISPLAYWIDTH >> 1,  y, Graphics.HCENTER | Graphics.TOP );
		Grid.setNumberStyle("green"); 
		Grid.drawNumber(g,  val,   App.DISPLAYWIDTH >> 1, (imgNumbox.getHeight() >> 1) +  y, 96  );
		Grid.setNumberStyleDefault();
		return y + imgNumbox.getHeight();
	}
	
	public void paint(Graphics g) {
		
		int y = 0;
		if (showTip)
		{
			g.drawImage(imgTip, 0, y, Graphics.TOP | Graphics.LEFT);
			// The boxes start below whichever header is shown, so if the two images differ in
			// height the boxes shift when the header flips.
			y+=imgTip.getHeight();
		}
		else
		{
			g.drawImage(imgLC, 0,y, Graphics.TOP | Graphics.LEFT);
			y+= imgLC.getHeight();
		}

		y = drawNameVal(g, imgScore, y,  App.getGlobalValueInt("level.score"));
		y = drawNameVal(g, imgNextLevel, y,  App.getGlobalValueInt("level.next"));
		y = drawNameVal(g, imgToClear, y,  App.getGlobalValueInt("level.clear"));

		// Set each paint, so the message follows the bottom of the last box.
		YMSG = y;
		

		if (showSaved)
		{
			g.setFont(App.getFont("$header"));
			g.setColor(0x000000);
			// Black copies offset by one pixel in each diagonal outline the final copy.
			g.drawString(s_msg, (App.DISPLAYWIDTH >> 1) - 1, YMSG -1, Graphics.HCENTER | Graphics.TOP);
			g.drawString(s_msg, (App.DISPLAYWIDTH >> 1) + 1, YMSG +1, Graphics.HCENTER | Graphics.TOP);
			g.drawString(s_msg, (App.DISPLAYWIDTH >> 1) - 1, YMSG +1, Graphics.HCENTER | Graphics.TOP);
			g.drawString(s_msg, (App.DISPLAYWIDTH >> 1) + 1, YMSG -1, Graphics.HCENTER | Graphics.TOP);
			if (App.isFlashed())
				g.setColor(196, 196, 196);
			else
				g.setColor(-1);
			g.drawString(s_msg, App.DISPLAYWIDTH >> 1, YMSG, Graphics.HCENTER | Graphics.TOP);
		}
	

	}

	public void pause() {
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	public void resume() {
	}
}
