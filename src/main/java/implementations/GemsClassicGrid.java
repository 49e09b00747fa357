/*
 * A match-three gem game on an 8x8 board, drawn on a MIDP canvas. init either restores a saved
 * game or fills every cell with a random gem type chosen so that no run of three exists at the
 * start. A click or a hover-drag picks two cells, checkSwap tests the swap on the board, and
 * processSwap starts the swap animation. Each sample tick in which no cell is animating scans the
 * whole board, scores and deletes every run of three or more, and lets cells fall. Once a tick
 * finds nothing left to clear, processEndOfSeries either ends the game or saves it. The persist
 * pair writes and reads fields in one fixed order that both sides must keep.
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

/**
 * The inner cell and effect classes read and write this grid's fields directly, including cellTop,
 * imgTopBox, overlayDepth and flashTextBox.
 */
public class GemsClassicGrid extends Grid {
 //index ids of armors
  static final int LEFTARM=0;
  static final int LEGS=1;
  static final int RIGHTARM=2;
  static final int BODY=3;
  static final int HEAD=4;
  
  //var pick up power
  static final int POWER_GUN=5;
  static final int POWER_SAW=6;
  static final int POWER_BOMB=7;
  
  /**
   * Base points for each cell in a scored run; addScore multiplies it by score_power.
   */
  static final int SCORE_CUBE=2;

  static final int SOUND_MAYDAY=1;
  static final int SOUND_GOINGDOWN=2;
  static final int SOUND_MATCH=3;
  static final int SOUND_LANDING=5;
  
  //score
  static final int SCORE_HALF=100;
  static final int SCORE_FULL=1000;
  static final int SCORE_PART=200;
  static final int SCORE_MOVE=100;
 
  static final int SCORE_POWER=20;
  static final int FLASH_TXT_FRAME=30;

  static final int PARAM_DIE_BURN=1;
  static final int PARAM_DIE_SHOT =2;
  //drop speed
  static int DROPSPEED=4;
  static int SAWSPEED=4;
  static int MAXTIME=40000;
  
  int VIBRA_BASIC=40;
  int VIBRA_SAW=20;
  int VIBRA_GHOST=100;
  int VIBRA_BIG=200;
  
  /**
   * Selection state: -1 means nothing is selected, -2 is set after a hover swap so that the next
   * release only resets, and any value of 0 or more is the id of the selected cell.
   */
  int select=-1;
  /**
   * Chain multiplier: each processed run raises it by one, and it is reset to 1 at the end of a
   * series and in nextLevel, so cascades score more.
   */
  int score_power=1;
	int level = 1;
  int lastSound;
	int max_moves = 60;
  GemCell cellTop=null;
  GemCell cellEmergency;
  //count to clear
  
  int count_cleared;
  int count_tokill;
  
  boolean levelCompleteSequence;
  
	//gui display settings
  int x_toclear=312;
  int y_toclear=574;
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
	int	y_grid = 150;	
	/**
	 * The grid defaults to a square as wide as the display unless the global values override
	 * w.grid or h.grid.
	 */
	int w_grid = App.DISPLAYWIDTH;
	int h_grid = w_grid;
  
	//open row offset
	int[] x_rw={227,205,109,129,310,121};
	int[] y_rw={128,104,104,128,84,84};
  boolean[] o_rw={true,true,false,false,false,true};
	
  //powers events
  int powerUpHere=-1;
  int powerUpHere2=-1;
  
  boolean gameOverNoCombos;
  Image bg;
  /**
   * False from processSwap until sample finds the board settled, at which point processEndOfSeries
   * runs once and sets it back to true.
   */
  boolean dropComplete;
  int score_show;
  boolean gameOver;
  
  //display flags
  boolean flashTextBox;
  Image imgTopBox;
  
  Image img10x;
  Image imgOverlay;
  
  int overlayDepth;
  
  int open_runway;
  
  int landings_in_move;
  
  int last_miss;
  
  public Cell createCell() {
    return new GemCell();
  }
  /**
   * Allows only one hover swap per press; uiClick clears it on release.
   */
  boolean hoverSwapDone=false;
  boolean check_takemove=false;
  int flashEmText=0;
  Player plr=null;

