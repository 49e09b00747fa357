/*
 * Plays the other grid games through their Grid objects inside the running app, without their
 * views. start places and starts a grid, frame runs one sample and one paint, and tap, drag and
 * swap send pointer input followed by frames. Every call into a grid is made under App.theApp's
 * lock while the app runs beside it, and a 20 ms sleep after each frame lets the clock-timed
 * effects move on. Private fields are read and set by reflection to reach a state quickly; the
 * checks read the board types, the score, and the views queued in App.pending.
 */
package diamond;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.Harness;
import com.norbetor.pharo.core.IView;

import implementations.AirplaneGrid;
import implementations.AirplaneLevel;
import implementations.BlocksGrid;
import implementations.GemsClassicGrid;
import implementations.GemsGrid;
import implementations.GemsLevel;
import implementations.MemoryGrid;
import implementations.MemoryLevel;
import implementations.SumLinkGrid;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The six other grid games and their level screens, driven the way GridView drives BubbleGrid
 * (x, y, w, h, systemInit, init, then sample and paint per frame and pointer or key input), in
 * the running game, so images, globals, sounds and records are the real ones.
 */
public class OtherGamesTest
{
	/**
	 * Frames paint here only so that paint runs as it does in the game; these pixels are never
	 * checked.
	 */
	static Image screen;

	@BeforeClass
	public static void startApp() throws Exception
	{
		// One app serves the whole class. Records are cleared once, so saves made by one test stay
		// on disk for the ones after it, and the app stays on its first view.
		Harness.clearRecords();
		Harness.startServers("AppLeads", 0);
		Harness.start();
		screen = Image.createImage(480, 800);
	}

	@AfterClass
	public static void stopApp() throws Exception
	{
		Harness.stop();
		Harness.stopServers();
	}

	/** Places the grid on the whole view, as the design places GridView, and starts it. */
	static Grid start(Grid g, boolean resume) throws Exception
	{
		synchronized (App.theApp)
		{
			// game.resume is set before init, which uses it to choose between resuming the saved
			// game and starting a new one.
			App.setGlobalValue("game.resume", resume ? "true" : "");
			// Position and size come before systemInit and init, in the order the class comment
			// gives for GridView.
			g.x = 0;
			g.y = 0;
			g.w = App.DISPLAYWIDTH;
			g.h = App.VIEWHEIGHT;
			g.systemInit();
			g.init();
		}
		settle(g);
		return g;
	}

	/** One frame, as GridView gives it; true when the game has queued the view. */
	static boolean frame(Grid g, int view) throws Exception
	{
		boolean queued;
		synchronized (App.theApp)
		{
			g.sample();
			g.paint(screen.getGraphics());
			// pending is private in App, so it is read by reflection; settle and tap pass view 0
			// and ignore the answer.
			Field f = App.class.getDeclaredField("pending");
			f.setAccessible(true);
			queued = ((Vector) f.get(App.theApp)).contains(new Integer(view));
		}
		// The sleep comes after the lock is released, so the app's own thread can run between
		// frames.
		Thread.sleep(20);
		return queued;
	}

	/** Runs frames until no cell has been in an effect for a while. */
	static void settle(Grid g) throws Exception
	{
		// Stops after 8 quiet frames in a row, at least about 160 ms with the sleeps, or after 400
		// frames without failing; a board that never calms down is left for the asserts to catch.
		for (int i = 0, quiet = 0; quiet < 8 && i < 400; i++)
		{
			frame(g, 0);
			quiet = g.inCellEffect() ? 0 : quiet + 1;
		}
	}

	/** Runs frames until the game activates the view that the global names. */
	static void reaches(Grid g, String view, int ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		// Fails on the first frame that ends past the deadline without the view in App.pending.
		while (!frame(g, App.getGlobalValueInt(view)))
			assertTrue(view + " not activated", System.currentTimeMillis() < end);
	}

	static void tap(Grid g, int id) throws Exception
	{
		// Taps the middle of the cell. Two frames follow so the tap takes effect before more
		// input; unlike swap, this doesn't wait for effects to end.
		int x = g.getCellLeft(id) + Grid.CELLWIDTH / 2, y = g.getCellTop(id) + Grid.CELLHEIGHT / 2;
		synchronized (App.theApp)
		{
			g.pointerPressed(x, y);
			g.pointerReleased(x, y);
		}
		frame(g, 0);
		frame(g, 0);
	}

