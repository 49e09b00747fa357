/*
 * Shows an HTML ad by handing control to the ad manager's multi-offer activity. The outer view
 * creates its AndroidHtml delegate lazily in init or initPosition and forwards each IView callback
 * to it. The delegate enables auto-resume on init, disables it on close, and on resume reactivates
 * the SK2 target view; drawing, input and pause do nothing.
 */
package com.norbetor.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Graphics;

/** HTML Ad implementation.
  */
public class LunastreamsHtmlAd implements IView {

  /**
   * Builds the delegate on first use only; later calls keep the same instance.
   */
  private void checkCreateImpl() {
	if (viewImpl == null) {
       viewImpl = new AndroidHtml();
	}
  }
  
  /**
   * Null until init or initPosition runs; every forwarding method checks it first.
   */
  IView viewImpl;
  
  // implementation of IView:
  private class AndroidHtml implements IView {

    // Called when leaving view:
    public void close(boolean isTopLevel) {
      App.autoResume(false);
    }
    
    public void frame() { }
    public void paint(Graphics g) { }
	  
    // Called before activating view:
	public void init(int viewID, int prevMenuViewID, Node dataNode, boolean isTopLevel) {
	  // Auto-resume is enabled before the multi-offer activity starts and disabled again in close.
	  App.autoResume(true); // Enable auto-resume

	  App.theApp.adManager.startMultiOfferActivity();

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
  	   // Only activates a view when an SK2 target is set; otherwise nothing happens.
  	   if (App.getSK2TargetView() != App.SYSTEMVIEW_NONE) {
  		   App.activateView(App.getSK2TargetView());
  	   }
	  }
    }
  
  // IView methods deferred to implementation object:
    public void close(boolean isTopLevel) {
	    // A close, frame or input callback arriving before init or initPosition is dropped,
	    // because the delegate does not exist yet.
	    if (viewImpl!=null)
		    viewImpl.close(isTopLevel);
    }

    public void frame() {
	    if (viewImpl!=null)
		    viewImpl.frame();
    }

    public void init(int viewID, int prevMenuViewID, Node dataNode, boolean isTopLevel) {
      // init and initPosition are the only calls that create the delegate.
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
