/*
 * Replaces the phone's canvas with a text box that holds a global's value; either command puts the
 * canvas back and activates the previous view. init keeps the Displayable that was current before
 * showing the box, so commandAction can restore it. The frame, paint and input calls do nothing,
 * because the box, not the canvas, is on screen while this view is active.
 */
package com.norbetor.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Edits the global that the design names ("global") in the phone's text box, then goes back to
 * the view it came from. OK stores the text through App.setGlobalValue; Cancel keeps the old one.
 */
public class TextInputView implements IView, CommandListener
{
	static final int MAX_SIZE = 16;

	String global;
	int backTo;
	TextBox box;
	Command ok, cancel;
	Displayable canvas;

	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
	{
		global = config.getAttribute("global");
		backTo = prevViewId;
		// The box opens with the stored value, or empty when there is none, and holds at most
		// MAX_SIZE characters; TextBox refuses initial text longer than its maximum size.
		box = new TextBox(App.getString(config.getAttribute("title")), App.getGlobalValue(global, ""), MAX_SIZE,
				TextField.ANY);
		ok = new Command(App.getString("$ok"), Command.OK, 1);
		cancel = new Command(App.getString("$cancel"), Command.CANCEL, 1);
		box.addCommand(ok);
		box.addCommand(cancel);
		box.setCommandListener(this);
		Display display = Display.getDisplay(App.theApp);
		canvas = display.getCurrent();
		display.setCurrent(box);
	}

	public void commandAction(Command c, Displayable d)
	{
		// Commands arrive from the display's event thread, so this takes the app's lock, the one
		// Harness.waitView reads the view and its queue under; the stored text and the view change
		// are then seen together.
		synchronized (App.theApp)
		{
			if (c == ok)
				App.setGlobalValue(global, box.getString());
			Display.getDisplay(App.theApp).setCurrent(canvas);
			App.activateView(backTo);
		}
	}

	public void close(boolean isTopLevel)
	{
	}

	public void resume()
	{
	}

	public void initPosition(int x, int y, int width, int height)
	{
	}

	public void frame()
	{
	}

	public void paint(Graphics g)
	{
	}

	public void move(int x, int y)
	{
	}

	public void pause()
	{
	}

	public void keyPressed(int keyCode, int action)
	{
	}

	public void keyReleased(int keyCode, int action)
	{
	}

	public void pointerPressed(int x, int y)
	{
	}

	public void pointerReleased(int x, int y)
	{
	}

	public void pointerDragged(int x, int y)
	{
	}
}
