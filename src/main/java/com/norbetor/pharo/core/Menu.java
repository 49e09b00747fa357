/*
 * Shows two items over a black view: item 0 resumes the paused views, item 1 activates the view
 * given to show. show sets the focus and the row layout that keyPressed, pointerReleased and paint
 * all read, so it must run before any of them.
 */
package com.norbetor.pharo.core;

import javax.microedition.lcdui.Graphics;

/**
 * The pause menu that the engine opens over a screen when the MIDlet is hidden: resume, or leave
 * to the view the screen's design names.
 */
public class Menu
{
	static final String[] ITEMS = { "$resume", "$main-menu" };

	private boolean showing;
	private int focus;
	private int leaveTo;
	private int top;
	private int itemHeight;

	void show(int leaveToView)
	{
		showing = true;
		focus = 0;
		// Each row is twice the header font high, and top centres the two rows in the view. With a
		// 20-pixel font and VIEWHEIGHT 800, rows are 40 high and run from 360 to 440.
		itemHeight = App.getFont("$header").getHeight() * 2;
		top = App.VIEWHEIGHT / 2 - itemHeight;
		leaveTo = leaveToView;
	}

	void hide()
	{
		showing = false;
	}

	public boolean isShowing()
	{
		return showing;
	}

	void keyPressed(int keyCode, int action)
	{
		// Actions 19 and 20 both flip focus between 0 and 1, which works only while there are
		// exactly two items.
		if (action == 19 || action == 20)
			focus = 1 - focus;
		else if (action == 23 || keyCode == App.LSK)
			choose(focus);
	}

	void pointerReleased(int x, int y)
	{
		int item = (y - top) / itemHeight;
		// Division truncates toward zero, so without y >= top a tap at y 350 with top 360 would
		// give -10 / 40 = 0 and choose the first item.
		if (y >= top && item < ITEMS.length)
			choose(item);
	}

	private void choose(int item)
	{
		if (item == 0)
			App.theApp.resumeViews();
		else
			App.activateView(leaveTo);
	}

	void paint(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, App.DISPLAYWIDTH, App.VIEWHEIGHT);
		g.setFont(App.getFont("$header"));
		for (int i = 0; i < ITEMS.length; i++)
		{
			g.setColor(i == focus ? 0xffd040 : 0x606080);
			g.fillRect(App.DISPLAYWIDTH / 8, top + i * itemHeight + 2, App.DISPLAYWIDTH * 3 / 4, itemHeight - 4);
			g.setColor(i == focus ? 0x000000 : 0xffffff);
			g.drawString(App.getString(ITEMS[i]), App.DISPLAYWIDTH / 2, top + i * itemHeight + itemHeight / 2
					- g.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
