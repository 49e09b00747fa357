/*
 * Checks the ad step, leaving the game through the ad, and the offer wall against the local ad
 * server; the approval name and mode given to start decide how the server answers. The ad
 * manager's calls are checked through what they print: start points System.out at a buffer once
 * the app is on the main menu, and tearDown puts the real stream back.
 */
package com.norbetor.pharo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The ad step, exit through the ad, and the offer wall against the ad server stand-in. */
public class AdTest
{
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout = System.out;

	void start(String approve, int mode) throws Exception
	{
		Harness.clearRecords();
		if (approve != null)
			Harness.startServers(approve, mode);
		// The ad classes keep their status in static fields, which outlive a test in the same JVM,
		// so they are reset before every start.
		LunastreamsAd.activated = false;
		LunastreamsAd.status = LunastreamsAd.STATUS_NONE;
		LunastreamsAppLeadsAd.AppLeadsStatus = LunastreamsAppLeadsAd.APPLEADS_UNKNOWN;
		LunastreamsAppLeadsAd.hit = 0;
		Harness.start();
		// With no server, the app is left on its first view.
		if (approve != null)
			Harness.toMainMenu();
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void tearDown() throws Exception
	{
		System.setOut(stdout);
		Harness.stop();
		Harness.stopServers();
	}

	/** Opens the offer wall item and comes back to the main menu through the ad. */
	String offerWall() throws Exception
	{
		out.reset();
		Harness.choose("Free offers");
		Harness.waitView("view.offerwall");
		// Only what is printed between choosing the item and the offer wall showing is returned.
		String asked = out.toString();
		Harness.key(App.RSK);
		Harness.waitView("view.ad");
		Harness.key(App.LSK);
		Harness.waitView("view.main");
		return asked;
	}

	@Test
	public void theAdComesFromTheServerAndExitShowsAnAdThenEnds() throws Exception
	{
		start("AppLeads", 0);
		assertTrue(LunastreamsAd.activationOK());
		Harness.choose("Exit");
		Harness.waitView("view.ad");
		assertEquals("Gems", ((LunastreamsAd) Harness.view(0)).shown.get("ad.title"));
		// -1 is stored as the view after the ad; LSK then ends the MIDlet, and its frame loop is
		// gone within 300 ms.
		assertEquals("-1", App.getGlobalValue("dyn.view-after-ad"));
		Harness.key(App.LSK);
		Thread.sleep(300);
		assertNull(App.theApp.loop);
	}

	@Test
	public void withoutTheAdServerTheAdStepEndsTheGame() throws Exception
	{
		start(null, 0);
		Harness.key(javax.microedition.lcdui.Canvas.FIRE);
		Harness.waitView("view.ad");
		assertFalse(LunastreamsAd.activationOK());
		// going on from the ad shows the main menu and queues the exit, which shows the ad once
		// more, then ends
		Harness.key(App.LSK);
		Harness.waitView("view.ad");
		assertEquals("-1", App.getGlobalValue("dyn.view-after-ad"));
		Harness.key(App.LSK);
		Thread.sleep(300);
		assertNull(App.theApp.loop);
	}

	@Test
	public void modeZeroOpensTheOfferWall() throws Exception
	{
		start("AppLeads", 0);
		assertEquals("AdManager: startMultiOfferActivity", offerWall().trim().split("\n")[1]);
	}

	@Test
	public void modeOneRegistersOnTheFirstVisitThenOpensTheOfferWall() throws Exception
	{
		start("AppLeads", 1);
		String first = offerWall();
		assertTrue(first.contains("startRegistrationActivity"));
		// In mode 1 the first visit asks only for registration.
		assertFalse(first.contains("startMultiOfferActivity"));
		// back from registration, the offer wall opens
		out.reset();
		Harness.choose("Free offers");
		Harness.waitView("view.offerwall");
		assertTrue(out.toString().contains("startMultiOfferActivity"));
	}

	@Test
	public void modeThreeMarksRegistrationRequired() throws Exception
	{
		start("AppLeads", 3);
		String asked = offerWall();
		assertTrue(asked.contains("setRegistrationRequired true"));
		assertTrue(asked.contains("startRegistrationActivity"));
	}

	@Test
	public void withoutAppLeadsTheOfferWallFallsBackToTheAd() throws Exception
	{
		// Under another approval name, the offer-wall view uses the plain ad view in its place and
		// prints nothing, so no ad manager call is made.
		start("Bravo-Ads", 0);
		Harness.choose("Free offers");
		Harness.waitView("view.offerwall");
		assertTrue(((LunastreamsAppLeadsAd) Harness.view(1)).viewImpl instanceof LunastreamsAd);
		assertEquals("", out.toString());
	}

	@Test
	public void theHtmlAdOpensTheOfferWallAndReturnsOnResume() throws Exception
	{
		start("AppLeads", 0);
		Harness.choose("More games");
		Harness.waitView("view.promo");
		assertTrue(out.toString().contains("startMultiOfferActivity"));
		// Hiding and showing the MIDlet while the offer wall is up brings the game back to the ad
		// view.
		MIDletBridge.getMIDletAccess(App.theApp).pauseApp();
		MIDletBridge.getMIDletAccess(App.theApp).startApp();
		Harness.waitView("view.ad");
	}
}
