/*
 * Shows the screen between levels. It draws either a rotating tip image or the level title, then
 * the score, next-level and to-clear values read from App globals. A "Game Saved!" message appears
 * below them. frame counts frames to swap the tip and title every FRAMES frames, and it hides the
 * saved message at the first swap. Each init advances a static tip index, so each time the screen
 * opens it shows the next tip.
 */
package implementations;

import com.exploringxml.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import diamond.Grid;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AirplaneLevel implements IView {

	// help
	static int tip = 0;
	Image imgTip;
	int flipCounter;
	static final int FRAMES = 60;
	boolean showTip;
	static final int NR_OF_TIPS = 5; 

	Image imgLC;
	Image imgNextLevel;
	Image imgToClear;
	Image imgScore;
	Image imgNumbox;

	String s_msg = "Game Saved!";
	int YMSG = 3;
	boolean showSaved;
	int vh;

	public void close(boolean isTopLevel) {	
	}

	public void frame() {
		// With FRAMES at 60, the tip and title swap every 60 calls; the saved message is cleared
		// at the first swap and never set again until the next init.
		if (flipCounter >= FRAMES) {
			showTip = !showTip;
			flipCounter =0;
			showSaved = false; 
		}
		flipCounter++;
	}

	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {
		// Loads the image for the current index before it is incremented, so the first init shows
		// tip0.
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
		if (tip >= NR_OF_TIPS) {
			tip = 0;
		}
	}

	public void initPosition(int x, int y, int w, int h) {
		vh = h;
	}

	public void keyPressed(int keyCode, int gameAction) {
	}

	public void keyReleased(int keyCode, int gameAction) {
	}

	public void move(int x, int y) {
	}
	
	/**
	 * Draws a centred label with a number box beneath it and returns the y just below the box. For
	 * example, with y = 0, a label 20 high and a box 30 high, the box starts at 20, the number is
	 * centred at 35 and 50 is returned.
	 */
	int drawNameVal(Graphics g, Image nm, int y, int val){
		g.drawImage(nm, App.DISPLAYWIDTH >> 1, y, Graphics.HCENTER | Graphics.TOP);
		y += nm.getHeight();
		g.drawImage(imgNumbox, App.DISPLAYWIDTH >> 1, y , Graphics.HCENTER | Graphics.TOP);
		Grid.setNumberStyle("green");
		Grid.drawNumber(g, val, App.DISPLAYWIDTH >> 1, y + (imgNumbox.getHeight() >> 1), 96);
		Grid.setNumberStyleDefault();
		return y + imgNumbox.getHeight();
	}

	public void paint(Graphics g) {
		
		int y = 0;
		
		if(showTip){
			g.drawImage(imgTip, 0, y, Graphics.TOP | Graphics.LEFT);
			y += imgTip.getHeight();
		}else{
			g.drawImage(imgLC, 0, y, Graphics.TOP | Graphics.LEFT);
			y += imgLC.getHeight();
		}		
		

		y = drawNameVal(g, imgScore, y, App.getGlobalValueInt("level.score"));
		y = drawNameVal(g, imgNextLevel, y, App.getGlobalValueInt("level.next"));
		y = drawNameVal(g, imgToClear, y, App.getGlobalValueInt("level.clear"));

		// The message is placed directly under the last box, wherever the stacked images end.
		YMSG = y;

		if(showSaved) {
			g.setFont(App.getFont("$bold"));
			g.setColor(0);
			// Four black copies offset diagonally by one pixel form an outline behind the centred
			// text drawn last.
			g.drawString(s_msg, (App.DISPLAYWIDTH >> 1) - 1, YMSG - 1, Graphics.HCENTER | Graphics.TOP);
			g.drawString(s_msg, (App.DISPLAYWIDTH >> 1) + 1, YMSG + 1, Graphics.HCENTER | Graphics.TOP);
			g.drawString(s_msg, (App.DISPLAYWIDTH >> 1) - 1, YMSG + 1, Graphics.HCENTER | Graphics.TOP);
			g.drawString(s_msg, (App.DISPLAYWIDTH >> 1) + 1, YMSG - 1, Graphics.HCENTER | Graphics.TOP); 
			// setColor(int) ignores the top byte, so 0xFFFFFFFF gives white, with grey used while
			// App reports flashing.
			if(App.isFlashed())
				g.setColor(196,196,196);
			else 
				g.setColor(0xFFFFFFFF);
			g.drawString(s_msg, (App.DISPLAYWIDTH >> 1), YMSG, Graphics.HCENTER | Graphics.TOP);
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
