/*
 * Runs an 8x8 gem board on the Grid framework: releasing a click on a gem pops its connected group
 * of matching gems, counts the cleared cells toward the level target and spends one of max_moves
 * moves. sample() runs the level logic on each call, but only after cell animations settle: it
 * checks for level completion, for game over when moves run out, and, once per pop, whether any
 * pop is still possible, saving the game when one is. Large pops mark the clicked cell to become a
 * bomb or nuke special when it empties, and specials clear whole rows or columns. Inner Effect
 * classes animate score pop-ups, shines and the level-complete and game-over sequences, and the
 * persist pair writes and reads state in one fixed order.
 */
package implementations;

import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.LunastreamsAd;

import diamond.Cell;
import diamond.Effect;
import diamond.Grid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class BubbleGrid extends Grid {
	/**
	 * Constants
	 */
	final static int POWER_GUN = 5;
	final static int POWER_SAW = 6;
	final static int POWER_BOMB = 7;
	final static int SCORE_POWER = 20;
	final static int SCORE_MOVE = 100;
	final static int SCORE_CUBE = 2;
	final static int SCORE_PART = 200;
	final static int SCORE_FULL = 1000;
	final static int SCORE_HALF = 100;
	final static int REQ_NUKE = 8;
	final static int REQ_BOMB = 5;
	final static int LEFTARM = 0;
	final static int LEGS = 1;
	final static int RIGHTARM = 2;
	final static int BODY = 3;
	final static int HEAD = 4;
	final static int SPECIAL_NONE = 0;
	final static int SPECIAL_BOMB = 6;
	final static int SPECIAL_NUKE = 7;
	final static int FLASH_TXT_FRAME = 30;
	final static int SOUND_MAYDAY = 1;
	final static int SOUND_GOINGDOWN = 2;
	final static int SOUND_MATCH = 3;
	final static int SOUND_LANDING = 5;
	final static int PARAM_DIE_BURN = 1;
	final static int PARAM_DIE_SHOT = 2;
	int last_miss;
	Image imgOverlay;
	boolean flashTextBox;
	int overlayDepth; //0 : no overlay, > 0 number of overlays
	int open_runway;
	Image bg;
	int select = -1;
	boolean levelCompleteSequence;

	/**
	 * Metadata
	 */
	GemCell cellEmergency;
	/**
	 * Reset to 1 by nextLevel and after each settled pop in processEndOfSeries; it is also saved
	 * and restored.
	 */
	int score_power = 1;
	int level = 1;
	int move = 0; //number of moves
	int max_moves = 20; //max moves per level
	GemCell cellTop = null;
	/**
	 * count_cleared grows by the number of cells each pop removes; the level is done once it
	 * reaches count_tokill, which comes from getKillsForLevel.
	 */
	int count_cleared, count_tokill;
	int score_show; //displayed score, rolls up towards the real score
	/**
	 * HUD and grid positions in pixels; these defaults are replaced in init by any matching global
	 * values such as x.toclear.
	 */
	int x_toclear = 312;
	int y_toclear = 574;
	int x_score = 298;
	int y_score = 138;
	int x_movenum = 46;
	int y_movenum = 540;
	int x_level = 124;
	int y_level = 138;
	int x_move = 73;
	int y_move = 537;
	int w_move = 260;
	int h_move = 7;
	int x_grid = 1;
	int y_grid = 150;
	/**
	 * The grid defaults to a square as wide as the display, and init divides its height by 8 to
	 * get the cell size.
	 */
	int w_grid = App.DISPLAYWIDTH;
	int h_grid = w_grid;
	int[] x_rw = {227, 205, 109, 129, 310, 121};
	int[] y_rw = {128, 104, 104, 128, 84, 84};
	boolean[] o_rw = {true, true, false, false, false, true}; //runway open(true)/close(false)
	int powerUpHere = -1; //The ID of a cell destined to be a power up. Updated on swap.
	/**
	 * Second power-up candidate: processSwap stores the first swapped id here and the second in
	 * powerUpHere, and determinePowerUpId checks them in that order.
	 */
	int powerUpHere2 = -1;
	boolean hoverSwapDone = false;
	/**
	 * Written by checkSwap and read by processSwap; it is false when a found match contains an XXL
	 * cell, so that swap costs no move.
	 */
	boolean check_takemove = false;
	/**
	 * processPop sets this to false, and sample sets it back to true after animations end, which
	 * runs processEndOfSeries exactly once per pop.
	 */
	boolean dropComplete;
	int flashEmText; //flash "emergency" if in effect
	int lastSound;
	boolean respinShineEffect = false;

	boolean gameOver;
	boolean gameOverNoCombos;

	/**
	 * Options
	 */
	int VIBRA_BASIC = 40;
	int VIBRA_SAW = 20;
	int VIBRA_GHOST = 100; //ghost plane vibration
	int VIBRA_BIG = 200;

	/**
	 * Images
	 */
	Image img10x;
	Image imgTopBox;

	/**
	 * Other
	 */
	int landings_in_move;
	/**
	 * Recomputed in init as CELLHEIGHT / 3, so a falling cell covers one cell height in three 50
	 * ms steps; for example, with 60 px cells it moves -60, -40, -20, 0.
	 */
	static int DROPSPEED = 4;
	static int SAWSPEED = 4;
	static int MAXTIME = 40000;

	Player plr = null;

	/**
	 * Grid's factory hook; the (GemCell) casts throughout this class rely on cells being built
	 * here.
	 */
	public Cell createCell() {
		return new GemCell();
	}

	/**
	 * Loads layout overrides, sets the grid bounds, resets the score and counters, and then either
	 * restores a saved game or builds a fresh 8x8 board. DROPSPEED is derived from CELLHEIGHT only
	 * after the board is built or loaded.
	 */
	public void init() {
		imgOverlay = null;
		flashTextBox = false;
		overlayDepth = 1;
		levelCompleteSequence = false;

		App.setSK2("$menu");
		App.setSK2TargetView(App.getGlobalValueInt("view.main"));
		x_movenum = App.getGlobalValueInt("x.movenum", x_movenum);
		y_movenum = App.getGlobalValueInt("y.movenum", y_movenum);
		x_toclear = App.getGlobalValueInt("x.toclear", x_toclear);
		y_toclear = App.getGlobalValueInt("y.toclear", y_toclear);
		x_score = App.getGlobalValueInt("x.score", x_score);
		y_score = App.getGlobalValueInt("y.score", y_score);
		x_level = App.getGlobalValueInt("x.level", x_level);
		y_level = App.getGlobalValueInt("y.level", y_level);
		x_move = App.getGlobalValueInt("x.move", x_move);
		y_move = App.getGlobalValueInt("y.move", y_move);
		w_move = App.getGlobalValueInt("w.move", w_move);
		h_move = App.getGlobalValueInt("h.move", h_move);
		x_grid = App.getGlobalValueInt("x.grid", x_grid);
		y_grid = App.getGlobalValueInt("y.grid", y_grid);
		w_grid = App.getGlobalValueInt("w.grid", w_grid);
		h_grid = App.getGlobalValueInt("h.grid", h_grid);
		x = x_grid;
		y = y_grid;
		w = w_grid;
		h = h_grid;
		// For example, a 480 px grid height gives 60 px cells.
		int cellSize = h_grid / 8;

		setScore(0);
		score_show = getScore();
		gameOver = false;
		gameOverNoCombos = false;
		count_tokill = getKillsForLevel(level);
		last_miss = -1;
		dropComplete = true;

		// close stores a non-empty game.resume value when it saves; gameOver clears it, so a lost
		// game always starts a fresh board.
		if (App.getGlobalValue("game.resume", "").length() > 0) {
			loadGame();
			respinShineEffect = true;
		} else {
			initByDimension(8, 8, cellSize);
		}

		DROPSPEED = CELLHEIGHT / 3;

		//Images
		bg = App.loadImage("/gamebg.png");
		preloadImages();
	}

	void setOpenRunway(int rw) {
		open_runway = rw;
	}

	/**
	 * The 10x image is drawn over every cell whose isSuperTime flag is set.
	 */
	void preloadImages() {
		img10x = App.loadImage("10x.png");
	}

	public void close() {
		//If game is done, don't save. The game should exit (to menu).
		//(the game cannot be resumed if it is lost)
		if (!gameOver) {
			saveGame();
			App.setGlobalValue("game.resume", "true");

			// When the adson global is non-empty and the prefetch status is not 2, the calling
			// thread blocks for 2.5 s before the menu opens.
			if (App.getGlobalValue("adson", "").length() > 0) {
				if (LunastreamsAd.getPrefetchStatus() != 2) {
					//Give the ad prefetch a little wait before going into menu.
					try {
						Thread.sleep(2500);
					} catch (Exception e2) {
					}
				}
			}
		}
	}

	/**
	 * Levels 1 to 7 need 30 + 5 * (lvl - 1) cells, from 30 up to 60; level 8 needs 61, and each
	 * later level needs one more, so level 10 needs 63.
	 */
	int getKillsForLevel(int lvl) {
		int toPop = 29;

		if (lvl <= 7) {
			toPop += ((lvl - 1) * 5) + 1;
		} else {
			toPop = lvl - 7 + 60; //Add one more kill per lvl on 8+
		}

		return toPop;
	}

	/**
	 * Resets the per-level counters while keeping the score; max_moves is left unchanged, so every
	 * level gets the same move budget.
	 */
	void nextLevel() {
		imgOverlay = null;
		flashTextBox = false;
		overlayDepth = 1;
		gameOver = false;
		gameOverNoCombos = false;
		level++;
		count_tokill = getKillsForLevel(level);
		count_cleared = 0;
		move = 0;
		score_power = 1;
	}

	/**
	 * Paints in layers: the background, the cells, the lifted cellTop, the hover and selection
	 * boxes, the HUD numbers, the move bar, and last the level-complete or game-over box on top.
	 */
	public void paint(Graphics g) {

		g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);

		super.paint(g);

		if (cellTop != null) {
			cellTop.repaintTop(g);
		}

		//Paint the selection box, if available.
		Cell cHover = getCell(getHoverId());
		if (cHover != null && !levelCompleteSequence && !gameOver) {
			g.setColor(-1);
			g.drawRect(getCellLeft(cHover.getId()) + 1, getCellTop(cHover.getId()) + 1, CELLWIDTH - 3, CELLHEIGHT - 3);
		}

		// The displayed score steps up by up to 110 per frame, then by 10, then by 1, and never
		// overshoots. For example, 0 toward 250 shows 110, 220, 230, 240, 241 and so on up to 250.
		if (score_show < getScore()) {
			//Roll number up
			if (score_show + 100 < getScore()) score_show += 100;
			if (score_show + 10 < getScore()) score_show += 10;
			else score_show += 1;
		}

		if (select > -1) {
			g.setColor(255, 0, 0);
			g.drawRect(getCellLeft(getCell(select).getId()) + 1, getCellTop(getCell(select).getId()) + 1, CELLWIDTH - 3, CELLHEIGHT - 3);
		}
		setNumberStyle("green");
		// This clamp changes the stored count as well as the display, so the cells-to-clear number
		// never goes below zero.
		if (count_cleared > count_tokill) count_cleared = count_tokill;
		int togo = max_moves - move;
		if (togo <= 0) togo = 0;
		drawNumber(g, count_tokill - count_cleared, x_toclear, y_toclear, 96);
		drawNumber(g, level, x_level, y_level, 10);
		drawNumber(g, score_show, x_score, y_score, 10);
		drawNumber(g, togo, x_movenum, y_movenum, 96);
		setNumberStyleDefault();

		//Paint the move bar
		float movewidth = (float) w_move / (float) max_moves;
		float movenext = ((float) move * movewidth) + movewidth;
		movewidth *= (float) move;
		g.setClip(x_move + 1, y_move + 1, w_move - 2, h_move - 2);
		g.setColor(2381855);
		g.fillRect(x_move, y_move, (int) movenext, h_move);
		g.setColor(2948630);
		g.fillRect(x_move, y_move, (int) movewidth, h_move);
		App.resetCurrentClip(g);

		if (levelCompleteSequence) {
			imgTopBox = App.loadImage("/levelcomplete.png");
			g.drawImage(imgTopBox, App.DISPLAYWIDTH >> 1, App.DISPLAYHEIGHT >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} else if (gameOver) {
			if (gameOverNoCombos) imgTopBox = App.loadImage("/nocombos.png");
			else imgTopBox = App.loadImage("/gameover.png");
			g.drawImage(imgTopBox, App.DISPLAYWIDTH >> 1, App.DISPLAYHEIGHT >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	void clearXXL(GemCell c) {
		count_cleared += 1;
	}

	void clearSuper(GemCell c) {
		count_cleared += 10;
	}

	/**
	 * Prefers a swapped cell that is part of the match, checking powerUpHere before powerUpHere2;
	 * otherwise it takes an inner cell. For example, the match [a, b, c] yields b and a 5-cell
	 * match yields its third id.
	 */
	int determinePowerUpId(int[] match) {
		if (powerUpHere != -1) {
			//a cell is destined to be PU'd, return this
			for (int i = 0; i < match.length; i++) {
				if (powerUpHere == match[i]) {
					return powerUpHere;
				}
			}
		}
		if (powerUpHere2 != -1) {
			//a cell is destined to be PU'd, return this
			for (int i = 0; i < match.length; i++) {
				if (powerUpHere2 == match[i]) {
					return powerUpHere2;
				}
			}
		}
		return match.length >= 5 ? match[2] : match[1];
	}

	/**
	 * Relies on checkSwap having run first for this pair, because the move charge comes from
	 * check_takemove.
	 */
	void processSwap(int id1, int id2) {
		boolean takeMove = check_takemove; //set by checkSwap
		landings_in_move = 0;
		dropComplete = false;

		if (takeMove) {
			move++;
		}

		powerUpHere = id2;
		powerUpHere2 = id1;

		ceSwap(id1, id2);
	}

	public void uiHover(Cell hoverCell, boolean hoverOn) {
		if (inCellEffect()) return;
	}

	boolean isXXLInList(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			if (((GemCell) getCell(ids[i])).isXXL) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Swaps the two cells, looks for runs of 3 or more through each cell in both directions, and
	 * then swaps them back, so the board ends as it started. Cells that are not adjacent give
	 * false and leave check_takemove true.
	 */
	private boolean checkSwap(int id1, int id2) {
		//select a second cube that is a match.
		boolean ret = false;

		//Do they match the rules for line popping?
		check_takemove = true; //True if no popping xxl
		if (areAdjacentCells(id1, id2)) {
			swapCells(id1, id2);
			if (!ret) {
				//cel1 is moved into cell2
				int[] lst = findMatchHor(id1);
				if (lst.length >= 3) {
					ret = true;
					if (isXXLInList(lst)) check_takemove = false;
				}
				lst = findMatchVer(id1);
				if (lst.length >= 3) {
					ret = true;
					if (isXXLInList(lst)) check_takemove = false;
				}
				lst = findMatchHor(id2);
				if (lst.length >= 3) {
					ret = true;
					if (isXXLInList(lst)) check_takemove = false;
				}
				lst = findMatchVer(id2);
				if (lst.length >= 3) {
					ret = true;
					if (isXXLInList(lst)) check_takemove = false;
				}
			}
			swapCells(id1, id2);
		}

		return ret;
	}

	public void uiClick(Cell clickCell, boolean pressed) {
		// Acts only on release, and not while any cell is animating, so a pop cannot start in the
		// middle of another one.
		if (inCellEffect() || pressed) return;

		processPop(clickCell);
	}

	/**
	 * Up to 3 cells score 1 point each. From 4 cells the multiplier starts at 2 and rises by 1 for
	 * each cell above 4, capped at 19 from 21 cells: 4 cells give 8, 5 give 15, 6 give 24 and 21
	 * give 399.
	 */
	private int clrToScore(int clr) {
		if (clr <= 3) return clr;
		int multi = 2;
		if (clr > 4) multi++;
		if (clr > 5) multi++;
		if (clr > 6) multi++;
		if (clr > 7) multi++;
		if (clr > 8) multi++;
		if (clr > 9) multi++;
		if (clr > 10) multi++;
		if (clr > 11) multi++;
		if (clr > 12) multi++;
		if (clr > 13) multi++;
		if (clr > 14) multi++;
		if (clr > 15) multi++;
		if (clr > 16) multi++;
		if (clr > 17) multi++;
		if (clr > 18) multi++;
		if (clr > 19) multi++;
		if (clr > 20) multi++;
		return clr * multi;
	}

	/**
	 * popCellChain returns 0 when the clicked gem has no matching neighbour, and then no move,
	 * score or count changes.
	 */
	private void processPop(Cell c) {
		int clr = popCellChain(c, 0); //num cleared

		if (clr > 0) {
			move++;
			dropComplete = false;
			count_cleared += clr;
			addScore(clrToScore(clr), (GemCell) c);

			//Large clears leave a special cell behind
			if (c.getType() < 6 && clr >= REQ_BOMB && clr < REQ_NUKE) {
				((GemCell) c).create_special = SPECIAL_BOMB;
			}
			if (c.getType() < 6 && clr >= REQ_NUKE) {
				((GemCell) c).create_special = SPECIAL_NUKE;
			}
		}
	}

	/**
	 * True when any of the four orthogonal neighbours satisfies isMatch; it is used both to allow
	 * a pop and to choose which cells may shine.
	 */
	private boolean isAMatch(Cell c) {
		int cid = c.getId();
		Cell wc = getAdjacentCellTop(cid);
		if (wc != null && c.isMatch(wc)) {
			return true;
		}
		wc = getAdjacentCellRight(cid);
		if (wc != null && c.isMatch(wc)) {
			return true;
		}
		wc = getAdjacentCellBottom(cid);
		if (wc != null && c.isMatch(wc)) {
			return true;
		}
		wc = getAdjacentCellLeft(cid);
		if (wc != null && c.isMatch(wc)) {
			return true;
		}

		return false;
	}

	/**
	 * Walks left from c, c included, and then right from its neighbour, so each cell in the row is
	 * visited once. Plain cells are deleted and counted; a special found in the row clears its own
	 * column through popSpecialColumn. Cells whose inEffect() is true are passed over uncounted.
	 */
	private int popRow(Cell c, int count) {
		Cell cw = c;
		int cid = 0;

		while (true) {
			if (cw == null) {
				break; //No more left
			}
			cid = cw.getId();
			//If a super type, effect and wait, don't delete yet.
			if (!cw.inEffect()) {
				if (cw.getType() < 6) {
					ceDelete(cid);
					count++;
				} else {
					count = popSpecialColumn(cw, count);
				}
			}
			cw = getAdjacentCellLeft(cw.getId());
		}

		//RIGHT
		cw = getAdjacentCellRight(c.getId());

		while (true) {
			if (cw == null) {
				break; //No more left
			}
			cid = cw.getId();
			//If a super type, effect and wait, don't delete yet.
			if (!cw.inEffect()) {
				if (cw.getType() < 6) {
					ceDelete(cid);
					count++;
				} else {
					count = popSpecialColumn(cw, count);
				}
			}
			cw = getAdjacentCellRight(cw.getId());
		}
		return count;
	}

	/**
	 * The column version of popRow: it walks up from c and then down, and a special in the column
	 * clears its row through popSpecial, so chains switch between rows and columns.
	 */
	private int popCol(Cell c, int count) {
		Cell cw = c;
		int cid = 0;

		while (true) {
			if (cw == null) {
				break; //No more left
			}
			cid = cw.getId();
			//If a super type, effect and wait, don't delete yet.
			if (!cw.inEffect()) {
				if (cw.getType() < 6) {
					ceDelete(cid);
					count++;
				} else {
					count = popSpecial(cw, count);
				}
			}
			cw = getAdjacentCellTop(cw.getId());
		}

		//bottom
		cw = getAdjacentCellBottom(c.getId());

		while (true) {
			if (cw == null) {
				break; //No more left
			}
			cid = cw.getId();
			//If a super type, effect and wait, don't delete yet.
			if (!cw.inEffect()) {
				if (cw.getType() < 6) {
					ceDelete(cid);
					count++;
				} else {
					count = popSpecial(cw, count);
				}
			}
			cw = getAdjacentCellBottom(cw.getId());
		}
		return count;
	}

	/**
	 * Deletes the special, counts it, vibrates and clears its row. Type SPECIAL_BOMB clears only
	 * its own row; any other special type also clears the rows directly above and below it.
	 */
	private int popSpecial(Cell c, int count) {
		if (!c.inEffect()) {
			int cid = c.getId();
			ceDelete(cid);
			count++;
			App.vibrate(50);
			if (c.getType() == SPECIAL_BOMB) {
				count = popRow(c, count);
			} else {
				count = popRow(c, count);
				Cell ct = getAdjacentCellTop(c.getId());
				Cell cb = getAdjacentCellBottom(c.getId());
				if (ct != null) count = popRow(ct, count);
				if (cb != null) count = popRow(cb, count);
			}
		}
		return count;
	}

	/**
	 * Column counterpart of popSpecial without vibration: a bomb clears its column, and any other
	 * special also clears the columns to its left and right.
	 */
	private int popSpecialColumn(Cell c, int count) {
		if (!c.inEffect()) {
			int cid = c.getId();
			ceDelete(cid);
			count++;
			if (c.getType() == SPECIAL_BOMB) {
				count = popCol(c, count);
			} else {
				count = popCol(c, count);
				Cell ct = getAdjacentCellLeft(c.getId());
				Cell cb = getAdjacentCellRight(c.getId());
				if (ct != null) count = popCol(ct, count);
				if (cb != null) count = popCol(cb, count);
			}
		}
		return count;
	}

	/**
	 * Recursive flood fill that returns the running count of deleted cells. A special goes
	 * straight to popSpecial with no match check; a plain gem needs a matching neighbour only when
	 * it is the first cell. The recursion visits matching neighbours in the order top, right,
	 * bottom, left and stops at any cell whose inEffect() is true.
	 */
	private int popCellChain(Cell c, int count) {
		//If a super type, effect and wait, don't delete yet.
		if (!c.inEffect()) {

			if (c.getType() >= 6) {
				count = popSpecial(c, count);
			} else {

				if (count == 0) {
					//If this is the first cel check if it's part of a match
					if (!isAMatch(c)) {
						return count;
					}
				}
				int cid = c.getId();
				ceDelete(cid);
				count++;

				Cell wc = getAdjacentCellTop(cid);
				if (wc != null && c.isMatch(wc)) {
					count = popCellChain(wc, count);
				}
				wc = getAdjacentCellRight(cid);
				if (wc != null && c.isMatch(wc)) {
					count = popCellChain(wc, count);
				}
				wc = getAdjacentCellBottom(cid);
				if (wc != null && c.isMatch(wc)) {
					count = popCellChain(wc, count);
				}
				wc = getAdjacentCellLeft(cid);
				if (wc != null && c.isMatch(wc)) {
					count = popCellChain(wc, count);
				}
			}
		}

		return count;
	}

	/**
	 * The total is added at once, while the HUD rolls score_show up to it in paint and the
	 * floating number is drawn by the ScoreEffect.
	 */
	private void addScore(int s, GemCell c) {
		ScoreEffect e = new ScoreEffect();
		e.initStart(s, c);
		addScore(s);
	}

	/**
	 * super.sample runs first, so the framework's own updates are done before the level logic
	 * reads the board.
	 */
	public void sample() {
		super.sample();

		int togo = max_moves - move;

		// Called on every sample once fewer than 5 moves remain while ads are on.
		if (togo < 5 && App.getGlobalValue("adson", "").length() > 0) {
			LunastreamsAd.prefetch();
		}

		if (inCellEffect()) {
			//Skip logic while cells are animating
		} else {

			if (areObjectivesDone() && !isUIBlocked()) { //UI block check prevents triple calling levelComplete
				levelComplete();
			}

			if (!inCellEffect() && move >= max_moves && !areObjectivesDone() && !gameOver) {
				gameOver();
			}

			// Runs once per pop: processPop clears dropComplete, and this waits until all drops
			// and deletes have finished animating. A game that is over is not saved again.
			if (!inCellEffect() && !dropComplete && !gameOver) {
				dropComplete = true;
				processEndOfSeries();
			}

			//Once in a while flash a shine
			if (App.getRandom(10) == 1) {
				int cndx = App.getRandom(getCellCount());
				// Out-of-range indices fall back to the middle cell so that getCell always gets a
				// valid id.
				if (cndx >= getCellCount()) cndx = getCellCount() / 2;
				if (cndx < 0) cndx = getCellCount() / 2;

				GemCell c = (GemCell) getCell(cndx);
				// Only specials and poppable gems shine, which hints at what can be clicked.
				if (c.getType() >= 6 || isAMatch(c)) {
					ShineEffect se = new ShineEffect();
					se.initStart(c);
				}
			}
		}
	}

	/**
	 * Runs after a pop has fully settled. When no pop is possible the game ends with the no-combos
	 * box; otherwise the board is saved, so a resume starts from a settled board.
	 */
	void processEndOfSeries() {
		//If no match is left on the board, game over

		if (!checkAvailanleMatch()) {
			gameOverNoCombos = true;
			gameOver();
		} else {
			score_power = 1;
			saveGame();
		}
	}

	/**
	 * c is a neighbour of swapWith. The result is true when findMatchHor or findMatchVer for c
	 * with swapWith returns 2 or more ids; a null neighbour, as on the board edge, gives false.
	 */
	boolean checkForMatch(Cell c, Cell swapWith) {
		boolean ret = false;
		if (c != null) {
			int m;
			m = findMatchHor(c.getId(), swapWith).length;
			if (m >= 2) {
				ret = true;
			} else {
				ret = false;
			}
			if (!ret) {
				m = findMatchVer(c.getId(), swapWith).length;
				if (m >= 2) {
					ret = true;
				} else {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * Stops at the first cell that is special or has a neighbour giving checkForMatch true; this
	 * decides whether the game can go on.
	 */
	boolean checkAvailanleMatch() {
		boolean ret = false;
		for (int i = 0; i < getCellCount(); i++) {
			//Special cells can always be popped
			if (getCell(i).getType() >= 6) {
				ret = true;
				break;
			}

			if (checkForMatch(getAdjacentCellTop(i), getCell(i))) {
				ret = true;
				break;
			}
			if (checkForMatch(getAdjacentCellRight(i), getCell(i))) {
				ret = true;
				break;
			}
			if (checkForMatch(getAdjacentCellLeft(i), getCell(i))) {
				ret = true;
				break;
			}
			if (checkForMatch(getAdjacentCellBottom(i), getCell(i))) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Clears the resume flag and deletes the cached save, so the next init builds a fresh board.
	 * It also shows the final score at once and starts the game-over effect, which blocks input.
	 */
	void gameOver() {
		App.setGlobalValue("game.resume", "");
		App.setGlobalValue("game.no-resume", "true"); //any saves ignored.
		gameOver = true;
		score_show = getScore();
		new StartAndExitEffect().initStart();

		// Delete any saved game
		App.removeData("game_cache");
	}

	boolean areObjectivesDone() {
		return count_cleared >= count_tokill;
	}

	void levelComplete() {
		// sample calls this again on later ticks only if the UI is not blocked, and initStart
		// blocks it straight away.
		new LevelCompleteEffect().initStart();
	}

	class LevelCompleteEffect extends Effect {
		final static int BONUS_WAIT = 2;
		int bonusC; //Checks waited since the last bonus step

		/**
		 * Blocks input and blanks both soft keys so the player cannot leave mid-sequence, and
		 * publishes the next level number and its target as global strings for the level view.
		 */
		void initStart() {
			blockUI(true);
			//Prevent exit until the next level
			App.setSK2("");
			App.setSK2TargetView(App.SYSTEMVIEW_NONE);
			App.setSK1("");
			App.setSK1TargetView(App.SYSTEMVIEW_NONE);
			levelCompleteSequence = true;

			App.setGlobalValue("level.next", "" + (level + 1));
			App.setGlobalValue("level.clear", "" + getKillsForLevel(level + 1));

			setTime(3000);
			BubbleGrid.this.startEffect(this);
			bonusC = 0;
		}

		/**
		 * While moves remain, every BONUS_WAIT-th check spends one move and adds SCORE_MOVE
		 * points; for example, 5 unused moves give 500 points over 10 checks. The next level and
		 * the level view start only when the time is up and all moves are spent.
		 */
		public boolean isDone() {
			boolean ret = super.isDone();
			if (ret && move >= max_moves) {
				levelCompleteSequence = false;
				App.setGlobalValue("level.score", getScore() + "");
				nextLevel();
				App.activateView(App.getGlobalValueInt("view.level"));
			} else if (move < max_moves) {
				bonusC++;
				if (bonusC >= BONUS_WAIT) {
					//max_moves - move = move left (give score and dec move bar)
					move++;
					setScore(getScore() + SCORE_MOVE);
					score_show = getScore();
					bonusC = 0;
				}
			}
			return ret;
		}
	}

	class ShineEffect extends Effect {
		static final int OFFSET = 10;
		GemCell gc;

		/**
		 * Runs for 1000 ms plus a random amount, with 6 or 7 frames, at the cell's centre shifted
		 * randomly by up to OFFSET px on each axis.
		 */
		void initStart(GemCell c) {
			gc = c;
			setTime(App.getRandom(200) + 1000);
			setFrames(App.getRandom(2) + 6);
			setX(c.getCenterX() + (App.getRandom(2 * OFFSET) - OFFSET));
			setY(c.getCenterY() + (App.getRandom(2 * OFFSET) - OFFSET));
			BubbleGrid.this.startEffect(this);
		}

		public void paint(Graphics g) {
			// Only frames 0 to 3 draw the shine image, and a cell that starts animating hides its
			// shine at once.
			if (getFrame() > 3 || gc.inEffect()) {
				return; //Image only for the first frames. (shine flash)
			}
			g.drawImage(App.loadImage("/shine" + getFrame() + ".png"), getX(), getY(), Graphics.HCENTER | Graphics.VCENTER);
		}

		public boolean isDone() {
			return super.isDone();
		}
	}

	class ScoreEffect extends Effect {
		int score_effect;

		void initStart(int s, GemCell c) {
			score_effect = s;
			setTime(2000);
			setFrames(10);
			setX(c.getCenterX());
			setY(c.getCenterY());
			BubbleGrid.this.startEffect(this);
		}

		/**
		 * The number drifts one pixel up and left on each paint. From frame 8 it uses the numf
		 * style and then restores the default, so other numbers keep their style.
		 */
		public void paint(Graphics g) {
			if (getFrame() >= 8) {
				Grid.setNumberStyle("numf");
			}
			Grid.drawNumber(g, score_effect, getX(), getY(), 96);
			move(-1, -1);
			if (getFrame() >= 8) {
				Grid.setNumberStyleDefault();
			}
		}
	}

	class StartAndExitEffect extends Effect {
		Image imgE;

		/**
		 * Runs for 4 s with input blocked; its isDone switches to the game-over view when the time
		 * is up.
		 */
		void initStart() {
			setTime(4000);
			blockUI(true);
			BubbleGrid.this.startEffect(this);
			imgTopBox = App.loadImage("/gameover.png");
			imgOverlay = App.loadImage("/fadeblack.png");
			flashTextBox = true;
			overlayDepth = 1;
		}

		public boolean isDone() {
			boolean ret = super.isDone();
			if (ret) {
				App.activateView(App.getGlobalValueInt("view.gameover"));
			}
			return ret;
		}

		public void paint(Graphics g) {
			// Grows by one per paint and stops at 3.
			overlayDepth++;
			if (overlayDepth > 3) {
				overlayDepth = 3;
			}
		}
	}

	/**
	 * Writes after the base grid state; the order must match persist(DataInputStream) field for
	 * field, or a saved game is read into the wrong fields.
	 */
	public void persist(DataOutputStream dout) throws IOException {
		super.persist(dout);
		dout.writeInt(select);
		dout.writeInt(score_power);
		dout.writeInt(open_runway);
		dout.writeBoolean(flashTextBox);
		dout.writeInt(level);
		dout.writeInt(move);
		dout.writeInt(max_moves);
		dout.writeInt(overlayDepth);
		dout.writeBoolean(levelCompleteSequence);
		dout.writeInt(count_cleared);
		dout.writeInt(count_tokill);
		dout.writeBoolean(dropComplete);
	}

	public void persist(DataInputStream din) throws IOException {
		super.persist(din);
		select = din.readInt();
		score_power = din.readInt();
		// The base state, including the score, is read first, so the HUD shows the restored score
		// without rolling up from zero.
		score_show = getScore();
		open_runway = din.readInt();
		flashTextBox = din.readBoolean();
		level = din.readInt();
		move = din.readInt();
		max_moves = din.readInt();
		overlayDepth = din.readInt();
		levelCompleteSequence = din.readBoolean();
		count_cleared = din.readInt();
		count_tokill = din.readInt();
		dropComplete = din.readBoolean();
	}

	public void cellEffect_done(int effect, Cell cel) {
		super.cellEffect_done(effect, cel);
	}

	public void keyPressed(int key, int action) {
		super.keyPressed(key, action);
	}

	void playSound(int snd) {
		if (App.isSoundOn()) {
		}
	}

	/**
	 * One board cell: its gem image, its special flags and its own drop and delete animations,
	 * which are timed by a private Effect used as a stopwatch.
	 */
	class GemCell extends Cell {

		static final int EM_NONE = -1;
		Image img;
		boolean isXXL;
		boolean isSuperTime;
		int create_special;
		boolean explode;
		Image imgFrame;
		int frame;
		int x_effect, y_effect;
		Effect timer = new Effect();

		/**
		 * An animation frame, when set, replaces the normal image, and the 10x mark is drawn on
		 * top of either.
		 */
		public void paint(Graphics g) {
			if (!isEmpty()) {
				if (imgFrame != null) {
					g.drawImage(imgFrame, x_effect, y_effect, Graphics.HCENTER | Graphics.VCENTER);
				} else if (img != null) {
					g.drawImage(img, getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
				}
				if (isSuperTime) {
					g.drawImage(img10x, getLeft(), getTop(), Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		/**
		 * Shifts the graphics origin by the cell's paint offsets, paints, and shifts back, so
		 * later painting uses an unshifted origin.
		 */
		public void repaintTop(Graphics g) {
			int tx = this.paint_offset_x;
			int ty = this.paint_offset_y;
			if (tx != 0 || ty != 0) {
				g.translate(tx, ty);
			}
			this.paint(g);
			if (tx != 0 || ty != 0) {
				g.translate(-tx, -ty);
			}
		}

		/**
		 * Effects above EFFECT_CUSTOM delete the cell, let the cells above fall, and release
		 * cellTop.
		 */
		public void effectDone(int effect) {
			super.effectDone(effect);
			if (effect > EFFECT_CUSTOM) {
				cellTop = null;
				BubbleGrid.this.ceDelete(getId());
				BubbleGrid.this.autoDrop(true);
			}
		}

		/**
		 * A dropping or new cell starts one cell height above its slot. A deleted cell freezes its
		 * centre for the frames, using explode1 to explode5 when explode is set and otherwise the
		 * three cube_<type>s frames, each frame lasting 100 ms.
		 */
		public void effectStart(int effect) {
			super.effectStart(effect);
			frame = 0;
			paint_offset_y = 0;
			if (effect == EFFECT_DROP || effect == EFFECT_NEW) {
				//Drop in from one cell above
				paint_offset_y -= Grid.CELLHEIGHT;
				timer.setTime(50);
				timer.start();
			} else if (effect == EFFECT_DELETE) {
				x_effect = getCenterX();
				y_effect = getCenterY();

				if (explode) {
					imgFrame = App.loadImage("/explode1.png");
				} else {
					imgFrame = App.loadImage("/cube_" + getType() + "s" + 0 + ".png");
					timer.setTime(100);
					timer.start();
				}
			}
		}

		/**
		 * Returns false while its own animation runs, which keeps the effect alive. For example, a
		 * plain delete shows s0, then s1 and s2 at 100 ms steps; on the third step frame reaches
		 * 3, is held at 2, and super's result is returned.
		 */
		public boolean effectSample(int effect) {
			boolean ready = super.effectSample(effect);
			if (effect == EFFECT_DROP || effect == EFFECT_NEW) {
				if (timer.isDone()) {
					paint_offset_y += DROPSPEED;
					if (paint_offset_y >= 0) {
						paint_offset_y = 0;
						return ready;
					}
					timer.setTime(50);
					timer.start();
				}
				ready = false;
			} else if (effect == EFFECT_DELETE) {
				if (timer.isDone()) {
					frame++;
					if (explode) {
						if (frame >= 5) {
							frame = 4;
							return ready;
						}
						imgFrame = App.loadImage("/explode" + (frame + 1) + ".png");
						timer.setTime(100);
					} else {

						//3 frames only
						if (frame >= 3) {
							frame = 2;
							return ready;
						}
						imgFrame = App.loadImage("/cube_" + getType() + "s" + frame + ".png");
						timer.setTime(100);
					}
					timer.start();
				}
				ready = false;
			}
			return ready;
		}

		public void reset() {
			init();
		}

		public boolean isMatch(Cell checkCell) {
			return super.isMatch(checkCell);
		}

		/**
		 * Picks a new random type and its image. The specials use types 6 (bomb) and 7 (nuke),
		 * which the getType() < 6 tests elsewhere treat as not being plain gems.
		 */
		public void init() {
			imgFrame = null;
			frame = 0;
			setType(EM_NONE);
			state = STATE_ACTIVE;
			create_special = SPECIAL_NONE;
			explode = false;
			isXXL = false;
			isSuperTime = false;
			setType(App.getRandom(6));
			img = App.loadImage("/cube_" + getType() + ".png");
		}

		public void persist(DataOutputStream dout) throws IOException {
			super.persist(dout);
			dout.writeInt(frame);
			dout.writeInt(x_effect);
			dout.writeInt(y_effect);
			dout.writeBoolean(isXXL);
			dout.writeBoolean(isSuperTime);
			dout.writeInt(create_special);
		}

		public void persist(DataInputStream din) throws IOException {
			super.persist(din);
			frame = din.readInt();
			x_effect = din.readInt();
			y_effect = din.readInt();
			isXXL = din.readBoolean();
			isSuperTime = din.readBoolean();
			create_special = din.readInt();
			// Super-time and XXL cells both load the x variant of their image.
			if (isSuperTime) {
				img = App.loadImage("/cube_" + getType() + "x.png");
			} else if (isXXL) {
				img = App.loadImage("/cube_" + getType() + "x.png");
			} else {
				img = App.loadImage("/cube_" + getType() + ".png");
			}

			// Animation timing is not saved, so a loaded cell starts with a fresh timer.
			timer = new Effect();
		}

		/**
		 * A cell marked by processPop is refilled at once as the special instead of staying empty.
		 * setType follows newCell so the special type is the one left on the cell, and
		 * create_special becomes -1 so the change happens only once.
		 */
		public void setEmpty() {
			super.setEmpty();
			if (create_special == SPECIAL_BOMB) {
				BubbleGrid.this.newCell(getId());
				setType(SPECIAL_BOMB);
				img = App.loadImage("/cube_" + getType() + ".png");
				frame = 0;
				create_special = -1;
			}
			if (create_special == SPECIAL_NUKE) {
				BubbleGrid.this.newCell(getId());
				setType(SPECIAL_NUKE);
				img = App.loadImage("/cube_" + getType() + ".png");
				frame = 0;
				create_special = -1;
			}
		}
	}
}
