/*
 * A timed sum puzzle on a grid. calcTargetValue walks a random path of adjacent cells, marking
 * them inpath, and the sum of their values (type+1) becomes the target. processNewSelect keeps a
 * running playValue as the player grows a connected selection: hitting the target deletes those
 * cells through processGood, and going over shows WrongSum and clears the selection. Once the
 * deleted cells finish animating, sample runs processEndOfDrop, which speeds the timer, lengthens
 * the path every DIFF_STEPS rounds and picks a new target. TimerEffect drains time and calls
 * gameOver at zero, and the two persist methods must write and read fields in the same order.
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

public class SumLinkGrid extends Grid {
	/**
	 * Reset in init to CELLHEIGHT/3, so a dropping cell closes its one-cell offset in about three
	 * timer steps.
	 */
	static int DROPSPEED = 3;
	static final int MAXTIME = 40000;
	/**
	 * Number of completed rounds between each increase of connected_cells.
	 */
	static final int DIFF_STEPS = 6;
	
	/**
	 * When above -1, paint outlines this cell index in red; it is saved and restored with the
	 * game.
	 */
	int select = -1;
	int score_power =1;
	//the score currently displayed, counts up towards the real score
	int score_show;
	//the remaining time shown by the bar on top. In milliseconds.
	int time = MAXTIME;
	//how many milliseconds are removed from the timer on each timer frame
	int timeOff;
	/**
	 * Sum of type+1 over the currently selected cells.
	 */
	int playValue;
	int selectionCount;
	/**
	 * Holds the overshooting sum for the flashing display, because clearSelection zeroes
	 * playValue.
	 */
	int wrongValue;
	/**
	 * Set false whenever cells are deleted; sample sets it back to true and runs processEndOfDrop
	 * once per round after all cell effects end.
	 */
	boolean dropComplete;
	//the sum the user must make
	int targetValue;
	boolean gameOver;
	//flag to show wrong answer effect
	boolean showingWrong;
	
	/**
	 * Number of steps in the target path; starts at 3 for a new game and is capped at 12.
	 */
	int connected_cells;
	/**
	 * Counts down once per round; at zero connected_cells grows and the count restarts.
	 */
	int diff_step;
	
	Image imgBar,imgBg;
	//position of the sum target number
	int y_sum=132;
	int x_sum=180;
	boolean hoverSwapDone = false;
	
	//Calculates the sum target
	void calcTargetValue() {
		// Picks a random start cell and clamps it into the valid index range.
		int cell = App.getRandom(getCellCount());
		if(cell<0)cell=0;
		if(cell>=getCellCount())cell=(getCellCount()/2);
		TestCell c2;
		int ii;
		int newValue=0;
		int length = connected_cells;
		
		// Keeps walking while steps remain or the sum is still 5 or less. For example, with 3
		// steps over values 1, 1 and 2 the sum is 4, so the walk keeps adding cells until it
		// passes 5. The start cell itself is neither counted nor marked.
		while(length > 0 || newValue <= 5) {
			// Stops when every neighbour is off-grid or already on the path, so the walk cannot
			// loop forever; the target is then whatever was summed so far.
			if( checkLock( cell ) ) {
				break;
			}
			
			c2=null;
			
			ii=App.getRandom(4);
			if(ii==0) c2=(TestCell)getAdjacentCellTop(cell);
			if(ii==1) c2=(TestCell)getAdjacentCellRight(cell);
			if(ii==2) c2=(TestCell)getAdjacentCellLeft(cell);
			if(ii==3) c2=(TestCell)getAdjacentCellBottom(cell);
			
			// A missing or already-used neighbour only retries another random direction and does
			// not use up a step.
			if(c2==null||c2.inpath) continue;
			
			newValue+=(c2.getType()+1);
			c2.inpath=true;
			length--;
			
			cell=c2.getId();
		}
		targetValue=newValue;
	} 	
	
	//Process a new cell that was selected. It is only accepted when it starts a selection,
	//is the only selected cell, or is adjacent to a selected cell.
	void processNewSelect( TestCell c ) {
		boolean doselect=false;
		// The first cell is always accepted.
		if( selectionCount == 0 ) {
			doselect=true;
		}  else if ( c.isSelected() ) {
			// A selected cell can be deselected only when it is the sole selection; otherwise
			// tapping it does nothing.
			if( selectionCount == 1 ) {
				doselect=true;
			}
		} else {
			// An unselected cell joins only if an orthogonal neighbour is already selected, so the
			// selection always stays one connected shape.
			TestCell cTest = ( (TestCell)getAdjacentCellTop( c.getId() ) );
			if( cTest!=null && cTest.isSelected() ) doselect=true;
			
			if( !doselect ) {
				cTest = ( (TestCell)getAdjacentCellBottom( c.getId() ) );
				if( cTest!=null && cTest.isSelected() ) doselect=true;
			}
			
			if( !doselect ) {
				cTest = ( (TestCell)getAdjacentCellLeft( c.getId() ) );
				if( cTest!=null && cTest.isSelected() ) doselect=true;
			}
			
			if( !doselect ) {
				cTest = ( (TestCell)getAdjacentCellRight( c.getId() ) );
				if( cTest!=null && cTest.isSelected() ) doselect=true;
			}						
		}
		
		if( doselect ) {
			if( c.isSelected() ) {
				playValue -= ( c.getType() + 1 );
				selectionCount--;
			} else {
				playValue += ( c.getType() + 1 );	
				selectionCount++;
			}	
			
			c.select( !c.isSelected() );
			
			// An exact match scores, an overshoot fails, and a smaller sum just waits for more
			// cells. For example, with target 7, selecting 3 and then 5 gives 8 and triggers
			// processWrong.
			if( playValue == targetValue ) processGood();
			else if( playValue > targetValue ) processWrong();
		}
	}
	
	//Called when the drop is complete of tiles
	void processEndOfDrop() {
		// Each round takes 9 ms more off the bar per timer frame, so 15 becomes 24 after the first
		// round.
		timeOff+=9;
		diff_step--;
		if (diff_step<=0) {
			connected_cells++;
			if (connected_cells>12) {
				connected_cells = 12;
			}
			diff_step = DIFF_STEPS;
		}
		
		// Also picks the next target, because clearAll calls calcTargetValue.
		clearAll();
		
		
	}
	
	//Processes a good value selection
	void processGood() {
		App.playSound("snd.sum");
		
		for( int ii=0; ii < getCellCount(); ii++ ) {
			TestCell c = (TestCell)getCell(ii);			
			if( c.isSelected() ) {
				c.select( false );
				ceDelete( c.getId() );
				// Lets sample detect the end of this deletion and start the next round.
				dropComplete=false;
			}
		}
		
		// The score grows by the target value and the bar refills to full.
		setScore( getScore() + targetValue );
	
		
		
		time=MAXTIME;
	}
	
	//Processes a bad value selection
	void processWrong() {
		App.playSound("snd.error");
		wrongValue = playValue;
		(new  WrongSum()).initStart();
		
		
		
		//Reset the click selections
		clearSelection();
	}
	
	//True if there is no adjacent cell left that is free to join the path.
	boolean checkLock( int cid ) {
		TestCell c2=(TestCell)getAdjacentCellTop(cid);
		if( c2 != null && c2.inpath == false ) return false;
		
		c2=(TestCell)getAdjacentCellBottom(cid);
		if( c2 != null && c2.inpath == false ) return false;
		
		c2=(TestCell)getAdjacentCellLeft(cid);
		if( c2 != null && c2.inpath == false ) return false;
		
		c2=(TestCell)getAdjacentCellRight(cid);
		if( c2 != null && c2.inpath == false ) return false;
		
		return true;
	}
	
	//Clear all cells to a zero state
	void clearAll() {
		// inpath must be cleared before calcTargetValue, or the new walk would treat old path
		// cells as used.
		for( int ii=0; ii < getCellCount(); ii++ ) {
			TestCell c = (TestCell)getCell(ii);			
			c.inpath=false;
			c.select( false );
		}	
		calcTargetValue();
		playValue=0;
		selectionCount=0;
	}
	
	//Clear the select cells in the game
	void clearSelection() {
		for( int ii=0; ii < getCellCount(); ii++ ) {
			TestCell c = (TestCell)getCell(ii);			
			c.select( false );
		}
		
		playValue=0;
		selectionCount=0;		
	}
	
	public Cell createCell() {
		return new TestCell();
	}
	
	public void init() {
		timeOff=15;	
		imgBg=App.loadImage( "/game_bg.png" );
		final int hcells=6;
		// Cell height comes from the width divided by six, and hd is the vertical space left over,
		// which pushes the grid down to the bottom of the view.
		int cellheight=w/hcells;
		final int vcells=6;
		int hd=vcells*cellheight;
		
		hd=App.VIEWHEIGHT-hd;
		
		y+=hd;
		
		// Landscape displays use fixed grid offsets instead.
		if(App.DISPLAYWIDTH>App.DISPLAYHEIGHT){
			x=80;
			y=0;
			if(App.DISPLAYWIDTH==480){
				x=120;
			}
		}
		
		setScore(0);
		score_show=getScore();
		gameOver=false;
		
		(new TimerEffect()).initStart();
		
		// A non-empty game.resume restores the saved game through loadGame instead of building a
		// new board.
		if( App.getGlobalValue("game.resume","").length() >0 ) {
			loadGame();			
		} else {
			Image imgSize = App.loadImage("/cube_0.png");
		
			initByDimension(hcells,vcells,imgSize.getWidth());
			
			connected_cells=3;
			diff_step=DIFF_STEPS;
			
			clearAll();
			
			dropComplete=false;
		}
		// Set after the board is built or loaded, because the speed depends on the cell height.
		DROPSPEED=CELLHEIGHT/3;
		
		showingWrong=false;
		// Places the target number for each supported resolution; other sizes keep the defaults.
		if((App.DISPLAYWIDTH == 240) && (App.DISPLAYHEIGHT==320)){
			x_sum=120;
			y_sum=27;
		}
		if((App.DISPLAYWIDTH == 320) && (App.DISPLAYHEIGHT==240)){
			x_sum=40;
			y_sum=78;
		}
		if((App.DISPLAYWIDTH == 360) && (App.DISPLAYHEIGHT==480)){
			y_sum=63;
		}
		if((App.DISPLAYWIDTH == 480) && (App.DISPLAYHEIGHT==360)){
			x_sum=61;
			y_sum=127;
		}
	
	}
	
	public void close() {
	   //dont save if the game is over
		if( !gameOver ) {
			saveGame();
			App.setGlobalValue("game.resume","true");			
		}
	}
	
	public void paint(Graphics g) {
		//pause display menu basics
		Menu m =App.getMenu();
		if(m!=null&&m.isShowing()){
			g.setColor(0x303030);
			g.fillRect(0, 0, App.DISPLAYWIDTH, App.DISPLAYHEIGHT);
		}else{
			//draw the bg
			g.drawImage(imgBg,0,0, g.TOP | g.LEFT);
			//this paints all the cells
			super.paint(g);
			
			//Draw the outline of the hovered cell
			Cell cHover;
			cHover = getCell( getHoverId() );
			if( cHover!=null && !gameOver) {
				if( App.isFlashed() ) g.setColor(0xffffff);
				else g.setColor(0xff0000);
								
				g.drawRect (getCellLeft( cHover.getId() )
						,getCellTop( cHover.getId() )
						,CELLWIDTH-1
						,CELLHEIGHT-1);
			}
			
			//Count the score up
			if( score_show < getScore() ) {
				// Counts up in steps of 100, then 10, then 1. For example, going from 0 to 250
				// shows 110, then 220, then 230, then 240, then single steps to 250.
				if( score_show + 100 < getScore() ) score_show+=100;
				if( score_show + 10 < getScore() ) score_show+=10;
				else score_show++;
			} 
			
			if( select > -1 ) {
				g.setColor( 0xff0000 );
				g.drawRect(getCellLeft( getCell(select).getId() ) 
					, getCellTop( getCell(select).getId() )
					, CELLWIDTH - 1
					,CELLHEIGHT-1);
			}
			//calculate percentage of black square on screen to hide value
			int timepct=time*100/MAXTIME;
			int blackoutx=timepct;
			int blackoutwidth=100-timepct;
			if(w>320){
				blackoutwidth=blackoutwidth*2;
				blackoutx=blackoutx*2;
			}
			if((App.DISPLAYHEIGHT==240)&& (App.DISPLAYWIDTH==320)){
				blackoutwidth = (int) (blackoutwidth * 0.78);
				blackoutx=(int) (blackoutx * 0.78);
			}
			int hbar = 9;
			if((App.DISPLAYHEIGHT==360)&& (App.DISPLAYWIDTH==480)){
				blackoutwidth = (int) (blackoutwidth * 0.575);
				blackoutx=(int) (blackoutx * 0.575);
				hbar = 15;
			}

			//Draw blackout area over time
			g.setColor(0);
			g.fillRect(blackoutx+3,3,blackoutwidth,hbar);
			

			setNumberStyleDefault();
			//Draw the score value at the top right
			if((App.DISPLAYHEIGHT== 240)&& (App.DISPLAYWIDTH== 320)){
				drawNumber(g,score_show,77,17,Graphics.TOP | Graphics.RIGHT);
			}else if ((App.DISPLAYHEIGHT== 360)&& (App.DISPLAYWIDTH== 480)){
				drawNumber(g,score_show,116,28,Graphics.TOP | Graphics.RIGHT);
			}else{
				drawNumber(g,score_show,w-2,2,Graphics.TOP | Graphics.RIGHT);
			}
			
			
			if( !showingWrong ) {
				setNumberStyle("sum");
				//While cells are animating, flash the target sum.
				if( !inCellEffect() || App.isFlashed() )
					drawNumber(g,targetValue,x_sum,y_sum,96);			
			} else if ( App.isFlashed() ) {
				//If we are showing a wrong answer make it flash
				setNumberStyle("wrong");
				drawNumber(g,wrongValue,x_sum,y_sum,96);
			}
			
		}
		
	}
	
	//Hovering over or clicking on cells selects them
	public void uiHover(Cell cell,boolean hover) {
		int hid=getHoverId();
		
		// Nothing happens while no cell is hovered.
		if (hid==-1)
			return ;
		
		// Only a cell other than the current hover id goes to processNewSelect.
		if( cell.getId()!=hid ) {
			processNewSelect( (TestCell)cell );			
		}
	}
	
	public void uiClick(Cell cell,boolean down) {
		if( down )
			processNewSelect( (TestCell)cell );					
	}	
	
	public void sample() {
		super.sample();
		
		// inCellEffect stays true until drop and delete animations finish, so end-of-drop waits
		// for the board to settle.
		if( !inCellEffect() && !dropComplete ) {
			dropComplete=true;			
			processEndOfDrop();
		}
	}
	
	void gameOver() {
		// When ads are on, a full ad is fetched ahead of the end screen.
		if (App.getGlobalValue("adson", "").length()>0)
		LunastreamsAd.prefetchFull();
		
		// Clears the resume flag so the next start builds a new board.
		App.setGlobalValue("game.resume","");
		App.setGlobalValue("game.no-resume","true");
		gameOver=true;
		
		score_show=getScore();		
		( new StartAndExitEffect() ).initStart();
	}

	/**
	 * Field order must match the reader below exactly, or every later value is misread.
	 */
	public void persist(DataOutputStream dout) throws IOException {
		super.persist( dout );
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

	
	public void persist(DataInputStream din) throws IOException {
		super.persist( din );

		select=din.readInt();
		score_power=din.readInt();
		time=din.readInt();
		timeOff=din.readInt();
		// score_show is not stored, so it is synced to the restored score.
		score_show=getScore();
		targetValue=din.readInt();
		playValue=din.readInt();
		wrongValue=din.readInt();
		dropComplete=din.readBoolean();
		selectionCount=din.readInt();
		connected_cells=din.readInt();
		diff_step=din.readInt();
	}				
	
	class TestCell extends Cell {
		Image img,imgA,imgB,imgC,imgF;
		int frame=0;
		/**
		 * Paces the drop and delete animations in 100 ms steps.
		 */
		Effect timer=new Effect();
		//marks the cell as part of the path that makes up the target sum
		public boolean inpath;
		
		public void paint(Graphics g) {
			if( isEmpty() ) return;
			if (isSelected()) {
				g.setColor(0xffffff);
				g.fillRect(getLeft(), getTop(), CELLWIDTH, CELLHEIGHT);
			}
					
			// Frames 1 to 4 draw the centred delete images, and frame 0 draws the normal cell
			// image.
			if( frame>0 ) {
				if( frame==1 && imgF!=null )
					g.drawImage(imgF,getCenterX(),getCenterY(),Graphics.HCENTER | Graphics.VCENTER);
				if( frame==2 && imgA!=null )
					g.drawImage(imgA,getCenterX(),getCenterY(),Graphics.HCENTER | Graphics.VCENTER);
				if( frame==3 && imgB!=null )
					g.drawImage(imgB,getCenterX(),getCenterY(),Graphics.HCENTER | Graphics.VCENTER);
				if( frame==4 && imgC!=null )
					g.drawImage(imgC,getCenterX(),getCenterY(),Graphics.HCENTER | Graphics.VCENTER);				
			} else if (img !=null){
				g.drawImage( img, getLeft(), getTop(), Graphics.LEFT |Graphics.TOP);	
			}
			
			//While the game is over, flash the inPath cells
			if( gameOver && inpath && imgF!=null ) {
				if( App.isFlashed() ) {
					g.drawImage(imgF,getCenterX(),getCenterY(),Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}		
		
		/**
		 * Resets the frame and offset so a reused cell starts clean. Drop and new-cell effects
		 * begin one full cell above the slot.
		 */
		public void effectStart(int eid) {
			super.effectStart(eid);
			frame=0;			
			paint_offset_y=0;
			
			//drop effects start one cell above
			if( eid==EFFECT_DROP || eid==EFFECT_NEW ) {
				paint_offset_y -= Grid.CELLHEIGHT;
				timer.setTime(100);
				timer.start();				
			}				
		}
		
		/**
		 * Returns false while this cell is still animating, which keeps inCellEffect true for the
		 * grid.
		 */
		public boolean effectSample(int eid) {	
			boolean result=super.effectSample(eid);
			
			if( eid==EFFECT_DROP||eid==EFFECT_NEW ) {
				if( timer.isDone() ) {
					paint_offset_y += DROPSPEED;					 
					// The drop ends when the offset reaches zero, which is clamped so the cell
					// never overshoots its slot.
					if( paint_offset_y >= 0 ) {
						paint_offset_y=0;
					} else {
						 timer.setTime(100);
						timer.start();
						return false;
					}
				} else return false;
			} else if( eid==EFFECT_DELETE ) {
				//Advance the animation frames.
				if( timer.isDone() ) {
					frame++;
					// Once frame reaches 5 the delete animation is over and super's result is
					// returned.
					if (frame >= 5) {
					} else {
						timer.setTime(100);
						timer.start();
						return false;					
					}
				} else return false;
			}
			
			return result;			
		}
		
		public void reset() {
			init();
		}
		
		public boolean isMatch(Cell c) {
			return super.isMatch(c);
		}
		
		/**
		 * Rolls a random type from 0 to 4, giving values 1 to 5, and rerolls while the cell would
		 * start a horizontal or vertical run of three.
		 */
		public void init() {
			inpath=false;
			frame=0;
			
			setType(-1);			
			state=STATE_ACTIVE;
			
			while (getType() == -1) {
				setType(App.getRandom(5));
				int[] iMatchX = findMatchHor(getId());
				if (iMatchX.length >= 3) { //avoid starting with a match
					setType(-1);
					continue;
				}
				int[] iMatchY = findMatchVer(getId());
				if (iMatchY.length >= 3) { //avoid starting with a match
					setType(-1);
					continue;
				}				
			}

			img=App.loadImage("/cube_"+getType()+".png");
			imgA=App.loadImage("/cube_"+getType()+"_a.png");
			imgB=App.loadImage("/cube_"+getType()+"_b.png");
			imgC=App.loadImage("/cube_"+getType()+"_c.png");
			imgF=App.loadImage("/cube_"+getType()+"_f.png");
		}
		
		public void persist(DataOutputStream dout) throws IOException {
			super.persist( dout );
			dout.writeInt(frame);
			dout.writeBoolean(inpath);
		}

		/**
		 * Reloads the images for the restored type and gives the cell a fresh timer, since neither
		 * is saved.
		 */
		public void persist(DataInputStream din) throws IOException {
			super.persist( din );
			frame=din.readInt();
			inpath=din.readBoolean();
			
			img=App.loadImage("/cube_"+getType()+".png");
			imgA=App.loadImage("/cube_"+getType()+"_a.png");
			imgB=App.loadImage("/cube_"+getType()+"_b.png");
			imgC=App.loadImage("/cube_"+getType()+"_c.png");
			imgF=App.loadImage("/cube_"+getType()+"_f.png");
			
			timer=new Effect();
		}
	}
	
	/**
	 * Shows the wrong sum for 2 seconds, and showingWrong also pauses the timer drain during that
	 * time.
	 */
	class WrongSum extends Effect {
		
		void initStart() {
			showingWrong=true;			
			setTime(2000);
			startEffect(this);
		}
		
		public boolean isDone() {
			if( super.isDone() ){ 
				showingWrong=false;
				return true;
			}
			return false;			
		}
	}
	
	/**
	 * Blocks input and shows the game-over image for 6 seconds, then switches to the ad view or
	 * the game-over view.
	 */
	class StartAndExitEffect extends Effect {
		Image imgE;
		
		void initStart() {
			App.playSound("snd.gameover");
			setTime(6000);

			blockUI(true);
			
			startEffect(this);
			imgE=App.loadImage("/gameover.png");		
		}
		
		public boolean isDone() {
			boolean ret=super.isDone();
			if(ret){
				// Unless the prefetch status is 2, it waits 2.5 seconds on this thread before
				// switching views.
				if(LunastreamsAd.getPrefetchStatus()!=2){
					try{
						Thread.sleep(2500);
					}catch(Exception e){}
				}
				if(App.getGlobalValue("adson", "").length()>0){
					App.setGlobalValue("dyn.view-after-ad", App.getGlobalValue("view.gameover"));
					App.activateView(App.getGlobalValueInt("view.ad"));
				}else{
					App.activateView( App.getGlobalValueInt("view.gameover"));	
				}
			}
			return ret;			
		}	
		
		public void paint(Graphics g) {
			g.drawImage(imgE,w>>1,h>>1,Graphics.HCENTER | Graphics.VCENTER);
		}		
	}
	
	/**
	 * Runs for the whole game: it restarts itself and isDone never returns true.
	 */
	class TimerEffect extends Effect {

		int lastFrame;
		
		void initStart() {			
			setTime(10000);
			setFrames(100);
			
			lastFrame=-1;
			
			startEffect(this);
		}		
		
		public boolean isDone() {
			if( getFrame() != lastFrame ) {
				// Time only drains on each new frame, and only while no wrong display, cell
				// animation or game over is active. With timeOff 15, the full 40000 ms bar lasts
				// about 2667 frames.
				if( !showingWrong && !inCellEffect() && !gameOver ) {
					time-=timeOff;
					if (time <= 0) {
						gameOver();
					}
				}
				
				lastFrame=getFrame();
			}
			
			if( super.isDone() ) {
				// Caps timeOff at 20000 each time the 100-frame cycle restarts.
				if( timeOff > 20000 ) timeOff=20000;
				start();
			}
			
			return false;
		}
	}
	
	
}