  //------------------------------------------------------------------------------------------------
  public void init() {
  	imgOverlay=null;
  	flashTextBox = false;
  	overlayDepth=1;
  	levelCompleteSequence = false;
  	App.setSK2("$menu");
    App.setSK2TargetView(App.getGlobalValueInt("view.main"));
  	x_movenum = App.getGlobalValueInt("x.movenum",x_movenum);
  	y_movenum = App.getGlobalValueInt("y.movenum",y_movenum);
    x_toclear = App.getGlobalValueInt("x.toclear",x_toclear);
    y_toclear = App.getGlobalValueInt("y.toclear",y_toclear);
  	x_score = App.getGlobalValueInt("x.score",x_score);
  	y_score = App.getGlobalValueInt("y.score",y_score);
  	x_level = App.getGlobalValueInt("x.level",x_level);
  	y_level = App.getGlobalValueInt("y.level",y_level);
    x_move = App.getGlobalValueInt("x.move",x_move);
    y_move = App.getGlobalValueInt("y.move",y_move);
    w_move = App.getGlobalValueInt("w.move",w_move);
    h_move = App.getGlobalValueInt("h.move",h_move);
    x_grid = App.getGlobalValueInt("x.grid",x_grid);
    y_grid = App.getGlobalValueInt("y.grid",y_grid);
    w_grid = App.getGlobalValueInt("w.grid",w_grid);
    h_grid = App.getGlobalValueInt("h.grid",h_grid);
    this.x=x_grid;
    this.y=y_grid;
    
    this.w=w_grid;
    this.h=h_grid;
    
    // Rows are h_grid / 8 pixels high with the remainder dropped; for example 480 / 8 gives 60.
    int cellSize = h_grid / 8;
    //init objectives
    setScore(0);
    score_show = getScore();
    gameOver=false;
    gameOverNoCombos=false;
    //count objieves
    count_tokill=getKillsForLevel(level);
    
    last_miss=-1;
    
    dropComplete=true;
    
    // close sets game.resume to a non-empty value when the player leaves a running game, and
    // gameOver clears it, so only unfinished games are restored.
    if (App.getGlobalValue("game.resume","").length() > 0) {
      loadGame();
    }
    else {
    	initByDimension(8,8,cellSize);
    }
    // Derived after the board is built or restored, from the CELLHEIGHT that is in effect at that
    // point.
    DROPSPEED=CELLHEIGHT / 3;
    bg = App.loadImage("/gamebg.png");
    
    preloadImages();
  }
  
  void setOpenRunway(int rw)
  {
    open_runway=rw;
  }
  
  void preloadImages() {
    img10x = App.loadImage("10x.png");
  }

  /**
   * Saves only while the game is still running; a finished game has already cleared its resume
   * flag.
   */
  public void close() {
    if (!gameOver) {
      saveGame();
      App.setGlobalValue("game.resume", "true");    
    }
  }
  /**
   * The clear target equals the level number.
   */
  int getKillsForLevel(int lvl){
    return lvl;
  }

  
  void nextLevel()
  {
    imgOverlay=null;
 		flashTextBox=false;
 		overlayDepth=1;
      gameOver=false;
      gameOverNoCombos=false;
      level++;
      count_tokill=getKillsForLevel(level);
      count_cleared=0;
      score_power=1;
  }
  
  //------------------------------------------------------------------------------------------------
  public void paint (Graphics g) {
     g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);
    super.paint(g);
    if (cellTop!=null)
      cellTop.repaintTop(g);
    Cell cHover = getCell(getHoverId());
    //draw hover
    if(cHover!=null&&!levelCompleteSequence && !gameOver)
    {
      g.setColor(0xFFFFFF);
      g.drawRect(getCellLeft(cHover.getId())+1,getCellTop(cHover.getId())+1,CELLWIDTH-3,CELLHEIGHT-3);
    }
    
    //adjust displays
    if(score_show<getScore())
    {
      if(score_show+SCORE_HALF<getScore())
        score_show+=SCORE_HALF;
      if(score_show+10<getScore())
        score_show+=10;
      else
        score_show++;
      
    }

    //select check
    if(select>-1)
    {
      //draw rectangle
      g.setColor(255, 0, 0);
      g.drawRect(getCellLeft(getCell(select).getId())+1,getCellTop(getCell(select).getId())+1,CELLWIDTH-3,CELLHEIGHT-3);
    }
	
	//draw score
    Grid.setNumberStyle("green");
    // Keeps count_cleared from going past the level target.
    if (count_cleared > count_tokill) count_cleared = count_tokill;
    Grid.drawNumber(g,score_show,x_score,y_score,10);
    Grid.setNumberStyleDefault();

