/*
 * A match-three game on an 8 by 8 grid where each cell type is an airplane bound to one of six
 * runways. The player swaps adjacent cells by select-then-click or by dragging; checkSwap
 * trial-swaps to test for lines of three, and processSwap charges a move only when no landing was
 * found. Each frame, sample() scans for lines, scores them, and lands planes whose type matches
 * the open runway, advancing the runway A to F and back. It also counts down the single emergency
 * plane. The level ends when count_cleared reaches count_tokill; the game ends when moves run out
 * or no swap can make a line, and the persist pairs with the "game.resume" global carry a game
 * across sessions.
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

public class MemoryGrid extends Grid
{
	/**
	 * The six runway types run 0 to 5, matching the six entries of x_rw, y_rw and o_rw; the same
	 * numbers serve as cell types, so a cell's type indexes its runway directly.
	 */
	static final int LEFTARM		= 0;
	static final int LEGS		= 1;
	static final int RIGHTARM		= 2;
	static final int BODY 			= 3;
	static final int HEAD			= 4;
	static final int POWER_GUN		= 5;
	static final int POWER_SAW		= 6;
	static final int POWER_BOMB		= 7;
	static final int RANDOM_EMERGENCY = 8;

	/**
	 * Counts finished swap series; processEndOfSeries saves the game on every SAVE_EVERY-th one
	 * and resets this to zero.
	 */
	int save_count = 0;
	static final int SAVE_EVERY = 5;

	/**
	 * Runway constants equal the type numbers, so canLand can compare a cell type with open_runway
	 * directly.
	 */
	static final int RUNWAY_A	= LEFTARM;
	static final int RUNWAY_B	= LEGS;
	static final int RUNWAY_C	= RIGHTARM;
	static final int RUNWAY_D	= BODY;
	static final int RUNWAY_E	= HEAD;
	static final int RUNWAY_F	= POWER_GUN;

	int VIBRA_BASIC = 40;
	int VIBRA_SAW = 20;
	int VIBRA_GHOST = 100;
	int VIBRA_BIG	= 200;

	/**
	 * -1 means nothing is selected, a cell id means that cell is selected, and -2 means a hover
	 * swap just happened, so the next click release only resets instead of selecting.
	 */
	int select	= -1;
	/**
	 * Multiplier applied in addScore: each landing adds one, and a move without landing or a
	 * crashed emergency plane resets it to 1.
	 */
	int score_power = 1;
	int level	= 1;
	int move	= 0;
	/**
	 * move counts only swaps that produced no landing; sample() ends the game once it reaches
	 * max_moves with objectives unmet.
	 */
	int max_moves	= 20;

	/**
	 * When set, paint() draws this cell again after the whole grid so its offset drawing lies
	 * above neighbouring cells; effectDone clears it.
	 */
	AirplaneCell cellTop = null;

	int count_tokill;	// # of airplanes to kill
	int count_cleared;	// # of airplanes cleared on this level

	/**
	 * Screen positions for the HUD and grid; these are defaults that init() replaces with global
	 * values when they are present.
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

	int y_levelcompletebox = 157;

	int x_nextkill = 180;
	int y_nextkill = y_levelcompletebox+116;

	int x_grid = 1;
	int y_grid = 150;
	int w_grid = App.DISPLAYWIDTH;
	int h_grid = w_grid;

	/**
	 * Per-runway end point of a landing, indexed by cell type: LandEffect puts the plane at y_rw
	 * and moves it sideways until x reaches x_rw.
	 */
	int x_rw[] = { 227, 205, 109, 129, 310, 121 };
	int y_rw[] = { 128, 104, 104, 128, 84, 84 };
	boolean o_rw[] = { true, true, false, false, false, true };	// true = approach from the left, false = from the right


	/**
	 * addScore gives SCORE_CUBE per cleared cell and SCORE_FULL for a cell carrying an emergency
	 * countdown, both multiplied by score_power.
	 */
	static final int SCORE_MOVE		= 100;
	static final int SCORE_POWER	= 20;
	static final int SCORE_CUBE		= 2;
	static final int SCORE_HALF		= 100;
	static final int SCORE_PART		= 200;
	static final int SCORE_FULL		= 1000;

	/**
	 * hoverSwapDone allows one drag swap per press. The two check_ flags are outputs of checkSwap
	 * that processSwap reads right after.
	 */
	boolean hoverSwapDone = false;
	boolean check_haslanding = false;
	boolean check_emergency_match = false;

	/**
	 * The only emergency plane; applyEmergency marks a new one only while this is null.
	 */
	AirplaneCell cellEmergency;

	/**
	 * Frame counter cycling 0 to 59: the first 30 frames show sos_text, the next 30 sos_text2.
	 */
	int flashEmText = 0;

	static final int FLASH_TXT_FRAME = 30;
	
	/**
	 * False from a swap until sample() finds all cell effects finished, at which point
	 * processEndOfSeries runs once.
	 */
	boolean dropComplete;
	
	boolean gameOver;
	boolean flashTextBox;
	Image imgOverlay;
	Image imgTopBox;
	/**
	 * Number of times imgOverlay is tiled per paint; StartAndExitEffect raises it to 3 to darken
	 * the screen step by step.
	 */
	int overlayDepth;
	boolean levelCompleteSequence;
	int lastSound;

	static final int SOUND_MAYDAY		= 1;
	static final int SOUND_GOINGDOWN	= 2;
	static final int SOUND_MATCH		= 3;
	static final int SOUND_LANDING		= 5;

	static final int PARAM_DIE_BURN		= 1;
	static final int PARAM_DIE_SHOT		= 2;

	Image bg;

	int score_show;

	/**
	 * Reassigned in init() to a third of the cell height, so a cell dropping one row moves in
	 * about three 50 ms steps.
	 */
	static int DROPSPEED = 4;

	Player plr = null;

	@Override
	public Cell createCell()
	{
		return new AirplaneCell();
	}
	/**
	 * Moves the emergency plane survives: processEmergencyMove counts 5 down to 0 and then blows
	 * it up.
	 */
	static final int EMERGENCY_MOVES = 5;
	static final int SPECIAL_NONE = 0;
	static final int SPECIAL_EMERGENCY = 1;
	static int SAWSPEED = 4;
	static int MAXTIME = 40000;

	/**
	 * open_runway is the type that may land now. last_miss records the runway open during a move
	 * without landing, and the next new cell takes that type.
	 */
	int open_runway;
	int last_miss;

	@Override
	public void init()
	{
		// clear display
		imgOverlay = null;
		flashTextBox = false;
		overlayDepth = 1;
		levelCompleteSequence = false;

		App.setSK2( "$menu" );
		App.setSK2TargetView( App.getGlobalValueInt( "view.main") );

		// get values from globals
		x_textbox = App.getGlobalValueInt( "x.textbox", x_textbox );
		y_textbox = App.getGlobalValueInt( "y.textbox", y_textbox );

		x_toclear = App.getGlobalValueInt( "x.toclear", x_toclear );
		y_toclear = App.getGlobalValueInt( "y.toclear", y_toclear );

		x_score = App.getGlobalValueInt( "x.score", x_score );
		y_score = App.getGlobalValueInt( "y.score", y_score );

		x_level = App.getGlobalValueInt( "x.level", x_level );
		y_level = App.getGlobalValueInt( "y.level", y_level );

		x_move = App.getGlobalValueInt( "x.move", x_move );
		y_move = App.getGlobalValueInt( "y.move", y_move );
		w_move = App.getGlobalValueInt( "w.move", w_move );
		h_move = App.getGlobalValueInt( "h.move", h_move );


		y_levelcompletebox = App.getGlobalValueInt( "y.levelcompletebox", y_levelcompletebox );
		x_nextkill = App.getGlobalValueInt( "x.nextkill", x_nextkill );
		y_nextkill = App.getGlobalValueInt( "y.nextkill", y_nextkill );

		x_grid = App.getGlobalValueInt( "x.grid", x_grid );
		y_grid = App.getGlobalValueInt( "y.grid", y_grid );
		w_grid = App.getGlobalValueInt( "w.grid", w_grid );
		h_grid = App.getGlobalValueInt( "h.grid", h_grid );


		// set grid area
		x = x_grid;
		y = y_grid;
		w = w_grid;
		h = h_grid;

		// One eighth of the grid width for the 8 by 8 layout; a 480-pixel-wide grid gives 60-pixel
		// cells.
		int cellSize = w/8;

		// reset all values
		setScore( 0 );
		score_show = getScore();
		gameOver = false;
		// Uses the current level field, which init does not reset; level 1 needs 5 landings, level
		// 3 needs 15.
		count_tokill = getKillsForLevel( level );
		last_miss = -1;

		dropComplete = true;
		// Set before the resume branch so that a loaded game can overwrite open_runway through
		// persist(DataInputStream).
		setOpenRunway( RUNWAY_A );

		// close() sets game.resume and gameOver() clears it; when it is set, the base class
		// restores the saved game instead of building a fresh 8 by 8 grid.
		if( App.getGlobalValue( "game.resume", "" ).length() > 0 )
		{
			loadGame();
		}
		else
		{
			initByDimension( 8, 8, cellSize );
		}

		// With cells 61 high, DROPSPEED is 20, so the offset goes -61, -41, -21, -1, then clamps
		// to 0 after four steps.
		DROPSPEED = Grid.CELLHEIGHT/3;

		// background image
		bg = App.loadImage( "/gamebg.png" );

		preloadImages();
	}

    void setOpenRunway( int rw )
    {
       open_runway = rw;
    }


	/**
	 * Loads effect and overlay images at start and discards the results; the effects load the same
	 * paths again when they draw.
	 */
	void preloadImages()
	{
		setNumberStyle( "numf" );

		App.loadImage( "/die_half.png" );
		App.loadImage( "/die_part.png" );
		App.loadImage( "/die_full.png" );

		App.loadImage( "/level_3.png" );
		App.loadImage( "/level_2.png" );
		App.loadImage( "/level_1.png" );

		App.loadImage( "/white1.png" );
		App.loadImage( "/white2.png" );
		App.loadImage( "/white3.png" );
		App.loadImage( "/white4.png" );

		App.loadImage( "/explode1.png" );
		App.loadImage( "/explode2.png" );
		App.loadImage( "/explode3.png" );
		App.loadImage( "/explode4.png" );

		App.loadImage( "/power_saw.png" );
		App.loadImage( "/power_bomb.png" );
		App.loadImage( "/power_gun.png" );

		App.loadImage( "/dissolve1.png" );
		App.loadImage( "/dissolve2.png" );
		App.loadImage( "/dissolve3.png" );
		App.loadImage( "/dissolve4.png" );
	}


	/**
	 * Saves only an unfinished game and flags it so that the next init() resumes it.
	 */
	@Override
	public void close()
	{
		// save game state
		if( !gameOver )
		{
			saveGame();
			App.setGlobalValue( "game.resume", "true" );
		}
	}


	int getKillsForLevel( int l )
	{
		return l*5;
	}


	/**
	 * Keeps score and score_power and raises the target by five; called when LevelCompleteEffect
	 * finishes.
	 */
	void nextLevel()
	{
		imgOverlay = null;
		flashTextBox = false;
		overlayDepth = 1;
		gameOver = false;

		level++;
		count_tokill = getKillsForLevel( level );
		count_cleared = 0;
		move		= 0;

		// reset to first runway
        setOpenRunway( RUNWAY_A );
	}


	@Override
	public void paint(Graphics g)
	{
		// Drawing order matters: background, cells, raised cell, hover and selection frames, HUD
		// numbers, move bar, overlay, then top text box.
		g.drawImage( bg, 0, 0, Graphics.TOP | Graphics.LEFT );

		// draw cells
		super.paint(g);

		if( cellTop != null )
		{
			cellTop.repaintTop(g);
		}

		Cell cHover = getCell( getHoverId() );
		if( cHover != null && !levelCompleteSequence && !gameOver )
		{
			// draw hover
			g.setColor(-1);
			g.drawRect(getCellLeft(cHover.getId())+1, getCellTop(cHover.getId())+1, CELLWIDTH-3, CELLHEIGHT-3);
		}

		// count shown score up towards the real score
		if( score_show < getScore() )
		{
			// Counts the displayed score up by hundreds and tens, then ones. From 0 toward 250,
			// the frames go 110, 220, 230, 240, then 241 up to 250.
			if( score_show+100 < getScore() )
			 score_show+= 100;

			if( score_show+10 < getScore() )
			 score_show+= 10;
			else
			 score_show++;
		}

		// draw selection
		if( select > -1 )
		{
			g.setColor( 255, 0, 0 );
			g.drawRect(getCellLeft(getCell( select ).getId())+1, getCellTop(getCell( select ).getId())+1, CELLWIDTH-3, CELLHEIGHT-3);
		}


		// display numbers on top
		setNumberStyle( "green" );

		// output number of airplanes that needs to be cleared
		if( count_cleared > count_tokill )
		 count_cleared = count_tokill;

		drawNumber( g, count_tokill-count_cleared, x_toclear, y_toclear, 96 );
		drawNumber( g, level, x_level, y_level, 96 );
		drawNumber( g, score_show, x_score, y_score, 10 );
		drawNumber( g, score_power, x_multi, y_multi, 10 );

		setNumberStyleDefault();

		// draw move bar
		{
			// Each move gets w_move/max_moves pixels: 280/20 = 14, so at move 5 the bright part is
			// 70 wide with a dark preview to 84. On the last move (19), the preview flashes red
			// instead.
			float movewidth = (float)w_move/(float)max_moves;

			float movenext = (movewidth*(float)move)+(movewidth);

			movewidth*= (float)move;

			App.pushClip(g, x_move+1, y_move+1, w_move-2, h_move-2 );

			if( !levelCompleteSequence )
			{
				if( move == max_moves-1 )
				{
					if( App.isFlashed() )
					{
 						g.setColor( 255, 0, 0 );
						g.fillRect(x_move,y_move,(int)movenext,h_move);
					}
				}
				else
				{
					// draw next
					g.setColor(0x24581F);
					g.fillRect(x_move,y_move,(int)movenext,h_move);
				}
			}

			if( levelCompleteSequence )
			{
				g.setColor( 0x2CFE16+App.getRandom(100) );
			}
			else
			{
				g.setColor(0x2CFE16);
			}
			g.fillRect(x_move,y_move,(int)movewidth,h_move);
			App.popClip(g);
		}

		// draw top image
		if( imgOverlay != null )
		{
			for( int i = 0; i < overlayDepth; i++ )
			{
				fillTiles( g, imgOverlay );
			}
		}

		// During the level-complete sequence, the banner blinks and replaces the normal text box.
		if( levelCompleteSequence )
		{
			if( App.isFlashed() )
			{
				imgTopBox = App.loadImage( "/levelcomplete.png" );
				g.drawImage( imgTopBox, x_textbox, y_textbox, Graphics.HCENTER | Graphics.VCENTER );
			}
		}
		else
		if( imgTopBox != null && ( !flashTextBox || App.isFlashed() ) )
		{
			g.drawImage( imgTopBox, x_textbox, y_textbox, Graphics.HCENTER | Graphics.VCENTER );
		}
	}

	/**
	 * Tries random cell ids until it finds one of types 0 to 5 that is not animating, then marks
	 * it through applyEmergency.
	 */
	void calcRandomEmergency()
	{
		boolean notFound = true;

		while( notFound )
		{
			int cid = App.getRandom( getCellCount() );
			if( cid < 0 && cid >= getCellCount() )
			{
				continue;
			}

			Cell c = getCell( cid );

			if( !c.inEffect() && c.getType() <= 5 )
			{
				applyEmergency( cid );
				notFound = false;
			}
		}
	}


	// process match:
	// check and clear cells
	void processMatch( int[] match )
	{
		// dont check if cell has effect going
		if( !getCell( match[0] ).inEffect() )
		{
			int sound = SOUND_MATCH;
			boolean haveLanding = false;

			if( canLand( match[0] ) )
			{
				haveLanding = true;
				landings_in_move++;
			}

			if( haveLanding )
			{
				// Each landing raises the multiplier and advances the runway, wrapping from F (5)
				// back to A (0).
				score_power++;

				if( open_runway >= RUNWAY_F )
					setOpenRunway( RUNWAY_A );
				else
					setOpenRunway(open_runway+1);

				count_cleared++;

				LandEffect le = new LandEffect();
				// The plane animation starts from the line's second cell, which is the middle one
				// in a line of three.
				le.initStart( (AirplaneCell)getCell( match[1] ) );
				sound = SOUND_LANDING;

				if( check_emergency_match )
				{
					sound = SOUND_LANDING;
				}
			}

			ceDelete( match );

			// A line of four or more marks its third cell to become the emergency plane once it is
			// cleared; the mayday sound plays only if no emergency exists yet.
			if( match.length >= 4 )
			{
				// check if there is existing emergency
				if( cellEmergency == null )
					sound = SOUND_MAYDAY;

				applyEmergency( match[2] );
			}

			playSound( sound );

			App.vibrate( VIBRA_BASIC );
		}
	}



	// mark cell to turn into the emergency plane once it is cleared
	void applyEmergency( int cellId )
	{
		if( cellEmergency == null )
		{
			cellEmergency = ((AirplaneCell)getCell( cellId ));
			cellEmergency.create_special = SPECIAL_EMERGENCY;
		}
	}


	/**
	 * Called from setEmpty when the emergency cell is emptied; removing its countdown frees the
	 * slot for applyEmergency.
	 */
	void clearEmergency( int cellId )
	{
		if( cellEmergency != null )
		{
			cellEmergency.emergency = AirplaneCell.EM_NONE;
			cellEmergency = null;
		}
	}



	/**
	 * Requires cellEmergency to be non-null. Starting from 5, the fifth move without clearing it
	 * reaches 0, sets explode so effectStart picks explosion frames, and resets the multiplier.
	 */
	void processEmergencyMove()
	{
		cellEmergency.emergency--;

		if( cellEmergency.emergency <= 0 )
		{
			cellEmergency.explode = true;
			ceDelete(cellEmergency.getId());

			playSound( SOUND_GOINGDOWN );

			// destroy score power
			score_power = 1;
		}
	}



	/**
	 * Must follow a checkSwap that returned true, since it reads that call's check_ flags. Only a
	 * swap without a landing costs a move and records last_miss.
	 */
	void processSwap( int id1, int id2 )
	{
		boolean haveLanding = check_haslanding;

		landings_in_move = 0;
		dropComplete = false;

		if( !haveLanding )
		{
			move++;
			score_power = 1;
			last_miss = open_runway;
		}

		// process emergency if it is not in the lineup
		if( !check_emergency_match && cellEmergency != null )
		{
			processEmergencyMove();
		}

		ceSwap( id1, id2 );
	}


	int landings_in_move;

	/**
	 * Drag swapping: when input moves onto a different cell than the hovered one, a single swap is
	 * tried. Setting select to -2 makes the following release in uiClick only reset state.
	 */
	@Override
	public void uiHover( Cell hoverCell, boolean hoverOn )
	{
		if( !inCellEffect() )
		{
			int hid = getHoverId();

			if( !hoverSwapDone && hid != -1 && hoverCell.getId() != hid )
			{
				hoverSwapDone = true;

				getCell( hid ).select( false );
				hoverCell.select( false );

				if( checkSwap( hid, hoverCell.getId() ) )
				{
					processSwap( hid, hoverCell.getId() );
				}
				else
				{
					App.playSound( "snd.error" );
				}

				select = -2;
			}
		}
	}




	// determine if we need to land here
	boolean canLand( int cid )
	{
		if (cellEmergency != null && getCell(cid).getType() <= 5)
			return true;

		return ( getCell( cid ).getType() == open_runway );
	}



	/**
	 * True when any listed cell is the emergency plane, which tells processSwap not to count down
	 * that plane for this move.
	 */
	boolean isEmergencyInList( int[] ids )
	{
		if( cellEmergency != null )
		{
			for( int i = 0; i < ids.length; i++ )
			{
				if( getCell( ids[i] ).getId() == cellEmergency.getId() )
				{
					return true;
				}
			}
		}
		else
		{
			return false;
		}

		return false;
	}


	/**
	 * Swaps the cells, checks horizontal and vertical lines at both positions, then swaps back, so
	 * the grid is left unchanged. Because canLand runs after the trial swap, it sees the content
	 * moved into each position.
	 */
	private boolean checkSwap( int id1, int id2 )
	{
		check_haslanding = false;
		check_emergency_match = false;
		boolean ret = false;

		if( areAdjacentCells( id1, id2 ) )
		{
			swapCells( id1, id2 );

			// check matches
			{
				int[] lst = findMatchHor( id1 );

				if( lst.length >= 3 )
				{
					ret = true;

					if( canLand( id1 ) )
						check_haslanding = true;

					if( isEmergencyInList( lst ) )
						check_emergency_match = true;
				}

				lst = findMatchVer( id1 );

				if( lst.length >= 3 )
				{
					ret = true;

					if( canLand( id1 ) )
						check_haslanding = true;

					if( isEmergencyInList( lst ) )
						check_emergency_match = true;
				}

				lst = findMatchHor( id2 );

				if( lst.length >= 3 )
				{
					ret = true;

					if( canLand( id2 ) )
						check_haslanding = true;

					if( isEmergencyInList( lst ) )
						check_emergency_match = true;
				}

				lst = findMatchVer( id2 );

				if( lst.length >= 3 )
				{
					ret = true;

					if( canLand( id2 ) )
						check_haslanding = true;

					if( isEmergencyInList( lst ) )
						check_emergency_match = true;
				}
			}

			swapCells( id1, id2 );
		}

		return ret;
	}



	/**
	 * Click flow on release: the first click selects, clicking the same cell deselects, and
	 * clicking another cell tries a swap. A pending -2 from a hover swap only resets.
	 */
	@Override
	public void uiClick( Cell clickCell, boolean pressed )
	{
		if( !inCellEffect() )
		{
			if( select == -2 )
			{
				select = -1;
				hoverSwapDone = false;
			}
			else
			{
				if( !pressed )	// on release
				{
					hoverSwapDone = false;

					if( select != -1 )
					{
						// detect if we push same airplane to cancel
						if( select == clickCell.getId() )
						{
							// deselect
							ceSelect( clickCell.getId(), false );
							select = -1;
						}
						else
						{
							getCell( select ).select( false );

							if( checkSwap( select, clickCell.getId() ) )
							{
								processSwap( select, clickCell.getId() );
							}
							else
							{
								App.playSound( "snd.error" );
							}

							select = -1;
						}
					}
					else
					{
						select = clickCell.getId();
						ceSelect( clickCell.getId() ,true );
					}
				}
			}
		}
	}



	/**
	 * Skips cells already in an effect so a line seen over several frames is scored once. The
	 * value is reset after each cell, so only the emergency cell earns SCORE_FULL. A plain line of
	 * three at multiplier 2 gives three times 4.
	 */
	private void addScore( int[] hids, int[] vids )
	{
		int s = SCORE_CUBE;

		if( hids.length >= 3 )
		{
			for( int i = 0; i < hids.length; i++ )
			{
				if( !getCell( hids[i] ).inEffect() )
				{
					if( ((AirplaneCell)getCell(hids[i])).emergency != AirplaneCell.EM_NONE )
						s = SCORE_FULL;

					addScore( s, ((AirplaneCell)getCell( hids[i] )) );
					s = SCORE_CUBE;
				}
			}
		}

		if( vids.length >= 3 )
		{
			for( int i = 0; i < vids.length; i++ )
			{
				if( !getCell( vids[i] ).inEffect() )
				{
					if( ((AirplaneCell)getCell(vids[i])).emergency != AirplaneCell.EM_NONE )
						s = SCORE_FULL;

					addScore( s, ((AirplaneCell)getCell( vids[i] )) );
					s = SCORE_CUBE;
				}
			}
		}		
	}


	/**
	 * Adds the multiplied points to the total and floats the same number from the cell.
	 */
	private void addScore( int s, AirplaneCell c )
	{
		int i = s*score_power;

		ScoreEffect e = new ScoreEffect();
		e.initStart( i, c );

		addScore( i );
	}



	@Override
	public void sample()
	{
		super.sample();

		if(gameOver)
		{
			// Picks the top text: game over, the blinking SOS while an emergency exists, or the
			// help image for the open runway.
			imgTopBox = App.loadImage( "/gameover.png" );
		}
		else
		{
			if( cellEmergency != null )
			{
				if( flashEmText < FLASH_TXT_FRAME )
					imgTopBox = App.loadImage( "/sos_text.png" );
				else
					imgTopBox = App.loadImage( "/sos_text2.png" );

				flashEmText++;
				if( flashEmText >= FLASH_TXT_FRAME*2 )
					flashEmText = 0;
			}
			else
			{
				imgTopBox = App.loadImage( "/help_text"+open_runway+".png" );
			}
		}

		if( !inCellEffect() )
		{
			// check if move is complete
			for( int i = 0; i < getCellCount(); i++ )
			{
				int[] vmatch = findMatchVer(i);
				int[] hmatch = findMatchHor(i);

				addScore( hmatch, vmatch );
				boolean hland = false;

				if( hmatch.length >= 3 )
				{
					if( getCell( hmatch[0] ).getType() == open_runway )
						hland = true;
				}

				if( hland )
				{
					if( hmatch.length >= 3 )
					{
						processMatch(hmatch);
					}

					if( vmatch.length >= 3 )
					{
						processMatch(vmatch);
					}
				}
				else
				{
					if( vmatch.length >= 3 )
					{
						processMatch(vmatch);
					}

					if( hmatch.length >= 3 )
					{
						processMatch(hmatch);
					}
				}
			}

			if( !inCellEffect() )
			{
				// prefetch ad when the level is about to end
				if( (count_tokill-count_cleared==1) || areObjectivesDone() )
				if( App.getGlobalValue( "adson", "" ).length() > 0 )
				LunastreamsAd.prefetch();

				if( areObjectivesDone() )
				{
					// Checked so that a second LevelCompleteEffect is not started while input is
					// blocked, as it becomes after one starts.
					if( !isUIBlocked() )
			 			levelComplete();
				}
			}
		}

		if( !inCellEffect() )
		{
			if( move >= max_moves )
			{
				if( !areObjectivesDone() && !gameOver )
				{
					gameOver();
				}
			}
		}

		// this will ensure animations triggered from swaps are complete
		if( !inCellEffect() )
		{
			// processSwap clears dropComplete, so this runs once per swap, after all drops and
			// chain matches have settled.
			if( !dropComplete )
			{
				dropComplete = true;

				processEndOfSeries();
			}
		}
	}


	// called when a swap series has finished
	// checks for no moves available, and saves game if not over
	void processEndOfSeries()
	{
		// The game saves every fifth settled series, for example after the 5th and 10th.
		if( !checkAvailanleMatch() )
		{
			NoMovesEnd nme = new NoMovesEnd();
			nme.initStart();

			// no more moves...game over
			gameOver();
		}
		else
		{
			// save
			save_count++;
			if( save_count >= SAVE_EVERY )
			{
				saveGame();
				save_count = 0;
			}
		}
	}


	/**
	 * Asks the base grid for lines at c's position with swapWith passed along. A null neighbour at
	 * the grid edge gives false.
	 */
	boolean checkForMatch( Cell c, Cell swapWith )
	{
		boolean ret = false;

		if( c != null )
		{
			int m = findMatchHor( c.getId(), swapWith ).length;

			if( m >= 3 )
				ret = true;
			else
				ret = false;

			if( !ret )
			{
				m = findMatchVer( c.getId(), swapWith ).length;

				if( m >= 3 )
					ret = true;
				else
					ret = false;
			}
		}

		return ret;
	}


	// check if there is a match available
	boolean checkAvailanleMatch()
	{
		boolean ret = false;

		for( int i = 0; i < getCellCount(); i++ )
		{
			if( checkForMatch( getAdjacentCellTop( i ), getCell( i ) ) )
			{
				ret = true;
				break;
			}
			else if( checkForMatch( getAdjacentCellRight( i ), getCell( i ) ) )
			{
				ret = true;
				break;
			}
			else if( checkForMatch( getAdjacentCellLeft( i ), getCell( i ) ) )
			{
				ret = true;
				break;
			}
			else if( checkForMatch( getAdjacentCellBottom( i ), getCell( i ) ) )
			{
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Clearing game.resume and setting gameOver stops close() from saving, and the cached game is
	 * removed. The started effect switches to the game-over view after 4 seconds.
	 */
	void gameOver()
	{
		App.setGlobalValue( "game.resume", "" );
		App.setGlobalValue( "game.no-resume", "true" );
		gameOver = true;

		score_show = getScore();

		StartAndExitEffect e = new StartAndExitEffect();
		e.initStart();

		App.removeData( "game_cache" );
	}


	boolean areObjectivesDone()
	{
		// Uses >= so that landings beyond the target still complete the level.
		return count_cleared >= count_tokill;
	}


	void levelComplete()
	{
		LevelCompleteEffect e = new LevelCompleteEffect();
		e.initStart();
	}


	// persist grid data
	@Override
	public void persist( java.io.DataOutputStream dout ) throws java.io.IOException
	{
		// Field order here must match the read order in persist(DataInputStream) exactly.
		super.persist( dout );

		// persist grid persistent values
		dout.writeInt( select );
		dout.writeInt( score_power );
		dout.writeInt( open_runway );
		dout.writeBoolean( flashTextBox );
		dout.writeInt( level );
		dout.writeInt( move );
		dout.writeInt( max_moves );
		dout.writeInt( overlayDepth );
		dout.writeBoolean( levelCompleteSequence );

		dout.writeInt( count_cleared );
		dout.writeInt( count_tokill );

		dout.writeBoolean( dropComplete );
	}


	@Override
	public void persist( java.io.DataInputStream din ) throws java.io.IOException
	{
		super.persist( din );

		select			= din.readInt();
		score_power		= din.readInt();
		// The display takes the restored score directly, so no count-up animation runs after
		// loading.
		score_show		= getScore();
		open_runway		= din.readInt();
		flashTextBox	= din.readBoolean();
		level			= din.readInt();
		move			= din.readInt();
		max_moves		= din.readInt();
		overlayDepth	= din.readInt();
		levelCompleteSequence = din.readBoolean();

		count_cleared = din.readInt();
		count_tokill = din.readInt();

		dropComplete = din.readBoolean();
	}


	@Override
	public void cellEffect_done( int effect, Cell c )
	{
		super.cellEffect_done( effect, c );
	}


	@Override
	public void keyPressed(int keyCode, int gameAction )
	{
		super.keyPressed( keyCode, gameAction );
	}


	void playSound( int snd )
	{
		if( App.isSoundOn() )
		{
		}
	}


	/**
	 * Grid cell holding an airplane type. It shares cellEmergency and last_miss with the grid,
	 * draws its own drop and delete animations, and carries the emergency countdown.
	 */
	class AirplaneCell extends Cell
	{
		static final int EM_NONE = -1;

		/**
		 * emergency holds the moves left or EM_NONE; create_special marks a cell that turns into
		 * the emergency plane when emptied; imgFrame, while set, replaces normal drawing during
		 * deletion.
		 */
		int emergency;
		int em_frame;
		int frame;
		int create_special;
		boolean explode;
		Image img;
		Image imgFrame;
		int  x_effect, y_effect;
		Effect timer = new Effect();

		@Override
		public void paint(Graphics g)
		{
			if( !isEmpty() )
			{
				if( imgFrame != null )
				{
					g.drawImage( imgFrame, x_effect, y_effect, Graphics.HCENTER | Graphics.VCENTER );
				}
				else
				{
					if( getEffectState() != EFFECT_HIGHLIGHT || App.isFlashed() )
					{
						if( img != null )
						{
							g.drawImage( img, this.getCenterX(), this.getCenterY(), Graphics.HCENTER | Graphics.VCENTER );
						}

						if( this.emergency != EM_NONE )
						{
							// The wrap value shortens the pause between SOS frames as moves run
							// out. With 5 moves left, em_frame restarts at -9, giving ten blank
							// paints before frames 1 to 3; with 1 move left, it restarts at -1,
							// giving only two.
							if( em_frame > 3 )
								em_frame = -(emergency*2)+1;

							if( em_frame > 0 )
								g.drawImage( App.loadImage( "/sos_"+em_frame+".png" ) , this.getCenterX(), this.getCenterY(), Graphics.HCENTER | Graphics.VCENTER );

							em_frame++;
						}
					}
				}
			}
		}



		/**
		 * Draws the cell shifted by its paint offsets and then undoes the translation, so later
		 * drawing is unaffected.
		 */
		public void repaintTop(Graphics g)
		{
			// draw offsets
			int tx = paint_offset_x;
			int ty = paint_offset_y;

			if( tx != 0 || ty != 0 )
			g.translate(tx, ty);

			paint(g);

			if( tx != 0 || ty != 0 )
			g.translate(-tx, -ty);
		}



		@Override
		public void effectDone(int effect)
		{
			super.effectDone(effect);

			// Custom effects remove the cell and let the cells above drop once they finish.
			if( effect > EFFECT_CUSTOM )
			{
				cellTop = null;
				ceDelete( this.getId() );
				autoDrop( true );
			}
		}

		@Override
		public void effectStart(int effect)
		{
			super.effectStart(effect);
			frame = 0;

			paint_offset_y = 0;


			// effects 6 and 3 drop the cell in, effect 1 removes it
			if( effect == EFFECT_DROP || effect == EFFECT_NEW )
			{
				// Drop and new-cell effects start one cell height above and step down each time
				// the 50 ms timer expires.
				paint_offset_y = paint_offset_y-CELLHEIGHT;
				timer.setTime( 50 );
				timer.start();
			}
			else if( effect == EFFECT_DELETE )
			{
				// Deletion animates at the cell's current centre, using explosion frames for a
				// crashed emergency plane and dissolve frames otherwise.
				x_effect = this.getCenterX();
				y_effect = this.getCenterY();

				if( this.explode )
					imgFrame = App.loadImage( "/explode1.png" );
				else
					imgFrame = App.loadImage( "/dissolve1.png" );
			}
		}


		@Override
		public boolean effectSample( int effect )
		{
			boolean ready = super.effectSample( effect );

			// Returns false while animating so the grid waits for the cell. Drops step every 50 ms
			// and clamp at offset 0.
			if( effect == EFFECT_DROP || effect == EFFECT_NEW )
			{
				if( timer.isDone() )
				{
					paint_offset_y+= DROPSPEED;

					if( paint_offset_y >= 0 )
					{
						paint_offset_y = 0;
						return ready;
					}

					timer.setTime( 50 );
					timer.start();
				}

				ready = false;
			}
			else if( effect == EFFECT_DELETE )
			{
				// Delete frames advance every 100 ms; the explosion ends when frame reaches 5 and
				// the dissolve when it reaches 6, after which the frame is held.
				if( timer.isDone() )
				{
					frame++;

					if( this.explode )
					{
						if( frame >= 5 )
						{
							frame = 4;
							return ready;
						}
						else
						{
							imgFrame = App.loadImage( "/explode"+(frame+1)+".png" );
						}
					}
					else
					{
						if( frame >= 6 )
						{
							// A plane still carrying a countdown when its dissolve ends was
							// rescued by a match, so it shows the bonus animation.
							if( this.emergency >= 0 )
							{
								BonusEffect be = new BonusEffect();
								be.initStart( this );
							}

							frame = 5;
							return ready;
						}
						else
						{
							imgFrame = App.loadImage( "/dissolve"+(frame+1)+".png" );
						}
					}

					timer.setTime( 100 );
					timer.start();
				}

				ready = false;
			}

			return ready;
		}



		@Override
		public void reset()
		{
			this.init();
		}

		@Override
		public boolean isMatch(Cell checkCell)
		{
			return super.isMatch(checkCell);
		}

		@Override
		public void init()
		{
			imgFrame = null;
			frame = 0;
			this.setType( -1 );
			this.state = STATE_ACTIVE;
			emergency = EM_NONE;
			create_special = SPECIAL_NONE;
			explode = false;

			// Retries until the new type does not complete a line. A pending last_miss is tried
			// once; if it would make a line, the next try is random.
			while( this.getType() == -1 )
			{
				if( last_miss != -1 )
				{
					// put the last one that we missed
					this.setType( last_miss );
					last_miss = -1;
				}
				else
				{
					this.setType( App.getRandom( 6 ) );
				}

				int[] match = findMatchHor(this.getId());

				if( match.length >= 3 )
				{
					this.setType( -1 );
				}
				else
				{
					match = findMatchVer(this.getId());

					if( match.length >= 3 )
					{
						this.setType( -1 );
					}
				}
			}

			img = App.loadImage( "/cube_"+this.getType()+".png" );
		}



		@Override
		public void persist( java.io.DataOutputStream dout ) throws java.io.IOException
		{
			super.persist( dout );

			dout.writeInt( frame );
			dout.writeInt( x_effect );
			dout.writeInt( y_effect );
			dout.writeInt( emergency );
			dout.writeInt( create_special );
		}


		@Override
		public void persist( java.io.DataInputStream din ) throws java.io.IOException
		{
			super.persist( din );

			frame			= din.readInt();
			x_effect		= din.readInt();
			y_effect		= din.readInt();
			emergency		= din.readInt();
			create_special	= din.readInt();

			// The image and timer are not stored, so they are rebuilt; a cell with a countdown
			// becomes the grid's emergency plane again.
			img = App.loadImage( "/cube_"+this.getType()+".png" );

			timer = new Effect();

			if( emergency != EM_NONE )
			{
				cellEmergency = this;
			}
		}


		@Override
		public void setEmpty()
		{
			if( emergency != EM_NONE )
				clearEmergency( this.getId() );

			super.setEmpty();

			// The emptied cell is refilled at once with a random type and a five-move countdown,
			// becoming the new emergency plane.
			if( create_special == SPECIAL_EMERGENCY )
			{
				newCell( this.getId() );
				this.setType( App.getRandom( 6 ) );
				emergency = EMERGENCY_MOVES;
				em_frame = 1;
				img = App.loadImage( "/cube_"+this.getType()+".png" );
				create_special = EM_NONE;

				cellEmergency = this;
			}
		}
	}





	/**
	 * Landing animation in two phases. The plane first flies up from the cell until it reaches
	 * y_textbox, then reappears at the runway's height at a screen edge and slides toward x_rw.
	 * The frame image shows its descent.
	 */
	class LandEffect extends Effect
	{
		static final int FLY_OUT	= 0;
		static final int APPROACH	= 1;

		int speed;
		int runway;
		int phase;
		Image img;
		Image[] imgLand = new Image[3];
		boolean done;
		int frame;

		boolean powerUp = false;		// triggers random emergency when done

		// animate airplane moving
		void initStart( AirplaneCell c )
		{
			img = App.loadImage( "plane"+(c.getType()+1)+".png" );

			imgLand[0] = App.loadImage( "plane"+(c.getType()+1)+"_l1.png" );
			imgLand[1] = App.loadImage( "plane"+(c.getType()+1)+"_l2.png" );
			imgLand[2] = App.loadImage( "plane"+(c.getType()+1)+"_l3.png" );


			runway = c.getType();
			setX( c.getCenterX() );
			setY( c.getCenterY() );

			phase = FLY_OUT;

			done = false;
			frame = 0;

			// On a 640-high view this gives 16 pixels per sample, halved to 8 for the approach;
			// runways E and F use 2.
			speed = (App.VIEWHEIGHT/40);


			MemoryGrid.this.startEffect( this );
		}

		@Override
		public void paint(Graphics g)
		{
			g.setClip( 0, 0, App.DISPLAYWIDTH, App.DISPLAYHEIGHT );

			if( phase == FLY_OUT )
			{
				g.drawImage( img, getX(), getY(), Graphics.HCENTER | Graphics.VCENTER );
			}
			else
			{
				g.drawImage( imgLand[frame], getX(), getY(), Graphics.HCENTER | Graphics.VCENTER );
			}

			App.resetCurrentClip( g );
		}

		@Override
		public void sample()
		{
			super.sample();

			if( phase == FLY_OUT )
			{
				// check if we need to switch to land
				if( getY() <= y_textbox )
				{
					// fly-in
					phase = APPROACH;
					speed/= 2;

					if( runway >= RUNWAY_E )
						speed = 2;

					setY( y_rw[ runway ] );

					if( o_rw[ runway ] )
					{
						setX( -20 );
					}
					else
					{
						setX( App.DISPLAYWIDTH+20 );
					}
				}
				else
				{
					setY( getY()-speed );
				}
			}
			else if( phase == APPROACH )
			{
				if( o_rw[ runway ] )
				{
					if( getX() >= x_rw[ runway ] )
					{
						done = true;
					}
					else
					{
						setX( getX() + speed );

						if( getX() > x_rw[ runway ] )
							setX( x_rw[ runway ] );

						// Landing frames change at a quarter and a half of x_rw. Past five sixths,
						// speed drops by 1 per sample, down to a minimum of 1. For x_rw 227 that is
						// 56, 113 and 188.
						int p1 = x_rw[ runway ]/4;
						int p2 = (x_rw[ runway ]/2);
						int p3 = p2+(x_rw[ runway ]/3);

						frame = 0;
						if( getX() > p1 )
							frame++;
						if( getX() > p2 )
							frame++;


						if( getX() > p3 )
						{
							if( --speed <= 0 )
							{
								speed = 1;
							}
						}
					}
				}
				else
				{
					if( getX() <= x_rw[ runway ] )
					{
						done = true;
					}
					else
					{
						setX( getX() - speed );

						if( getX() < x_rw[ runway ] )
							setX( x_rw[ runway ] );

						// Mirror of the left approach, measured from the right edge. With a
						// 480-wide display and x_rw 109, unit is 92, so the frames change at 385
						// and 293 and slowing starts below 201.
						int unit = (App.DISPLAYWIDTH-x_rw[ runway ])/4;

						int p1 = x_rw[ runway ]+(unit*3);
						int p2 = x_rw[ runway ]+(unit*2);
						int p3 = x_rw[ runway ]+(unit);

						// origin
						frame = 0;

						if( getX() < p1 )
							frame++;
						if( getX() < p2 )
							frame++;
						if( getX() < p3 )
						{
							if( --speed <= 0 )
							{
								speed = 1;
							}
						}
					}
				}
			}
		}


		@Override
		public boolean isDone()
		{
			// Runways A to D finish once slowing has brought speed down to 1, even before x_rw; E
			// and F finish only on reaching x_rw.
			boolean ret = ( runway < RUNWAY_E && speed <= 1 ) || done;

			if( ret )
			{
				// if done random emergency
				if( powerUp==true )
				{
					calcRandomEmergency();
				}
			}

			return ret;
		}
	}





	class NoMovesEnd extends Effect
	{
		void initStart()
		{
			// Shows the no-combos image at screen centre for 3 seconds.
			setTime( 3000 );
			setX( App.DISPLAYWIDTH>>1 );
			setY( App.DISPLAYHEIGHT>>1 );

			MemoryGrid.this.startEffect( this );
		}

		@Override
		public void paint(Graphics g)
		{
			g.drawImage( App.loadImage( "/nocombos.png" ), getX(), getY(), Graphics.HCENTER | Graphics.VCENTER );
		}
	}







	class BonusEffect extends Effect
	{
		void initStart( AirplaneCell c )
		{
			// Drifts down-right for 1.6 s, clipped to the grid, showing bonus_f on frames 0, 4 and
			// 5 and bonus on frames 1 to 3.
			setTime( 1600 );
			setFrames( 6 );
			setX( c.getCenterX() );
			setY( c.getCenterY() );

			MemoryGrid.this.startEffect( this );
		}

		@Override
		public void paint(Graphics g)
		{
			// dont draw outside grid
			App.pushClip( g, x_grid, y_grid, w_grid, h_grid );

			if( getFrame() == 0 || getFrame() >= 4 )
				g.drawImage( App.loadImage( "/bonus_f.png" ), getX(), getY(), Graphics.TOP | Graphics.LEFT );
			else
				g.drawImage( App.loadImage( "/bonus.png" ), getX(), getY(), Graphics.TOP | Graphics.LEFT );

			move( 1, 1 );
			App.popClip( g );
		}
	}





	class ScoreEffect extends Effect
	{
		int score_effect;

		void initStart( int s, AirplaneCell c )
		{
			// The points drift up-left for 2 s, and the last two of ten frames are drawn in the
			// "numf" style.
			score_effect = s;
			setTime( 2000 );
			setFrames( 10 );
			setX( c.getCenterX() );
			setY( c.getCenterY() );

			MemoryGrid.this.startEffect( this );
		}

		@Override
		public void paint(Graphics g)
		{
			if( getFrame() >= 8 )
				Grid.setNumberStyle( "numf" );

			Grid.drawNumber( g, score_effect, getX(), getY(), 96 );
			move( -1, -1 );

			if( getFrame() >= 8 )
			{
				Grid.setNumberStyleDefault();
			}
		}
	}





	class StartAndExitEffect extends Effect
	{
		Image imgE;

		void initStart()
		{
			// Blocks input, shows the flashing game-over box and a dark overlay, and after 4
			// seconds switches to the game-over view.
			setTime( 4000 );

			blockUI( true );

			MemoryGrid.this.startEffect( this );

			imgTopBox = App.loadImage( "/gameover.png" );
			imgOverlay = App.loadImage( "/fadeblack.png" );

			flashTextBox = true;
			overlayDepth = 1;
		}

		@Override
		public boolean isDone()
		{
			boolean ret = super.isDone();

			if( ret )
			{
				App.activateView( App.getGlobalValueInt("view.gameover") );
			}

			return ret;
		}


		@Override
		public void paint(Graphics g)
		{
			// Each paint adds one overlay pass, up to three; the grid's paint does the actual
			// tiling.
			overlayDepth++;

			if( overlayDepth > 3 )
				overlayDepth = 3;
		}
	}






	class LevelCompleteEffect extends Effect
	{
		void initStart()
		{
			blockUI( true );

			App.setSK2( "" );
			App.setSK2TargetView( App.SYSTEMVIEW_NONE );

			levelCompleteSequence = true;

			// Publishes the next level's values; finishing level 2 at move 12 of 20 stores 3, 8,
			// the score and 15.
			int remainingMoves = max_moves-MemoryGrid.this.move;

			// set global values for the next level
			App.setGlobalValue( "level.next", "" + (level + 1) );
			App.setGlobalValue( "level.remainingmoves", "" + remainingMoves );
			App.setGlobalValue( "level.score", "" + getScore() );
			App.setGlobalValue( "level.clear", "" + getKillsForLevel(level+1) );

			setTime( 3000 );
			MemoryGrid.this.startEffect( this );
		}



		@Override
		public boolean isDone()
		{
			boolean ret = super.isDone();

			if( ret )
			{
				// After 3 seconds, the grid advances to the next level before the level view is
				// shown.
				levelCompleteSequence = false;
				nextLevel();
				App.activateView( App.getGlobalValueInt("view.level") );
			}

			return ret;
		}
	}
}
