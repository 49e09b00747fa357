/*
 * Menu items of one screen share a static list: each init appends its item and, while no visible
 * item holds the focus, claims it; close empties the list for the next screen. Only the first item
 * in the list acts on keys, moving the shared focus index past hidden items or choosing the
 * focused one. Painting places each item below the visible items before it, and pointer hits test
 * against the top stored by that paint, so a tap needs a painted frame first.
 */
import com.exploringxml.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu item. The items of a screen stack down from the y the design gives them, in design
 * order, skipping hidden ones; up and down move the focus, fire, the left soft key or a tap
 * chooses. Choosing sets the global "set" to "value" and activates the view that the global
 * "target" names, either or both. Items whose "group" global equals their "index" show as the
 * selected one of their group; an item with "if" shows only while that global is set.
 */
public class GroupMenuItem implements IView
{
	/**
	 * Pixels between stacked items: with y 40 and h 30, the third visible item's top is 40 + 2 *
	 * (30 + 6) = 112.
	 */
	static final int GAP = 6;

	/** The items of the current screen, in design order, and the one with the focus. */
	static Vector items = new Vector();
	static int focus;

	int x, y, w, h;
	/**
	 * Top edge computed by the last paint and used by the hit test.
	 */
	int top;
	String label, target, set, value, group, index, visibleIf;

	public void initPosition(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;
	}

	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
	{
		label = App.getString(config.getAttribute("label"));
		target = config.getAttribute("target");
		set = config.getAttribute("set");
		value = config.getAttribute("value");
		group = config.getAttribute("group");
		index = config.getAttribute("index");
		visibleIf = config.getAttribute("if");
		// The first item of a screen resets the focus left over from the previous screen.
		if (items.size() == 0)
			focus = -1;
		items.addElement(this);
		if (focus == -1 && isVisible())
			focus = items.size() - 1;
	}

	public void close(boolean isTopLevel)
	{
		items.removeAllElements();
	}

	boolean isVisible()
	{
		return visibleIf == null || App.getGlobalValue(visibleIf, "").length() > 0;
	}

	boolean isSelected()
	{
		return group != null && App.getGlobalValue(group, "").equals(index);
	}

	void choose()
	{
		if (set != null)
			App.setGlobalValue(set, value == null ? "" : value);
		if (target != null)
			App.activateView(App.getGlobalValueInt(target));
	}

	/** The first item moves the focus for all of them, so a key is handled once. */
	public void keyPressed(int keyCode, int action)
	{
		if (items.elementAt(0) != this || focus < 0)
			return;
		// Only up and down step; any other action gives 0 and falls through to the choose test.
		int step = action == 19 ? -1 : action == 20 ? 1 : 0;
		if (step != 0)
		{
			// Skips hidden items; at either end of the list the focus stays where it was.
			for (int i = focus + step; i >= 0 && i < items.size(); i += step)
			{
				if (((GroupMenuItem) items.elementAt(i)).isVisible())
				{
					focus = i;
					break;
				}
			}
		}
		else if (action == 23 || keyCode == App.LSK)
		{
			((GroupMenuItem) items.elementAt(focus)).choose();
		}
	}

	boolean isHit(int px, int py)
	{
		return isVisible() && px >= x && px < x + w && py >= top && py < top + h;
	}

	public void pointerPressed(int px, int py)
	{
		// A press moves the focus like a drag does; choosing waits for the release.
		pointerDragged(px, py);
	}

	public void pointerDragged(int px, int py)
	{
		if (isHit(px, py))
			focus = items.indexOf(this);
	}

	public void pointerReleased(int px, int py)
	{
		if (isHit(px, py))
			choose();
	}

	public void paint(Graphics g)
	{
		if (!isVisible())
			return;
		int order = 0;
		// Counts the visible items before this one to find its slot in the stack.
		for (int i = 0; items.elementAt(i) != this; i++)
		{
			if (((GroupMenuItem) items.elementAt(i)).isVisible())
				order++;
		}
		top = y + order * (h + GAP);
		Image bg = App.loadImage("/menu_bg.png");
		g.drawImage(bg, x, top, Graphics.TOP | Graphics.LEFT);
		if (items.indexOf(this) == focus)
		{
			g.setColor(0xffd040);
			for (int i = 0; i < 3; i++)
				g.drawRect(x + i, top + i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
		if (isSelected())
		{
			g.setColor(0x40e040);
			g.fillArc(x + 12, top + h / 2 - 10, 20, 20, 0, 360);
		}
		g.setFont(App.getFont("$bold"));
		int ty = top + h / 2 - g.getFont().getHeight() / 2;
		g.setColor(0x000000);
		g.drawString(label, x + w / 2 + 1, ty + 1, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		g.drawString(label, x + w / 2, ty, Graphics.HCENTER | Graphics.TOP);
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
}
