/*
 * A puzzle game on an 8 by 15 grid where the player drags across orthogonally adjacent cells whose
 * values, each cell's type plus one, must add up to a target sum. The target comes from a random
 * walk that marks cells as inpath. Hitting the sum deletes the selected cells, adds the target to
 * the score and refills the time. Going over it starts WrongSum, which freezes the clock for two
 * seconds and clears the selection. TimerEffect counts time down and calls gameOver at zero.
 * sample() notices when all cell effects have finished and calls processEndOfDrop, which picks a
 * new target. Both persist methods must read and write the fields in the same order.
 */
package implementations;

import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.LunastreamsAd;
import com.norbetor.pharo.core.Menu;

import diamond.Cell;
import diamond.Effect;
import diamond.Grid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BlocksGrid extends Grid
{
	/**
	 * Pixels a dropping cell moves per 100 ms step; init resets it to a third of CELLHEIGHT.
	 */
	static int 			 DROPSPEED = 3;
	boolean				 dropComplete;
	Cell 				 currentCell;
	/**
	 * select is -1 when no cell is marked; x_sum and y_sum keep these defaults unless init matches
	 * one of its listed screen sizes.
	 */
	int  				 select = -1, score_power = 1, time = MAXTIME, score_show, y_sum = 132, x_sum = 180, selectionCount, connected_cells, diff_step;
	Image imgBar, imgBg;
	/**
	 * timeOff is deducted from time on each timer frame. playValue is the running sum of selected
	 * cells, compared against targetValue. shootFrames counts down how long the shot line is
	 * drawn.
	 */
	int  				 timeOff, targetValue, playValue, wrongValue, shootFrames;
	final static int     MAXTIME 		  = 40000;
	boolean              gameOver;
	static final int 		  SHOOT_FRAME   = 5;
	static final int          DIFF_STEPS    = 6;
	boolean 					  showingWrong;
	boolean hoverSwapDone = false;
	Cell      					  cellShoot, cellExplode;
	
	/**
	 * Runs forever as the game clock: each change of frame within its 10000 ms, 100 frame cycle
	 * subtracts timeOff from time. With the default timeOff of 15, a full MAXTIME of 40000 lasts
	 * 2667 frames.
	 */
	class TimerEffect extends Effect
	{
		int lastFrame;
		void initStart()
		{
			setTime(10000);
			setFrames(100);
			lastFrame = -1;
			startEffect(this);
		}
		
		public boolean isDone()
		{
			if (getFrame() != lastFrame)
			{
				// The clock is frozen while a wrong sum is shown, while cells are still animating,
				// and after game over.
				if (showingWrong == false && !inCellEffect() && !gameOver)
				{					
					time  -= timeOff;
					if (time <= 0)
						gameOver();
				}
				lastFrame = getFrame();
			}
			// When a cycle ends it is restarted, and isDone never reports true, so the effect is
			// never removed.
			if (super.isDone())
			{
				if (timeOff > 20000) timeOff = 20000;
				start();
			}
		
			return false;
		}
	}
	
	
	/**
	 * Sets showingWrong for 2000 ms, which pauses the clock, and clears the flag when it ends.
	 */
	class WrongSum extends Effect
	{
		void initStart()
		{
			showingWrong = true;
			setTime(2000);
			startEffect(this);
		}
		
		public boolean isDone()
		{
			boolean rc = false;
			if (super.isDone())
			{
				showingWrong = false;
				rc = true;
			}
			return rc;
		}
	}
	
	
	/**
	 * Grows a falling object by one cell, attached to the left, right or top of cubes[offset - 1]
	 * and never below it. Directions are redrawn until one gives an existing cell that is not
	 * already in the object. The new cell copies its neighbour's group_type. offset must be at
	 * least 1.
	 */
	void addObjectCube(Cell[] cubes, int offset)
	{
		int dir = App.getRandom(3);
		TestCell tc = null;
		Cell     nc = cubes[offset - 1];
		while (tc == null)
		{
			if (dir == 0)
				tc = (TestCell) getAdjacentCellLeft(nc.getId());
			if (dir == 1)
				tc = (TestCell) getAdjacentCellRight(nc.getId());
			if (dir == 2)
				tc = (TestCell) getAdjacentCellTop(nc.getId());
			if (tc != null && idInList(cubes, tc.getId()))
				tc = null;
			dir = App.getRandom(3);
		}
		tc.group_type = ((TestCell)nc).group_type; 
		ceNew(tc.getId());
		cubes[offset] = tc;
	}
	/**
	 * Builds an object of 2 to 4 cells of one random type, starting from a cell picked by
	 * getCell(cid, 3), then hands the cells to objMake.
	 */
	void createObject()
	{
		int      cid    = App.getRandom(8);
		int      type   = App.getRandom(5);
		Cell[]    cube   = new Cell[2 + App.getRandom(3)];
		TestCell tc 	= (TestCell) getCell(cid, 3); 
		tc.group_type 	= type;
		ceNew(tc.getId());
		cube[0] = tc;
		for (int i = 1; i < cube.length; i++)
			addObjectCube(cube, i);
		objMake(cube);
		currentCell = cube[0];
	}
	
	/**
	 * Picks the target by walking randomly from a random cell to neighbours not yet marked, adding
	 * each cell's type plus one and marking it inpath. The start cell is not counted. The walk
	 * goes on while fewer than connected_cells steps have been taken or the sum is still 5 or
	 * less, and stops early when checkLock reports no free neighbour. Example: steps onto types 0,
	 * 2 and 1 give 1 + 3 + 2 = 6, so it stops with target 6.
	 */
	void calcTargetValue()
	{
		int cid = App.getRandom(getCellCount());
		// Clamps the random start into the valid cell range.
		if (cid < 0)
			cid = 0;
		if (cid >= getCellCount())
			cid = getCellCount() / 2;
		int val = 0;
		int connected = connected_cells;
		while ((connected > 0 || val <= 5) && checkLock(cid) == false)
		{
			TestCell tc = null;
			int      d  = App.getRandom(4);
			if (d == 0)
				tc = (TestCell) getAdjacentCellTop(cid);
			if (d == 1)
				tc = (TestCell) getAdjacentCellRight(cid);
			if (d == 2)
				tc = (TestCell) getAdjacentCellLeft(cid);
			if (d == 3)
				tc = (TestCell) getAdjacentCellBottom(cid);
			// A null or already marked neighbour is skipped, and the loop simply draws a new
			// direction.
			if (tc != null && tc.inpath == false)
			{
				val += (tc.getType() + 1);
				tc.inpath = true;
				connected--;
				cid = tc.getId();
			}							
		}

		targetValue = val;
	}
	
	public Cell createCell()
	{
		return new TestCell();
	}
	
	class TestCell extends Cell
	{
		/**
		 * Cube types run from 0 to TYPE_CUBE_MAX, and a cube is worth its type plus one; TYPE_GUN
		 * marks the bottom row.
		 */
		static final int TYPE_CUBE_MAX = 4, TYPE_GUN = 5;
		Image img, imgA, imgB, imgC, imgF;
		public boolean inpath;
		int group_type;
		boolean isGun = false, explode = false, debugShow = false;
		int 					   frame = 0;
		Effect timer 			 = new Effect();
		
		public void paint(Graphics g)
		{
			if (!isEmpty())
			{
				if (isGun)
				{
					if (img != null)
						g.drawImage(img, getLeft(), getTop(), Graphics.TOP | Graphics.LEFT);						
				}
				else
				{
					if (debugShow)
					{
						g.setColor(128, 128, 128);
						g.fillRect(getLeft() - 3, getTop() - 3, CELLWIDTH + 6, CELLHEIGHT + 6);
					}
					if (isSelected())
					{
						g.setColor(-1);
						g.fillRect(getLeft(), getTop(), CELLWIDTH, CELLHEIGHT);
					}
					if (frame > 0)
					{
						// frames 1..4 step through the explosion images
						if (frame == 1 && imgF != null)
							g.drawImage(imgF, getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
						if (frame == 2 && imgA != null)
							g.drawImage(imgA, getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
						if (frame == 3 && imgB != null)
							g.drawImage(imgB, getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
						if (frame == 4 && imgC != null)
							g.drawImage(imgC, getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
					}
					else if (img != null)
						g.drawImage(img, getLeft(), getTop(), Graphics.TOP | Graphics.LEFT);
					// After game over, the cells of the target path flash imgF to reveal the
					// solution.
					if (gameOver && inpath && imgF != null && App.isFlashed())
						g.drawImage(imgF, getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
		
		public void persist(java.io.DataOutputStream dout) throws IOException
		{
			super.persist(dout);
			dout.writeInt(frame);
			dout.writeBoolean(inpath);
		}
		
		/**
		 * Images are not stored in the stream, so they are reloaded from the restored type. The
		 * timer is replaced with a fresh Effect.
		 */
		public void persist(java.io.DataInputStream din) throws IOException
		{
			super.persist(din);
			frame = din.readInt();
			inpath = din.readBoolean();
			img  = App.loadImage("/cube_" + getType() + ".png");
			imgA = App.loadImage("/cube_" + getType() + "_a.png");
			imgB = App.loadImage("/cube_" + getType() + "_b.png");
			imgC = App.loadImage("/cube_" + getType() + "_c.png");
			imgF = App.loadImage("/cube_" + getType() + "_f.png");
			timer = new Effect();
		}
		
		/**
		 * An exploding cell keeps its frame so the explosion carries on through the effect.
		 */
		public void effectStart(int eid)
		{
			super.effectStart(eid);
			if (explode == false)
				frame = 0;
			paint_offset_y = 0;
			// Drop and new effects start one CELLHEIGHT above and slide down by DROPSPEED every
			// 100 ms. With CELLHEIGHT 24, DROPSPEED is 8, giving offsets -24, -16, -8, 0.
			if (eid == EFFECT_DROP || eid == EFFECT_NEW)
			{
				paint_offset_y -= CELLHEIGHT;
				timer.setTime(100);
				timer.start();
			}
		}
		
		/**
		 * Returns false while the animation is still running. A drop or new effect lowers the cell
		 * by DROPSPEED each time the 100 ms timer expires, and an exploding cell also advances its
		 * frame and is deleted at frame 5. A delete effect steps frame once per 100 ms until it
		 * reaches 5, then passes on the base result.
		 */
		public boolean effectSample(int eid)
		{
			boolean rc = super.effectSample(eid);
			if (eid == EFFECT_DROP || eid == EFFECT_NEW)
			{
				if (timer.isDone())
				{
					if (explode)
					{
						frame++;
						if (frame >= 5)
							deleteCell(getId());
					}
					paint_offset_y += DROPSPEED;
					if (paint_offset_y >= 0)
					{
						paint_offset_y = 0;
					}
					else
					{
						timer.setTime(100);
						timer.start();
						rc = false;
					}
				}
				else
					rc = false;
			}
			else if (eid == EFFECT_DELETE)
			{
				if (timer.isDone())
				{
					frame++;
					if (frame < 5)
					{						
						timer.setTime(100);
						timer.start();
						rc = false;
					}
				}
				else
					rc = false;
			}
			return rc;
		}

		/**
		 * Restores a cell to its group_type, or to the gun, and loads the images that match.
		 */
		public void reset()
		{
			explode 	= false;
			inpath 		= false;
			debugShow 	= false;
			frame 		= 0;
			setType(-1);
			state = STATE_ACTIVE;
			if (isGun == false)
			{
				setType(group_type);
				img  = App.loadImage("/cube_" + getType() + ".png");
				imgA = App.loadImage("/explode1.png");
				imgB = App.loadImage("/explode2.png");
				imgC = App.loadImage("/explode3.png");
				imgF = App.loadImage("/explode4.png");
			}
			else
			{
				setType(TYPE_GUN);
				img  = App.loadImage("/gun.png");
			}
		}
		
		public boolean isMatch(Cell cell)
		{
			return super.isMatch(cell);
		}
		
		/**
		 * Cells in the bottom row become guns and every other cell starts empty.
		 */
		public void init()
		{
			explode 	= false;
			inpath 		= false;
			debugShow 	= false;
			frame 		= 0;
			setType(-1);
			state = STATE_ACTIVE;
			if (getGridY() == VCELLS - 1)
			{
				isGun = true;
				setType(TYPE_GUN);
				img  = App.loadImage("/gun.png");
			}
			else
				setEmpty();
		}
	}


	/**
	 * Accepts the cell if nothing is selected yet, if it is the only selected cell (this deselects
	 * it), or if it touches a selected cell above, below, left or right. Toggling moves playValue
	 * up or down by type plus one. Example: with target 6, cells worth 3 and 2 give 5; adding a 1
	 * gives 6, which calls processGood, while adding a 3 gives 8, which calls processWrong.
	 */
	void processNewSelect(TestCell tc)
	{
		boolean doselect = false;
		if (selectionCount == 0)
			doselect = true;
		else if (tc.isSelected())
		{
			if (selectionCount == 1)
				doselect = true;
		}
		else
		{
			TestCell tmp = ((TestCell)getAdjacentCellTop(tc.getId()));
			if (tmp != null && tmp.isSelected())
				doselect = true;
			if (!doselect)
			{
				tmp = ((TestCell)getAdjacentCellBottom(tc.getId()));
				if (tmp != null && tmp.isSelected())
					doselect = true;
			}
			if (!doselect)
			{
				tmp = ((TestCell)getAdjacentCellLeft(tc.getId()));
				if (tmp != null && tmp.isSelected())
					doselect = true;
			}
			if (!doselect)
			{
				tmp = ((TestCell)getAdjacentCellRight(tc.getId()));
				if (tmp != null && tmp.isSelected())
					doselect = true;
			}
		}
		if (doselect)
		{
			if (tc.isSelected())
			{
				playValue -= (tc.getType() + 1);
				selectionCount--;
			}
			else
			{
				playValue += (tc.getType() + 1);
				selectionCount++;
			}
			tc.select(!tc.isSelected());
			if (playValue == targetValue)
				processGood();
			else if (playValue > targetValue)
				processWrong();
		}
	}
	
	void processEndOfDrop()
	{
		clearAll();
	}
	
	/**
	 * Deletes every selected cell. Setting dropComplete to false makes sample call
	 * processEndOfDrop once the delete effects have finished.
	 */
	void processGood()
	{
		App.playSound("snd.sum");
		for (int i = 0; i < getCellCount(); i++)
		{
			TestCell tc = (TestCell) getCell(i);
			if (tc.isSelected())
			{
				tc.select(false);
			    ceDelete(tc.getId());
			    dropComplete = false;
			}
		}
		setScore(getScore() + targetValue);
		time = MAXTIME;
	}
	
	void processWrong()
	{
		App.playSound("snd.error");
		wrongValue = playValue;
		(new WrongSum()).initStart();
		clearSelection();
	}
	
	/**
	 * Returns true only when all four neighbours are missing or already inpath.
	 */
	boolean checkLock(int cid)
	{
		TestCell tc = null;
		boolean locked = true;
		tc = (TestCell) getAdjacentCellTop(cid);
		if (tc == null || tc.inpath)
		{
			tc = (TestCell) getAdjacentCellBottom(cid);
			if (tc == null || tc.inpath)
			{
				tc = (TestCell) getAdjacentCellLeft(cid);
				if (tc == null || tc.inpath)
				{
					tc = (TestCell) getAdjacentCellRight(cid);
					locked = tc == null || tc.inpath;
				}
				else
					locked = false;
			}
			else
				locked = false;
		}
		else
			locked = false;
		return locked;
	}
	
	/**
	 * Clears inpath before calcTargetValue so the new walk can use the whole grid. clearSelection,
	 * by contrast, keeps the path and the target.
	 */
	void clearAll()
	{
		for (int i = 0; i < getCellCount(); i++)
		{
			TestCell tc = (TestCell) getCell(i);
			tc.inpath = false;
			tc.select(false);
		}
		calcTargetValue();
		playValue = 0;
		selectionCount = 0;
	}	
	
	void clearSelection()
	{
		for (int i = 0; i < getCellCount(); i++)
		{
			TestCell tc = (TestCell) getCell(i);
			tc.select(false);
		}
		playValue = 0;
		selectionCount = 0;
	}
	
	/**
	 * Bottom-aligns the grid by shifting y by the view height minus 15 cube heights. Landscape
	 * screens override x and y instead.
	 */
	public void init()
	{
		this.autoFill(false);
		timeOff = 15;
		imgBg = App.loadImage("/game_bg.png");
		int    hcells         = 8;
		int    ch = App.loadImage("/cube_0.png").getHeight();		
		int    vcells         = 15;
		int    hd = vcells * ch;
		hd = App.VIEWHEIGHT - hd;
		y += hd;
		if (App.DISPLAYWIDTH > App.DISPLAYHEIGHT)
		{
			x = 80;
			y = 0;
			if (App.DISPLAYWIDTH == 480)
				x = 120;

		}
		setScore(0);
		score_show = getScore();
		gameOver = false;
		(new TimerEffect()).initStart();
		
		// DROPSPEED and clearAll come after initByDimension, because both depend on the cell
		// layout.
		initByDimension(hcells, vcells, App.loadImage("/cube_0.png").getWidth());
		DROPSPEED = CELLHEIGHT / 3;
		connected_cells = 3;
		diff_step 		= DIFF_STEPS;
		clearAll();
		// Lets the first sample call processEndOfDrop as soon as no cell effect is running.
		dropComplete = false;
		showingWrong = false;
		if ((App.DISPLAYWIDTH == 240) && (App.DISPLAYHEIGHT == 320))
		{
			x_sum = 120;
			y_sum = 27;
		}
		if ((App.DISPLAYWIDTH == 320) && (App.DISPLAYHEIGHT == 240))
		{
			x_sum = 40;
			y_sum = 78;
		}
		if ((App.DISPLAYWIDTH == 360) && (App.DISPLAYHEIGHT == 480))
		{
			y_sum = 63;
		}
		if ((App.DISPLAYWIDTH == 480) && (App.DISPLAYHEIGHT == 360))
		{
			x_sum = 61;
			y_sum = 127;
		}

	}
	
	/**
	 * Saves only while a game is in progress. gameOver has already cleared the resume flag.
	 */
	public void close()
	{
		if (!gameOver)
		{
			saveGame();
			App.setGlobalValue("game.resume", "true");
		}
	}
	
	/**
	 * While the menu is showing, only a grey fill is drawn. Otherwise it draws the grid lines, the
	 * cells, a hover frame that flashes white and red, and the shot line.
	 */
	public void paint(Graphics g)
	{
		Menu m = App.getMenu();
		if (m != null && m.isShowing())
		{
			g.setColor(48,48,48);
			g.fillRect(0,0,App.DISPLAYWIDTH, App.DISPLAYHEIGHT);
		}
		else
		{
			g.setColor(0);
			g.fillRect(0,0,App.DISPLAYWIDTH, App.DISPLAYHEIGHT);
			g.setColor(32, 32, 32);
			for ( int icw = 0; icw < HCELLS; icw++ )
				g.drawLine(x+(CELLWIDTH * icw), y, x+(CELLWIDTH * icw), y+h);
			
			for ( int ich = 0; ich < VCELLS; ich++ )
				g.drawLine(x,y+(CELLHEIGHT * ich), x+w, y+(CELLHEIGHT * ich));
			
			super.paint(g);
			
			Cell cHover = getCell(getHoverId());

			if (cHover != null && !gameOver)
			{
	    			if (App.isFlashed())
	    				g.setColor(-1);
	    			else
	    				g.setColor(255, 0, 0);
				g.drawRect(getCellLeft(cHover.getId()), getCellTop(cHover.getId()), CELLWIDTH - 1, CELLHEIGHT - 1);
			}
		
			// The shown score catches up in steps. Example: with a score of 250 it goes 0, 110,
			// 220, 230, 240, 241, and so on up to 250.
			if (score_show < getScore())
			{
				if (score_show + 100 < getScore()) score_show += 100;
				if (score_show +  10 < getScore()) score_show += 10;
				else score_show++;
			}
			if (select > -1) { g.setColor(255, 0, 0); g.drawRect(getCellLeft(getCell(select).getId()), getCellTop(getCell(select).getId()), CELLWIDTH - 1, CELLHEIGHT - 1); }
				
			
			// The line runs from the gun's top up to the bottom of the cell marked to explode, or
			// to y 0 if no cell was marked.
			if (cellShoot != null)
			{
				g.setColor(-1);
				int xs = cellShoot.getCenterX();
				int ys = cellShoot.getTop();
				int yt = 0;
				if (cellExplode != null)
					yt = cellExplode.getBottom();
				g.drawLine(xs,yt, xs, ys);
			}
		}
	}

	/**
	 * Walks upward from the gun and marks the first cell in the drop effect to explode.
	 */
	void calcCellToExplode(TestCell tc)
	{
		// Clears cellExplode so that a shot with no dropping cell above the gun marks nothing.
		Cell cid = getAdjacentCellTop(tc.getId());
		cellExplode = null;
		while (cid != null)
		{
			if (cid.getEffectState() == Cell.EFFECT_DROP)
			{
				cellExplode = cid;
				((TestCell)cellExplode).explode = true;
				//Found
				cid = null;
			}
			else 
				cid = getAdjacentCellTop(cid.getId());
		}
	}
	
	/**
	 * Every move onto a cell other than the current hover cell is passed to processNewSelect; the
	 * over flag is ignored.
	 */
	public void uiHover(Cell cell, boolean over)
	{
		int id1 = getHoverId();

		if (id1 != -1) 
		{
			if (cell.getId() != id1)
			{
		    	processNewSelect((TestCell)cell);
			}
		}	
	}
	
	/**
	 * Pressing a cell below row 0 highlights the cells of its object. Releasing clears the
	 * highlight. Releasing on (0,0) deletes every cell and on (1,0) spawns an object. Releasing on
	 * a gun starts a shot if none is active, and releasing on any other cell below row 0 deletes
	 * it.
	 */
	public void uiClick(Cell cell, boolean down)
	{
		if (down && cell.getGridY() > 0)
		{
			Cell[] o = cell.getObject();
			if (o != null)
			{
				for (int i = 0; i < o.length; i++)
					if (o[i] != null)
					{
						((TestCell)o[i]).debugShow = true;
					}
			}
		}
		if (!down)
		{
			Cell[] o = cell.getObject();
			if (o != null)
			{
				for (int i = 0; i < o.length; i++)
					if (o[i] != null)
						((TestCell)o[i]).debugShow = false;
			}
			if (cell.getGridX() == 0 && cell.getGridY() == 0)
			{
				for (int i = 0; i < getCellCount(); i++)
					ceDelete(i);
			}
			if (cell.getGridX() == 1 && cell.getGridY() == 0)
			{
				createObject();
			}
		
			if (cell.getType() == TestCell.TYPE_GUN)
			{
				if (cellShoot == null)
				{
					cellShoot = cell;
					shootFrames = SHOOT_FRAME;
					calcCellToExplode((TestCell)cellShoot);
				}
			}
			else if (cell.getGridY() > 0)
			{
				ceDelete(cell.getId());
			}
		}
	}

	/**
	 * dropComplete makes processEndOfDrop run once each time the cell effects settle. cellShoot is
	 * cleared after SHOOT_FRAME samples, which allows the next shot.
	 */
	public void sample()
	{
		super.sample();
		if (inCellEffect() == false && dropComplete == false)
		{
			dropComplete = true;
			processEndOfDrop();
		}
		if (shootFrames > 0)
			shootFrames--;
		else
			cellShoot = null;
	}
	
	/**
	 * Shows the game-over image for 6000 ms with the UI blocked. It then waits 2500 ms more if the
	 * ad prefetch status is not 2, and switches to the ad view when ads are on, or to the
	 * game-over view otherwise.
	 */
	class StartAndExitEffect extends Effect
	{
		Image imgE;
		
		void initStart()
		{
			App.playSound("snd.gameover");
			setTime(6000);
			blockUI(true);
			startEffect(this);
			imgE = App.loadImage("/gameover.png");
		}
		
		public boolean isDone()
		{
			boolean ret = super.isDone();
			if (ret)
			{
				if (LunastreamsAd.getPrefetchStatus() != 2)
				{
					try 
					{
						Thread.sleep(2500);
					} 
					catch (Exception ex)
					{
					}
				}
				if (App.getGlobalValue("adson", "").length() > 0)
				{
					App.setGlobalValue("dyn.view-after-ad", App.getGlobalValue("view.gameover"));
					App.activateView(App.getGlobalValueInt("view.ad"));
				}
				else
					App.activateView(App.getGlobalValueInt("view.gameover"));
			}
			return ret;
		}
		
		public void paint(Graphics g)
		{
			g.drawImage(imgE, (BlocksGrid.this.w >> 1), (BlocksGrid.this.h >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	/**
	 * Clears the resume flag and sets gameOver, so close will not save, and ends the clock.
	 */
	void gameOver()
	{
		if (App.getGlobalValue("adson", "").length() > 0)
		{
			LunastreamsAd.prefetchFull();
		}
		App.setGlobalValue("game.resume", "");
		App.setGlobalValue("game.no-resume", "true");
		gameOver = true;
		score_show = getScore();
		(new StartAndExitEffect()).initStart();
	}
	
	/**
	 * Writes in the exact order the reading persist expects. score_show is not stored; it is
	 * rebuilt from the score.
	 */
	public void persist(java.io.DataOutputStream dout) throws IOException
	{
		super.persist(dout);
		dout.writeInt(select);
		dout.writeInt(score_power);
		dout.writeInt(time);
		dout.writeInt(timeOff);
		dout.writeInt(targetValue);
		dout.writeInt(playValue);
		dout.writeInt(wrongValue);
		dout.writeBoolean(dropComplete);
		dout.writeInt(selectionCount);
		dout.writeInt(connected_cells);
		dout.writeInt(diff_step);
	}
	
	public void persist(java.io.DataInputStream din) throws IOException
	{
		super.persist(din);
		select = din.readInt();
		score_power = din.readInt();
		time = din.readInt();
		timeOff = din.readInt();
		score_show = getScore();
		targetValue = din.readInt();
		playValue = din.readInt();
		wrongValue = din.readInt();
		dropComplete = din.readBoolean();
		selectionCount = din.readInt();
		connected_cells = din.readInt();
		diff_step = din.readInt();
	}	
}