    if(levelCompleteSequence)
    {
      imgTopBox=App.loadImage("/levelcomplete.png");
      g.drawImage(imgTopBox, App.DISPLAYWIDTH >> 1, App.DISPLAYHEIGHT >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
    else if(gameOver)
    {
    	if (gameOverNoCombos)
    		imgTopBox=App.loadImage("/nocombos.png");
    	else	
    		imgTopBox=App.loadImage("/gameover.png");
      g.drawImage(imgTopBox, App.DISPLAYWIDTH >> 1, App.DISPLAYHEIGHT >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
}
  
  //class cells -----------------------------------------------------------------------------------------------------------------------
  class GemCell extends Cell {
    Image img;
    Image imgFrame;
    /**
     * Index of the current delete-animation image.
     */
    int frame;
    final static int EM_NONE=-1;
    int x_effect;
    int y_effect;
    /**
     * Chooses the explosion image sequence over the cube's own shrink sequence; init resets it to
     * false.
     */
    boolean explode;
    public void paint(Graphics g) {
      if (!isEmpty()) {
        if (imgFrame!=null)
          g.drawImage(imgFrame, x_effect, y_effect, Graphics.HCENTER | Graphics.VCENTER);
        else if(img!=null)
          g.drawImage(img, getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
      }
    }
    
    Effect timer = new Effect();
    
    /**
     * Shifts the graphics by the cell's current paint offset, draws it, then shifts back so later
     * drawing is not offset.
     */
    public void repaintTop(Graphics g)
       {
    	int tx = paint_offset_x;
    	int ty = paint_offset_y;
        if (tx!=0 || ty!=0) g.translate(tx,ty);
        paint(g);
        if (tx!=0 || ty!=0) g.translate(-tx,-ty);
      }
    
    /**
     * Effect codes above EFFECT_CUSTOM count as the cell's death: cellTop is cleared, the cell is
     * deleted and the cells above are dropped.
     */
    public void effectDone(int effect) {
      super.effectDone(effect);
      if (effect > EFFECT_CUSTOM) {
        //dead
        cellTop=null;
        ceDelete(getId());
        autoDrop(true);
      }
       
    }
    /**
     * A dropped or new cell starts one full cell higher (offset -CELLHEIGHT) and slides down; a
     * deleted cell fixes its animation centre and shows its first frame.
     */
    public void effectStart(int effect) {
      super.effectStart(effect);
      frame=0;
      paint_offset_y=0;
      if (effect==EFFECT_DROP || effect==EFFECT_NEW) {
        paint_offset_y-=CELLHEIGHT;
        timer.setTime(50);
        timer.start();
      } 
      //animation explo
      else if (effect==EFFECT_DELETE) {
          x_effect=getCenterX();
          y_effect=getCenterY();
          if (explode) {
            imgFrame=App.loadImage("/explode1.png");            
          }
          else {
            imgFrame=App.loadImage("/cube_"+getType()+"s0.png");
            timer.setTime(100);
            timer.start();
          }
      }
    }
    /**
     * Returns ready only when the animation has finished, so the grid waits while it runs. A drop
     * moves DROPSPEED pixels per 50 ms tick until the offset reaches 0. A delete advances one
     * image per 100 ms. For a cube: s0, then s1 at frame 1, s2 at frame 2, and at frame 3 it is
     * clamped back to 2 and reports ready. An explosion runs explode1 to explode5 and is ready at
     * frame 5.
     */
    public boolean effectSample(int effect) {
      boolean ready=super.effectSample(effect);
      if (effect==EFFECT_DROP || effect==EFFECT_NEW) {
        if (timer.isDone()) {
          paint_offset_y+=GemsClassicGrid.DROPSPEED;
          // Clamps any overshoot, since DROPSPEED need not divide CELLHEIGHT evenly.
          if(paint_offset_y>=0) {
            paint_offset_y=0;
            }
          else {
            timer.setTime(50);
            timer.start();
            ready=false;
          }
        }
        else {
          ready=false;
        }
      }
      else if (effect==EFFECT_DELETE) {
          if (timer.isDone()) {
            frame++;
            if (explode) {
              if (frame >=5) {
                frame=4;
              }
              else {
            	  imgFrame=App.loadImage("/explode"+(frame+1)+".png");
            	  timer.setTime(100);
            	  timer.start();
            	  ready=false;
              }
            }
            else {
              if (frame>=3) {
                frame=2;
              }
              else {
                imgFrame=App.loadImage("/cube_"+getType()+"s"+frame+".png");            
                timer.setTime(100);
                timer.start();
                ready=false;
              }
            }
          }
          else
            ready=false;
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
     * Draws a random type from 0 to 5 and tries again whenever the cell would complete a
     * horizontal or vertical run of three, so a fresh board holds no ready-made matches.
     */
    public void init() {
      imgFrame=null;
      frame=0;
      setType(EM_NONE);
      state=STATE_ACTIVE;
      explode=false;
      
      while (getType()==EM_NONE) {
    	
    	  setType (App.getRandom(6));
    	  int[] match = findMatchHor(getId());
        if (match.length >= 3) {
          setType (EM_NONE);
          continue;
        }
        match = findMatchVer(getId());
        if (match.length >= 3) {
          setType (EM_NONE);
        }
	  }
      img=App.loadImage("/cube_"+getType()+".png");
    }
  
    /**
     * Writes three fixed slots after the base state; the reader consumes them and discards them,
     * so both methods must stay in step.
     */
    public void persist(DataOutputStream dout) throws IOException {
      super.persist(dout);
      dout.writeInt(frame);
      dout.writeInt(x_effect);
      dout.writeInt(y_effect);
      dout.writeBoolean(false);
      dout.writeBoolean(false);
      dout.writeInt(0);
    }
    public void persist(DataInputStream din) throws IOException {
      super.persist(din);
      frame=din.readInt();
      x_effect = din.readInt();
      y_effect = din.readInt();
      din.readBoolean();
      din.readBoolean();
      din.readInt();
      // The image and timer are not stored, so they are rebuilt from the restored type.
      img=App.loadImage("/cube_"+getType()+".png");
      timer = new Effect();
    }
  
    public void setEmpty()
    {
      super.setEmpty();
    }
  }
  
  //particle effect --------------------------------------------------------------
  class ShineEffect extends Effect {
    /**
     * Shine sparkles are placed at a random offset inside a 2*OFFSET pixel span centred near the
     * cell centre.
     */
    final static int OFFSET=10;
    GemCell gc;
    void initStart(GemCell c) {
      gc=c;
      // The lifetime is 600 ms plus a random extra amount.
      setTime(App.getRandom(200) +600);
      setFrames(App.getRandom(2)+6);
      setX(c.getCenterX()+(App.getRandom(OFFSET*2)-OFFSET));
      setY(c.getCenterY()+(App.getRandom(OFFSET*2)-OFFSET));
      startEffect(this);
    }
    public void paint(Graphics g) {
      //check if cell is effecting
      if (getFrame() <= 3) {
        if (!gc.inEffect()) {
          g.drawImage(App.loadImage("/shine"+getFrame()+".png"),getX(),getY(),Graphics.HCENTER | Graphics.VCENTER);
        }
      }
    }
    public boolean isDone () {
      boolean ret = super.isDone();
      return ret;
    }
  }
  
  //score number effect --------------------------------------------------------------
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
      if (getFrame() >= 8) Grid.setNumberStyle("numf");
      //number effect
          Grid.drawNumber(g,score_effect,getX(),getY(), 96);
          move(-1, -1);
      if (getFrame() >= 8) Grid.setNumberStyleDefault();

    }
  }
  
//game over effect --------------------------------------------------------------
  class StartAndExitEffect extends Effect {
    Image imgE;
    void initStart() {
    	setTime(7000);
    	blockUI(true);
    	startEffect(this);
    	imgTopBox=App.loadImage("/gameover.png");
    	imgOverlay=App.loadImage("/fadeblack.png");
    	flashTextBox=true;
    	overlayDepth=1;
    }
    
    public boolean isDone() {
      boolean ret = super.isDone();
      if(ret)
      	App.activateView(App.getGlobalValueInt("view.adgameover"));
      return ret;
      }
    
    public void paint(Graphics g) {
    	// Raises the overlay depth by one each paint, up to a limit of 3.
    	overlayDepth++;
    	if (overlayDepth>3) overlayDepth=3;
      }
    
  }
  
  //--------------------------------------------------------------------------------------------------------------------------------
  //grid logic

  //check powers here
  int determinePowerUpId(int[] match) {
    
    if (powerUpHere!=-1) {
      for (int i=0;i<match.length;i++) {
        if (powerUpHere==match[i]) return powerUpHere;
      }
    }
    if (powerUpHere2!=-1) {
      for (int i=0;i<match.length;i++) {
        if (powerUpHere2==match[i]) return powerUpHere2;
      }
    }
    //check for position preference
    if (match.length >= 5)
      return match[2];
    else 
    return match[1];
    }
  
  
  /**
   * Awards SCORE_CUBE for every cell of a horizontal or vertical run of three or more, each with
   * its own floating number. Cells that are already in an effect earn nothing here. A cell lying
   * in both runs is scored once for each run.
   */
  private void addScore(int[] hids, int[] vids) {
    int s=SCORE_CUBE;
    if (hids.length>=3) {
      for (int i=0;i<hids.length;i++) {
        if (!getCell(hids[i]).inEffect()) {
          addScore(s,(GemCell)getCell(hids[i]));
          s=SCORE_CUBE;
        }
      }
    } 
    if (vids.length>=3) {
      for (int i=0;i<vids.length;i++) {
        if (!getCell(vids[i]).inEffect()) {
          addScore(s,(GemCell)getCell(vids[i]));
          s=SCORE_CUBE;
        }
      }
    } 
    
}
  
  private void addScore(int s,GemCell c) {
    // Scales the points by the chain multiplier; for example 2 * 3 gives 6, which is both shown
    // and added.
    int i = s * score_power;
    ScoreEffect e = new ScoreEffect();
    e.initStart(i,c);
    addScore(i);
  }

  public void sample() {
    super.sample();
    // Scans only when nothing is animating, so the board is read in a settled state.
    if(!inCellEffect()) {
        for (int i = 0; i < getCellCount(); ++i) {
          int[] vmatch = findMatchVer(i);
          int[] hmatch = findMatchHor(i);
          addScore(hmatch,vmatch);
          if (hmatch.length >= 3) {
            processMatch(hmatch);
            }
          if (vmatch.length >= 3) {
            processMatch(vmatch);
            }
        }
        // inCellEffect is checked again because processMatch may have just started deletions; the
        // series ends only on a tick that deletes nothing.
        if ((!inCellEffect()) && (!dropComplete))
        {
          dropComplete=true;
          processEndOfSeries();
        }
      }
    }
  
    /**
     * Ends the game when no swap could form a run. Otherwise it resets the multiplier and
     * autosaves.
     */
    void processEndOfSeries() {
      if (!checkAvailanleMatch())
      {
          //no more moves, end the game
          gameOverNoCombos=true;
    	  gameOver();
          }
      else {
          score_power = 1;
          saveGame();
          }
      }

      /**
       * Reports whether cell c would be part of a run of three or more if it traded places with
       * swapWith. A null c, which happens for a missing neighbour at the board's edge, gives
       * false.
       */
      boolean checkForMatch(Cell c,Cell swapWith) {
        boolean ret=false;
        if (c!=null) {
          int m=findMatchHor(c.getId(),swapWith).length ;
          if (m >= 3) {
            ret=true;
          }
          else 
            ret=false;
          if (!ret) {
            m=findMatchVer(c.getId(),swapWith).length ;
            if (m >= 3) {
              ret=true;
            }
          else 
            ret=false;
            
          }
        }
          return ret;
      }

      /**
       * Tries every cell against each of its four neighbours and stops at the first swap that
       * would match.
       */
      boolean checkAvailanleMatch() {
        boolean ret=false;
        for (int i = 0; i < getCellCount(); ++i) {
          if (checkForMatch(getAdjacentCellTop(i),getCell(i))) {
            ret = true;
            break;
          }
          if (checkForMatch(getAdjacentCellRight(i),getCell(i))) {
            ret = true;
            break;
          }
          if (checkForMatch(getAdjacentCellLeft(i),getCell(i))) {
            ret = true;
            break;
          }
          if (checkForMatch(getAdjacentCellBottom(i),getCell(i))) {
            ret = true;
            break;
           }
        }
        return ret;
      }
      
    /**
     * Starts deleting the run and raises the chain multiplier for any later runs in the same
     * series.
     */
    void processMatch(int[] match) {
      int sound=SOUND_MATCH;
      ceDelete(match);
      //adjust scores
      score_power++;
      
      playSound(sound);

    }
    
    void playSound(int snd) {
      if (App.isSoundOn()) {
      }
    }

    
    //receive event
    public void uiHover(Cell hoverCell, boolean hoverOn) {
		  if(!inCellEffect()) {
	       int hid = getHoverId();
	        if (!hoverSwapDone && hid != -1) {
	           if (hoverCell.getId() != hid) {
	              hoverSwapDone = true;
	              getCell(hid).select(false);
	              hoverCell.select(false);
	              if (checkSwap(hid,hoverCell.getId())) {
	                processSwap(hid,hoverCell.getId());
	              }
	              else {
	                App.playSound("snd.error");
	              }
	              
	              select = -2;
	           }
	        }
		  }
   }  
    /**
     * Rejects cells that are not adjacent. Otherwise it swaps them, checks for runs through either
     * cell, and swaps them back, so the board is left unchanged.
     */
    private boolean checkSwap(int id1, int id2) {
        boolean ret = false;
        check_takemove=true;
        if (!areAdjacentCells(id1,id2)) {
          return ret;
        }
        swapCells(id1, id2);
        if (!ret) {
          int[] lst = findMatchHor(id1);
          if (lst.length >= 3) {
            ret = true;
          }
          if (findMatchVer(id1).length >= 3) {
            ret = true;
          }
          if (findMatchHor(id2).length >= 3) {
            ret = true;
          }
          if (findMatchVer(id2).length >= 3) {
            ret = true;
          }
        }
        swapCells(id1, id2);
        
        return ret;
    }
    
    /**
     * Opens a series by setting dropComplete to false, which makes sample call processEndOfSeries
     * after the cascade. It also records both ids and starts the animated swap.
     */
    void processSwap(int id1, int id2) {

        landings_in_move=0;
        dropComplete=false;
        powerUpHere=id2;
        powerUpHere2=id1;
        ceSwap(id1,id2);
        
    }

    /**
     * Acts on release only and ignores input during animations. Clicking the selected cell again
     * deselects it; clicking another cell tries a swap and then always clears the selection.
     */
    public void uiClick(Cell clickCell, boolean pressed) {
        //clear select after hover swpa
        if(!inCellEffect()) {

	        if (select == -2) {
	            select = -1;
	            hoverSwapDone = false;
	            return;
	        }
	        if (pressed) {
	            return;
	        }
	        hoverSwapDone = false;
	        if (select != -1) {
	          if (select == clickCell.getId()) {
	            ceSelect(clickCell.getId(),false);
	            select = -1;
	          }
	          else {
	            getCell(select).select(false);
	            if (checkSwap(select, clickCell.getId())) {
	              processSwap(select,clickCell.getId());
	            }
	            else {
	              App.playSound("snd.error");
	            }
	            
	            select = -1;
	          }
	        }
	        else {
	          select = clickCell.getId();
	          ceSelect(clickCell.getId(),true);
	        }
      }
      }
    
    void clearXXL(GemCell c)
      {
        count_cleared++;
      }
    
    void clearSuper(GemCell c)
      {
        count_cleared+=10;
      }
    
    /**
     * Always false, so no level is ever completed by objectives.
     */
    boolean areObjectivesDone()
    {
      return false;
    }
    //event
    void levelComplete()
    {
    }

  //functions here for events and post effects ----------------------------------------------------------------------------------
    
    void gameOver() {
      LunastreamsAd.prefetchFull();
      App.setGlobalValue("game.resume", "");
      App.setGlobalValue("game.no-resume","true");
      gameOver=true;
      score_show = getScore();
      StartAndExitEffect effect = new StartAndExitEffect();
      effect.initStart();
      
      //cache
      App.removeData("game_cache");
    }

  //----------------------------------------------------------------------
  // persistance
  //----------------------------------------------------------------------
  public void persist(DataOutputStream dout) throws IOException {
    super.persist(dout); 
    dout.writeInt(select);
    dout.writeInt(score_power);
    dout.writeInt(open_runway);
    dout.writeBoolean (flashTextBox);
    dout.writeInt(level);
    dout.writeInt(0);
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
    // Takes the score restored by the base class, so the display does not count up from zero after
    // loading.
    score_show = getScore();
    open_runway = din.readInt();
    flashTextBox=din.readBoolean();
    level = din.readInt();
    din.readInt();
    max_moves = din.readInt();
    overlayDepth=din.readInt();
    levelCompleteSequence=din.readBoolean();
    count_cleared=din.readInt();
    count_tokill=din.readInt();
    dropComplete=din.readBoolean();
  }
  
  public void cellEffect_done (int effect, Cell c) {
    super.cellEffect_done(effect, c);
  }

  public void keyPressed(int key, int action) {  
    super.keyPressed(key, action);
  }
}
