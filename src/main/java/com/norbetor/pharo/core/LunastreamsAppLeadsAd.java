package com.norbetor.pharo.core;

import com.exploringxml.xml.Node;
import com.norbetor.pharo.design.DataSource;
import com.belmetix.mobile.sdk.IAdManager;

import javax.microedition.lcdui.Graphics;

/** Android Offerwall Ad implementation.
  */
public class LunastreamsAppLeadsAd implements IView {

  // AppLeads support status:
  static final int APPLEADS_UNKNOWN = -1;
  static final int APPLEADS_ON = 1;
  static final int APPLEADS_OFF = 2;
  
  // APPLEADS_MODE:
  static final int APPLEADS_MODE_0 = 0; // Always show the offer wall, no registration
  static final int APPLEADS_MODE_1 = 1; // Show registration on the first hit if not registered, otherwise the offer wall
  static final int APPLEADS_MODE_2 = 2; // Show registration whenever not registered, then the offer wall
  static final int APPLEADS_MODE_3 = 3; // Like mode 2, with registration marked as required
    
  // AppLeads implementation status
  static int AppLeadsStatus = APPLEADS_UNKNOWN;
  static int AppLeadsMode = APPLEADS_MODE_0;
  
  static int hit = 0;


  /**
   * Builds one query pair from a global value, e.g. key "l" with sys.lang "en" gives "&l=en". A
   * missing value sends the key with an empty value rather than dropping it.
   */
  protected String getUrlParam(String key, String globalName)
	  {
		  String Value = App.getGlobalValue(globalName);
		  if(Value==null) Value = "";
		  
		  return "&"+key+"="+App.urlEncode(Value);
	  }
	
	  
	
  // Asks the ad server whether AppLeads is approved and which mode to use.
  private boolean checkAppLeadsSupport() {
    boolean rc = false;
	String requestUrl = App.getGlobalValue("url.ad-server", "http://adserver.example/mobi/ads/");
	requestUrl += "request-client/"; 

	
	// app= carries the '?' and so must come first; every later parameter starts with '&'.
	requestUrl += "?app="+App.APPID;
	requestUrl += getUrlParam("uid", "sys.uid");
	requestUrl += getUrlParam("aid", "sys.aid");
	requestUrl += getUrlParam("mid", "sys.mid");
	requestUrl += getUrlParam("v", "sys.version");
	requestUrl += getUrlParam("bld", "sys.build");
	requestUrl += getUrlParam("l", "sys.lang");		
	requestUrl += "&w=" + App.DISPLAYWIDTH;
	requestUrl += "&h=" + App.DISPLAYHEIGHT;
	requestUrl += "&first=" +(App.isFirstLaunch()? "true" : "false");
	  
    String altClient = "AppLeads/1.0.0;";
    altClient += "Bravo-Ads/1.0.1";
    requestUrl += "&client="+App.urlEncode(altClient);
	
	
	// Any download or parse exception is swallowed and leaves rc false, so a failed check reads as
	// AppLeads off.
	try
    {

		byte[] ret = DataSource.downloadFile(requestUrl);
		
		if(ret!=null)
	    {
           String str = new String(ret);
           
           if((str != null) && (str.indexOf(":") != -1) ) // Verify that it really is a valid server response we got.
        	{
                // The response is stored as global values before the approval and mode keys are
                // read back from them.
                App.loadGlobalValuesFromString(str);
                String approved = App.getGlobalValue("bravo.clients-approved");
                // Substring match: any approved-clients value containing "AppLeads" counts as
                // approved.
                rc = (approved!=null) && (approved.indexOf("AppLeads")>-1);
                // Mode changes only on a valid response; otherwise it keeps its previous value,
                // initially mode 0.
                AppLeadsMode = App.getGlobalValueInt("bravo.appleads.mode", APPLEADS_MODE_0);
        	}
	    }
	}
	catch (Exception e) { }         

	return rc;
  }

  private void checkCreateImpl() {
	if (viewImpl == null) {
		
	  // Status is static and set only while UNKNOWN, so the server is asked once. That answer,
	  // including a failure mapped to OFF, is kept for every later instance.
	  if (AppLeadsStatus == APPLEADS_UNKNOWN) {
        if (checkAppLeadsSupport()) {
          AppLeadsStatus = APPLEADS_ON;
        } else {
          AppLeadsStatus = APPLEADS_OFF;
        }
	  }

	  if (AppLeadsStatus == APPLEADS_ON) {
		  viewImpl = new AppLeadsImpl();
	  } else {
		  // Without AppLeads this view falls back to LunastreamsAd.
		  viewImpl = new LunastreamsAd();
	  }
	}
  }
  
  /**
   * Created lazily by init or initPosition; callbacks arriving before that do nothing.
   */
  IView viewImpl;
  
