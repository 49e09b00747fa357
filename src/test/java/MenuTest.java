/*
 * Drives the running game's menus from end to end. Each test starts from empty records with the
 * servers up and the app on the main menu, then presses keys, taps items by label and checks the
 * view reached and the globals. Restarting with Harness.stop and start, without clearing the
 * records, checks what the saved records keep.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.Harness;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu screens, as MIDletEntry builds them from the design. */
public class MenuTest
{
	@Before
	public void setUp() throws Exception
	{
		// Records are cleared before start so each test runs as on a new phone; toMainMenu is
		// needed because start only waits for the splash view.
		Harness.clearRecords();
		Harness.startServers("AppLeads", 0);
		Harness.start();
		Harness.toMainMenu();
	}

	@After
	public void tearDown() throws Exception
	{
		Harness.stop();
		Harness.stopServers();
	}

	static GroupMenuItem focused()
	{
		// items and focus are static, so this reads the focused item of whatever menu screen is
		// shown.
		return (GroupMenuItem) GroupMenuItem.items.elementAt(GroupMenuItem.focus);
	}

	@Test
	public void keysAndThePointerMoveTheFocusAndReachEachScreen() throws Exception
	{
		assertEquals("New game", focused().label);
		Harness.key(Canvas.UP);
		// UP on the first item keeps the focus there rather than wrapping to the last.
		assertEquals("New game", focused().label);
		Harness.key(Canvas.DOWN);
		Harness.key(Canvas.DOWN);
		assertEquals("Highscores", focused().label);
		Harness.key(Canvas.UP);
		assertEquals("Settings", focused().label);
		Harness.key(App.LSK);
		// LSK opens the focused item. From settings, RSK goes through the ad view, and LSK there
		// returns to the main menu.
		Harness.waitView("view.settings");
		Harness.key(App.RSK);
		Harness.waitView("view.ad");
		Harness.key(App.LSK);
		Harness.waitView("view.main");
		Harness.choose("Facebook");
		Harness.waitView("view.facebook");
	}

	@Test
	public void soundAndVibrationSwitchAndHoldAfterARestart() throws Exception
	{
		Harness.choose("Settings");
		Harness.waitView("view.settings");
		Harness.choose("Sound off");
		Harness.choose("Vibration off");
		// Off is the second item of each group, so item-select holds "2"; of the screen's views,
		// number 2 is selected and number 1 is not.
		assertEquals("off", App.getGlobalValue("sys.sound"));
		assertEquals("2", App.getGlobalValue("sound.item-select"));
		assertTrue(((GroupMenuItem) Harness.view(2)).isSelected());
		assertFalse(((GroupMenuItem) Harness.view(1)).isSelected());
		assertFalse(App.isSoundOn());

		Harness.stop();
		Harness.start();
		// Without clearRecords the globals come back from the saved records, and afterwards
		// vibration switches on again on its own while sound stays off.
		assertEquals("off", App.getGlobalValue("sys.sound"));
		assertEquals("off", App.getGlobalValue("sys.vibration"));
		assertEquals("2", App.getGlobalValue("sound.item-select"));
		assertEquals("2", App.getGlobalValue("vibration.item-select"));
		Harness.toMainMenu();
		Harness.choose("Settings");
		Harness.waitView("view.settings");
		Harness.choose("Vibration on");
		assertEquals("1", App.getGlobalValue("vibration.item-select"));
		assertEquals("off", App.getGlobalValue("sys.sound"));
	}

	static void typeNickname(String text, boolean ok) throws Exception
	{
		Harness.choose("Nickname");
		Harness.waitView("view.nickname");
		// The box and the commands are read from the view's fields. The command goes in through
		// the emulator's display, as a soft key would send it.
		TextBox box = (TextBox) Harness.field(Harness.view(0), "box");
		box.setString(text);
		Command c = (Command) Harness.field(Harness.view(0), ok ? "ok" : "cancel");
		MIDletBridge.getMIDletAccess(App.theApp).getDisplayAccess().commandAction(c, box);
		Harness.waitView("view.ad");
		// Display.setCurrent may take effect later, so this waits up to 100 times 20 ms for a
		// canvas to be shown again before any key is sent to it.
		for (int i = 0; i < 100 && !(Display.getDisplay(App.theApp).getCurrent() instanceof Canvas); i++)
			Thread.sleep(20);
		assertTrue(Display.getDisplay(App.theApp).getCurrent() instanceof Canvas);
	}

