/*
 * Extends the menu item so that choosing it first hands the address held in a global to the
 * platform, then sets and activates views as any item does.
 */
import com.exploringxml.xml.Node;
import com.norbetor.pharo.core.App;

/**
 * A menu item that opens an address with the phone's browser before it does what any item does:
 * the Facebook page (global facebook.url), or the global its "url" attribute names. An empty
 * address opens nothing.
 */
public class FacebookMenu extends GroupMenuItem
{
	String url;

	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
	{
		super.init(viewId, prevViewId, config, isTopLevel);
		url = config.getAttribute("url");
		if (url == null)
			url = "facebook.url";
	}

	void choose()
	{
		String address = App.getGlobalValue(url, "");
		if (address.length() > 0)
		{
			// A failed platform request is ignored, so the item's own choice still happens
			// afterwards.
			try
			{
				App.theApp.platformRequest(address);
			}
			catch (Exception ex)
			{
			}
		}
		super.choose();
	}
}