  // AppLeads-specific implementation of IView:
  private class AppLeadsImpl implements IView {
    boolean resumeToMultiOffer;

    // Called when leaving view:
    public void close(boolean isTopLevel) {
      App.autoResume(false);
    }
    
    public void frame() { }
    public void paint(Graphics g) { }
	  
    // Called before activating view:
	public void init(int viewID, int prevMenuViewID, Node dataNode, boolean isTopLevel) {
      // Static count, shared across instances and bumped before the mode check. In mode 1 the
      // first visit sees 1 and may get registration; later visits see more than 1 and go straight
      // to the offer wall.
      LunastreamsAppLeadsAd.hit++; // how often have we clicked on "ads"

	  App.autoResume(true); // Enable auto-resume

	  IAdManager adManager = App.theApp.adManager;
	  adManager.setRegistrationMode(IAdManager.RegistrationMode.RegistrationAdHoc);

	  resumeToMultiOffer = false;
	  
	  if (AppLeadsMode == APPLEADS_MODE_3) {
		  // "Mode 3": registration is required
		  adManager.setRegistrationRequired(true);
	  }
	  
	  if ( (AppLeadsMode == APPLEADS_MODE_0) || (adManager.hasValidRegistrationData()) || (AppLeadsMode == APPLEADS_MODE_1 && LunastreamsAppLeadsAd.hit>1) ) { // if we already have registration data, or the mode is ads without registration, or MODE_1 is set and
	    // not the first hit -- then just start multioffer
	    adManager.startMultiOfferActivity();
	  } else {
	    // Makes the next resume open the offer wall after registration returns, instead of leaving
	    // the ad view.
	    resumeToMultiOffer = true;
	    adManager.startRegistrationActivity();
	  }
	}
	
        // Other callbacks ignored:
    	public void initPosition(int xpos, int ypos, int w, int h) { }
    	public void keyPressed(int scancode, int vk) { }
    	public void keyReleased(int scancode, int vk) { }
    	public void pointerPressed(int xPos, int yPos) { }
    	public void pointerReleased(int xPos, int yPos) { }
    	public void move(int xmove, int ymove) { }
    	public void pause() { }
    
	public void pointerDragged(int xPos, int yPos) {}

	public void resume() {
      	if (resumeToMultiOffer) {
      		// Cleared first, so the resume after the offer wall goes back to the calling view.
      		resumeToMultiOffer = false;
      		App.theApp.adManager.startMultiOfferActivity();
      	} else {
      		// Not in multioffer, return to view that activated ads
      		if (App.getSK2TargetView() != App.SYSTEMVIEW_NONE) {
      			App.activateView(App.getSK2TargetView());
      		}
        }
	  }
    }
  
  // IView methods deferred to implementation object:
    public void close(boolean isTopLevel) {
	    if (viewImpl!=null)
		    viewImpl.close(isTopLevel);
    }

    public void frame() {
	    if (viewImpl!=null)
		    viewImpl.frame();
    }

    public void init(int viewID, int prevMenuViewID, Node dataNode, boolean isTopLevel) {
      // Only init and initPosition create the implementation.
      checkCreateImpl();
	    if (viewImpl!=null)
		    viewImpl.init(viewID, prevMenuViewID, dataNode, isTopLevel);
    }

    public void initPosition(int xpos, int ypos, int w, int h) {
      checkCreateImpl();
	    if (viewImpl!=null)
		    viewImpl.initPosition(xpos, ypos, w, h);
    }

    public void keyPressed(int scancode, int vk) {
	    if (viewImpl!=null)
		    viewImpl.keyPressed(scancode, vk);
    }

    public void keyReleased(int scancode, int vk) {
	    if (viewImpl!=null)
		    viewImpl.keyReleased(scancode, vk);
    }

    public void move(int xmove, int ymove) {
	    if (viewImpl!=null)
		    viewImpl.move(xmove, ymove);
    }

    public void paint(Graphics g) {
	    if (viewImpl!=null)
		    viewImpl.paint(g);
    }

    public void pause() {
	    if (viewImpl!=null)
		    viewImpl.pause();
    }

    public void pointerDragged(int xPos, int yPos) {
	    if (viewImpl!=null)
		    viewImpl.pointerDragged(xPos, yPos);
    }

    public void pointerPressed(int xPos, int yPos) {
	    if (viewImpl!=null)
		    viewImpl.pointerPressed(xPos, yPos);
    }

    public void pointerReleased(int xPos, int yPos) {
	    if (viewImpl!=null)
		    viewImpl.pointerReleased(xPos, yPos);
    }

    public void resume() {
	    if (viewImpl!=null)
		    viewImpl.resume();
    }
  
}
