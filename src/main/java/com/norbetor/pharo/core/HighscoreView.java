/*
 * Talks to the highscore server once per screen and draws its answer: init builds the request from
 * hs.* globals, downloads it synchronously and loads the name:value reply into globals through the
 * notifying setter. paint then lists up to ten rows from hs.count, hs.N.name and hs.N.score,
 * marking the row equal to hs.rank in another colour, and close resets hs.rank to 0.
 */
package com.norbetor.pharo.core;

import com.exploringxml.xml.Node;
import com.norbetor.pharo.design.DataSource;

import javax.microedition.lcdui.Graphics;

/**
 * Highscores from the server at url.highscore. With hs.score set it submits hs.group, hs.score,
 * hs.nickname and hs.hash, else it asks for the list of hs.group; then it shows the list the
 * server answers, or a message when the download fails.
 */
public class HighscoreView implements IView
{
	static final int ROWS = 10;

	int x, y, w, h;
	boolean failed;

	public void initPosition(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;
	}

	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
	{
		// For example group "a b" with score 50 gives
		// url.highscore?group=a%20b&score=50&nick=...&hash=...; without a score only the group is
		// sent.
		String url = App.getGlobalValue("url.highscore", "") + "?group=" + App.urlEncode(App.getGlobalValue("hs.group", ""));
		String score = App.getGlobalValue("hs.score", "");
		if (score.length() > 0)
		{
			url += "&score=" + App.urlEncode(score) + "&nick=" + App.urlEncode(App.getGlobalValue("hs.nickname", ""))
					+ "&hash=" + App.urlEncode(App.getGlobalValue("hs.hash", ""));
		}
		// Reset before the download, so a failed or partial answer shows no rows left over from an
		// earlier list.
		App.setGlobalValue("hs.count", "0");
		byte[] data = DataSource.downloadFile(url);
		failed = data == null;
		if (!failed)
			App.loadGlobalValuesFromString(new String(data));
	}

	public void paint(Graphics g)
	{
		int rowY = App.getGlobalValueInt("sz-body-y") + App.getScrollIconSize() + App.getFont("$header").getHeight();
		if (failed)
		{
			g.setColor(0xffffff);
			g.setFont(App.getFont("$bold"));
			g.drawString(App.getString("$hs-failed"), x + w / 2, rowY, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		g.setFont(App.getFont("$bold"));
		int count = App.getGlobalValueInt("hs.count");
		int rank = App.getGlobalValueInt("hs.rank");
		// Rows step down by the font height plus 4, and an hs.count above 10 still draws only 10
		// rows.
		for (int i = 1; i <= count && i <= ROWS; i++)
		{
			g.setColor(i == rank ? 0xffd040 : 0xffffff);
			g.drawString(i + ". " + App.getGlobalValue("hs." + i + ".name", ""), x + 16, rowY, Graphics.LEFT | Graphics.TOP);
			g.drawString(App.getGlobalValue("hs." + i + ".score", ""), x + w - 16, rowY, Graphics.RIGHT | Graphics.TOP);
			rowY += g.getFont().getHeight() + 4;
		}
	}

	public void close(boolean isTopLevel)
	{
		App.setGlobalValue("hs.rank", "0");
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