	/** Presses on one cell and drags over the others, releasing on the last. */
	static void drag(Grid g, int from, int[] ids) throws Exception
	{
		// Press, drags and release all run under one lock, so no frame comes between them; each
		// point is 2 pixels inside the cell's top-left corner.
		synchronized (App.theApp)
		{
			g.pointerPressed(g.getCellLeft(from) + 2, g.getCellTop(from) + 2);
			for (int i = 0; i < ids.length; i++)
				g.pointerDragged(g.getCellLeft(ids[i]) + 2, g.getCellTop(ids[i]) + 2);
			g.pointerReleased(g.getCellLeft(ids[ids.length - 1]) + 2, g.getCellTop(ids[ids.length - 1]) + 2);
		}
		settle(g);
	}

	/**
	 * Two taps select the pair, and settle waits out the swap and any clearing, falling and
	 * refill.
	 */
	static void swap(Grid g, int a, int b) throws Exception
	{
		tap(g, a);
		tap(g, b);
		settle(g);
	}

	static Field field(Object o, String name) throws Exception
	{
		for (Class c = o.getClass();; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException ex)
			{
			}
		}
	}

	static Object get(Object o, String name) throws Exception
	{
		return field(o, name).get(o);
	}

	static int geti(Object o, String name) throws Exception
	{
		return field(o, name).getInt(o);
	}

	static void set(Object o, String name, Object value) throws Exception
	{
		synchronized (App.theApp)
		{
			field(o, name).set(o, value);
		}
	}

	/** The board's types, -1 for an empty cell. */
	static int[] types(Grid g)
	{
		int[] t = new int[g.getCellCount()];
		// -1 keeps an empty cell apart from every real type, since types start at 0.
		for (int i = 0; i < t.length; i++)
			t[i] = g.getCell(i).isEmpty() ? -1 : g.getCell(i).getType();
		return t;
	}

	/** The game-over sequences running: one, however many frames pass. */
	public static int exits(Grid g)
	{
		int n = 0;
		synchronized (App.theApp)
		{
			// Effects are told apart by the name of their nested class.
			for (int i = 0; i < g.vecEffects.size(); i++)
				n += g.vecEffects.elementAt(i).getClass().getName().endsWith("$StartAndExitEffect") ? 1 : 0;
		}
		return n;
	}

	static void assertFull(Grid g, int cells, int kinds)
	{
		assertEquals(cells, g.getCellCount());
		for (int i = 0; i < cells; i++)
			assertTrue("cell " + i, g.getCell(i).getType() >= 0 && g.getCell(i).getType() < kinds && !g.getCell(i).isEmpty());
	}

	/**
	 * An 8 by 8 board without runs, type (x + 2y) % 6, whose top row starts t t 2 t 4 5: swapping
	 * cells 2 and 3 makes a run of three t, swapping 4 and 5 makes none, and cells 50, 56 and 57
	 * (type 5) keep a move on the board for later.
	 */
	static void board(Grid g, int t)
	{
		synchronized (App.theApp)
		{
			// With x = i % 8 and y = i / 8, the top row is 0 1 2 3 4 5 0 1 before cells 0, 1 and 3
			// become t, and each row starts 2 above the one before it: cell 8 is 2 and cell 10 is
			// 4.
			for (int i = 0; i < 64; i++)
				g.getCell(i).setType(i == 0 || i == 1 || i == 3 ? t : i == 50 || i == 56 || i == 57 ? 5 : (i % 8 + i / 8 * 2) % 6);
		}
	}

	/**
	 * A match-3 game: a new board fills, a swap that makes no run changes nothing, one that makes
	 * a run of three t scores 2 a cell, and the game left there resumes in the second grid.
	 */
	static Grid match3(Grid g, Grid resumed, int t) throws Exception
	{
		start(g, false);
		assertFull(g, 64, 6);
		board(g, t);
		int[] before = types(g);
		swap(g, 4, 5);
		// Swapping types 4 and 5 gives 5 4 in the top row, which is no run, so the board ends as
		// it was and nothing is scored.
		assertArrayEquals(before, types(g));
		assertEquals(0, g.getScore());
		swap(g, 2, 3);
		// Three cells at 2 each make 6; the 2 swapped into cell 3 stays while the run of t is
		// cleared and refilled.
		assertEquals(6, g.getScore());
		assertFull(g, 64, 6);
		assertEquals(2, g.getCell(3).getType());
		int[] board = types(g);
		synchronized (App.theApp)
		{
			// close saves the game and sets game.resume, so the second grid, started as a resume,
			// must show the same board and score.
			g.close();
		}
		assertEquals("true", App.getGlobalValue("game.resume"));
		start(resumed, true);
		assertArrayEquals(board, types(resumed));
		assertEquals(6, resumed.getScore());
		return resumed;
	}

	/** Airplane and Memory: runs of the open runway's type land and cost no move. */
	static void planes(Grid first, Grid g) throws Exception
	{
		match3(first, g, 0);
		// With t 0 the first run lands: one plane is cleared, no move is spent, and runway 1
		// opens.
		assertEquals(1, geti(g, "count_cleared"));
		assertEquals(0, geti(g, "move"));
		assertEquals(1, geti(g, "open_runway"));
		// type 3 doesn't land on runway 1: a move, and the multiplier starts again
		board(g, 3);
		swap(g, 2, 3);
		assertEquals(1, geti(g, "move"));
		assertEquals(1, geti(g, "score_power"));
		// the last landing of the level
		set(g, "count_cleared", new Integer(geti(g, "count_tokill") - 1));
		// Type 1 now matches open runway 1, and this landing is the last one the level needs.
		board(g, 1);
		swap(g, 2, 3);
		reaches(g, "view.level", 6000);
		// The next level is 2, the level score equals the game's score, and move is back to 0 for
		// the new level.
		assertEquals(2, App.getGlobalValueInt("level.next"));
		assertEquals(10, App.getGlobalValueInt("level.clear"));
		assertEquals(g.getScore(), App.getGlobalValueInt("level.score"));
		assertEquals(0, geti(g, "move"));
		// the last move misses
		set(g, "move", new Integer(geti(g, "max_moves") - 1));
		board(g, 3);
		swap(g, 2, 3);
		// The missed last move starts one game-over sequence; ending the game deletes the
		// game_cache record and clears game.resume.
		assertEquals(1, exits(g));
		reaches(g, "view.gameover", 6000);
		assertNull(App.loadData("game_cache"));
		assertEquals("", App.getGlobalValue("game.resume"));
	}

	@Test
	public void airplane() throws Exception
	{
		planes(new AirplaneGrid(), new AirplaneGrid());
	}

	@Test
	public void memory() throws Exception
	{
		planes(new MemoryGrid(), new MemoryGrid());
	}

	@Test
	public void gems() throws Exception
	{
		Grid g = match3(new GemsGrid(), new GemsGrid(), 1);
		// Unlike the plane games, the matching swap in match3 cost a move here.
		assertEquals(1, geti(g, "move"));
		// a run that holds an XXL gem costs no move, and clearing it is the level's objective
		board(g, 1);
		set(g.getCell(0), "isXXL", Boolean.TRUE);
		// Only two taps and no settle, so the move count is read while the run is still being
		// handled.
		tap(g, 2);
		tap(g, 3);
		assertEquals(1, geti(g, "move"));
		// left while the level ends, it resumes into the level's end
		settle(g);
		// Once settled, the grid blocks input while the level end plays, and it is closed in that
		// state.
		assertTrue(g.isUIBlocked());
		synchronized (App.theApp)
		{
			g.close();
		}
		g = start(new GemsGrid(), true);
		reaches(g, "view.level", 12000);
		assertEquals(2, App.getGlobalValueInt("level.next"));
		assertEquals(2, App.getGlobalValueInt("level.clear"));
		// the 59 moves left are worth 100 each
		assertEquals(6 + 1004 + 5900, App.getGlobalValueInt("level.score"));
		set(g, "move", new Integer(59));
		board(g, 1);
		// From move 59, one more matching swap leads to game over, with exactly one game-over
		// sequence.
		swap(g, 2, 3);
		assertEquals(1, exits(g));
		reaches(g, "view.gameover", 6000);
	}

	@Test
	public void gemsClassic() throws Exception
	{
		Grid g = match3(new GemsClassicGrid(), new GemsClassicGrid(), 1);
		// keys: the first direction key hovers cell 0, fire on 2 and on 3 swaps them
		board(g, 4);
		int[] keys = { 22, 22, 22, 23, 22, 23 };
		for (int i = 0; i < keys.length; i++)
		{
			synchronized (App.theApp)
			{
				g.keyPressed(0, keys[i]);
				g.keyReleased(0, keys[i]);
			}
			frame(g, 0);
		}
		settle(g);
		// 6 from match3 plus 6 for the new run of three at 2 a cell.
		assertEquals(12, g.getScore());
		// a series that leaves no move ends the game
		synchronized (App.theApp)
		{
			for (int i = 0; i < 64; i++)
				g.getCell(i).setType((i % 8 + i / 8) % 6);
		}
		set(g, "dropComplete", Boolean.FALSE);
		// Types (x + y) % 6 repeat along each diagonal. With dropComplete false the grid goes on
		// to queue the ad game-over view and sets gameOverNoCombos.
		reaches(g, "view.adgameover", 9000);
		assertTrue(((Boolean) get(g, "gameOverNoCombos")).booleanValue());
	}

	@Test
	public void sumLink() throws Exception
	{
		Grid g = start(new SumLinkGrid(), false);
		assertFull(g, 36, 5);
		int target = geti(g, "targetValue");
		// the cells of the walk that made the target, each next to one before it
		int[] path = new int[36];
		boolean[] taken = new boolean[36];
		int n = 0;
		// Collects the marked cells breadth-first. k = -1 takes the first inpath cell; each later
		// k adds every untaken inpath cell next to path[k]. Because n grows as cells are added,
		// the outer loop runs until no more cells join.
		for (int k = -1; k < n; k++)
			for (int i = 0; i < 36; i++)
				if (!taken[i] && ((Boolean) get(g.getCell(i), "inpath")).booleanValue() && (k < 0 ? n == 0 : g.areAdjacentCells(i, path[k])))
				{
					taken[i] = true;
					path[n++] = i;
				}
		tap(g, path[0]);
		// a cell away from the selection isn't taken
		tap(g, path[0] < 18 ? 35 : 0);
		assertEquals(1, geti(g, "selectionCount"));
		for (int k = 1; k < n; k++)
			tap(g, path[k]);
		settle(g);
		// The walk sums to the target, so the score becomes the target, and the board is full
		// again after the refill.
		assertEquals(target, g.getScore());
		assertFull(g, 36, 5);
		int[] board = types(g);
		// a pick towards the next target resumes with it
		tap(g, 0);
		int next = geti(g, "targetValue");
		synchronized (App.theApp)
		{
			g.close();
		}
		g = start(new SumLinkGrid(), true);
		assertArrayEquals(board, types(g));
		assertEquals(target, g.getScore());
		assertEquals(next, geti(g, "targetValue"));
		// Along with the board, score and target, the resumed grid keeps the pick that was
		// started.
		assertEquals(1, geti(g, "selectionCount"));
		set(g, "time", new Integer(1));
		// Setting time to 1 lets the timer run out; the game goes to the ad view with the
		// game-over view queued after it.
		reaches(g, "view.ad", 12000);
		assertEquals(App.getGlobalValue("view.gameover"), App.getGlobalValue("dyn.view-after-ad"));
	}

	@Test
	public void blocks() throws Exception
	{
		Grid g = start(new BlocksGrid(), false);
		int[] well = types(g);
		assertEquals(120, well.length);
		// A new well is empty above the bottom row of 8 type-5 guns, cells 112 to 119.
		for (int i = 0; i < 120; i++)
			assertEquals(i < 112 ? -1 : 5, well[i]);
		// releasing on row 0, column 1 drops a piece of 2 to 4 cubes onto the guns
		tap(g, 1);
		settle(g);
		assertTrue(cubes(g) >= 2 && cubes(g) <= 4);
		int landed = 0;
		// Row 104 to 111 sits right above the guns, so any cube there means the piece landed.
		for (int i = 104; i < 112; i++)
			landed += g.getCell(i).isEmpty() ? 0 : 1;
		assertTrue(landed > 0);
		// a gun is worth 6: over a target of 5 the pick is wrong and scores nothing
		set(g, "targetValue", new Integer(5));
		drag(g, 8, new int[] { 112 });
		// A wrong pick scores nothing and drops the selection.
		assertEquals(0, g.getScore());
		assertEquals(0, geti(g, "selectionCount"));
		// two guns next to each other make 12
		set(g, "targetValue", new Integer(12));
		drag(g, 8, new int[] { 118, 119 });
		// 118 and 119 are neighbours in the gun row: 6 + 6 = 12.
		assertEquals(12, g.getScore());
		int[] board = types(g);
		synchronized (App.theApp)
		{
			g.close();
		}
		// Started without resume, so the saved game is loaded by calling loadGame, which must
		// return true here.
		g = start(new BlocksGrid(), false);
		synchronized (App.theApp)
		{
			assertTrue(g.loadGame());
		}
		assertArrayEquals(board, types(g));
		assertEquals(12, g.getScore());
		set(g, "time", new Integer(1));
		reaches(g, "view.ad", 12000);
		assertEquals(App.getGlobalValue("view.gameover"), App.getGlobalValue("dyn.view-after-ad"));
	}

	/** board(g, t), with cell 10 of type t too: swapping 2 and 10 makes a run of four t, of five for t 4. */
	static void runOfFour(Grid g, int t) throws Exception
	{
		board(g, t);
		g.getCell(10).setType(t);
		swap(g, 2, 10);
	}

	@Test
	public void gemsRunsOfFourAndFiveLeaveAnXxlAndASuperGemWhereThePlayerMoved() throws Exception
	{
		Grid g = start(new GemsGrid(), false);
		runOfFour(g, 1);
		// A run of four t at 2 a cell scores 8, and the gem left in cell 2, where the swap put it,
		// is XXL; with t 4 the run is five and leaves a super gem instead.
		assertEquals(8, g.getScore());
		assertEquals(1, g.getCell(2).getType());
		assertTrue(((Boolean) get(g.getCell(2), "isXXL")).booleanValue());
		assertFalse(((Boolean) get(g.getCell(2), "isSuperTime")).booleanValue());
		g = start(new GemsGrid(), false);
		runOfFour(g, 4);
		assertEquals(4, g.getCell(2).getType());
		assertTrue(((Boolean) get(g.getCell(2), "isSuperTime")).booleanValue());
	}

	/** Airplane and Memory: a run of four leaves an emergency plane, which crashes out of moves. */
	static void emergency(Grid g) throws Exception
	{
		start(g, false);
		runOfFour(g, 0);
		Object plane = get(g, "cellEmergency");
		// The run of four t 0 leaves the emergency plane in cell 2, with its counter at 5.
		assertTrue(plane == g.getCell(2));
		assertEquals(5, geti(plane, "emergency"));
		// while a plane is in trouble any run lands (3 on runway 1); a swap not landing it costs it a move
		board(g, 3);
		swap(g, 2, 3);
		assertEquals(2, geti(g, "count_cleared"));
		assertEquals(0, geti(g, "move"));
		assertEquals(4, geti(plane, "emergency"));
		set(plane, "emergency", new Integer(1));
		board(g, 3);
		// Two taps away from the plane make a swap that doesn't land it, which takes its counter
		// from 1 to the explosion; settle then removes the plane.
		tap(g, 58);
		tap(g, 59);
		assertTrue(((Boolean) get(plane, "explode")).booleanValue());
		settle(g);
		assertNull(get(g, "cellEmergency"));
	}

	@Test
	public void airplaneEmergency() throws Exception
	{
		emergency(new AirplaneGrid());
	}

	@Test
	public void memoryEmergency() throws Exception
	{
		emergency(new MemoryGrid());
	}

	static int cubes(Grid g)
	{
		int n = 0;
		for (int i = 0; i < 112; i++)
			n += g.getCell(i).isEmpty() ? 0 : 1;
		return n;
	}

	@Test
	public void blocksGunShootsTheFirstFallingCubeAboveIt() throws Exception
	{
		Grid g = start(new BlocksGrid(), false);
		tap(g, 1);
		int cubes = cubes(g), shot = -1;
		for (int i = 0; i < 100 && shot < 0; i++)
		{
			frame(g, 0);
			synchronized (App.theApp)
			{
				// Scanning from the top, the first falling cube found picks the column; 112 + c %
				// 8 is the gun under it, tapped at once under the same lock.
				for (int c = 0; c < 112 && shot < 0; c++)
					if (g.getCell(c).getEffectState() == Cell.EFFECT_DROP)
					{
						shot = 112 + c % 8;
						g.pointerPressed(g.getCellLeft(shot) + 2, g.getCellTop(shot) + 2);
						g.pointerReleased(g.getCellLeft(shot) + 2, g.getCellTop(shot) + 2);
					}
			}
		}
		settle(g);
		// The shot removes exactly one cube.
		assertEquals(cubes - 1, cubes(g));
	}

	@Test
	public void blocksPiecesMadeOverCellsStillBusyCanBeTakenApart() throws Exception
	{
		Grid g = start(new BlocksGrid(), false);
		// a piece spawned while every cell is being deleted is made of cells that stay empty
		tap(g, 0);
		tap(g, 1);
		settle(g);
		// Once settled, no cube is left above the guns.
		assertEquals(0, cubes(g));
		// a piece spawned onto one still settling shares a cell with it: taking one apart ends
		int[][] pieces = { { 40, 41, 43, 44 }, { 41, 49, 50, 58, 59 } };
		synchronized (App.theApp)
		{
			for (int p = 0; p < 2; p++)
			{
				Cell[] piece = new Cell[pieces[p].length];
				for (int i = 0; i < piece.length; i++)
				{
					piece[i] = g.getCell(pieces[p][i]);
					piece[i].state = Cell.STATE_ACTIVE;
				}
				g.objMake(piece);
			}
			// Cell 41 is in both lists. After 44, from the first piece, is deleted, 44 must have
			// no object while cell 40 still lists 41 second.
			g.deleteCell(44);
		}
		assertNull(g.getCell(44).getObject());
		assertTrue(g.getCell(40).getObject()[1] == g.getCell(41));
	}

	@Test
	public void levelScreensPaintTheirValues() throws Exception
	{
		IView[] views = { new AirplaneLevel(), new GemsLevel(), new MemoryLevel() };
		for (int v = 0; v < views.length; v++)
		{
			Image img = Image.createImage(480, 800);
			synchronized (App.theApp)
			{
				App.setGlobalValue("level.score", "1234");
				App.setGlobalValue("level.next", "3");
				App.setGlobalValue("level.clear", "15");
				views[v].initPosition(0, 0, App.DISPLAYWIDTH, App.VIEWHEIGHT);
				// config is null, so these views must take everything they show from the level
				// globals set just above.
				views[v].init(App.getGlobalValueInt("view.level"), App.getGlobalValueInt("view.game"), null, true);
				views[v].frame();
				views[v].paint(img.getGraphics());
			}
			// the green digits in each of the three number boxes, under the title (tip) image
			int label = App.loadImage("/score.png").getHeight(), box = App.loadImage("/numbox.png").getHeight();
			for (int k = 0; k < 3; k++)
			{
				int[] rgb = new int[200 * box];
				// Each box is read as a strip 200 wide from x 140 and one box high, starting below
				// the title image plus k labels and k boxes; with 30-pixel labels and 50-pixel
				// boxes, box 1 starts 80 pixels below box 0.
				img.getRGB(rgb, 0, 200, 140, App.loadImage("/level_title.png").getHeight() + label + k * (label + box), 200, box);
				int green = 0;
				for (int i = 0; i < rgb.length; i++)
					green += (rgb[i] & 0xffffff) == 0x39e639 ? 1 : 0;
				// More than 20 pixels of that exact green count as a value drawn in the box.
				assertTrue(views[v].getClass().getName() + " value " + k, green > 20);
			}
		}
	}
}
