/*
 * Adapts a Grid (here a BubbleGrid) to the IView lifecycle by forwarding frames, painting and key
 * and pointer input to it. On close it publishes the grid's score and group to App global values.
 * The static helpers prepare those globals for a highscore submit or update, signing the score and
 * nickname with an SDBM hash.
 */
package diamond;

import com.exploringxml.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import implementations.BubbleGrid;
import implementations.BubbleLevel;

import javax.microedition.lcdui.Graphics;

public class GridView implements IView {
	private static String HSHASH="ppo992aak";
	public static int HSGROUP=146;
	int x,y,w,h;
	private Grid grid = new BubbleGrid();
	
	
	/**
	 * Copies the rectangle stored by initPosition into the grid, so initPosition must be called
	 * first; systemInit is run before the grid's own init.
	 */
	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {
		grid.x = x;
		grid.y = y;
		grid.h = h;
		grid.w = w;
		
		grid.systemInit();
		grid.init();
	}
	/* (non-Javadoc)
	 * @see com.norbetor.pharo.core.IView#initPosition(int, int, int, int)
	 */
	public void initPosition(int x, int y, int w, int h){
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
	
	public static IView createCustomView(String atr){
		return new BubbleLevel();
	}
	
	public void close(boolean isTopLevel) {
		// The score is read before grid.close, while the grid still holds it.
		App.setGlobalValue("hs.group", "" + HSGROUP);
		App.setGlobalValue("hs.score", "" + grid.getScore());
		grid.close();
	}
	
	public static void initGlobalsForHighscoreSubmit(){
		// Expects hs.score and hs.nickname to be set already, normally by close and elsewhere.
		App.setGlobalValue("hs.hash", "" + calcHashCode(App.getGlobalValueInt("hs.score"), App.getGlobalValue("hs.nickname")));
	}

	public static void initGlobalsForHighscoreUpdate(){
		App.setGlobalValue("hs.group", "" + HSGROUP);
		App.setGlobalValue("hs.score", "");
		App.setGlobalValue("hs.hash", "");
	}

	public void frame() {
		grid.sample();
	}
	
	
	public void move(int x, int y) {
		this.x += x;
		this.y += y;
	}

	public void paint(Graphics g) {
		g.setColor(222,37,163);
		g.fillRect(x,y,w,h);
		grid.paint(g);
		
	}
	
	public void pause() {

	}
	
	public void keyPressed(int keyCode, int gameAction) {
		grid.keyPressed(keyCode, gameAction);
	}

	public void keyReleased(int keyCode, int gameAction) {
		grid.keyReleased(keyCode, gameAction);
	}

	public void pointerDragged(int x, int y) {
		grid.pointerDragged(x, y);
	}

	public void pointerPressed(int x, int y) {
		grid.pointerPressed(x, y);

	}

	public void pointerReleased(int x, int y) {
		grid.pointerReleased(x, y);

	}

	public void resume() {

	}
	
	/**
	 * SDBM update: each step computes c + hash*64 + hash*65536 - hash, that is hash*65599 + c,
	 * wrapping on int overflow. For "ab", 97*65599 + 98 = 6363201. The final mask clears the sign
	 * bit so the result is never negative.
	 */
	private static long SDBMHash(String key) {
		   int i;
		   int hash = 0;

		   for (i = 0; i < key.length(); i++)
		      hash = (int)key.charAt(i) + (hash << 6) + (hash << 16) - hash;

		   return hash & 0x7FFFFFFF;
	}
	
	private static String calcHashCode(int hs, String name){
		// A null name becomes the text "null" through string concatenation.
		long hash = SDBMHash(HSHASH + hs + name);
		return "" + hash;
	}
}
