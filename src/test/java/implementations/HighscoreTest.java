/*
 * Covers the highscore flow: gameOver reuses BubbleGameTest's helpers to end a game with an exact
 * score, then the tests choose menu entries and read the hs.* global values that the submit and
 * list views fill in. The setup matches BubbleGameTest's, so each test begins with empty records.
 * The last test stops the servers after reaching the main menu, so the app starts normally and
 * only the list request fails.
 */
package implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Submitting a score after a game over and showing the list, against the highscore stand-in. */
public class HighscoreTest
{
	@Before
	public void setUp() throws Exception
	{
		Harness.clearRecords();
		Harness.startServers("AppLeads", 0);
		Harness.start();
	}

	@After
	public void tearDown() throws Exception
	{
		Harness.stop();
		Harness.stopServers();
	}

	/** Plays a game that ends with the given score, as nickname. */
	static void gameOver(String nickname, int score) throws Exception
	{
		App.setGlobalValue("hs.nickname", nickname);
		BubbleGrid g = BubbleGameTest.newGame();
		BubbleGameTest.setBoard(g, new int[] { 0, 0, 1, 2, 3, 2, 3, 2 });
		synchronized (App.theApp)
		{
			g.move = g.max_moves - 1;
			// The two-cell pop at cell 0 adds 2, so gameOver("Ann", 500) sets 498 and ends at
			// exactly 500.
			g.setScore(score - 2);
		}
		BubbleGameTest.tapCell(g, 0);
		Harness.waitView("view.gameover");
	}

	@Test
	public void submittedScoresRankInTheListAlsoFromTheMainMenu() throws Exception
	{
		gameOver("Ann", 500);
		Harness.choose("Submit score");
		Harness.waitView("view.submit-highscore");
		// A false failed flag on the submit view means the server accepted the score.
		assertFalse((Boolean) Harness.field(Harness.view(1), "failed"));
		assertEquals("Ann", App.getGlobalValue("hs.1.name"));
		assertEquals("500", App.getGlobalValue("hs.1.score"));
		assertEquals(1, App.getGlobalValueInt("hs.rank"));

		Harness.key(App.RSK);
		Harness.waitView("view.ad");
		Harness.key(App.LSK);
		Harness.waitView("view.main");
		Harness.choose("New game");
		Harness.waitView("view.game");
		// The second game is submitted with an empty nickname; its score is 700 plus 2 from the
		// pop, giving 702.
		App.setGlobalValue("hs.nickname", "");
		BubbleGrid g = BubbleGameTest.grid();
		synchronized (App.theApp)
		{
			g.move = g.max_moves - 1;
			g.setScore(700);
		}
		// The board is painted after setScore here, which is harmless because setBoard changes
		// only cell types.
		BubbleGameTest.setBoard(g, new int[] { 0, 0, 1, 2, 3, 2, 3, 2 });
		BubbleGameTest.tapCell(g, 0);
		Harness.waitView("view.gameover");
		Harness.choose("Submit score");
		Harness.waitView("view.submit-highscore");
		// At 702 the new score outranks Ann's 500, so the empty name is first and Ann moves to
		// second.
		assertEquals(1, App.getGlobalValueInt("hs.rank"));
		assertEquals("", App.getGlobalValue("hs.1.name"));
		assertEquals("Ann", App.getGlobalValue("hs.2.name"));

		Harness.key(App.RSK);
		Harness.waitView("view.ad");
		Harness.key(App.LSK);
		Harness.waitView("view.main");
		// A sentinel value: the check below that hs.1.name is empty again shows that opening the
		// list rewrote it from the server.
		App.setGlobalValue("hs.1.name", "-");
		Harness.choose("Highscores");
		Harness.waitView("view.update-highscore");
		// Opened from the main menu, hs.score is expected empty, and the list holds both earlier
		// submissions.
		assertEquals("", App.getGlobalValue("hs.score"));
		assertEquals(2, App.getGlobalValueInt("hs.count"));
		assertEquals("", App.getGlobalValue("hs.1.name"));
		assertEquals("702", App.getGlobalValue("hs.1.score"));
	}

	@Test
	public void withoutTheServerTheListSaysSoAndGoesBack() throws Exception
	{
		Harness.toMainMenu();
		Harness.stopServers();
		Harness.choose("Highscores");
		Harness.waitView("view.update-highscore");
		// With the server down the list view sets failed and reports no entries, and RSK still
		// leaves it for the ad view.
		assertTrue((Boolean) Harness.field(Harness.view(1), "failed"));
		assertEquals(0, App.getGlobalValueInt("hs.count"));
		Harness.key(App.RSK);
		Harness.waitView("view.ad");
	}
}
