/*
 * Keeps one ad request at a time in static state shared by all instances: fetch starts a
 * background download and records done or failed, and each new ad view takes a finished ad, resets
 * the status and starts the next fetch. The download thread and init both lock the class object,
 * so a finished ad is taken by one view only. The view paints the ad's colour, title and text from
 * the server's name:value answer and sends the left soft key and fire on to the view after the ad.
 */
package com.norbetor.pharo.core;

import com.exploringxml.xml.Node;
import com.norbetor.pharo.design.DataSource;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Ad view. Ads are fetched from the ad server in the background; the view shows the fetched ad
 * in the sz-ad band, or on the whole view after prefetchFull, and its soft key goes on to
 * dyn.view-after-ad, or to the view that the global its "next" attribute names.
 */
public class LunastreamsAd implements IView
{
	static final int STATUS_NONE = 0;
	static final int STATUS_FETCHING = 1;
	static final int STATUS_DONE = 2;
	static final int STATUS_FAILED = 3;

	static int status = STATUS_NONE;
	/**
	 * Asked for by prefetchFull; it stays set across fetches until a view takes a finished ad.
	 */
	static boolean full;
	/**
	 * Stays true once any answer has named this app; a later failure doesn't clear it.
	 */
	static boolean activated;
	static Hashtable ad;

	Hashtable shown;
	boolean showFull;
	int afterAd;
	int x, y, w, h;

	/** Fetches an ad unless one is fetched or on its way. */
	public static void prefetch()
	{
		fetch(false);
	}

	/** Like prefetch, and the ad view shows the ad on the whole view. */
	public static void prefetchFull()
	{
		fetch(true);
	}

	/** 0 none, 1 fetching, 2 done, 3 failed */
	public static int getPrefetchStatus()
	{
		return status;
	}

	/** True once the ad server has answered an ad request for this app. */
	public static boolean activationOK()
	{
		return activated;
	}

	private static synchronized void fetch(final boolean fullAd)
	{
		full |= fullAd;
		// A failed fetch lets the next call try again, while a finished ad blocks new fetches
		// until a view takes it.
		if (status == STATUS_FETCHING || status == STATUS_DONE)
			return;
		status = STATUS_FETCHING;
		// A full ad asks for the view height above the soft-key bar, a banner for the global
		// sz-ad-h.
		final String url = App.getGlobalValue("url.ad-server", "") + "request-ad/?app=" + App.urlEncode(App.APPID)
				+ "&type=" + (fullAd ? "full" : "banner") + "&w=" + App.DISPLAYWIDTH + "&h="
				+ (fullAd ? App.VIEWHEIGHT : App.getGlobalValueInt("sz-ad-h"));
		new Thread()
		{
			public void run()
			{
				byte[] data = DataSource.downloadFile(url);
				Hashtable values = data == null ? null : App.parseValues(new String(data));
				synchronized (LunastreamsAd.class)
				{
					// An answer counts only when its ad.app equals APPID; an empty or foreign
					// answer marks the fetch failed.
					if (values != null && App.APPID.equals(values.get("ad.app")))
					{
						activated = true;
						ad = values;
						status = STATUS_DONE;
					}
					else
					{
						status = STATUS_FAILED;
					}
				}
			}
		}.start();
	}

	public void initPosition(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;
	}

	/** Shows the ad fetched last and fetches the next one. */
	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
	{
		synchronized (LunastreamsAd.class)
		{
			// A fetch still running or failed leaves shown null, so paint shows the $no-ad text.
			if (status == STATUS_DONE)
			{
				shown = ad;
				showFull = full;
				full = false;
				status = STATUS_NONE;
			}
		}
		prefetch();
		String next = config.getAttribute("next");
		// A missing or non-numeric global gives SYSTEMVIEW_NONE, which leaves the left soft key
		// going to the views.
		afterAd = App.getGlobalValueInt(next != null ? next : "dyn.view-after-ad", App.SYSTEMVIEW_NONE);
		App.setSK1("$continue");
		App.setSK1TargetView(afterAd);
	}

	public void paint(Graphics g)
	{
		// A banner uses the band at the globals sz-ad-y and sz-ad-h; a full ad uses the whole
		// view.
		int ay = showFull ? y : App.getGlobalValueInt("sz-ad-y");
		int ah = showFull ? h : App.getGlobalValueInt("sz-ad-h");
		g.setColor(0x101018);
		g.fillRect(x, y, w, h);
		g.setColor(shown == null ? 0x404040 : Integer.parseInt((String) shown.get("ad.color"), 16));
		g.fillRect(x, ay, w, ah);
		g.setColor(0xffffff);
		g.setFont(App.getFont("$header"));
		String title = shown == null ? App.getString("$no-ad") : (String) shown.get("ad.title");
		g.drawString(title, x + w / 2, ay + 4, Graphics.HCENTER | Graphics.TOP);
		if (shown != null)
		{
			g.setFont(App.getFont("$bold"));
			g.drawString((String) shown.get("ad.text"), x + w / 2, ay + 8 + App.getFont("$header").getHeight(),
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	/** Fire goes on, like the soft key. */
	public void keyPressed(int keyCode, int action)
	{
		if (action == 23)
			App.activateView(afterAd);
	}

	public void close(boolean isTopLevel)
	{
	}

	public void frame()
	{
	}

	public void move(int x, int y)
	{
		this.x += x;
		this.y += y;
	}

	public void pause()
	{
	}

	public void resume()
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
