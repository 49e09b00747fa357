/*
 * Shows a level summary screen: a title image, then three labelled number boxes for the score and
 * the "level.next" and "level.clear" global values, stacked down the middle. init loads the images
 * and turns on a "Game Saved!" message, paint lays everything out top to bottom, and frame counts
 * frames so the message shows only briefly.
 */
package implementations;

import com.exploringxml.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import diamond.Grid;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GemsLevel implements IView 
{
	Image imgScore;
	Image imgLC;
	Image imgTip;
	Image imgNextLevel;
	Image imgToClear;
	Image imgNumbox;
	static final int FRAMES = 60;
	static final int NR_OF_TIPS = 5;
	int flipCounter;
	boolean showSaved;
	String s_msg = "Game Saved!";
	int YMSG = 3;
		
	public void close(boolean isTopLevel) {
	}

	/**
	 * The message stays on for the first 60 frames after init; on the next call the counter
	 * reaches FRAMES, resets and turns it off for good.
	 */
	public void frame() {
		
		if (flipCounter >= FRAMES)
		{
			flipCounter = 0;
			showSaved = false;
		}
		flipCounter ++;
	}

	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {
		imgLC = App.loadImage("/level_title.png");
		imgNextLevel = App.loadImage("/nextlevel.png");
		imgToClear = App.loadImage("/clearplanes.png");
		imgScore = App.loadImage("/score.png");
		imgNumbox = App.loadImage("/numbox.png");
		flipCounter = 0;
		showSaved = true;
	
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
	 * Draws the label image centred at y, then the number box just under it, with the value drawn
	 * at the box's vertical midpoint. Returns the y just below the box, e.g. y=50, label height
	 * 20, box height 30 gives 100.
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
		
		g.drawImage(imgLC, 0,y, Graphics.TOP | Graphics.LEFT);
		y+= imgLC.getHeight();

		y = drawNameVal(g, imgScore, y,  App.getGlobalValueInt("level.score"));
		y = drawNameVal(g, imgNextLevel, y,  App.getGlobalValueInt("level.next"));
		y = drawNameVal(g, imgToClear, y,  App.getGlobalValueInt("level.clear"));

		// Set on every paint, so the message sits just below the last box and the initial value of
		// 3 is never drawn with.
		YMSG = y;
		

		if (showSaved)
		{
			// The four black copies, each one pixel off diagonally, form an outline behind the
			// centred copy drawn last.
			g.setFont(App.getFont("$header"));
			g.setColor(0x000000);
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
