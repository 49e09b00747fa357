/*
 * App calls initPosition, then init once every view of the screen exists, then frame, paint and
 * the input methods, all under App's lock, and close when the screen is left; isTopLevel is true
 * only for the view of the screen node itself.
 */
package com.norbetor.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Graphics;

/**
 * A view of a screen. App creates the views that the design names for a screen, positions them,
 * inits them, then hands them every frame, paint, key and pointer event until the screen closes.
 */
public interface IView
{
	/** Called before the view is shown; config is the view's node in the design. */
	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel);
	public void initPosition(int x, int y, int width, int height);
	/** Called when the screen is left. */
	public void close(boolean isTopLevel);
	public void frame();
	public void paint(Graphics g);
	public void move(int x, int y);
	public void pause();
	public void resume();
	/** action: 19 up, 20 down, 21 left, 22 right, 23 fire, 0 for other keys */
	public void keyPressed(int keyCode, int action);
	public void keyReleased(int keyCode, int action);
	public void pointerPressed(int x, int y);
	public void pointerReleased(int x, int y);
	public void pointerDragged(int x, int y);
}
