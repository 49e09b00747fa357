/*
 * Runs the board of a match-three puzzle on top of the diamond Grid base class. A player's
 * click-then-click or drag over two cells goes through checkSwap, which trial-swaps adjacent cells
 * to look for a run of three; processSwap then charges a move and starts the swap animation. Each
 * frame, sample() waits until no cell animates, then scores every run, marks runs of four or five
 * to leave a special cell, deletes the run and checks for level completion, running out of moves,
 * or a board with no possible swap. GemCell drives the per-cell drop and delete animations and
 * respawns special cells when emptied, while the inner Effect classes draw score popups and
 * sparkles and run the level-complete and game-over sequences. Both persist pairs must read fields
 * in the exact order they were written.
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

public class GemsGrid extends Grid {

	int VIBRA_BASIC=40;
	int VIBRA_SAW=20;
	int VIBRA_GHOST=100;
	int VIBRA_BIG=200;
	/**
	 * Selection state: -1 means no cell is selected, a cell id means that cell waits for a second
	 * click, and -2 marks that a drag swap just happened, so the following release only resets
	 * state.
	 */
	int select=-1;
	final static int LEFTARM=0;
	final static int LEGS=1;
	final static int RIGHTARM=2;
	final static int BODY=3;
	final static int HEAD=4;

	final static int POWER_GUN=5;
	final static int POWER_SAW=6;
	final static int POWER_BOMB=7;

	/**
	 * Bonus added for each move left unused, paid out during the level-complete sequence.
	 */
	final static int SCORE_MOVE=100;

	/**
	 * Points per plain cell in a run; an XXL cell in a run scores SCORE_FULL instead, and both are
	 * multiplied by score_power.
	 */
	final static int SCORE_CUBE=2;
	final static int SCORE_PART=200;
	final static int SCORE_HALF=100;
	final static int SCORE_FULL=1000;
	final static int SCORE_POWER=20;
	/**
	 * Cascade multiplier: raised by one after each processed run and reset to 1 when a series
	 * settles or a level starts. For example, the third run of a cascade scores 2*3=6 per plain
	 * cell.
	 */
	int score_power=1;
	int level=1;

	int move=0;
	/**
	 * The level fails once move reaches this value while the clear objective is still unmet.
	 */
	int max_moves=60;

	final static int SOUND_MAYDAY=1;
	final static int SOUND_GOINGDOWN=2;
	final static int SOUND_MATCH=3;
	final static int SOUND_LANDING=5;
	int lastSound;

	Image bg;
	/**
	 * Screen positions of the HUD numbers and the move bar; these defaults are replaced in init by
	 * global values when those are set.
	 */
	int x_movenum=46;
	int y_movenum=540;

	int x_toclear=312;
	int y_toclear=574;
	int x_score=298;
	int y_score=138;
	int x_level=124;
	int y_level=138;

	int x_move=73;
	int y_move=537;
	int w_move=260;
	int h_move=7;

	int x_grid=1;
	int y_grid=150;
	int w_grid=App.DISPLAYWIDTH;
	/**
	 * The grid defaults to a square as wide as the display.
	 */
	int h_grid=w_grid;

	/**
	 * Recomputed in init as a third of the cell height. With 60 pixel cells a drop goes -60, -40,
	 * -20, 0 in three 50 ms steps; with 50 pixel cells (step 16) it needs four steps, the last one
	 * clamped to 0.
	 */
	static int DROPSPEED=4;
	static int SAWSPEED=4;
	static int MAXTIME=40000;
	@Override
	public Cell createCell() {
		return new GemCell();
	}

	/**
	 * When non-null, this cell is painted again over the whole grid after the other cells; it is
	 * cleared when a custom effect on it ends.
	 */
	GemCell cellTop=null;
	GemCell cellEmergency;
	/**
	 * Objective counters: count_cleared grows as special cells are cleared, and the level is
	 * complete once it reaches count_tokill.
	 */
	int count_cleared;
	int count_tokill;
	/**
	 * False from a swap until the first idle sample afterwards, which flips it back and runs
	 * processEndOfSeries exactly once for that swap's cascade.
	 */
	boolean dropComplete;
	boolean levelCompleteSequence;
	int score_show;
	int landings_in_move;
	int open_runway;
	Image img10x;

	int[] x_rw={227,205,109,129,310,121};
	int[] y_rw={128,104,104,128,84,84};
	boolean[] o_rw={true,true,false,false,false,true};

	boolean flashTextBox;

	@Override
	public void init() {
		imgOverlay=null;
		flashTextBox=false;
		overlayDepth=1;
		levelCompleteSequence=false;
		App.setSK2("$menu");
		App.setSK2TargetView(App.getGlobalValueInt("view.main"));
		x_movenum=App.getGlobalValueInt("x.movenum", x_movenum);
		y_movenum=App.getGlobalValueInt("y.movenum", y_movenum);

		x_toclear=App.getGlobalValueInt("x.toclear", x_toclear);
		y_toclear=App.getGlobalValueInt("y.toclear", y_toclear);

		x_score=App.getGlobalValueInt("x.score", x_score);
		y_score=App.getGlobalValueInt("y.score", y_score);
		x_level=App.getGlobalValueInt("x.level", x_level);
		y_level=App.getGlobalValueInt("y.level", y_level);

		x_move=App.getGlobalValueInt("x.move", x_move);
		y_move=App.getGlobalValueInt("y.move", y_move);
		w_move=App.getGlobalValueInt("w.move", w_move);
		h_move=App.getGlobalValueInt("h.move", h_move);

		x_grid=App.getGlobalValueInt("x.grid", x_grid);
		y_grid=App.getGlobalValueInt("y.grid", y_grid);
		w_grid=App.getGlobalValueInt("w.grid", w_grid);
		h_grid=App.getGlobalValueInt("h.grid", h_grid);

		x=x_grid;
		y=y_grid;
		w=w_grid;
		h=h_grid;
		int cellSize=h_grid/8;

		setScore(0);

		score_show=this.getScore();
		gameOver=false;
		gameOverNoCombos=false;

		count_tokill=getKillsForLevel(level);
		last_miss=-1;

		dropComplete=true;
		// A non-empty game.resume value restores the saved board instead of filling a fresh 8x8
		// one, and it asks the next sample to restart sparkles on XXL cells.
		if (App.getGlobalValue("game.resume", "").length()>0) {
			loadGame();
			respinShineEffect=true;
		}else{
			initByDimension(8,8,cellSize);
		}
		DROPSPEED=Grid.CELLHEIGHT/3;

		bg=App.loadImage("/gamebg.png");
		preloadImages();
	}

	void setOpenRunway(int rw) {
		open_runway=rw;
	}

	void preloadImages() {
		img10x=App.loadImage("10x.png");
	}

	@Override
	public void close() {
		if (!gameOver) {
			saveGame();
			App.setGlobalValue("game.resume", "true");
		}
	}

	/**
	 * Level n needs n clears; an XXL cell counts as 1 and a super-time cell as 10.
	 */
	int getKillsForLevel(int lvl) {
		return lvl;
	}

	/**
	 * Resets counters, moves and multiplier for the next level but keeps the board and the score.
	 */
	void nextLevel() {
		imgOverlay=null;
		flashTextBox=false;
		overlayDepth=1;
		gameOver=false;
		gameOverNoCombos=false;

		level++;
		count_tokill=getKillsForLevel(level);
		count_cleared=0;

		move=0;

		score_power=1;

	}

	@Override
	public void paint(Graphics g) {
		g.drawImage(bg, 0, 0, Graphics.TOP|Graphics.LEFT);
		super.paint(g);
		if (cellTop!=null) {
			cellTop.repaintTop(g);
		}

		Cell cHover=getCell(getHoverId());
		if (cHover!=null && !levelCompleteSequence && !gameOver) {
			g.setColor(0xffffff);
			g.drawRect(getCellLeft(cHover.getId())+1, getCellTop(cHover.getId())+1, CELLWIDTH-3, CELLHEIGHT-3);
		}

		// The shown score moves toward the real score each frame. With a gap of 250 it gains 100
		// and then 10, so 110 in one frame; with a gap of 5 it gains 1.
		if (score_show<getScore()) {
			if (score_show+100<getScore())score_show+=100;
			if (score_show+10<getScore())score_show+=10;
			else score_show++;
		}

		if (select>-1) {
			g.setColor(0xff,0,0);
			g.drawRect(getCellLeft(getCell(select).getId())+1, getCellTop(getCell(select).getId())+1, CELLWIDTH-3, CELLHEIGHT-3);
		}

		setNumberStyle("green");
		// Clamped because a super-time clear adds 10 and could push the remaining count below
		// zero.
		if (count_cleared>count_tokill) count_cleared=count_tokill;
		int togo=max_moves-move;if (togo<=0) togo=0;
		drawNumber(g,count_tokill-count_cleared,x_toclear,y_toclear,96);
		drawNumber(g,level,x_level,y_level,10);
		drawNumber(g,score_show,x_score,y_score,10);
		drawNumber(g,togo,x_movenum,y_movenum,96);

		setNumberStyleDefault();
		// The bar width per move is w_move/max_moves; with 260 and 60 that is about 4.33 pixels,
		// so at move 30 about 130 pixels are filled. movenext shows one move ahead in dark green,
		// and on the last move that preview flashes red.
		float movewidth=(float)w_move/max_moves;
		float movenext=((move*movewidth)+movewidth);
		movewidth=movewidth*move;
		g.setClip(x_move+1,y_move+1, w_move-2, h_move-2);
		if (!levelCompleteSequence) {
		if (move==max_moves-1) {
			if (App.isFlashed()) {
				g.setColor(0xff,0,0);
				g.fillRect(x_move, y_move, (int)movenext, h_move);
			}
		}else{
			g.setColor(0x24581F);
			g.fillRect(x_move, y_move, (int)movenext, h_move);
		}
		}
		g.setColor(0x2CFE16);
		g.fillRect(x_move, y_move, (int)movewidth, h_move);
		App.resetCurrentClip(g);

		if (levelCompleteSequence) {
			imgTopBox=App.loadImage("/levelcomplete.png");
			g.drawImage(imgTopBox, App.DISPLAYWIDTH>>1, App.DISPLAYHEIGHT>>1, Graphics.HCENTER | Graphics.VCENTER);
		}else if (gameOver) {
			if (gameOverNoCombos) {
				imgTopBox=App.loadImage("/nocombos.png");
			}else{
				imgTopBox=App.loadImage("/gameover.png");
			}

			g.drawImage(imgTopBox, App.DISPLAYWIDTH>>1, App.DISPLAYHEIGHT>>1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Holds a gem type, its image and the state of its drop and delete animations, plus the XXL
	 * and super-time flags.
	 */
	class GemCell extends Cell {
		boolean explode;
		Image img;
		int frame;
		Image imgFrame;
		int create_special;
		boolean isXXL;
		boolean isSuperTime;
		int x_effect;
		int y_effect;

		Effect timer=new Effect();

		@Override
		public void paint(Graphics g) {
			if (isEmpty()) return;
			if (imgFrame!=null) {
				g.drawImage(imgFrame, x_effect, y_effect, Graphics.HCENTER | Graphics.VCENTER);
			}else if (img!=null) {
				g.drawImage(img, getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
			}

			if (isSuperTime) {
				g.drawImage(img10x, getLeft(), getTop(), Graphics.TOP|Graphics.LEFT);
			}
		}

		public void repaintTop(Graphics g) {
			// Applies the cell's paint offset around paint so a cell drawn on top still shows its
			// drop position, then undoes the translation.
			int tx=paint_offset_x,ty=paint_offset_y;
			if (tx!=0||ty!=0) g.translate(tx, ty);
			paint(g);
			if (tx!=0||ty!=0) g.translate(-tx, -ty);
		}
		public void effectDone(int effect) {
			// Effects beyond EFFECT_CUSTOM end by deleting this cell and letting the cells above
			// drop.
			super.effectDone(effect);
			if (effect>EFFECT_CUSTOM) {
				cellTop=null;
				ceDelete(getId());
				autoDrop(true);
			}
		}
		public void effectStart(int effect) {
			super.effectStart(effect);
			frame=0;
			paint_offset_y=0;
			// Drop and new-cell effects start one cell height above the slot, and their first step
			// waits 50 ms.
			if (effect==EFFECT_DROP||effect==EFFECT_NEW) {
				// start one cell above and slide down into place
				paint_offset_y-=CELLHEIGHT;
				timer.setTime(50);timer.start();
			}else if (effect==EFFECT_DELETE) {
				// Saves the centre now so the delete frames stay in place while the cell is
				// animated.
				x_effect=getCenterX();
				y_effect=getCenterY();
				if (explode) {
					imgFrame=App.loadImage("/explode1.png");
				}else{
					imgFrame=App.loadImage("/cube_"+getType()+"s0.png");
					timer.setTime(100);timer.start();
				}
			}
		}

		public boolean effectSample(int effect) {
			// Returns true only once the animation has finished. Drops move down by DROPSPEED
			// every 50 ms until the offset reaches 0. A plain delete shows frames s0, s1 and s2
			// for 100 ms each, then keeps the last frame and hands back the base result.
			boolean ready=super.effectSample(effect);
			if (effect==EFFECT_DROP||effect==EFFECT_NEW) {
				if (timer.isDone()) {
					paint_offset_y+=DROPSPEED;
					if (paint_offset_y>=0) paint_offset_y=0;
					else {
						timer.setTime(50);
						timer.start();
						ready=false;
					}
				}else{
					ready=false;
				}
			}else if (effect==EFFECT_DELETE) {
				if (timer.isDone()) {
					frame++;
					if (explode) {
						if (frame>=5) {
							frame=4;
							return ready;
						}else{
							imgFrame=App.loadImage("/explode"+(frame+1)+".png");
							timer.setTime(100);
							timer.start();
						}
					}else{
						if (frame>=3) {
							frame=2;
							return ready;
						}else{
							imgFrame=App.loadImage("/cube_"+getType()+"s"+(frame)+".png");
							timer.setTime(100);
							timer.start();
						}
					}
				}
				// Frames are still pending, so the delete is reported as not yet finished.
				ready=false;
			}
			return ready;
		}

		public void reset() {
			this.init();
		}

		static final int EM_NONE=-1;

		public boolean isMatch(Cell checkCell) {
			return super.isMatch(checkCell);
		}

		/**
		 * Clears all per-cell state and rolls random types until the cell forms no horizontal or
		 * vertical run of three with its neighbours, so a new cell never makes a match on its own.
		 */
		public void init() {
			imgFrame=null;
			frame=0;
			setType(EM_NONE);
			state=STATE_ACTIVE;
			create_special=SPECIAL_NONE;
			explode=false;
			isXXL=false;
			isSuperTime=false;
			// pick random types until the cell does not form a match
			while (getType()==EM_NONE) {
				setType(App.getRandom(6));
				int[] match=findMatchHor(getId());
				if (match.length>=3) {
					setType(EM_NONE);
				}else{
					match=findMatchVer(getId());
					if (match.length>=3) {
						setType(EM_NONE);
					}
				}
			}

			img=App.loadImage("/cube_"+getType()+".png");
		}

		/**
		 * Field order must match the reading persist below.
		 */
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
			frame=din.readInt();
			x_effect=din.readInt();
			y_effect=din.readInt();
			isXXL=din.readBoolean();
			isSuperTime=din.readBoolean();
			create_special=din.readInt();
			// Both XXL and super-time cells use the large x image; the timer is replaced so no
			// animation state carries over from before the save.
			if (isSuperTime) {
				img=App.loadImage("/cube_"+getType()+"x.png");
			}else{
			if (isXXL) {
				img=App.loadImage("/cube_"+getType()+"x.png");
			}else {
				img=App.loadImage("/cube_"+getType()+".png");
			}
			}
			timer=new Effect();
		}
		@Override
		public void setEmpty() {
			int tp=getType();
			super.setEmpty();

			if (create_special==SPECIAL_XXL) {
				newCell(getId());
				setType(tp);
				img=App.loadImage("/cube_"+getType()+"x.png");
				frame=0;
				create_special=-1;
				isXXL=true;
				new ShineEffect().initStart(this);
			}
			if (create_special==SPECIAL_SUPERTIME) {
				newCell(getId());
				setType(tp);
				img=App.loadImage("/cube_"+getType()+"x.png");
				frame=0;
				create_special=-1;
				isXXL=true;
				new ShineEffect().initStart(this);
				isSuperTime=true;
			}
		}
	}

	/**
	 * Shows a floating score for 2 seconds over 10 frames, drifting one pixel up and left each
	 * paint, with the "numf" number style in frames 8 and later.
	 */
	class ScoreEffect extends Effect {
		int score_effect;
		void initStart(int s,GemCell c) {
			score_effect=s;
			setTime(2000);
			setFrames(10);
			setX(c.getCenterX());
			setY(c.getCenterY());
			startEffect(this);

		}
		public void paint(Graphics g) {
			if (getFrame()>=8) {
				Grid.setNumberStyle("numf");
			}
			Grid.drawNumber(g, score_effect,getX(),getY() , 96);
			move(-1, -1);
			if (getFrame()>=8) {
				Grid.setNumberStyleDefault();
			}
		}
	}

	boolean respinShineEffect=false;
	/**
	 * Draws a sparkle placed at random within OFFSET pixels of the cell centre; only frames 0 to 3
	 * are drawn, and only while the cell is not animating.
	 */
	class ShineEffect extends Effect {
		final static int OFFSET=10;
		GemCell gc;
		void initStart(GemCell c) {
			gc=c;
			setTime(App.getRandom(200)+600);
			setFrames(App.getRandom(2)+6);
			setX(c.getCenterX()+(App.getRandom(OFFSET*2)-OFFSET));
			setY(c.getCenterY()+(App.getRandom(OFFSET*2)-OFFSET));
			startEffect(this);

		}
		public void paint(Graphics g) {
			if (getFrame()<=3&&!gc.inEffect()){
				g.drawImage(App.loadImage("/shine"+getFrame()+".png"), getX(),getY(), Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		/**
		 * Once a sparkle ends, it starts again with new random values as long as the cell is still
		 * XXL.
		 */
		public boolean isDone() {
			boolean ret=super.isDone();
			if (ret) {
				if (gc.isXXL) {
					initStart(gc);
				}
			}
			return ret;
		}
	}

	Image imgTopBox;
	/**
	 * Locks input, blanks both soft keys and publishes the next level number and its clear target
	 * for the level view before the 3 second bonus countdown.
	 */
	class LevelCompleteEffect extends Effect {
		static final int BONUS_WAIT=2;
		int bonusC;
		void initStart() {
			blockUI(true);
			App.setSK2("");
			App.setSK2TargetView(App.SYSTEMVIEW_NONE);
			App.setSK1("");
			App.setSK1TargetView(App.SYSTEMVIEW_NONE);
			levelCompleteSequence=true;
			App.setGlobalValue("level.next", ""+(level+1));
			App.setGlobalValue("level.clear", ""+getKillsForLevel(level+1));
			setTime(3000);
			startEffect(this);
			bonusC=0;
		}

		/**
		 * From the start, each second poll converts one remaining move into SCORE_MOVE points, and
		 * the next level starts once the timer has ended and no move remains. For example, 10
		 * unused moves give a 1000 point bonus.
		 */
		public boolean isDone() {
			boolean ret=super.isDone();
			if (ret&&move>=max_moves) {
				levelCompleteSequence=false;
				App.setGlobalValue("level.score", ""+getScore());
				nextLevel();
				App.activateView(App.getGlobalValueInt("view.level"));
			}else if (move<max_moves) {
				bonusC++;
				if (bonusC>=BONUS_WAIT) {
				move++;
				setScore(getScore()+SCORE_MOVE);
				score_show=getScore();
					bonusC=0;
				}
			}
			return ret;
		}
	}

	boolean gameOver;
	boolean gameOverNoCombos;
	/**
	 * Shows the game-over box for 4 seconds with a fading overlay, then switches to the game-over
	 * view; each paint deepens the overlay up to 3.
	 */
	class StartAndExitEffect extends Effect {
		Image imgE;
		void initStart() {
			setTime(4000);
			blockUI(true);
			startEffect(this);
			imgTopBox=App.loadImage("/gameover.png");
			imgOverlay=App.loadImage("/fadeblack.png");
			flashTextBox=true;
			overlayDepth=1;
		}

		public boolean isDone() {
			boolean ret=super.isDone();
			if (ret) {
				App.activateView(App.getGlobalValueInt("view.gameover"));
			}
			return ret;
		}

		public void paint(Graphics g) {
			overlayDepth++;
			if (overlayDepth>3) overlayDepth=3;
		}
	}

	Image imgOverlay;
	int overlayDepth;
	int flashEmText=0;

	public void cellEffect_done(int effect, Cell c) {
		super.cellEffect_done(effect, c);
	}

	public void keyPressed(int key,int action) {
		super.keyPressed(key,action);
	}

	void playSound(int snd) {
		if (App.isSoundOn()) {
		}
	}

	static final int PARAM_DIE_BURN=1;
	static final int PARAM_DIE_SHOT=2;

	static final int SPECIAL_NONE=0;
	static final int SPECIAL_XXL=1;
	static final int SPECIAL_SUPERTIME=2;

	int last_miss;

	Player plr=null;

	static final int FLASH_TXT_FRAME=30;

	int powerUpHere=-1;
	int powerUpHere2=-1;

	/**
	 * Scores each cell of every run of three or more that is not already animating. A cell lying
	 * in both runs is scored once per run. For example, three plain cells at multiplier 2 give
	 * three popups of 4.
	 */
	private void addScore(int[] hids,int[] vids) {
		int s=SCORE_CUBE;
		if (hids.length>=3) {
			for (int i=0;i<hids.length;i++) {
				if (!getCell(hids[i]).inEffect()) {
					GemCell ac=(GemCell)getCell(hids[i]);
					if (ac.isXXL) {
						s=SCORE_FULL;
					}
					addScore(s,(GemCell)getCell(hids[i]));
					s=SCORE_CUBE;
				}
			}
		}
		if (vids.length>=3) {
			for (int i=0;i<vids.length;i++) {
				if (!getCell(vids[i]).inEffect()) {
					GemCell ac=(GemCell)getCell(vids[i]);
					if (ac.isXXL) {
						s=SCORE_FULL;
					}
					addScore(s,(GemCell)getCell(vids[i]));
					s=SCORE_CUBE;
				}
			}
		}
	}

	/**
	 * Applies the cascade multiplier, shows the popup at the cell and adds the points.
	 */
	private void addScore(int s,GemCell c) {
		int i=s*score_power;
		ScoreEffect e=new ScoreEffect();
		e.initStart(i, c);
		addScore(i);
	}

	@Override
	public void sample() {
		super.sample();
		if(!inCellEffect()) {
			for (int i=0;i<getCellCount();i++) {
				int[] vmatch=findMatchVer(i);
				int[] hmatch=findMatchHor(i);
				addScore(hmatch, vmatch);
				if (hmatch.length>=3) {
					processMatch(hmatch);
				}
				if (vmatch.length>=3) {
					processMatch(vmatch);
				}
				if (respinShineEffect) {
					GemCell gc=(GemCell)getCell(i);
					if (gc.isXXL&&!gc.inEffect()) {
						new ShineEffect().initStart(gc);
					}
				}
			}
			respinShineEffect=false;

			if (!inCellEffect()) {
				// When objectives are met and the adson global value is set, an ad is prefetched
				// before the level-complete sequence.
				if (areObjectivesDone()&&App.getGlobalValue("adson", "").length()>0) {
					LunastreamsAd.prefetch();
				}
				// The blocked-UI check stops the sequence from starting twice, because
				// LevelCompleteEffect blocks the UI when it begins.
				if (areObjectivesDone()&&!isUIBlocked()) {
					levelComplete();
				}
			}

			// The gameOver flag keeps the game-over sequence from starting on every frame.
			if (!inCellEffect()&&move>=max_moves&&!areObjectivesDone()&&!gameOver) {
				gameOver();
			}

			if (!inCellEffect()&&!dropComplete) {
				dropComplete=true;
				processEndOfSeries();
			}
		}
	}

	void clearXXL(GemCell c) {
		count_cleared++;
	}

	void clearSuper(GemCell c) {
		count_cleared+=10;
	}

	/**
	 * Runs once after each swap's cascade settles: a board with no possible swap ends the game as
	 * "no combos", and otherwise the multiplier resets and the game is saved.
	 */
	void processEndOfSeries(){
		if (!checkAvailanleMatch()) {
			gameOverNoCombos=true;
			gameOver();
		}else{
			score_power=1;
			saveGame();
		}
	}

	boolean check_takemove=false;
	/**
	 * Counts special cells in the run toward the objective. A run of four marks an XXL cell and a
	 * run of five or more marks a super-time cell. The run is then deleted and the multiplier goes
	 * up.
	 */
	void processMatch(int[] match) {
		int sound=SOUND_MATCH;
		for (int i=0;i<match.length;i++) {
			GemCell gc=(GemCell)getCell(match[i]);
			if(!gc.inEffect()) {
				if (gc.isSuperTime) clearSuper(gc);else
				if (gc.isXXL) clearXXL(gc);
			}
		}

		if (match.length==4) {
			applyXXL(determinePowerUpId(match));
			powerUpHere=-1;
			powerUpHere2=-1;
		}else if (match.length>=5) {
			applySuper(determinePowerUpId(match));
			powerUpHere=-1;
			powerUpHere2=-1;
		}

		ceDelete(match);
		score_power++;
		playSound(sound);
	}

	int determinePowerUpId(int[] match) {
		// Prefers the cell the player moved to, then the cell moved from, if either is in the run;
		// otherwise it takes index 1 for four cells or index 2 for five or more. For example, the
		// run 10, 11, 12, 13 with neither swapped cell gives 11.
		if (powerUpHere!=-1) {
			for (int i=0;i<match.length;i++){
				if (powerUpHere==match[i]) {
					return powerUpHere;
				}
			}
		}
		if (powerUpHere2!=-1) {
			for (int i=0;i<match.length;i++){
				if (powerUpHere2==match[i]) {
					return powerUpHere2;
				}
			}
		}
		return match.length>=5?match[2]:match[1];
	}

	void applyXXL(int cellId) {
		if(!getCell(cellId).inEffect()) {
			((GemCell)getCell(cellId)).create_special=SPECIAL_XXL;
		}
	}

	void applySuper(int cellId) {
		if(!getCell(cellId).inEffect()) {
			((GemCell)getCell(cellId)).create_special=SPECIAL_SUPERTIME;
		}
	}

	void processSwap(int id1,int id2) {
		// The move is charged unless the last checkSwap found an XXL cell in a run formed by this
		// swap. Both swapped ids are kept so a resulting power-up lands where the player acted.
		boolean takeMove=check_takemove;
		landings_in_move=0;
		dropComplete=false;
		if (takeMove) move++;
		powerUpHere=id2;
		powerUpHere2=id1;
		ceSwap(id1, id2);
	}


	@Override
	public void uiHover(Cell hoverCell,boolean hoverOn) {
		// On a drag from the hovered cell onto a different cell, one swap is tried per gesture,
		// and select becomes -2 so the release click only resets state.
		if (inCellEffect()) return;
		int hid=getHoverId();
		if (!hoverSwapDone&&hid!=-1&&hoverCell.getId()!=hid) {
			hoverSwapDone=true;
			getCell(hid).select(false);
			hoverCell.select(false);
			if (checkSwap(hid,hoverCell.getId())) {
				processSwap(hid,hoverCell.getId());
			}else{
				App.playSound("snd.error");
			}
		select=-2;
		}
	}

	boolean isXXLInList(int[] ids) {
		for (int i=0;i<ids.length;i++){
			if (((GemCell)getCell(ids[i])).isXXL) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Swaps the cells for real, looks for runs through both cells in both directions, then swaps
	 * back, leaving the board unchanged. Cells that are not adjacent give false. As a side effect,
	 * check_takemove becomes false when any run found contains an XXL cell.
	 */
	private boolean checkSwap(int id1,int id2) {
		boolean ret=false;
		check_takemove=true;
		if (areAdjacentCells(id1,id2)) {
			swapCells(id1, id2);
			if (!ret) {
				int[] lst=findMatchHor(id1);
				if (lst.length>=3) {
					ret=true;
					if (isXXLInList(lst)) check_takemove=false;
				}
				lst=findMatchVer(id1);
				if (lst.length>=3) {
					ret=true;
					if (isXXLInList(lst)) check_takemove=false;
				}

				lst=findMatchHor(id2);
				if (lst.length>=3) {
					ret=true;
					if (isXXLInList(lst)) check_takemove=false;
				}
				lst=findMatchVer(id2);
				if (lst.length>=3) {
					ret=true;
					if (isXXLInList(lst)) check_takemove=false;
				}
			}
			swapCells(id1, id2);
		}
		return ret;
	}

	boolean hoverSwapDone=false;
	@Override
	public void uiClick(Cell clickCell,boolean pressed) {
		if (inCellEffect()) return;
		if (select==-2) {
			select=-1;

			hoverSwapDone=false;
		}else if(!pressed){
			hoverSwapDone=false;

			if (select!=-1) {
				if (select==clickCell.getId()) {
					ceSelect(clickCell.getId(), false);
					select=-1;
				}else{
					getCell(select).select(false);


						if (checkSwap(select,clickCell.getId())) {
							processSwap(select,clickCell.getId());
						}else{
							App.playSound("snd.error");
						}

					select=-1;
				}
			}else{
				select=clickCell.getId();
				ceSelect(clickCell.getId(), true);
			}
		}
	}

	@Override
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

	@Override
	public void persist(DataInputStream din) throws IOException {
		super.persist(din);
		select=din.readInt();
		score_power=din.readInt();
		// The base class has just restored the score, so the shown score jumps straight to it
		// instead of counting up.
		score_show=getScore();
		open_runway=din.readInt();
		flashTextBox=din.readBoolean();
		level=din.readInt();
		move=din.readInt();
		max_moves=din.readInt();
		overlayDepth=din.readInt();
		levelCompleteSequence=din.readBoolean();
		count_cleared=din.readInt();
		count_tokill=din.readInt();
		dropComplete=din.readBoolean();
	}

	/**
	 * Checks, through the overloads that take swapWith, whether cell c forms a horizontal or
	 * vertical run of at least three; a null c (past a board edge) gives false.
	 */
	boolean checkForMatch(Cell c,Cell swapWith) {
		boolean ret=false;
		if (c!=null) {
			int m=findMatchHor(c.getId(),swapWith).length;
			if (m>=3) {
				ret=true;
			}else{
				ret=false;
			}
			if (!ret) {
				m=findMatchVer(c.getId(),swapWith).length;
				if (m>=3) {
					ret=true;
				}else{
					ret=false;
				}
			}
		}
		return ret;
	}

	/**
	 * Tries each cell against its four neighbours and stops at the first swap that would form a
	 * run.
	 */
	boolean checkAvailanleMatch() {
		boolean ret=false;
		for (int i=0;i<this.getCellCount();i++) {
			if (checkForMatch(getAdjacentCellTop(i),getCell(i))) {
				ret=true;
				break;
			}else if (checkForMatch(getAdjacentCellRight(i),getCell(i))) {
				ret=true;
				break;
			}else if (checkForMatch(getAdjacentCellLeft(i),getCell(i))) {
				ret=true;
				break;
			}else if (checkForMatch(getAdjacentCellBottom(i),getCell(i))) {
				ret=true;
				break;
			}
		}
		return ret;
	}

	void gameOver() {
		// Clears the resume flags and the cached game so a lost game cannot be resumed, then
		// starts the game-over sequence.
		App.setGlobalValue("game.resume", "");
		App.setGlobalValue("game.no-resume", "true");
		gameOver=true;
		score_show=getScore();
		StartAndExitEffect e=new StartAndExitEffect();
		e.initStart();
		App.removeData("game_cache");
	}

	boolean areObjectivesDone() {
		return count_cleared>=count_tokill;
	}

	void levelComplete() {
		LevelCompleteEffect e=new LevelCompleteEffect();
		e.initStart();
	}
}
