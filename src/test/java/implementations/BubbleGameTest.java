/*
 * Drives the Bubble game end to end through Harness: each test opens a game with newGame, repaints
 * the board with setBoard, taps cells with tapCell, then checks the grid's fields, the game_cache
 * record and App global values. The test thread reads or changes grid state only while it holds
 * the App.theApp monitor. tapCell waits for the cell effect to end before and after each tap, so
 * the assertions see a settled board. Every test starts from cleared records and freshly started
 * servers and app.
 */
package implementations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.Harness;

import diamond.Grid;
import diamond.OtherGamesTest;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Bubble as the program plays it: MIDletEntry in the emulator, driven by keys and taps. */
public class BubbleGameTest
{
	@Before
	public void setUp() throws Exception
	{
		// Records are cleared before the app starts, so no game_cache or resume flag from an
		// earlier test is loaded; the first test relies on game.resume being empty.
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

	/** From the first view through the ad to the main menu, then a new game. */
	static BubbleGrid newGame() throws Exception
	{
		Harness.toMainMenu();
		Harness.key(Canvas.FIRE);
		Harness.waitView("view.game");
		return grid();
	}

	static BubbleGrid grid() throws Exception
	{
		// The cast throws ClassCastException if the view's grid field holds anything other than a
		// BubbleGrid.
		return (BubbleGrid) Harness.field(Harness.view(0), "grid");
	}

	static int[] types(BubbleGrid g)
	{
		// A snapshot of the type of each cell in index order, so a board can be compared with
		// assertArrayEquals after a restart.
		int[] t = new int[g.getCellCount()];
		for (int i = 0; i < t.length; i++)
			t[i] = g.getCell(i).getType();
		return t;
	}

	/** Taps the centre of a cell once the board is still, and waits for it to settle again. */
	static void tapCell(BubbleGrid g, int id) throws Exception
	{
		// At most 200 polls of 20 ms, about 4 s; after that the loop stops waiting and the tap
		// happens anyway.
		for (int i = 0; i < 200 && moving(g); i++)
			Thread.sleep(20);
		// Tapping the centre of the cell: with CELLWIDTH 60, cell 0 at left 0 is tapped at x = 30.
		Harness.tap(g.getCellLeft(id) + Grid.CELLWIDTH / 2, g.getCellTop(id) + Grid.CELLHEIGHT / 2);
		for (int i = 0; i < 200 && moving(g); i++)
			Thread.sleep(20);
		// The extra 200 ms after the effect ends gives the app time for the steps that follow it
		// before the caller asserts, such as saving game_cache.
		Thread.sleep(200);
	}

	/** Read between frames: a frame clears the flag before it samples the cells. */
	static boolean moving(BubbleGrid g)
	{
		synchronized (App.theApp)
		{
			return g.inCellEffect();
		}
	}

	/** Paints a board: the given types in the first cells, the rest alternating 4 and 5. */
	static void setBoard(BubbleGrid g, int[] types)
	{
		synchronized (App.theApp)
		{
			for (int i = 0; i < g.getCellCount(); i++)
				g.getCell(i).setType(i < types.length ? types[i] : i % 2 == 0 ? 4 : 5);
		}
	}

	@Test
	public void startShowsTheAdThenTheMainMenuAndAnEightByEightBoard() throws Exception
	{
		BubbleGrid g = newGame();
		assertEquals(64, g.getCellCount());
		assertEquals(60, Grid.CELLWIDTH);
		assertTrue(App.getGlobalValue("game.resume", "").length() == 0);
	}

	@Test
	public void poppingAGroupScoresAndALoneCellPopsNothing() throws Exception
	{
		BubbleGrid g = newGame();
		// top row: 0 0 0 1 2 ..., the rest alternates 4 and 5 so nothing else touches
		setBoard(g, new int[] { 0, 0, 0, 1, 2, 3, 2, 3 });
		// Cell 4 has type 2, and its row neighbours have types 1 and 3, so nothing pops: score and
		// move stay 0 and nothing is saved.
		tapCell(g, 4);
		assertEquals(0, g.getScore());
		assertEquals(0, g.move);
		assertNull(App.loadData("game_cache"));

		// Cells 0 to 2 share type 0 and pop together, adding one point per cell: score 3 after 1
		// move.
		tapCell(g, 1);
		assertEquals(3, g.getScore());
		assertEquals(1, g.move);
		assertEquals(3, g.count_cleared);
		// the board is saved once it has settled
		assertNotNull(App.loadData("game_cache"));
	}

	@Test
	public void leavingSavesAndTheGameResumesAlsoAfterARestart() throws Exception
	{
		BubbleGrid g = newGame();
		setBoard(g, new int[] { 0, 0, 1, 2, 3, 2, 3, 2 });
		// Cells 0 and 1 have type 0, so the pair pops for a score of 2 in move 1.
		tapCell(g, 0);
		int[] board = types(g);
		int score = g.getScore();

		Harness.key(App.RSK);
		Harness.waitView("view.ad");
		assertNotNull(App.loadData("game_cache"));
		Harness.key(App.LSK);
		Harness.waitView("view.main");
		assertEquals("true", App.getGlobalValue("game.resume"));

		// The app restarts without clearRecords, so game_cache survives and FIRE on the main menu
		// resumes the saved board, score and move.
		Harness.stop();
		Harness.start();
		Harness.toMainMenu();
		Harness.key(Canvas.FIRE);
		Harness.waitView("view.game");
		g = grid();
		assertArrayEquals(board, types(g));
		assertEquals(score, g.getScore());
		assertEquals(1, g.move);
	}

	@Test
	public void clearingTheCountShowsTheLevelScreenThenTheNextLevel() throws Exception
	{
		BubbleGrid g = newGame();
		setBoard(g, new int[] { 0, 0, 1, 2, 3, 2, 3, 2 });
		synchronized (App.theApp)
		{
			// Two below the target, because cells 0 and 1 are the only pair that tapping cell 0
			// can pop.
			g.count_cleared = g.count_tokill - 2;
		}
		tapCell(g, 0);
		Harness.waitView("view.level");
		assertEquals(2, App.getGlobalValueInt("level.next"));
		assertEquals(35, App.getGlobalValueInt("level.clear"));
		// 19 moves left, each worth 100 at the end of the level
		assertEquals(2 + 1900, App.getGlobalValueInt("level.score"));

		Harness.key(App.LSK);
		Harness.waitView("view.game");
		g = grid();
		assertEquals(2, g.level);
		assertEquals(0, g.move);
		assertEquals(35, g.count_tokill);
	}

	@Test
	public void runningOutOfMovesEndsTheGame() throws Exception
	{
		BubbleGrid g = newGame();
		setBoard(g, new int[] { 0, 0, 1, 2, 3, 2, 3, 2 });
		synchronized (App.theApp)
		{
			// The tap becomes the last allowed move, so the game ends after popping cells 0 and 1.
			g.move = g.max_moves - 1;
		}
		tapCell(g, 0);
		assertTrue(g.gameOver);
		assertEquals(1, OtherGamesTest.exits(g));
		Harness.waitView("view.gameover");
		assertNull(App.loadData("game_cache"));
		assertFalse("true".equals(App.getGlobalValue("game.resume")));
		// The score of 2 comes from the single two-cell pop.
		assertEquals("2", App.getGlobalValue("hs.score"));
	}
}
