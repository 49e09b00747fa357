/*
 * Order of use: clearRecords, startServers, start and toMainMenu, then stop and stopServers. The
 * servers live in static fields, and every other helper reaches the game through the static
 * App.theApp; its view and pending queue are read under that object's lock. key, tap and choose
 * sleep after sending input so the game can act on it.
 */
package com.norbetor.pharo.core;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import server.AdServer;
import server.HighscoreServer;

/**
 * Runs the game as the phone does: MicroEmulator's headless device starts MIDletEntry with file
 * records under target/home, beside the ad and highscore stand-ins on the design's ports. Input
 * goes in through the emulator's display, like key presses and taps.
 */
public class Harness
{
	public static AdServer ads;
	public static HighscoreServer highscores;

	public static void startServers(String approve, int mode) throws Exception
	{
		// Both servers use their default ports; the ad server answers from the files under
		// stubs/server/ads, with approve and mode passed on to it.
		ads = new AdServer(AdServer.DEFAULT_PORT, "stubs/server/ads", approve, mode);
		ads.start();
		highscores = new HighscoreServer(HighscoreServer.DEFAULT_PORT, HighscoreServer.DEFAULT_SALT);
		highscores.start();
	}

	public static void stopServers()
	{
		if (ads != null)
			ads.stop();
		if (highscores != null)
			highscores.stop();
		// Clearing the fields makes a second call, or one after a run without servers, do nothing.
		ads = null;
		highscores = null;
	}

	/** Deletes the saved records, as on a new phone. */
	public static void clearRecords()
	{
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File f)
	{
		// Children go first because File.delete fails on a directory that still has entries;
		// listFiles gives null for a plain or missing file, which ends the recursion.
		File[] list = f.listFiles();
		for (int i = 0; list != null && i < list.length; i++)
			delete(list[i]);
		f.delete();
	}

	/** Starts the MIDlet and waits for its first view. */
	public static App start() throws Exception
	{
		// Cleared first so that waitView can't accept the previous run's app, which still holds
		// its last view id.
		App.theApp = null;
		// The MIDlet is loaded by the system class loader, so its App statics are the same ones
		// these helpers read.
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "480", "800", "--rms", "file",
				"--appclassloader", "system", "MIDletEntry" });
		waitView(App.getGlobalValueInt("view.splash"));
		// the emulator shows the canvas from its own event thread, and keys go to what it shows
		for (int i = 0; i < 250 && display().getCurrent() != field(App.theApp, "canvas"); i++)
			Thread.sleep(20);
		return App.theApp;
	}

	/** Ends the MIDlet as the phone does, and waits for its frame loop to stop. */
	public static void stop() throws Exception
	{
		App app = App.theApp;
		Thread loop = app == null ? null : app.loop;
		// No app, or no frame loop, means the MIDlet has already ended, as it does after the exit
		// path.
		if (loop == null)
			return;
		MIDletBridge.getMIDletAccess(app).destroyApp(true);
		// Waits at most 10 seconds and doesn't fail if the loop is still running.
		loop.join(10000);
	}

	/** Waits until a frame ends on the view, with no view change queued. */
	public static void waitView(int id) throws Exception
	{
		for (int i = 0; i < 500; i++)
		{
			App app = App.theApp;
			if (app != null)
			{
				synchronized (app)
				{
					// An empty pending queue means the view id won't change on the next frame. 500
					// tries at 20 ms give 10 seconds, and -9 in the message means no app.
					if (app.viewId == id && app.pending.size() == 0)
						return;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("view " + id + " not reached, at " + (App.theApp == null ? -9 : App.theApp.viewId));
	}

	public static void waitView(String global) throws Exception
	{
		waitView(App.getGlobalValueInt(global));
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(App.theApp).getDisplayAccess();
	}

	/** Presses and releases a key; a game action (Canvas.UP, FIRE ...) or a key code below 0. */
	public static void key(int gameActionOrCode) throws Exception
	{
		// Negative values go to the display unchanged; other values are game actions, which the
		// canvas turns into this device's key code.
		int code = gameActionOrCode < 0 ? gameActionOrCode : ((Canvas) field(App.theApp, "canvas")).getKeyCode(gameActionOrCode);
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(100);
	}

	public static void tap(int x, int y) throws Exception
	{
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		Thread.sleep(100);
	}

	/** From the first view through the ad to the main menu. */
	public static void toMainMenu() throws Exception
	{
		key(Canvas.FIRE);
		waitView("view.ad");
		key(App.LSK);
		waitView("view.main");
	}

	/** Taps the shown menu item with the given label. */
	public static void choose(String label) throws Exception
	{
		for (int i = 0; i < App.theApp.views.size(); i++)
		{
			Object v = view(i);
			if (label.equals(field(v, "label")))
			{
				int top = ((Integer) field(v, "top")).intValue();
				// The first view whose label field matches is tapped 10 pixels in from its left
				// edge and halfway down.
				tap(((Integer) field(v, "x")).intValue() + 10, top + ((Integer) field(v, "h")).intValue() / 2);
				return;
			}
		}
		throw new AssertionError("no item " + label);
	}

	/** A field of an object, declared in its class or a superclass. */
	public static Object field(Object o, String name) throws Exception
	{
		for (Class c = o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch (NoSuchFieldException ex)
			{
			}
		}
		// null when no class up the chain declares the field, so a view without a label never
		// matches in choose.
		return null;
	}

	/** The views of the current screen, the top-level one first. */
	public static IView view(int i)
	{
		return (IView) App.theApp.views.elementAt(i);
	}
}
