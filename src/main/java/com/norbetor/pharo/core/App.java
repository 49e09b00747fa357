/*
 * Runs the whole MIDlet: startApp reads /design.xml into global values, fonts, sound nodes and
 * screen nodes, then queues the splash view and starts a thread that calls step about every 40 ms
 * under the App lock. A view change asked for with activateView waits in the pending queue until
 * step, which closes the old screen's views and builds new ones through onCreateView from the
 * screen node and its children, with the screen node's view first and top-level. Canvas events go
 * through keyEvent and pointerEvent, which hold the same lock, to the open menu, to a soft-key
 * target or to every view. Static helpers serve the views with global values, images, fonts,
 * sounds, record storage and clipping.
 */
package com.norbetor.pharo.core;

import com.belmetix.mobile.sdk.AdManagerFactory;
import com.belmetix.mobile.sdk.IAdManager;
import com.exploringxml.xml.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine. It reads the design (/design.xml: global values, fonts, sounds and screens), keeps
 * the global values, builds each screen's views by name through onCreateView, and runs them in a
 * frame loop on a full-screen canvas with a soft-key bar at the bottom.
 */
public class App extends MIDlet implements Runnable
{
	/**
	 * Set on the first start; the static helpers that reach the instance need startApp to have
	 * run.
	 */
	public static App theApp;
	public static String APPID = "Bubble";
	public static int DISPLAYWIDTH;
	public static int DISPLAYHEIGHT;
	/** DISPLAYHEIGHT less the soft-key bar */
	public static int VIEWHEIGHT;

	public static final int LSK = -6;
	public static final int RSK = -7;
	public static final int SYSTEMVIEW_NONE = 0;
	public static final int SYSTEMVIEW_EXIT = -1;

	/**
	 * Target length of one frame: run sleeps whatever is left of it, but at least 5 ms, so a 32 ms
	 * step sleeps 8 ms and a 50 ms step sleeps 5.
	 */
	static final int FRAME_MS = 40;
	static final int SCROLL_ICON_SIZE = 16;
	static final String SETTINGS_RECORD = "sys_settings";

	public IAdManager adManager;

	/**
	 * Global values by name; the design's value nodes fill it, and views share their state through
	 * it.
	 */
	private static Hashtable globals = new Hashtable();
	private static Hashtable fonts = new Hashtable();
	/**
	 * Each entry holds the sound's design node until its first play replaces it with a player.
	 */
	private static Hashtable sounds = new Hashtable();
	private static Hashtable screens = new Hashtable();
	private static Hashtable images = new Hashtable();
	private static Random random = new Random();
	/**
	 * Stack of pushed clip rectangles, each stored already intersected with the one below it.
	 */
	private static Vector clips = new Vector();
	private static boolean firstLaunch;

	private Canvas canvas;
	private Image buffer;
	/**
	 * The frame thread keeps running while this field points at it; setting it to null ends run
	 * after the current frame.
	 */
	Thread loop;
	private boolean started;
	private boolean autoResume;
	private Menu menu;
	/**
	 * Views of the current screen, index-aligned with nodes: views[i] was built from nodes[i], and
	 * index 0 belongs to the screen node itself.
	 */
	Vector views = new Vector();
	private Vector nodes = new Vector();
	/**
	 * View ids queued by activateView, applied in order at the start of the next frame.
	 */
	Vector pending = new Vector();
	int viewId = SYSTEMVIEW_NONE;
	private String sk1, sk2;
	/**
	 * View that a soft key activates instead of reaching the views; SYSTEMVIEW_NONE lets the key
	 * through to them.
	 */
	private int sk1Target = SYSTEMVIEW_NONE;
	private int sk2Target = SYSTEMVIEW_NONE;

