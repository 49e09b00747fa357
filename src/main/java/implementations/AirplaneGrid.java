/*
 * Runs an 8x8 match-three board in which matching cubes of the currently open runway type counts
 * as a plane landing. Swaps come in through uiClick or uiHover; checkSwap tests a swap and
 * processSwap performs it, charging a move unless it lands. Each sample() scans for runs of three
 * or more, scores them and hands them to processMatch, which counts landings, advances the runway
 * and starts a LandEffect. A run of four or more arms an emergency cell, whose countdown drops on
 * each swap that does not match it and which explodes at zero, resetting the multiplier. The level
 * ends when count_cleared reaches count_tokill, and the game ends when moves or possible matches
 * run out; state is saved through the paired persist methods.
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

public class AirplaneGrid extends Grid
{
	static final int BODY = 3;
	static final int EMERGENCY_MOVES = 5;
	static final int FLASH_TXT_FRAME = 30;
	static final int HEAD = 4;
	static final int LEFTARM = 0;
	static final int LEGS = 1;
	static final int PARAM_DIE_BURN = 1;
	static final int PARAM_DIE_SHOT = 2;
	static final int POWER_BOMB = 7;
	static final int POWER_GUN = 5;
	static final int POWER_SAW = 6;
	static final int RANDOM_EMERGENCY = 8;
	static final int RIGHTARM = 2;
	/**
	 * Runway indices 0 to 5 are also the cube types; canLand compares a cell's type with
	 * open_runway.
	 */
	static final int RUNWAY_A = 0;
	static final int RUNWAY_B = 1;
	static final int RUNWAY_C = 2;
	static final int RUNWAY_D = 3;
	
	static final int RUNWAY_E = 4;
	static final int RUNWAY_F = 5;
	
	static final int SAVE_EVERY = 5;
	/**
	 * SCORE_CUBE is paid per cube and SCORE_FULL per cube in an emergency cell; addScore
	 * multiplies both by score_power.
	 */
	static final int SCORE_CUBE = 2;
	static final int SCORE_FULL = 1000;
	static final int SCORE_HALF = 100;
	static final int SCORE_MOVE = 100;
	static final int SCORE_PART = 200;
	static final int SCORE_POWER = 20;
	static final int SOUND_GOINGDOWN = 2;
	static final int SOUND_LANDING = 5;
	static final int SOUND_MATCH = 3;
	static final int SOUND_MAYDAY = 1;
	static final int SPECIAL_EMERGENCY = 1;
	static final int SPECIAL_NONE = 0;
	
	/**
	 * Landings made on this level; paint clamps it to count_tokill so the remaining count never
	 * shows below zero.
	 */
	int count_cleared;
	int count_tokill;
	/**
	 * Pixels a dropping cell moves per 50 ms step; init resets it to a third of the cell height.
	 */
	static int DROPSPEED = 4;
	static int SAWSPEED = 4;
	static int MAXTIME = 40000;
	
	Image bg;
	Image imgOverlay;
	int overlayDepth;
	boolean levelCompleteSequence;
	
	int save_count = 0;
	int VIBRA_BASIC = 40;
	int VIBRA_SAW = 20;
	int VIBRA_GHOST = 100;
	int VIBRA_BIG = 200;
	/**
	 * -1 means nothing is selected, a cell id means that cell is selected, and -2 means a hover
	 * swap just happened, so uiClick ignores the next release.
	 */
	int select = -1;
	/**
	 * Score as displayed, which paint moves toward the real score a little each frame.
	 */
	int score_show;
	/**
	 * Score multiplier: raised by one per landing, reset to 1 by a swap without a landing or by an
	 * emergency crash.
	 */
	int score_power = 1;
	int level = 1;
	int move = 0;
	int max_moves = 20;
	/**
	 * Default layout positions; init replaces each one with a global setting of the same name when
	 * one is set.
	 */
	int x_textbox = 180;
	int y_textbox = 23;
	int x_toclear = 146;
	int y_toclear = 554;
	int x_score = 318;
	int y_score = 545;
	int x_multi = 318;
	int y_multi = 582;
	int x_level = 67;
	int y_level = 554;
	int x_move = 41;
	int y_move = 514;
	int w_move = 280;
	int h_move = 8;
	int x_grid = 1;
	int y_grid = 150;
	int w_grid;
	int h_grid;
	
	
	/**
	 * Cube type that can currently land; it cycles from RUNWAY_A to RUNWAY_F and wraps back to A.
	 */
	int open_runway;
	/**
	 * Screen point each runway's plane flies to, indexed by cube type; init swaps in the x_rw480
	 * and y_rw480 arrays on displays 480 pixels wide or more.
	 */
	int[] x_rw;
	int[] y_rw;
	int[] x_rw480 = {290, 271, 172, 194, 371, 180};
	int[] y_rw480 = {173, 149, 149, 173, 129, 129};
	/**
	 * Runway that was open when a swap failed to land; the next newly created cell takes this type
	 * once, then it is reset to -1.
	 */
	int last_miss;

	/**
	 * Per runway, true means the plane enters from the left edge and false from the right edge.
	 */
	boolean[] o_rw;
	/**
	 * Allows only one swap per drag gesture; it is cleared when the button is released.
	 */
	boolean hoverSwapDone = false;
	/**
	 * Cleared by processSwap and set again in sample once all effects settle, so
	 * processEndOfSeries runs once per swap.
	 */
	boolean dropComplete;
	/**
	 * At most one emergency cell exists; applyEmergency refuses to mark another while this is set.
	 */
	AirplaneCell cellEmergency;
	/**
	 * Results of the last checkSwap, read by processSwap straight afterwards.
	 */
	boolean check_haslanding = false;
	boolean check_emergency_match = false;
	/**
	 * Counts samples so the two SOS header images alternate every FLASH_TXT_FRAME samples.
	 */
	int flashEmText = 0;
	boolean flashTextBox;
	boolean gameOver;
	Image imgTopBox;
	boolean circleControls;
	boolean landingEffect;
	int lastSound;
	int landings_in_move;
	Player plr = null;

	public AirplaneGrid()
	{
		x_rw = new int[]{227, 205, 109, 129, 310, 121};
		y_rw = new int[]{128, 104, 104, 128, 84, 84};
		o_rw = new boolean[]{true, true, false, false, false, true};
		// The grid is square, as wide as the display, until init applies layout settings.
		w_grid = App.DISPLAYWIDTH;
		h_grid = w_grid;
	}
	
	public Cell createCell()
	{
		return new AirplaneCell();
	}
	
	public void init()
	{
		if(App.DISPLAYWIDTH >= 480)
		{
			// Assigns the arrays by reference, so x_rw and x_rw480 become the same array.
			x_rw = x_rw480;
			y_rw = y_rw480;
		}
		
		imgOverlay = null;
		flashTextBox = false;
		overlayDepth = 1;
		levelCompleteSequence = false;
		
		App.setSK2("$menu");
		App.setSK2TargetView(App.getGlobalValueInt("view.main"));
		
		// Each value is read from the global settings, with the current field as the default.
		x_textbox = App.getGlobalValueInt("x.textbox", x_textbox);
		y_textbox = App.getGlobalValueInt("y.textbox", y_textbox);
		x_toclear = App.getGlobalValueInt("x.toclear", x_toclear); 
		y_toclear = App.getGlobalValueInt("y.toclear", y_toclear);
		x_score = App.getGlobalValueInt("x.score",x_score);
		y_score = App.getGlobalValueInt("y.score",y_score);
		x_level = App.getGlobalValueInt("x.level",x_level);
		y_level = App.getGlobalValueInt("y.level",y_level);
		x_multi = App.getGlobalValueInt("x.multi",x_multi);
		y_multi = App.getGlobalValueInt("y.multi",y_multi);
		x_move = App.getGlobalValueInt("x.move",x_move);
		y_move = App.getGlobalValueInt("y.move",y_move);
		w_move = App.getGlobalValueInt("w.move",w_move);
		h_move = App.getGlobalValueInt("h.move",h_move);
		x_grid = App.getGlobalValueInt("x.grid",x_grid);
		y_grid = App.getGlobalValueInt("y.grid",y_grid);
		w_grid = App.getGlobalValueInt("w.grid",w_grid);
		h_grid = App.getGlobalValueInt("h.grid",h_grid);	
		
		circleControls = true;
		landingEffect = true;
		
		if(App.getGlobalValueInt("controls.circle", 1) == 0)
			circleControls = false;
		
		if(App.getGlobalValueInt("landing.effect", 1) == 0)
			landingEffect = false;
		
		x = x_grid;
		y = y_grid;
		w = w_grid;
		h = h_grid;
		// Integer division, e.g. a grid 480 wide gives 60-pixel cells.
		int cellSize = w / 8;
		setScore(0);
		score_show = getScore();
		gameOver = false;
		count_tokill = getKillsForLevel(level);
		last_miss = -1;
		dropComplete = true;
		setOpenRunway(RUNWAY_A);
		
		// A non-empty "game.resume" value, set by close and cleared by gameOver, restores the
		// saved board instead of building a new one.
		if(App.getGlobalValue("game.resume", "").length() > 0)
		{
			loadGame();
		}
		else
		{
			initByDimension(8, 8, cellSize);
		}
		
		// Set after the board is built; e.g. CELLHEIGHT 60 drops 20 pixels per step, so a drop
		// takes three steps.
		DROPSPEED = CELLHEIGHT / 3;
		bg = App.loadImage("/gamebg.png");
		
		preloadImages();
	}
	
	void setOpenRunway(int rw)
	{
		open_runway = rw;
	}
	
	void preloadImages()
	{
		setNumberStyle("numf");
		
		App.loadImage("/die_half.png");
		App.loadImage("/die_part.png");
		App.loadImage("/die_full.png");
		App.loadImage("/level_3.png");
		App.loadImage("/level_2.png");
		App.loadImage("/level_1.png");
		App.loadImage("/white1.png");
		App.loadImage("/white2.png");
		App.loadImage("/white3.png");
		App.loadImage("/white4.png");
		App.loadImage("/explode1.png");
		App.loadImage("/explode2.png");
		App.loadImage("/explode3.png");
		App.loadImage("/explode4.png");
		App.loadImage("/power_saw.png");
		App.loadImage("/power_bomb.png");
		App.loadImage("/power_gun.png");
		App.loadImage("/dissolve1.png");
		App.loadImage("/dissolve2.png");
		App.loadImage("/dissolve3.png");
		App.loadImage("/dissolve4.png");
	}
	
	public void close()
	{
		// A finished game is not saved, so the next start does not resume it.
		if(!gameOver)
		{
			saveGame();
			App.setGlobalValue("game.resume", "true");
		}
	}
	
	int getKillsForLevel(int lvl)
	{
		// e.g. level 3 needs 15 landings.
		return lvl * 5;
	}
	
	/**
	 * Score and multiplier carry over; the move count, landing count and runway start again.
	 */
	void nextLevel()
	{
		imgOverlay = null;
		flashTextBox = false;
		overlayDepth = 1;
		gameOver = false;
		level++;
		count_tokill = getKillsForLevel(level);
		count_cleared = 0;
		move = 0;
		setOpenRunway(RUNWAY_A);
	}
	
	// UI
	
	public void paint(Graphics g)
	{
		// Background first, then the cells through super.paint, then the outlines and HUD on top.
		g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		super.paint(g);
		
		Cell cHover = getCell(getHoverId());
		if(cHover != null && !levelCompleteSequence && !gameOver)
		{
			g.setColor(255, 255, 255);
			g.drawRect(getCellLeft(cHover.getId()) + 1, getCellTop(cHover.getId()) + 1, CELLWIDTH - 3, CELLHEIGHT - 3);
		}
		
		// The displayed score catches up by about 110 per frame while far behind, 10 when close
		// and 1 at the end; e.g. showing 0 against 500 goes to 110 in one frame, and a gap of 5
		// closes by one a frame.
		if(score_show < getScore())
		{
			if(score_show + 100 < getScore())
				score_show+=100;
			if(score_show + 10 < getScore())
				score_show+=10;
			else
				score_show++;
		}
		
		if(select > -1)
		{
			g.setColor(255, 0, 0);
			g.drawRect(getCellLeft(getCell(select).getId()) + 1, getCellTop(getCell(select).getId()) + 1, CELLWIDTH - 3, CELLHEIGHT - 3);
		}
		
		Grid.setNumberStyle("green");
		
		if(count_cleared > count_tokill)
			count_cleared = count_tokill;
		
		Grid.drawNumber(g, score_show, x_score, y_score, 10);
		drawNumber(g, score_power, x_multi, y_multi, 10);
				
		if(circleControls)
		{
			drawNumber(g, count_tokill - count_cleared, x_toclear, y_toclear, 96);
			drawNumber(g, level, x_level, y_level, 96);
		}
		else
		{
			drawNumber(g, count_tokill - count_cleared, x_toclear, y_toclear, 10);
			drawNumber(g, level, x_level, y_level, 10);
		}
		
		setNumberStyleDefault();
		
		// Move bar: with w_move 280 and max_moves 20, each move is 14 pixels wide; at move 5 the
		// bright bar is 70 wide and the dark one ends at 84, marking the current move.
		float movewidth = ((float)w_move) / max_moves;
		float movenext = move * movewidth + movewidth;
		movewidth *= move;
		
		App.pushClip(g, x_move + 1, y_move + 1, w_move - 2, h_move - 2);
		
		if(!levelCompleteSequence)
		{
			// On the final move the current move's slot blinks red instead of dark green.
			if(move == max_moves - 1)
			{
				if(App.isFlashed())
				{
					g.setColor(255, 0, 0);
					g.fillRect(x_move, y_move, (int)movenext, h_move);
				}
			}
			else
			{
				g.setColor(0x24581F);
				g.fillRect(x_move, y_move, (int)movenext, h_move);
			}
		}
		
		// A random offset to the colour makes the spent-moves bar flicker during the
		// level-complete sequence.
		if(levelCompleteSequence)
			g.setColor(0x2CFE16 + App.getRandom(100));
		else
			g.setColor(0x2CFE16);
		
		g.fillRect(x_move, y_move, (int)movewidth, h_move);
				
		App.popClip(g);
		
		if(imgOverlay != null)
		{
			for(int i = 0; i < overlayDepth; i++)
				fillTiles(g, imgOverlay);
		}
		
		if(levelCompleteSequence)
		{
			if(App.isFlashed())
			{
				imgTopBox = App.loadImage("/levelcomplete.png");
				g.drawImage(imgTopBox, x_textbox, y_textbox, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		else
		{
			if(imgTopBox != null && (!flashTextBox || App.isFlashed()))
				g.drawImage(imgTopBox, x_textbox, y_textbox, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	void calcRandomEmergency()
	{
		boolean notFound = true;
		// Keeps drawing random cells until it finds one that is not in an effect and holds a cube
		// type from 0 to 5.
		while(notFound)
		{			
			int cid = App.getRandom(getCellCount());
			
			if(cid < 0 && cid >= getCellCount())
				continue;
			
			Cell c = getCell(cid);
			
			if(!c.inEffect() && c.getType() <= 5)
			{
				applyEmergency(cid);
				notFound = false;
			}
		}
	}

	void processMatch(int[] match)
	{
		// Skips a run whose first cell is already in an effect, so a run shared by a horizontal
		// and a vertical scan is processed once.
		if(!getCell(match[0]).inEffect())
		{
			int sound = SOUND_MATCH;
			boolean haveLanding = false;

			
			// Landing is judged by the first cell's type, and the plane animation starts from the
			// second cell.
			if(canLand(match[0]))
			{
				haveLanding = true;
				landings_in_move++;
			}
			
			if(haveLanding)
			{
				score_power++;
				
				// The runway advances after each landing, wrapping from F back to A.
				if(open_runway >= RUNWAY_F)
					setOpenRunway(RUNWAY_A);
				else
					setOpenRunway(open_runway + 1);
				
				count_cleared++;
			
				LandEffect le = new LandEffect();
				le.initStart((AirplaneCell) getCell(match[1]));
				sound = SOUND_LANDING;
				if(check_emergency_match)
					sound = SOUND_LANDING;
			}
						
			ceDelete(match);
			
			// A run of four or more marks its third cell; after that cell is emptied,
			// AirplaneCell.setEmpty refills it as the emergency cell.
			if(match.length >= 4)
			{
				if(cellEmergency == null)
				{
					sound = SOUND_MAYDAY;
				}
				
				applyEmergency(match[2]);
			}
			
			playSound(sound);
			App.vibrate(VIBRA_BASIC);
		}
	}
	
	void applyEmergency(int cellId)
	{
		// The cell is only marked through create_special here; its countdown starts when it is
		// emptied.
		if(cellEmergency == null)
		{
			cellEmergency = (AirplaneCell)getCell(cellId);
			cellEmergency.create_special = SPECIAL_EMERGENCY;
		}
	}
	
	void clearEmergency(int cellId)
	{
		if(cellEmergency != null)
		{
			cellEmergency.emergency=AirplaneCell.EM_NONE;
			cellEmergency = null;
		}
	}
	
	/**
	 * Caller must ensure cellEmergency is set. e.g. starting at EMERGENCY_MOVES 5, the fifth swap
	 * that does not match the cell brings it to 0, so it is deleted with the explosion frames and
	 * the multiplier falls back to 1.
	 */
	void processEmergencyMove()
	{
		cellEmergency.emergency--;
		if(cellEmergency.emergency <= 0)
		{
			cellEmergency.explode = true;
			ceDelete(cellEmergency.getId());
			playSound(SOUND_GOINGDOWN);
			score_power = 1;
		}
	}
	
	/**
	 * Relies on the flags from the checkSwap call just before it. A swap without a landing costs a
	 * move, resets the multiplier and records the runway in last_miss.
	 */
	void processSwap(int id1, int id2)
	{
		boolean haveLanding = check_haslanding;
		landings_in_move = 0;
		dropComplete = false;
		
		if(!haveLanding)
		{
			move++;
			score_power = 1;
			last_miss = open_runway;
		}
		
		// The countdown is not charged on a swap that matches the emergency cell.
		if(!check_emergency_match)
		{
			if(cellEmergency != null)
			{
				processEmergencyMove();
			}
		}
		
		ceSwap(id1, id2);
	}
	
	public void uiHover(Cell hoverCell, boolean hoverOn)
	{
		if(inCellEffect())
			return;
		
		int hid = getHoverId();

		// Dragging from the hovered cell onto another cell tries the swap once; select becomes -2
		// so the release that follows is ignored.
		if(!hoverSwapDone && hid != -1 && hoverCell.getId() != hid)
		{
			hoverSwapDone = true;
			getCell(hid).select(false);
			hoverCell.select(false);
			if(checkSwap(hid, hoverCell.getId()))
				processSwap(hid, hoverCell.getId());
			else
				App.playSound("snd.error");
				
			select = -2;
		}
	}
	
	boolean canLand(int cid)
	{
		// While an emergency exists, any ordinary cube type lands; otherwise only the open
		// runway's type does.
		if(cellEmergency != null && getCell(cid).getType() <= 5)
			return true;
		
		if(getCell(cid).getType() == open_runway)
			return true;
		
		return false;
	}
	
	boolean isEmergencyInList(int[] ids)
	{
		if(cellEmergency != null)
		{
			for(int i = 0; i < ids.length; i++)
			{
				if(getCell(ids[i]).getId() == cellEmergency.getId())
					return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Swaps the two cells, looks for runs of three through either cell in both directions, and
	 * swaps them back, so the board is left unchanged. Along the way it records whether any run
	 * lands or contains the emergency cell.
	 */
	private boolean checkSwap(int id1, int id2)
	{
		boolean ret = false;
		
		check_haslanding = false;
		check_emergency_match = false;
		
		if(areAdjacentCells(id1, id2))
		{
			swapCells(id1, id2);
			
			if(!ret)
			{
				int[] lst = findMatchHor(id1);
				if(lst.length >= 3)
				{
					ret = true;
					if(canLand(id1))
						check_haslanding = true;
					if(isEmergencyInList(lst))
						check_emergency_match = true;
				}
				
				lst = findMatchVer(id1);
				if(lst.length >= 3)
				{
					ret = true;
					if(canLand(id1))
						check_haslanding = true;
					if(isEmergencyInList(lst))
						check_emergency_match = true;
				}
				
				lst = findMatchHor(id2);
				if(lst.length >= 3)
				{
					ret = true;
					if(canLand(id2))
						check_haslanding = true;
					if(isEmergencyInList(lst))
						check_emergency_match = true;
				}
				
				lst = findMatchVer(id2);
				if(lst.length >= 3)
				{
					ret = true;
					if(canLand(id2))
						check_haslanding = true;
					if(isEmergencyInList(lst))
						check_emergency_match = true;
				}
			}
			swapCells(id1, id2);
		}
		return ret;
	}
	
	/**
	 * Acts only on release: the first release selects a cell, a release on the same cell deselects
	 * it, and a release on another cell tries the swap.
	 */
	public void uiClick(Cell clickCell, boolean pressed)
	{
		if(inCellEffect())
			return;
		
		if(select == -2)
		{
			select = -1;
			hoverSwapDone = false;
			return;
		}

		if(!pressed)
			{
			hoverSwapDone = false;
			if(select != -1)
			{
				if(select == clickCell.getId())
				{
					ceSelect(clickCell.getId(), false);
					select = -1;
				}
				else
				{
						getCell(select).select(false);
						if(checkSwap(select, clickCell.getId()))
						{
							processSwap(select, clickCell.getId());
						}
						else
						{
							App.playSound("snd.error");
						}
						select = -1;
				}
			}
			else
			{
				select = clickCell.getId();
				ceSelect(clickCell.getId(), true);
			}
		}
	}
	
	/**
	 * Only runs of three or more score; cells already in an effect are skipped, so each cube is
	 * paid once. Each cube is scored on its own, SCORE_FULL for the emergency cell and SCORE_CUBE
	 * otherwise.
	 */
	private void addScore(int[] hids, int[] vids)
	{
		int s = SCORE_CUBE;
		
		if(hids.length >= 3)
		{
			for(int i = 0; i < hids.length; i++)
			{
				if(getCell(hids[i]).inEffect())
					continue;
				
				AirplaneCell ac = (AirplaneCell)getCell(hids[i]);
				if(ac.emergency != AirplaneCell.EM_NONE)
					s = SCORE_FULL;
				
				addScore(s, (AirplaneCell)getCell(hids[i]));
				s = SCORE_CUBE;
			}
		}
		
		if(vids.length >= 3)
		{
			for(int i = 0; i < vids.length; i++)
			{
				if(getCell(vids[i]).inEffect())
					continue;
				
				AirplaneCell ac = (AirplaneCell)getCell(vids[i]); 
				if(ac.emergency != AirplaneCell.EM_NONE)
					s = SCORE_FULL;
				
				addScore(s, (AirplaneCell)getCell(vids[i]));
				s = SCORE_CUBE;				
			}
		}
	}
	
	private void addScore(int s, AirplaneCell c)
	{
		// e.g. a plain cube with score_power 3 gives 6 points, shown as a floating number at the
		// cell.
		int i=s * score_power;	
		
		ScoreEffect e = new ScoreEffect();
		e.initStart(i, c);

		addScore(i);
	}
	
	public void sample()
	{
		super.sample();
		
		// The header shows game over, the flashing SOS images while an emergency exists, or the
		// hint for the open runway.
		if(gameOver)
			imgTopBox = App.loadImage("/gameover.png");
		else if(cellEmergency != null)
		{
			if(flashEmText < FLASH_TXT_FRAME)
				imgTopBox = App.loadImage("/sos_text.png");
			else
				imgTopBox = App.loadImage("/sos_text2.png");
			
			flashEmText++;
			if(flashEmText >= FLASH_TXT_FRAME * 2)
				flashEmText = 0;
		}
		else
			imgTopBox = App.loadImage("/help_text" + open_runway + ".png");
		
		// Matches are only scanned once all cell effects have finished, so falling cells are not
		// matched mid-drop.
		if(!inCellEffect())
		{
			for(int i = 0; i < getCellCount(); i++)
			{
				int[] vmatch = findMatchVer(i);
				int[] hmatch = findMatchHor(i);
				
				addScore(hmatch, vmatch);
				
				boolean hland = false;
				// When the horizontal run is of the open runway type it is processed first, so it
				// takes the landing before the runway advances for the vertical run.
				if(hmatch.length >= 3 && getCell(hmatch[0]).getType() == open_runway)
					hland = true;
				
				if(hland)
				{
					if(hmatch.length >= 3)
						processMatch(hmatch);
					if(vmatch.length >= 3)
						processMatch(vmatch);
				}
				else
				{
					if(vmatch.length >= 3)
						processMatch(vmatch);
					if(hmatch.length >= 3)
						processMatch(hmatch);
				}
			}
			
			if(!inCellEffect())
			{
				// One landing short of the goal, or at it, an ad is prefetched when "adson" is
				// set.
				if(count_tokill - count_cleared == 1 || areObjectivesDone())
				{
					if(App.getGlobalValue("adson", "").length() > 0)
						LunastreamsAd.prefetch();
				}
				
				// LevelCompleteEffect blocks the UI, so this check stops it from being started
				// again while it runs.
				if(areObjectivesDone() && !isUIBlocked())
					levelComplete();
			}
			
			if(!inCellEffect() && move >= max_moves && !areObjectivesDone() && !gameOver)
				gameOver();

			// Runs once after each swap's cascades settle.
			if(!inCellEffect() && !dropComplete)
			{
				dropComplete = true;
				processEndOfSeries();
			}
			
			
		}
	}
	
	void processEndOfSeries()
	{
		// With no possible swap left the game ends; otherwise the game is saved every SAVE_EVERY
		// settled swaps.
		if(!checkAvailanleMatch())
		{
			NoMovesEnd nme = new NoMovesEnd();
			nme.initStart();
			gameOver();
		}
		else
		{
			save_count++;
			if(save_count >= SAVE_EVERY)
			{
				saveGame();
				save_count = 0;
			}
		}
	}
	
	boolean checkForMatch(Cell c, Cell swapWith)
	{
		boolean ret = false;
		
		// A missing neighbour at the board edge never matches.
		if(c == null)
			return false;
		
		int m = findMatchHor(c.getId(), swapWith).length;
		
		if(m >= 3)
			ret = true;
		else
			ret = false;	
		
		// vertical check only when there is no horizontal match
		if(!ret)
			if(findMatchVer(c.getId(), swapWith).length >= 3)
				ret = true;
			else
				ret = false;
		
		return ret;
	}
	
	/**
	 * Tests each cell against its four neighbours and stops at the first swap that would form a
	 * run.
	 */
	boolean checkAvailanleMatch()
	{
		boolean ret = false;
		
		for(int i = 0; i < getCellCount(); i++)
		{
			if(checkForMatch(getAdjacentCellTop(i), getCell(i)))
			{
				ret = true;
				break;
			}
			else if(checkForMatch(getAdjacentCellRight(i), getCell(i)))
			{
				ret = true;
				break;
			}
			else if(checkForMatch(getAdjacentCellLeft(i), getCell(i)))
			{
				ret = true;
				break;
			}
			else if(checkForMatch(getAdjacentCellBottom(i), getCell(i)))
			{
				ret = true;
				break;
			}
		}
		
		return ret;
	}

	void gameOver()
	{
		// Clears the resume flag and the cached save, so a later start begins a new game.
		App.setGlobalValue("game.resume", "");
		App.setGlobalValue("game.no-resume", "true");
		gameOver = true;
		score_show = getScore();
		StartAndExitEffect e = new StartAndExitEffect();
		e.initStart();
		App.removeData("game_cache");
	}
	
	boolean areObjectivesDone()
	{
		return count_cleared >= count_tokill;
	}
	
	void levelComplete()
	{
		LevelCompleteEffect ef = new LevelCompleteEffect();
		ef.initStart();
	}
	
	// IO
	
	public void persist(DataOutputStream dout) throws IOException
	{
		// Fields are written after the base grid and must be read back in exactly this order by
		// the reader below.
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
	
	public void persist(DataInputStream din) throws IOException
	{
		super.persist(din);
		
		select = din.readInt();
		score_power = din.readInt();
		// score_show is not stored, so the display jumps straight to the loaded score.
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

	// Events
	
	public void cellEffect_done(int effect, Cell c)
	{
		super.cellEffect_done(effect, c);
	}
	
	public void keyPressed(int key, int action)
	{
		super.keyPressed(key, action);
	}
	
	void playSound(int snd)
	{
		if(App.isSoundOn())
		{
			if(snd == SOUND_MAYDAY)
				App.playSound("snd.mayday");
			if(snd == SOUND_GOINGDOWN)
				App.playSound("snd.goingdown");
			if(snd == SOUND_MATCH)
				App.playSound("snd.match");
			if(snd == SOUND_LANDING)
				App.playSound("snd.landing");
		}
	}
	
	class AirplaneCell extends Cell
	{
		/**
		 * emergency holds EM_NONE for an ordinary cell, otherwise the moves left before it
		 * crashes.
		 */
		static final int EM_NONE = -1;
		
		Image img;
		Image imgFrame;
		int x_effect;
		int y_effect;
		Effect timer = new Effect();
		int frame;
		boolean explode;
		int emergency;
		int create_special;
		int em_frame;
		
		public void paint(Graphics g)
		{
			if(isEmpty())
				return;

			// While being deleted, the cell draws its explosion or dissolve frame at the position
			// fixed when deletion began.
			if(imgFrame != null)
			{
				g.drawImage(imgFrame, x_effect, y_effect, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			
			if(getEffectState() == EFFECT_HIGHLIGHT)
			{
				if(!App.isFlashed())
					return;
			}
			
			if(img != null)
				g.drawImage(img, getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
			
			if(emergency != EM_NONE)
			{
				// SOS animation: frames 1 to 3 are drawn, then em_frame is reset to
				// -(emergency*2)+1, giving a blank pause; e.g. 5 moves left gives -9, so ten blank
				// frames, while 1 move left gives two, so the SOS blinks faster as the crash
				// nears.
				if(em_frame > EMERGENCY_MOVES - 2)
					em_frame =  -(emergency * 2) + 1;
				
				if(em_frame > 0)
					g.drawImage(App.loadImage("/sos_" + (em_frame) + ".png"), getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
				
				em_frame++;
			}
		}
		
		public void repaintTop(Graphics g)
		{
			int tx = paint_offset_x;
			int ty = paint_offset_y;

			// Shifts drawing by the cell's drop offset and restores the origin afterwards.
			if(tx != 0 || ty != 0)
				g.translate(tx, ty);
			paint(g);
			if(tx != 0 || ty != 0)
				g.translate(-tx, -ty);
		}
		
		public void effectDone(int effect)
		{
			super.effectDone(effect);
			
			// Custom effects end by deleting the cell and letting the cells above fall.
			if(effect > EFFECT_CUSTOM)
			{
				AirplaneGrid.this.ceDelete(getId());
				AirplaneGrid.this.autoDrop(true);
			}
		}
		
		public void effectStart(int effect)
		{
			super.effectStart(effect);
			frame = 0;
			paint_offset_y = 0;
			
			// Dropping and new cells start one cell height above their slot and move down every 50
			// ms.
			if(effect == EFFECT_DROP || effect == EFFECT_NEW)
			{
				paint_offset_y -= Grid.CELLHEIGHT;
				timer.setTime(50);
				timer.start();
			}
			else if(effect == EFFECT_DELETE)
			{
				// Position is fixed here because the cell may be emptied while the animation still
				// plays.
				x_effect = getCenterX();
				y_effect = getCenterY();
				if(explode)
					imgFrame = App.loadImage("/explode1.png");
				else
					imgFrame = App.loadImage("/dissolve1.png");
			}
		}
		
		public boolean effectSample(int effect)
		{
			boolean ready = super.effectSample(effect);
			
			if(effect == EFFECT_DROP || effect == EFFECT_NEW)
			{
				// e.g. with DROPSPEED 20 the offset goes -60, -40, -20, 0 and the drop ends when
				// it reaches zero.
				if(timer.isDone())
				{
					paint_offset_y += AirplaneGrid.DROPSPEED;
					if(paint_offset_y >= 0)
					{
						paint_offset_y = 0;
						return ready;
					}
					else
					{
						timer.setTime(50);
							timer.start();
					}
				}
				// Keeps the effect running until the drop or the animation finishes.
				ready = false;
			}
			else if(effect == EFFECT_DELETE)
			{
				// Deletion advances one image every 100 ms until the frame limit for an explosion
				// or a dissolve is reached.
				if(timer.isDone())
				{
					frame++;
					if(explode)
					{
						if(frame >= 5)
						{
							frame = 4;
							return ready;
						}
						imgFrame = App.loadImage("/explode" + (frame + 1) + ".png");
					}
					else
					{
						if(frame >= 6)
						{
							// A dissolving emergency cell shows a bonus graphic as it finishes.
							if(emergency >= 0)
							{
								BonusEffect be = new BonusEffect();
								be.initStart(this);
							}
							frame = 5;
							return ready;
						}
						imgFrame = App.loadImage("/dissolve" + (frame + 1) + ".png");
					}
					timer.setTime(100);
					timer.start();
				}
				ready = false;
			}
			
			return ready;
		}
		
		public void reset()
		{
			init();
		}

		public boolean isMatch(Cell checkCell)
		{
			return super.isMatch(checkCell);
		}
		
		public void init()
		{
			imgFrame = null;
			frame = 0;
			setType(-1); 
			state = STATE_ACTIVE;
			emergency = EM_NONE;
			create_special = SPECIAL_NONE;
			explode = false;
			
			// get unique brick
			int[] match;
			// -1 means no type yet; a type that would form a run of three is rejected and drawn
			// again. last_miss is used only on the first try, and if it makes a run, random types
			// follow.
			while(getType() == -1)
			{
				if(AirplaneGrid.this.last_miss != -1)
				{
					setType(AirplaneGrid.this.last_miss);
					AirplaneGrid.this.last_miss = -1;
				}
				else
				{
					setType(App.getRandom(6));
				}
				
				match = AirplaneGrid.this.findMatchHor(getId());
				if(match.length >= 3)
				{
					setType(-1);
					continue;
				}
				
				match = AirplaneGrid.this.findMatchVer(getId());
				if(match.length >= 3)
				{
					setType(-1);
					continue;
				}
			}			
			
			img = App.loadImage("/cube_" + getType() + ".png");
		}
		
		public void persist(DataOutputStream dout) throws IOException
		{
			super.persist(dout);
			
			dout.writeInt(frame);
			dout.writeInt(x_effect);
			dout.writeInt(y_effect);
			dout.writeInt(emergency);
			dout.writeInt(create_special);
		}
		
		public void persist(DataInputStream din) throws IOException
		{
			super.persist(din);
			
			frame = din.readInt();
			x_effect = din.readInt();
			y_effect = din.readInt();
			emergency = din.readInt();
			create_special = din.readInt();
			
			// The image and timer are not saved, so they are rebuilt; a saved emergency cell
			// registers itself as the grid's emergency cell again.
			img = App.loadImage("/cube_" + getType() + ".png");
			timer = new Effect();
			
			if(emergency != EM_NONE)
				AirplaneGrid.this.cellEmergency = this;
		}
		
	    public void setEmpty()
	    {
	    	// An emptied emergency cell no longer counts as the grid's emergency.
	    	if(emergency != EM_NONE)
	    	{
	    		AirplaneGrid.this.clearEmergency(getId());
	    	}
	    	
	    	super.setEmpty();
	    	
	    	// A cell marked by applyEmergency is refilled at once with a random cube and a full
	    	// EMERGENCY_MOVES countdown.
	    	if(create_special == SPECIAL_EMERGENCY)
	    	{
	    		AirplaneGrid.this.newCell(getId());
	    		setType(App.getRandom(6));
	    		emergency = EMERGENCY_MOVES;
	    		em_frame = 1;
	    		img = App.loadImage("/cube_" + getType() + ".png");
	    		create_special = -1;
	    		AirplaneGrid.this.cellEmergency = this;
	    	}
	    }
	}
	
	// EFFECTS
	
	class LandEffect extends Effect
	{
		static final int FLY_OUT = 0;
		static final int APPROACH = 1;
		int runway;
		int phase;
		Image img;
		int y_target;
		int speed;
		boolean done;
		Image[] imgLand = new Image[3];
		int frame;
		boolean powerUp = false;
		
		void initStart(AirplaneCell c)
		{
			img = App.loadImage("/plane" + (c.getType() + 1) + ".png");
			imgLand[0] = App.loadImage("/plane" + (c.getType() + 1) + "_l1.png");
			imgLand[1] = App.loadImage("/plane" + (c.getType() + 1) + "_l2.png");
			imgLand[2] = App.loadImage("/plane" + (c.getType() + 1) + "_l3.png");
			runway = c.getType();
			setX(c.getCenterX());
			setY(c.getCenterY());
			phase = FLY_OUT;
			done = false;
			frame = 0;
			
			// e.g. a view 800 high gives 20 pixels per step.
			speed = App.VIEWHEIGHT / 40;
			
			y_target = AirplaneGrid.this.y_textbox;
			
			// In landscape the plane climbs to the top edge instead of the header.
			if(App.DISPLAYWIDTH > App.DISPLAYHEIGHT)
				y_target = 0;
			
			AirplaneGrid.this.startEffect(this);
		}
		
		public void paint(Graphics g)
		{
			// The plane must be drawn across the whole screen, not just the grid area.
			g.setClip(0, 0, App.DISPLAYWIDTH, App.DISPLAYHEIGHT);
			
			if(phase == FLY_OUT)
				g.drawImage(img, getX(), getY(), Graphics.HCENTER | Graphics.VCENTER);
			else if(!done)
				g.drawImage(imgLand[frame], getX(), getY(), Graphics.HCENTER | Graphics.VCENTER);

			App.resetCurrentClip(g);
		}
		
		public void sample()
		{
			super.sample();
			
			if(phase == FLY_OUT)
			{
				// On reaching the target height, the speed is halved (fixed at 2 for runways E and
				// F) and the plane moves to the runway's height, just off the left or right edge.
				if(getY() <= y_target)
				{
					if(!landingEffect)
						done = true;
					else
						phase = APPROACH;
					speed = speed / 2;
					
					if(runway >= RUNWAY_E)
					{
						speed = 2;
					}
					
					setY(y_rw[runway]);
					if(o_rw[runway])
						setX(-20);
					else
						setX(App.DISPLAYWIDTH + 20);
				}
				else
				{
					setY(getY() - speed);
				}
			}
			else if(phase == APPROACH)
			{
				if(o_rw[runway])
				{
					if(getX() >= x_rw[runway])
					{
						done = true;
					}
					else
					{
						setX(getX() + speed);
						if(getX() > x_rw[runway])
							setX(x_rw[runway]);
						
						// Landing frames change at one quarter and one half of the target x; past
						// five sixths the plane slows by one per step, to no less than 1; e.g.
						// target 227 gives thresholds 56, 113 and 188.
						int p1 = x_rw[runway] / 4;
						int p2 = x_rw[runway] / 2;
						int p3 = p2 + x_rw[runway] / 3;
						
						frame = 0;
						if(getX() > p1)
							frame++;
						if(getX() > p2)
							frame++;
						if(getX() > p3)
						{
							speed--;
							if(speed <= 0)
							{
								speed = 1;
							}
						}
					}
				}
				else
				{
					if(getX() <= x_rw[runway])
					{
						done = true;
					}
					else
					{
						setX(getX() - speed);
						if(getX() < x_rw[runway])
							setX(x_rw[runway]);
						
						// From the right, the thresholds split the distance from the target to the
						// right edge into quarters.
						int unit = (App.DISPLAYWIDTH - x_rw[runway]) / 4;
						int p1 = x_rw[runway] + unit * 3;
						int p2 = x_rw[runway] + unit * 2;
						int p3 = x_rw[runway] + unit;
						
						frame = 0;
						if(getX() < p1)
							frame++;
						if(getX() < p2)
							frame++;
						if(getX() < p3)
						{
							speed--;
							if(speed <= 0)
							{
								speed = 1;
							}
						}
					}
				}
			}
		}
		
		public boolean isDone()
		{
			boolean ret = true;
			
			// Runways E and F wait until the plane arrives; for the others the effect also ends
			// once speed has fallen to 1.
			if(runway >= RUNWAY_E || speed > 1)
				if(!done)
					ret = false;
			
			// powerUp starts false, so the random emergency only fires if it is set elsewhere.
			if(ret && powerUp)
				AirplaneGrid.this.calcRandomEmergency();
			
			return ret;
		}
	}
	
	class NoMovesEnd extends Effect
	{
		void initStart()
		{
			// Shows the no-combos image centred on screen for 3 seconds.
			setTime(3000);
			setX(App.DISPLAYWIDTH >> 1);
			setY(App.DISPLAYHEIGHT >> 1);
			AirplaneGrid.this.startEffect(this);
		}
		
		public void paint(Graphics g) 
		{
			g.drawImage(App.loadImage("/nocombos.png"), getX(), getY(), Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	class BonusEffect extends Effect
	{
		void initStart(AirplaneCell c)
		{
			setTime(1600);
			setFrames(6);
			setX(c.getCenterX());
			setY(c.getCenterY());
			AirplaneGrid.this.startEffect(this);
		}
		
		public void paint(Graphics g) 
		{
			// Clipped to the grid; the graphic drifts one pixel down and right on each paint.
			App.pushClip(g, x_grid, y_grid, w_grid, h_grid);
			
			if(getFrame() == 0 || getFrame() >= 4)
				g.drawImage(App.loadImage("/bonus_f.png"), getX(), getY(), Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(App.loadImage("/bonus.png"), getX(), getY(), Graphics.TOP | Graphics.LEFT);
			
			move(1,1);
			App.popClip(g);
		}	
	}
	
	class ScoreEffect extends Effect
	{
		int score_effect;
		
		void initStart(int s, AirplaneCell c)
		{
			score_effect = s;
			setTime(2000);
			setFrames(10);
			setX(c.getCenterX());
			setY(c.getCenterY());
			AirplaneGrid.this.startEffect(this);
		}
		
		public void paint(Graphics g) 
		{
			// The last two of ten frames use the "numf" style, and the default is restored after
			// drawing.
			if(getFrame() >= 8)
				Grid.setNumberStyle("numf");
			
			Grid.drawNumber(g, score_effect, getX(), getY(), 96);
			
			move(-1,-1);
			
			if(getFrame() >= 8)
				Grid.setNumberStyleDefault();
		}
	}
	
	class StartAndExitEffect extends Effect
	{
		Image imgE;
		
		/**
		 * Blocks input, darkens the board and makes the game-over header flash for 4 seconds.
		 */
		void initStart()
		{
			setTime(4000);
			blockUI(true);
			AirplaneGrid.this.startEffect(this);
			
			AirplaneGrid.this.imgTopBox = App.loadImage("/gameover.png");
			AirplaneGrid.this.imgOverlay = App.loadImage("/fadeblack.png");
			AirplaneGrid.this.flashTextBox = true;
			AirplaneGrid.this.overlayDepth = 1;
		}
		
		public boolean isDone()
		{
			boolean ret = super.isDone();
			if(ret)
			{
				App.activateView(App.getGlobalValueInt("view.gameover"));
			}
			
			return ret;
		}
		
		public void paint(Graphics g) 
		{		
			// Each paint darkens the overlay one step, up to three tiled layers.
			AirplaneGrid.this.overlayDepth++;
			if(AirplaneGrid.this.overlayDepth > 3)
				AirplaneGrid.this.overlayDepth = 3;
		}
	}
	
	class LevelCompleteEffect extends Effect
	{
		void initStart()
		{
			blockUI(true);
			App.setSK2("");
			App.setSK2TargetView(App.SYSTEMVIEW_NONE);
			AirplaneGrid.this.levelCompleteSequence = true;

			// Values for the level view, e.g. finishing level 2 at move 12 of 20 gives next level
			// 3, 8 moves left and 15 landings to clear.
			int remainingMoves = AirplaneGrid.this.max_moves - AirplaneGrid.this.move;

			App.setGlobalValue("level.next", "" + (AirplaneGrid.this.level + 1));
			App.setGlobalValue("level.remainingmoves", "" + remainingMoves);
			App.setGlobalValue("level.score", "" + AirplaneGrid.this.getScore());
			App.setGlobalValue("level.clear", "" + AirplaneGrid.this.getKillsForLevel(AirplaneGrid.this.level + 1));
			
			setTime(3000);
			AirplaneGrid.this.startEffect(this);
		}
		
		public boolean isDone()
		{
			boolean ret = super.isDone();
			if(ret)
			{				
				// Prepares the next level before switching to the level view.
				AirplaneGrid.this.levelCompleteSequence = false;
				AirplaneGrid.this.nextLevel();
				App.activateView(App.getGlobalValueInt("view.level"));
			}
			
			return ret;
		}
	}
}
