/*
 * Paints the backdrop of a menu screen: a filled rectangle over the view's area, a header image
 * centred at the top of the display with the title centred in it, and one line of text below the
 * body's top. Title and text may be design string names starting with $, and the value attribute
 * names a global that is read at each paint, so the line follows changes to it.
 */
import com.exploringxml.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Background of a menu screen: fills the body, shows top_header.png with the screen's title and
 * the design's text; the text can end with the value of a global (attribute "value").
 */
public class SimpleMenuBg implements IView
{
	int x, y, w, h;
	String title;
	String text;
	String value;

	public void initPosition(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;
	}

	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
	{
		title = App.getString(config.getAttribute("title"));
		text = App.getString(config.getAttribute("text"));
		value = config.getAttribute("value");
	}

	public void paint(Graphics g)
	{
		g.setColor(0x183060);
		g.fillRect(x, y, w, h);
		Image header = App.loadImage("/top_header.png");
		g.drawImage(header, App.DISPLAYWIDTH / 2, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		g.setFont(App.getFont("$header"));
		// The title sits vertically centred within the header image's height.
		if (title != null)
			g.drawString(title, App.DISPLAYWIDTH / 2, header.getHeight() / 2 - g.getFont().getHeight() / 2,
					Graphics.HCENTER | Graphics.TOP);
		if (text != null)
		{
			g.setFont(App.getFont("$bold"));
			String line = value == null ? text : text + App.getGlobalValue(value, "");
			// The line starts at the global sz-body-y plus the scroll icon size, the same row
			// HighscoreView starts from before it adds the header font's height.
			g.drawString(line, App.DISPLAYWIDTH / 2, App.getGlobalValueInt("sz-body-y") + App.getScrollIconSize(),
					Graphics.HCENTER | Graphics.TOP);
		}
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