	protected void startApp()
	{
		// A second startApp follows a pause; the screen is kept and only shown is called.
		if (started)
		{
			shown();
			return;
		}
		started = true;
		theApp = this;
		// A phone may keep the classes of a MIDlet that ended, so a start begins from the design.
		globals.clear();
		readDesign();
		menu = new Menu();
		canvas = new Screen();
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		DISPLAYWIDTH = canvas.getWidth();
		DISPLAYHEIGHT = canvas.getHeight();
		// The soft-key bar is the $sk font's height plus 4 pixels; views get everything above it.
		VIEWHEIGHT = DISPLAYHEIGHT - getFont("$sk").getHeight() - 4;
		buffer = Image.createImage(DISPLAYWIDTH, DISPLAYHEIGHT);
		adManager = AdManagerFactory.createInstance(this);
		// Canvas events take the same lock, so they wait until the settings and the first view
		// request are in place.
		synchronized (this)
		{
			// Read before loadSystemSettings, so isFirstLaunch tells whether any settings record
			// existed at this start.
			firstLaunch = loadData(SETTINGS_RECORD) == null;
			onStart();
			// Applied after onStart, so a handler that saves other settings too finds them loaded.
			loadSystemSettings();
			activateView(getGlobalValueInt("view.splash"));
		}
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp()
	{
		hidden();
	}

	/** The phone ends the MIDlet: the views close, as when they are left. */
	protected synchronized void destroyApp(boolean unconditional)
	{
		closeViews();
		loop = null;
	}

	/** Called once at start, after the design is read and before the first view. */
	public void onStart()
	{
	}

	/**
	 * Sorts the top-level design nodes by tag; any failure, such as a missing file or a bad number
	 * in a font, stops the start with a RuntimeException. Values are stored without
	 * onSetGlobalValue, and screens are keyed by their id attribute as a string, which
	 * onViewChange looks up with "" + view.
	 */
	private void readDesign()
	{
		try
		{
			InputStream in = getClass().getResourceAsStream("/design.xml");
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			int c;
			// Collects every byte first so the whole file is decoded as UTF-8 in one go.
			while ((c = in.read()) >= 0)
				bout.write(c);
			in.close();
			Vector items = Node.parse(new String(bout.toByteArray(), "UTF-8")).getChildren();
			for (int i = 0; i < items.size(); i++)
			{
				Node n = (Node) items.elementAt(i);
				String name = n.getAttribute("name");
				if (n.getName().equals("value"))
					setGlobalValue(name, n.getAttribute("value"), false);
				else if (n.getName().equals("font"))
					fonts.put(name, Font.getFont(Integer.parseInt(n.getAttribute("face")),
							Integer.parseInt(n.getAttribute("style")), Integer.parseInt(n.getAttribute("size"))));
				else if (n.getName().equals("sound"))
					sounds.put(name, n);
				else if (n.getName().equals("view"))
					screens.put(n.getAttribute("id"), n);
			}
		}
		catch (Exception ex)
		{
			throw new RuntimeException("design.xml: " + ex);
		}
	}

	// ------------------------------------------------------------------ global values

	public static String getGlobalValue(String name)
	{
		return (String) globals.get(name);
	}

	public static String getGlobalValue(String name, String def)
	{
		String value = getGlobalValue(name);
		return value != null ? value : def;
	}

	public static int getGlobalValueInt(String name)
	{
		return getGlobalValueInt(name, 0);
	}

	/**
	 * Trims and parses the value; a missing name, a null name (Hashtable rejects it) or a value
	 * that isn't an integer all give def.
	 */
	public static int getGlobalValueInt(String name, int def)
	{
		try
		{
			return Integer.parseInt(getGlobalValue(name).trim());
		}
		catch (Exception ex)
		{
			return def;
		}
	}

	/** Sets a global value through onSetGlobalValue. */
	public static void setGlobalValue(String name, String value)
	{
		setGlobalValue(name, value, true);
	}

	/**
	 * With notify the value goes to onSetGlobalValue, which a subclass may override, and is stored
	 * only when that reaches the non-notifying branch; null removes the name, since Hashtable
	 * can't hold null.
	 */
	public static void setGlobalValue(String name, String value, boolean notify)
	{
		if (notify)
			theApp.onSetGlobalValue(name, value);
		else if (value == null)
			globals.remove(name);
		else
			globals.put(name, value);
	}

	/** Stores the value; subclasses that react to a value call this to keep it. */
	protected void onSetGlobalValue(String name, String value)
	{
		setGlobalValue(name, value, false);
	}

	/** Reads name:value lines, as the servers answer, into global values. */
	public static void loadGlobalValuesFromString(String text)
	{
		Hashtable values = parseValues(text);
		for (Enumeration e = values.keys(); e.hasMoreElements();)
		{
			String name = (String) e.nextElement();
			setGlobalValue(name, (String) values.get(name));
		}
	}

	/** Splits name:value lines at their first colon. */
	static Hashtable parseValues(String text)
	{
		// For example "a: 1\nb:x:y\n:z" gives a=1 and b=x:y; a line with no colon, or one that
		// starts with a colon, is skipped, trim drops a trailing carriage return, and a later
		// duplicate name replaces the earlier one.
		Hashtable values = new Hashtable();
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end);
			int colon = line.indexOf(':');
			if (colon > 0)
				values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			start = end + 1;
		}
		return values;
	}

	// ------------------------------------------------------------------ views

	/** Changes to the view with the given id on the next frame; SYSTEMVIEW_EXIT ends the MIDlet. */
	public static void activateView(int id)
	{
		// Only queues the id, so a view may call this from its own handlers without being closed
		// while they run.
		theApp.pending.addElement(new Integer(id));
	}

	/**
	 * Closes the views of the current screen and builds, positions and inits the views that the
	 * design gives for the new one.
	 */
	protected void onViewChange(int view, int prevView)
	{
		if (view == SYSTEMVIEW_EXIT)
		{
			closeViews();
			loop = null;
			notifyDestroyed();
			return;
		}
		Node screen = (Node) screens.get("" + view);
		// An id with no screen in the design is ignored, and the current screen stays.
		if (screen == null)
			return;
		closeViews();
		menu.hide();
		viewId = view;
		sk1 = screen.getAttribute("sk1");
		sk2 = screen.getAttribute("sk2");
		// The target attributes name globals that hold view ids; a missing attribute leaves that
		// key going to the views.
		sk1Target = getGlobalValueInt(screen.getAttribute("sk1-target"), SYSTEMVIEW_NONE);
		sk2Target = getGlobalValueInt(screen.getAttribute("sk2-target"), SYSTEMVIEW_NONE);
		nodes.addElement(screen);
		Vector children = screen.getChildren();
		for (int i = 0; i < children.size(); i++)
			nodes.addElement(children.elementAt(i));
		// Creation and init run in two passes, both in node order, so inits see the views in
		// design order; a missing w or h becomes the display width or the height above the
		// soft-key bar.
		for (int i = 0; i < nodes.size(); i++)
		{
			Node n = (Node) nodes.elementAt(i);
			IView v = onCreateView(n.getAttribute("type"));
			v.initPosition(designInt(n, "x", 0), designInt(n, "y", 0), designInt(n, "w", DISPLAYWIDTH),
					designInt(n, "h", VIEWHEIGHT));
			views.addElement(v);
		}
		for (int i = 0; i < views.size(); i++)
			((IView) views.elementAt(i)).init(view, prevView, (Node) nodes.elementAt(i), i == 0);
	}

	/** A position in the design is a number or the name of a global value. */
	private static int designInt(Node n, String attr, int def)
	{
		// For example "120" gives 120, while "sz-ad-y" gives that global as an int, and a global
		// that is missing or not a number gives def.
		String value = n.getAttribute(attr);
		if (value == null)
			return def;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException ex)
		{
			return getGlobalValueInt(value, def);
		}
	}

	/**
	 * Only the first view is told it is top-level; clearing nodes as well lets the next screen
	 * start empty.
	 */
	private void closeViews()
	{
		for (int i = 0; i < views.size(); i++)
			((IView) views.elementAt(i)).close(i == 0);
		views.removeAllElements();
		nodes.removeAllElements();
	}

	/** Creates the engine's own views; null for names it doesn't know. */
	public IView onCreateView(String name)
	{
		if (name.equals("pharo.highscore"))
			return new HighscoreView();
		if (name.equals("pharo.html"))
			return new LunastreamsHtmlAd();
		return null;
	}

	/** The menu open over the current view, or null. */
	public static Menu getMenu()
	{
		return theApp.menu.isShowing() ? theApp.menu : null;
	}

	/** With auto-resume on, the views are resumed as soon as the MIDlet is shown again. */
	public static void autoResume(boolean on)
	{
		theApp.autoResume = on;
	}

	/** The MIDlet or its canvas is shown again: with auto-resume on, the views resume. */
	synchronized void shown()
	{
		if (autoResume)
			resumeViews();
	}

	void resumeViews()
	{
		menu.hide();
		for (int i = 0; i < views.size(); i++)
			((IView) views.elementAt(i)).resume();
	}

	/** The MIDlet or its canvas was hidden: views pause and, over a screen with a pause menu, it opens. */
	synchronized void hidden()
	{
		for (int i = 0; i < views.size(); i++)
			((IView) views.elementAt(i)).pause();
		// The pause menu opens only with auto-resume off and a pause-menu attribute on the screen
		// node, whose global gives the menu's id; resumeViews hides it again.
		if (!autoResume && nodes.size() > 0 && ((Node) nodes.elementAt(0)).getAttribute("pause-menu") != null)
			menu.show(getGlobalValueInt(((Node) nodes.elementAt(0)).getAttribute("pause-menu")));
	}

	// ------------------------------------------------------------------ soft keys

	public static void setSK1(String label)
	{
		theApp.sk1 = label;
	}

	public static void setSK2(String label)
	{
		theApp.sk2 = label;
	}

	public static void setSK1TargetView(int id)
	{
		theApp.sk1Target = id;
	}

	public static void setSK2TargetView(int id)
	{
		theApp.sk2Target = id;
	}

	public static int getSK2TargetView()
	{
		return theApp.sk2Target;
	}

	/** A label is a string, or the name of a design string when it starts with $. */
	public static String getString(String label)
	{
		// For example "$continue" gives the global "$continue" when set, else "continue"; null and
		// plain labels come back unchanged.
		if (label != null && label.startsWith("$"))
			return getGlobalValue(label, label.substring(1));
		return label;
	}

	/** Paints the soft-key bar below VIEWHEIGHT. */
	protected void onPaintSK(Graphics g)
	{
		g.setColor(0x202040);
		g.fillRect(0, VIEWHEIGHT, DISPLAYWIDTH, DISPLAYHEIGHT - VIEWHEIGHT);
		g.setColor(0xffffff);
		g.setFont(getFont("$sk"));
		// Through getString a $name label shows the design string, or the name without $ when
		// there is none.
		String left = getString(sk1);
		String right = getString(sk2);
		if (left != null)
			g.drawString(left, 4, DISPLAYHEIGHT - 2, Graphics.LEFT | Graphics.BOTTOM);
		if (right != null)
			g.drawString(right, DISPLAYWIDTH - 4, DISPLAYHEIGHT - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	public static int getScrollIconSize()
	{
		return SCROLL_ICON_SIZE;
	}

	// ------------------------------------------------------------------ frame loop and input

	public void run()
	{
		Thread me = Thread.currentThread();
		// Ends once loop is set to another thread or to null, as destroyApp and the exit view do.
		while (loop == me)
		{
			long t = System.currentTimeMillis();
			synchronized (this)
			{
				step();
			}
			canvas.repaint();
			long wait = FRAME_MS - (System.currentTimeMillis() - t);
			try
			{
				Thread.sleep(wait > 5 ? wait : 5);
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	/** One frame: pending view changes, then each view's frame, then painting. */
	private void step()
	{
		// Queued changes apply in order; once an exit has cleared loop, the rest are left in the
		// queue.
		while (pending.size() > 0 && loop != null)
		{
			int id = ((Integer) pending.elementAt(0)).intValue();
			pending.removeElementAt(0);
			onViewChange(id, viewId);
		}
		// While the menu is open the views get no frame calls but are still painted beneath it.
		if (!menu.isShowing())
		{
			for (int i = 0; i < views.size(); i++)
				((IView) views.elementAt(i)).frame();
		}
		Graphics g = buffer.getGraphics();
		resetCurrentClip(g);
		g.setColor(0);
		g.fillRect(0, 0, DISPLAYWIDTH, DISPLAYHEIGHT);
		for (int i = 0; i < views.size(); i++)
			((IView) views.elementAt(i)).paint(g);
		// Clips that views pushed without popping are dropped, so they don't carry into the menu,
		// the soft-key bar or the next frame.
		clips.removeAllElements();
		g.setClip(0, 0, DISPLAYWIDTH, DISPLAYHEIGHT);
		if (menu.isShowing())
			menu.paint(g);
		onPaintSK(g);
	}

	synchronized void keyEvent(int keyCode, boolean pressed)
	{
		// An open menu takes every press and swallows releases.
		if (menu.isShowing())
		{
			if (pressed)
				menu.keyPressed(keyCode, gameAction(keyCode));
			return;
		}
		// A soft key with a target changes the view on press, and its release is swallowed as
		// well, so the views never see that key.
		int target = keyCode == LSK ? sk1Target : keyCode == RSK ? sk2Target : SYSTEMVIEW_NONE;
		if (target != SYSTEMVIEW_NONE)
		{
			if (pressed)
				activateView(target);
			return;
		}
		int action = gameAction(keyCode);
		for (int i = 0; i < views.size(); i++)
		{
			IView v = (IView) views.elementAt(i);
			if (pressed)
				v.keyPressed(keyCode, action);
			else
				v.keyReleased(keyCode, action);
		}
	}

	/**
	 * Translates the canvas game action into IView's action numbers; a key with no game action, or
	 * one that getGameAction rejects with an exception, gives 0.
	 */
	private int gameAction(int keyCode)
	{
		int action = 0;
		try
		{
			action = canvas.getGameAction(keyCode);
		}
		catch (Exception ex)
		{
		}
		switch (action)
		{
			case Canvas.UP:
				return 19;
			case Canvas.DOWN:
				return 20;
			case Canvas.LEFT:
				return 21;
			case Canvas.RIGHT:
				return 22;
			case Canvas.FIRE:
				return 23;
		}
		return 0;
	}

	/** type 0 pressed, 1 released, 2 dragged; a press on the soft-key bar is a soft key. */
	synchronized void pointerEvent(int x, int y, int type)
	{
		// A touch on the bar's left half is the left soft key and on the right half the right one;
		// drags there are dropped, and bar touches never reach the views or the menu.
		if (y >= VIEWHEIGHT)
		{
			if (type != 2)
				keyEvent(x < DISPLAYWIDTH / 2 ? LSK : RSK, type == 0);
			return;
		}
		if (menu.isShowing())
		{
			if (type == 1)
				menu.pointerReleased(x, y);
			return;
		}
		for (int i = 0; i < views.size(); i++)
		{
			IView v = (IView) views.elementAt(i);
			if (type == 0)
				v.pointerPressed(x, y);
			else if (type == 1)
				v.pointerReleased(x, y);
			else
				v.pointerDragged(x, y);
		}
	}

	/**
	 * Full-screen canvas that only shows the buffer step last drew, and forwards input and
	 * visibility changes to App.
	 */
	class Screen extends Canvas
	{
		protected void paint(Graphics g)
		{
			if (buffer != null)
				g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		protected void keyPressed(int keyCode)
		{
			keyEvent(keyCode, true);
		}

		protected void keyReleased(int keyCode)
		{
			keyEvent(keyCode, false);
		}

		protected void pointerPressed(int x, int y)
		{
			pointerEvent(x, y, 0);
		}

		protected void pointerReleased(int x, int y)
		{
			pointerEvent(x, y, 1);
		}

		protected void pointerDragged(int x, int y)
		{
			pointerEvent(x, y, 2);
		}

		protected void hideNotify()
		{
			hidden();
		}

		protected void showNotify()
		{
			shown();
		}
	}

	// ------------------------------------------------------------------ resources

	public static Image loadImage(String name)
	{
		return loadImage(name, false);
	}

	/**
	 * Loads an image from the classpath root, once; null when the file is missing. With
	 * mandatory set, a missing image is an error.
	 */
	public static Image loadImage(String name, boolean mandatory)
	{
		// Names are normalised to start with /, so "a.png" and "/a.png" share one cache entry; a
		// failed load isn't cached and is tried again on each call.
		if (!name.startsWith("/"))
			name = "/" + name;
		Image img = (Image) images.get(name);
		if (img == null)
		{
			try
			{
				img = Image.createImage(name);
				images.put(name, img);
			}
			catch (Exception ex)
			{
				if (mandatory)
					throw new RuntimeException("missing image " + name);
			}
		}
		return img;
	}

	/** A font that the design names, or the default font. */
	public static Font getFont(String name)
	{
		Font f = (Font) fonts.get(name);
		return f != null ? f : Font.getDefaultFont();
	}

	public static boolean isSoundOn()
	{
		// Any value except "off", including no value at all, counts as on.
		return !"off".equals(getGlobalValue("sys.sound"));
	}

	/** Plays the sound that the design gives for a snd.* name, while sound is on. */
	public static void playSound(String name)
	{
		Object snd = sounds.get(name);
		if (snd == null || !isSoundOn())
			return;
		try
		{
			// Each sound gets one player, made on its first play and started from the beginning.
			if (snd instanceof Node)
			{
				Node n = (Node) snd;
				snd = Manager.createPlayer(theApp.getClass().getResourceAsStream(n.getAttribute("file")),
						n.getAttribute("type"));
				sounds.put(name, snd);
			}
			Player p = (Player) snd;
			// Stopping and rewinding first makes a repeated play restart the sound from its
			// beginning.
			p.stop();
			p.setMediaTime(0);
			p.start();
		}
		catch (Exception ex)
		{
		}
	}

	/** Vibrates for ms milliseconds, while vibration is on. */
	public static void vibrate(int ms)
	{
		if (!"off".equals(getGlobalValue("sys.vibration")))
			Display.getDisplay(theApp).vibrate(ms);
	}

	// ------------------------------------------------------------------ records

	public static void saveData(String name, byte[] data)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// The store keeps one record: the first save adds it, and later saves overwrite the
			// record with the highest id; errors are ignored.
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
			rs.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	/** The saved data, or null when there is none. */
	public static byte[] loadData(String name)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			// Reads the record with the highest id; a missing store makes openRecordStore throw,
			// which gives null.
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(rs.getNextRecordID() - 1) : null;
			rs.closeRecordStore();
			return data;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static void removeData(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception ex)
		{
		}
	}

	/** Saves sound and vibration. */
	public static void saveSystemSettings()
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try
		{
			// Written in the order loadSystemSettings reads them; a missing value is saved as on.
			dout.writeUTF(getGlobalValue("sys.sound", "on"));
			dout.writeUTF(getGlobalValue("sys.vibration", "on"));
			saveData(SETTINGS_RECORD, bout.toByteArray());
		}
		catch (Exception ex)
		{
		}
	}

	/** Saved settings that differ from the design's go through onSetGlobalValue. */
	private void loadSystemSettings()
	{
		byte[] data = loadData(SETTINGS_RECORD);
		if (data == null)
			return;
		try
		{
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
			String[] names = { "sys.sound", "sys.vibration" };
			for (int i = 0; i < names.length; i++)
			{
				String value = din.readUTF();
				// Only a value that differs from the design's goes through onSetGlobalValue, so a
				// subclass sees just real changes; a short or damaged record stops at the first
				// failed read.
				if (!value.equals(getGlobalValue(names[i])))
					setGlobalValue(names[i], value);
			}
		}
		catch (Exception ex)
		{
		}
	}

	/** True when no settings had been saved before this start. */
	public static boolean isFirstLaunch()
	{
		return firstLaunch;
	}

	// ------------------------------------------------------------------ helpers

	/** A random number from 0 to n - 1. */
	public static int getRandom(int n)
	{
		// A bound of 0 or less gives 0 instead of the exception nextInt would throw.
		return n > 0 ? random.nextInt(n) : 0;
	}

	/** Toggles every 300 ms, for flashing text. */
	public static boolean isFlashed()
	{
		// A clock reading whose remainder by 600 is 0 to 299 gives true, 300 to 599 false.
		return (System.currentTimeMillis() / 300) % 2 == 0;
	}

	/** Clips further to the given rectangle and keeps the result as the current clip. */
	public static void pushClip(Graphics g, int x, int y, int w, int h)
	{
		// Starts from the current clip so the new one is the intersection; storing the result lets
		// popClip restore the one below exactly.
		resetCurrentClip(g);
		g.clipRect(x, y, w, h);
		clips.addElement(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
	}

	/** Drops the current clip and goes back to the one before it. */
	public static void popClip(Graphics g)
	{
		if (clips.size() > 0)
			clips.removeElementAt(clips.size() - 1);
		resetCurrentClip(g);
	}

	/** Sets the clip back to the current one, or to the whole screen when none is pushed. */
	public static void resetCurrentClip(Graphics g)
	{
		if (clips.size() > 0)
		{
			int[] c = (int[]) clips.lastElement();
			g.setClip(c[0], c[1], c[2], c[3]);
		}
		else
		{
			g.setClip(0, 0, DISPLAYWIDTH, DISPLAYHEIGHT);
		}
	}

	/** Percent-encodes s as UTF-8 for a URL query. */
	public static String urlEncode(String s)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			byte[] b = s.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++)
			{
				int c = b[i] & 0xff;
				// Letters, digits and -_.~ pass through and every other byte becomes %XX, so "a b"
				// gives "a%20b" and é, two UTF-8 bytes, gives "%C3%A9".
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
					sb.append((char) c);
				else
					sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		catch (Exception ex)
		{
		}
		return sb.toString();
	}
}