	@Test
	public void aNicknameIsStoredAndSurvivesARestartCancelKeepsIt() throws Exception
	{
		typeNickname("Ann", true);
		assertEquals("Ann", App.getGlobalValue("hs.nickname"));
		Harness.key(App.LSK);
		Harness.waitView("view.main");
		typeNickname("Bob", false);
		assertEquals("Ann", App.getGlobalValue("hs.nickname"));

		Harness.stop();
		Harness.start();
		assertEquals("Ann", App.getGlobalValue("hs.nickname"));
		Harness.toMainMenu();
		// OK on an empty box stores the empty text, and that also survives a restart.
		typeNickname("", true);
		Harness.stop();
		Harness.start();
		assertEquals("", App.getGlobalValue("hs.nickname"));
	}

	@Test
	public void askToBuyGoesOnWithoutBuying() throws Exception
	{
		// Pointing dyn.view-askbuy at the settings view decides where the ask-to-buy screen goes
		// on to. Reaching settings with buynow.url empty and adson still "true" shows that nothing
		// was bought.
		App.setGlobalValue("dyn.view-askbuy", App.getGlobalValue("view.settings"));
		App.activateView(App.getGlobalValueInt("view.askbuy"));
		Harness.waitView("view.askbuy");
		Harness.choose("Buy");
		Harness.waitView("view.buy");
		Harness.choose("Buy now");
		Harness.waitView("view.settings");
		assertEquals("", App.getGlobalValue("buynow.url"));
		assertEquals("true", App.getGlobalValue("adson"));
	}

	@Test
	public void hidingTheGameOpensThePauseMenuAndResumeKeepsTheBoard() throws Exception
	{
		Harness.choose("New game");
		Harness.waitView("view.game");
		Object grid = Harness.field(Harness.view(0), "grid");
		assertNull(App.getMenu());
		// Pausing and starting the MIDlet, as when the game is hidden, opens the pause menu over
		// the game. FIRE on its focused first item closes the menu, and the game view keeps the
		// same grid object.
		MIDletBridge.getMIDletAccess(App.theApp).pauseApp();
		MIDletBridge.getMIDletAccess(App.theApp).startApp();
		assertNotNull(App.getMenu());
		assertTrue(App.getMenu().isShowing());
		Harness.key(Canvas.FIRE);
		assertNull(App.getMenu());
		assertSame(grid, Harness.field(Harness.view(0), "grid"));

		// After a pause alone, DOWN then FIRE chooses the second item: it leaves for the ad view,
		// and game.resume stays "true".
		MIDletBridge.getMIDletAccess(App.theApp).pauseApp();
		Harness.key(Canvas.DOWN);
		Harness.key(Canvas.FIRE);
		Harness.waitView("view.ad");
		assertEquals("true", App.getGlobalValue("game.resume"));
	}

	@Test
	public void itemsShowByTheirGlobalAndChooseSetsOrActivates() throws Exception
	{
		assertFalse(((GroupMenuItem) Harness.view(1)).isVisible());
		App.setGlobalValue("game.resume", "true");
		// Visibility follows the global at once, without rebuilding the menu; UP from New game now
		// lands on Continue.
		assertTrue(((GroupMenuItem) Harness.view(1)).isVisible());
		Harness.key(Canvas.UP);
		assertEquals("Continue", focused().label);
		Harness.choose("New game");
		// Starting a new game clears game.resume, which hides Continue again.
		assertEquals("", App.getGlobalValue("game.resume"));
		Harness.waitView("view.game");
	}
}
