package diamond;

import com.norbetor.pharo.core.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the base class for creating a grid of cells.
 * 
 */
public abstract class Grid 
{
	
	Vector vecEffects=new Vector();
	
	/**
	 * Counts running UI-blocking effects. It is raised in startEffect and lowered when
	 * paintEffects removes a finished one. All key and pointer input is ignored while it is above
	 * 0.
	 */
	private int blockUI=0;

	private boolean setting_drop=true;
	private boolean setting_topfill=true;
	
	public void close()
	{
	}
	
	public void autoDrop(boolean auto)
	{
		setting_drop=auto;
	}
	
	public void autoFill(boolean auto)
	{
		setting_topfill=auto;
	}

	// Positions and Sizes
	public static int HCELLS=10;
	/**
	 * Grid and cell sizes are static, so setting them on one Grid, or loading a saved game,
	 * changes them for every instance.
	 */
	public static int VCELLS=10;   
	
	public static int CELLHEIGHT=0;
	public static int CELLWIDTH=0;

	static final String DEFAULT_NUMSET="num";
	static Hashtable numberSets=new Hashtable();
	static String imageSet=DEFAULT_NUMSET;
	static Image [] imgNumbers=null;
	
	private static int NUMIMG_WIDTH=0;
	private static int NUMIMG_HEIGHT=0;
	
	protected int x, y, w, h;
	
	private void loadImages()
	{
		setNumberStyleDefault();
	}

	private static Image[] loadNumImages(String style)
	{
		// Needs style_0.png to style_9.png; one missing image makes the whole set null.
		Image [] iset=new Image[10];
		
		// Try to load each number image
		for (int i=0;i<10;i++)
		{
			iset[i]=App.loadImage("/"+style+"_"+i+".png");
			if (iset[i]==null)
			{
				iset=null;
				break;
			}
		}

		return iset;
	}
	
	static public boolean setNumberStyleDefault()
	{
		return setNumberStyle(DEFAULT_NUMSET);
	}
	
	static public boolean setNumberStyle(String style)
	{
		boolean ret;
		Object obj=numberSets.get(style);
		if (obj!=null)
		{
			imgNumbers=(Image[])obj;
			
			// Every digit is laid out at the size of the 0 image.
			NUMIMG_WIDTH=imgNumbers[0].getWidth();
			NUMIMG_HEIGHT=imgNumbers[0].getHeight();

			imageSet=style;
			ret=true;
		}
		else
		{
			Image [] imgset=loadNumImages(style);
			if (imgset!=null)
			{
				numberSets.put(style,imgset);
				
				imageSet=style;
				imgNumbers=imgset;
	
				NUMIMG_WIDTH=imgNumbers[0].getWidth();
				NUMIMG_HEIGHT=imgNumbers[0].getHeight();
				ret=true;
			}
			else
			{
				// After a failed load drawNumber draws nothing, while NUMIMG_WIDTH and
				// NUMIMG_HEIGHT keep the previous set's size.
				imageSet=style;
				imgNumbers=null;
				ret=false;
			}
		}
		return ret;
	}

	static public int getNumberWidth(int num)
	{
		String val=String.valueOf(num);
		// Every character takes a slot, so a minus sign counts too. For example, 123 with 8 pixel
		// digits gives 24.
		return val.length()*NUMIMG_WIDTH;
	}

	static public void drawNumber(Graphics g,int num,int xpos,int ypos,int align)
	{
		if (imgNumbers!=null)
		{
			String val=String.valueOf(num);
			int numwidth=val.length()*NUMIMG_WIDTH;
			int numheight=NUMIMG_HEIGHT;
			
			// Alignment flags: 0x40/0x20 center, 4/0x10 anchor at the left/top
			if ((align & 0x40)!=0)
				numwidth=numwidth/2;
			if ((align & 0x20)!=0)
				numheight=numheight/2;				
			if ((align & 4)!=0)
				numwidth=0;
			if ((align & 0x10)!=0)
				numheight=0;			
			
			// With no flags, the number ends at xpos and ypos. Flags 4 and 0x10 are tested last,
			// so they win over 0x40 and 0x20. Three 8 pixel digits with 0x40 start 12 pixels left
			// of xpos.
			int left=xpos-numwidth;
			int top=ypos-numheight;
			int anchor=Graphics.TOP|Graphics.LEFT;
			
			// Characters other than digits draw nothing but still advance one slot.
			for (int charIndex=0;charIndex<val.length();charIndex++)
			{
				switch(val.charAt(charIndex))
				{
					case '0':
						g.drawImage(imgNumbers[0],left,top,anchor);
						break;
					case '1':
						g.drawImage(imgNumbers[1],left,top,anchor);
						break;
					case '2':
						g.drawImage(imgNumbers[2],left,top,anchor);
						break;
					case '3':
						g.drawImage(imgNumbers[3],left,top,anchor);
						break;
					case '4':
						g.drawImage(imgNumbers[4],left,top,anchor);
						break;
					case '5':
						g.drawImage(imgNumbers[5],left,top,anchor);
						break;
					case '6':
						g.drawImage(imgNumbers[6],left,top,anchor);
						break;
					case '7':
						g.drawImage(imgNumbers[7],left,top,anchor);
						break;
					case '8':
						g.drawImage(imgNumbers[8],left,top,anchor);
						break;
					case '9':
						g.drawImage(imgNumbers[9],left,top,anchor);
						break;
				}
				left=left+NUMIMG_WIDTH;
			}			
		}
	}

	public void systemInit()
	{
		loadImages();
		blockUI=0;
	}
	
	public void addScore(int s)
	{
		gamescore+=s;
	}
	
	public void setScore(int s)
	{
		gamescore=s;
	}
	
	public int getScore()
	{
		return gamescore;
	}
	
	// Fill the screen with the tile image
	public void fillTiles(Graphics g,Image tile)
	{
		int size=tile.getWidth();
		// One extra tile per axis covers the partial tile at the right and bottom edges. The tile
		// width is used for both axes.
		int tilesAcross=App.DISPLAYWIDTH/size + 1;
		int tilesDown=App.DISPLAYHEIGHT/size + 1;
		for(int x = 0; x < tilesAcross; x++)
		{
			for(int y = 0; y < tilesDown; y++)
			{
				g.drawImage(tile, x*size, y*size, Graphics.TOP|Graphics.LEFT);
			}
		}
	}	
	
	int gamescore;
	public void initByCellSize(int cellWidth)
	{
		CELLWIDTH=cellWidth;
		CELLHEIGHT=CELLWIDTH;

		// w and h must be set first. Cells are square and any leftover is unused: w 240 with 32
		// pixel cells gives 7 columns and 16 spare pixels. A cell width of 0 throws
		// ArithmeticException.
		HCELLS=w / CELLWIDTH;
		VCELLS=h / CELLHEIGHT;	
		
		createCells();
	}
	
	public void initByDimension(int nrOfHCells)
	{
		initByCellSize(w / nrOfHCells);
	}	
	
	public void initByDimension(int nrOfHCells, int nrOfVCells, int cellSize)
	{
		CELLWIDTH=cellSize;
		CELLHEIGHT=CELLWIDTH;

		HCELLS=nrOfHCells;
		VCELLS=nrOfVCells;	
		
		createCells();
	}
	
	private boolean cell_effects;
	public boolean inCellEffect()
	{
		return cell_effects;
	}

	public boolean inEffect()
	{
		return vecEffects.size()>0;
	}
	
	public void startEffect(Effect e)
	{
		// grid is set before start so the effect already has it inside start.
		e.grid=this;
		e.start();
		vecEffects.addElement(e);

		if (e.isUIBlocking())
			blockUI++;
	}

	private void paintEffects(Graphics g)
	{
		Effect e;
		for (int i=0;i<vecEffects.size();i++)
		{
			e=(Effect)vecEffects.elementAt(i);
			if (e.isDone())
			{
				// Step back after removing so the element that shifts into slot i is not skipped.
				// Finished effects are removed only here, so blockUI drops only when the grid is
				// painted.
				vecEffects.removeElementAt(i);
				i--;
				
				if (e.isUIBlocking())
					blockUI--;
			}
			else
			{
				e.sample();
				e.paint(g);
			}
		}
	}
	
	// Create all cells
	Cell [] cells;
	public void createCells()
	{
		// All cells exist before any is initialized. hover is reset because old ids no longer
		// apply.
		cells = new Cell[HCELLS*VCELLS];
		for(int i=0;i<cells.length;i++)
			cells[i]=createCell();
		for(int i=0;i<cells.length;i++)
			ceInit(i);
		hover=-1;
	}
	
	public int getCellGridY(int id)
	{
		return id / HCELLS;
	}
	
	public int getCellGridX(int id)
	{
		// Equals id % HCELLS for ids of 0 and up; HCELLS 10 and id 23 give row 2, column 3.
		int gridy=getCellGridY(id);
		return id-(HCELLS*gridy);
	}			

	// Size of the cells array
	public int getCellCount()
	{
		return cells.length;
	}
	
	public int getCellLeft(int id)
	{
		return x + getCellGridX(id)*CELLWIDTH;
	}

	public int getCellRight(int id)
	{
		return getCellLeft(id) + CELLWIDTH;
	}
	
	public int getCellTop(int id)
	{
		return y + getCellGridY(id)*CELLHEIGHT;
	}

	public int getCellBottom(int id)
	{
		return getCellTop(id) + CELLHEIGHT;
	}
	
	public Cell getCell(int id)
	{
		return id>=0 && id<cells.length ? cells[id] : null;
	}

	public Cell getCell(int gridX,int gridY)
	{
		return getCell((HCELLS*gridY)+gridX);
	}
	
	// Call this to paint the grid
	public void paint(Graphics g)
	{
		// Push the clip region
		App.pushClip(g,x,y,w,h);
		
		// Paint all cells
		for(int i=cells.length-1;i>=0;i--)
		{
			// Cells are painted last to first, so lower ids are drawn over higher ones. The offset
			// shifts a cell's drawing without changing its slot.
			int tx=cells[i].paint_offset_x;
			int ty=cells[i].paint_offset_y;
			if (tx!=0 || ty!=0)
				g.translate(tx,ty);
			try
			{
				// An exception in one cell's paint is ignored so the rest of the frame is drawn
				// and the translation below is still undone.
				cells[i].paint(g);
			}
			catch(Exception ex)
			{
			}
			if (tx!=0 || ty!=0)
				g.translate(-tx,-ty);
		}
		
		// Paint the remaining effects
		paintEffects(g);

		// Finally pop clip region
		App.popClip(g);
	}
	
	// Find all cells in the same row as given id which match given cell, returns array of matching id's
	public int [] findMatchHor(int matchHere,Cell swapWith)
	{
		int []ret=new int[0];
		int count=0;
		int id=matchHere;
		
		// Search to the left
			int idLeft=id;

			Cell c=getAdjacentCellLeft(id);
			while (c!=null)
			{
				// swapWith is tested as if it stood at matchHere. When the scan reaches swapWith's
				// own slot, it compares against the cell now at matchHere, which would land there
				// after the swap.
				if (c.getId()==swapWith.getId())
				{
					if (getCell(id).isMatch(c))
					{
						count++;
						idLeft=c.getId();
						c=getAdjacentCellLeft(c.getId());
					}
					else
					{
						c=null;
					}
				}
				else
				{
					if (swapWith.isMatch(c))
					{
						count++;
						idLeft=c.getId();
						c=getAdjacentCellLeft(c.getId());
					}
					else
					{
						c=null;
					}
				}
			}
			
		// Search to the right
			c=getAdjacentCellRight(id);
			while (c!=null)
			{
				if (c.getId()==swapWith.getId())
				{
					if (getCell(id).isMatch(c))
					{
						count++;
						c=getAdjacentCellRight(c.getId());
					}
					else
					{
						c=null;
					}			
				}
				else
				{
					if (swapWith.isMatch(c))
					{
						count++;
						c=getAdjacentCellRight(c.getId());
					}
					else
					{
						c=null;
					}
				}
			}
			
		// We found a match?!
		if (count>0)
		{
			// The result is the run from idLeft and includes matchHere, so one neighbour match
			// already gives two ids. For example, two matches left of 12 and one to its right give
			// count 3, then ids 10 to 13. Callers apply their own minimum length, and no match
			// returns an empty array.
			count++;
			ret=new int[count];
			for (int i=0;i<ret.length;i++)
				ret[i]=idLeft+i;
		}
		
		return ret;
	}
	
	public int [] findMatchHor(int id)
	{
		return findMatchHor(id,getCell(id));
	}
	
	// Find all cells in the same column as given id which match given cell, returns array of matching id's
	public int [] findMatchVer(int matchHere,Cell swapWith)
	{
		int []ret=new int[0];
		int count=0;
		int id=matchHere;
		
		// Search to the top
			int idTop=id;
			Cell c=getAdjacentCellTop(id);
			while (c!=null)
			{
				if (c.getId()==swapWith.getId())
				{
					if (getCell(id).isMatch(c))
					{
						count++;
						
						idTop=c.getId();
						c=getAdjacentCellTop(c.getId());
					}
					else
					{
						c=null;
					}
				}
				else
				{
					if (swapWith.isMatch(c))
					{
						count++;
						
						idTop=c.getId();
						c=getAdjacentCellTop(c.getId());
					}
					else
					{
						c=null;
					}
				}
			}
			
		// Search to the bottom
			c=getAdjacentCellBottom(id);
			while (c!=null)
			{
				if (c.getId()==swapWith.getId())
				{
					if (getCell(id).isMatch(c))
					{
						count++;			
						c=getAdjacentCellBottom(c.getId());
					}
					else
					{
						c=null;
					}
				}
				else
				{
					if (swapWith.isMatch(c))
					{
						count++;			
						c=getAdjacentCellBottom(c.getId());
					}
					else
					{
						c=null;
					}
				}
			}
			
		// We found a match?!
		if (count>0)
		{
			// Vertical runs step by HCELLS from the topmost match. With HCELLS 10, idTop 5 and
			// three matches, the ids are 5, 15, 25 and 35.
			count++;
			ret=new int[count];
			for (int i=0;i<ret.length;i++)
				ret[i]=(HCELLS*i)+idTop;
		}
		
		return ret;
	}	
	
	public int [] findMatchVer(int id)
	{
		return findMatchVer(id,getCell(id));
	}
	
	// Returns true if the ID is in the id list
	public boolean idInList(int [] ids,int id)
	{
		boolean found=false;
		for (int i=0;i<ids.length;i++)
		{
			if (ids[i]==id)
			{
				found=true;
				break;
			}
		}
		return found;
	}
	
	public boolean idInList(Cell [] ids,int id)
	{
		boolean found=false;
		for (int i=0;i<ids.length;i++)
		{
			Cell c=ids[i];
			if (c!=null)
			{
				if (c.getId()==id)
				{
					found=true;
					break;
				}
			}
		}
		return found;
	}	
	
	// Find the cell at coordinates
	public Cell getCellFromCoords(int x,int y)
	{
		Cell cell=null;
		
		for(int i=cells.length-1;i>=0;i--)
		{
			// Is it in the cell bounds?
			if (x>=getCellLeft(i) && x<getCellRight(i) && y>=getCellTop(i) && y<getCellBottom(i))
			{
				cell=cells[i];
				break;
			}
		}
		
		return cell;
	}
	
	// Returns IDs of the cells above the given cell, nearest first
	public int [] getAdjacentCellsTop(int id)
	{
		int row=getCellGridY(id);
		// The array length equals the number of rows above, so every cell in the column must
		// exist.
		int [] ret=new int[row];
		Cell c=getAdjacentCellTop(id);
		for (int i=0;i<ret.length;i++)
		{
			ret[i]=c.getId();
			c=getAdjacentCellTop(ret[i]);
		}
		
		return ret;
	}
	
	// Returns IDs of the cells below the given cell, nearest first
	public int [] getAdjacentCellsBottom(int id)
	{
		int row=VCELLS-1-getCellGridY(id);
		int [] ret=new int[row];
		Cell c=getAdjacentCellBottom(id);
		for (int i=0;i<ret.length;i++)
		{
			ret[i]=c.getId();
			c=getAdjacentCellBottom(ret[i]);
		}
		
		return ret;
	}
	
	// Returns IDs of the cells left of the given cell, nearest first
	public int [] getAdjacentCellsLeft(int id)
	{
		int col=getCellGridX(id);
		int [] ret=new int[col];
		Cell c=getAdjacentCellLeft(id);
		for (int i=0;i<ret.length;i++)
		{
			ret[i]=c.getId();
			c=getAdjacentCellLeft(ret[i]);
		}
		
		return ret;
	}

	// Returns IDs of the cells right of the given cell, nearest first
	public int [] getAdjacentCellsRight(int id)
	{
		int col=HCELLS-1-getCellGridX(id);
		int [] ret=new int[col];
		Cell c=getAdjacentCellRight(id);
		for (int i=0;i<ret.length;i++)
		{
			ret[i]=c.getId();
			c=getAdjacentCellRight(ret[i]);
		}
		
		return ret;
	}
	
	public boolean areAdjacentCells(int id1,int id2)
	{
		Cell ct=getAdjacentCellTop(id1);
		if (ct!=null && ct.getId()==id2)
			return true;
		ct=getAdjacentCellLeft(id1);
		if (ct!=null && ct.getId()==id2)
			return true;
		ct=getAdjacentCellRight(id1);
		if (ct!=null && ct.getId()==id2)
			return true;
		ct=getAdjacentCellBottom(id1);
		return ct!=null && ct.getId()==id2;
	}	
		
	// Returns the adjacent cell at the top
	public Cell getAdjacentCellTop(int id)
	{
		return getCell(id-HCELLS);
	}

	// Returns the adjacent cell at the bottom
	public Cell getAdjacentCellBottom(int id)
	{
		return getCell(id+HCELLS);
	}
	
	// Returns the adjacent cell at the left
	public Cell getAdjacentCellLeft(int id)
	{
		Cell c=null;
		int row=getCellGridY(id);
		if (id>=0)
		{
			// This also stops column 0 wrapping to the previous row. For id 0 the previous id is
			// -1, and -1/HCELLS truncates to row 0, so this test passes; getCell's bounds check is
			// what returns null there.
			if (row==getCellGridY(id-1))
			{
				c=getCell(id-1);
			}
		}
		return c;
	}
	
	// Returns the adjacent cell at the right
	public Cell getAdjacentCellRight(int id)
	{
		Cell c=null;
		int row=getCellGridY(id);
		if (id<getCellCount()-1)
		{
			// Stops the last column wrapping into the next row.
			if (row==getCellGridY(id+1))
			{
				c=getCell(id+1);
			}
		}
		return c;
	}

	// The cell id which is being hovered on
	int hover;
	
	public int getHoverId()
	{
		return hover;
	}	
	
	// Default in UI hover
	public void uiHover(Cell hoverCell,boolean hoverOn)
	{
	}
	
	// Default in UI click
	public void uiClick(Cell clickCell,boolean pressed)
	{
	}	

	// See if the user finger control is blocked
	public boolean isUIBlocked()
	{
		return blockUI>0;
	}
	
	// Actions: 19 up, 20 down, 21 left, 22 right, 23 click
	public void keyPressed(int key,int action)
	{
		if (blockUI<=0)
		{
			// A click is handled before any move in the same call.
			if ((key==App.LSK || action==23) && hover!=-1)
				uiClick(getCell(hover),true);
			
			if (action==20 || action==22 || action==21 || action==19)
			{
				// The first direction key only places hover on cell 0. Later keys move it, and a
				// move off the grid leaves it in place.
				if (hover==-1)
				{
					hover=0;
				}
				else
				{
					Cell celdest=null;
					if (action==20)
						celdest=getAdjacentCellBottom(hover);
					if (action==21)
						celdest=getAdjacentCellLeft(hover);
					if (action==22)
						celdest=getAdjacentCellRight(hover);
					if (action==19)
						celdest=getAdjacentCellTop(hover);
					if (celdest!=null)
					{
						uiHover(getCell(hover),false);
						hover=celdest.getId();
					}
				}
				uiHover(getCell(hover),true);
			}
		}
	}

	public void keyReleased(int key,int action)
	{
		if (blockUI<=0)
		{
			if ((key==App.LSK || action==23) && hover!=-1)
				uiClick(getCell(hover),false);
		}
	}

	private void updatePointer(int xp,int yp)
	{
		Cell c=getCellFromCoords(xp,yp);
		if (c!=null)
		{
			if (hover!=-1)
			{
				if (hover!=c.getId())
				{
					// The new cell is hovered before the old one is released.
					uiHover(c,true);
					uiHover(getCell(hover),false);
					hover=c.getId();
				}
			}
			else
			{
				uiHover(c,true);
				hover=c.getId();
			}
		}
		else
		{
			if (hover!=-1)
			{
				uiHover(getCell(hover),false);
				hover=-1;
			}
		}
	}
	
	public void pointerDragged(int xp,int yp)
	{
		if (blockUI<=0)
			updatePointer(xp,yp);
	}
	
	public void pointerPressed(int xp,int yp)
	{
		if (blockUI<=0)
		{
			if (hover!=-1)
			{
				uiHover(getCell(hover),false);
				hover=-1;
			}
			
			Cell c=getCellFromCoords(xp,yp);
			if (c!=null)
			{
				uiClick(c,true);
				uiHover(c,true);
				hover=c.getId();
			}
		}
	}
	
	public void pointerReleased(int xp,int yp)
	{
		if (blockUI<=0)
		{
			updatePointer(xp,yp);
			if (hover!=-1)
			{
				Cell c=getCell(hover);
				uiHover(c,false);
				hover=-1;
				uiClick(c,false);
			}
		}
	}
	
	public void sampleDropLogic()
	{
	}
	
	// Helper function
	private boolean sampleEffectHelper(int effect,Cell c)
	{
		// Returns false while the cell is in the given effect, including the call in which it
		// finishes, so callers run their own logic only on cells not busy with it.
		boolean ret=true;
		if (c.effect_state==effect)
		{
			if (cellEffect_sample(effect,c)==true)
			{
				cellEffect_done(effect,c);
			}
			ret=false;
		}
		return ret;		
	}
	
	private void sampleDrop(Cell c)
	{
		if (sampleEffectHelper(Cell.EFFECT_DROP,c))
		{
			// destination tile of drop
			Cell uc=null;

			if (setting_drop)
			{
				// Drop an object
				if(c.getObject()!=null)
				{
					if (!c.inEffect() && !c.isEmpty())
					{
						// The object falls only as a whole. Each member needs a cell below that is
						// empty or another member, so a member on the bottom row holds it. If
						// every slot is null, canDrop stays false.
						boolean canDrop=false;
						Cell [] obj=c.getObject();
						int i;
						
						// Can the whole object move?
						for (i=0;i<obj.length;i++)
						{
							Cell cid=obj[i];
							if (cid!=null)
							{
								canDrop=true;
								uc=getAdjacentCellBottom(cid.getId());
								
								if (uc==null)
								{
									canDrop=false;
									break;
								}
								if (!idInList(obj,uc.getId()) && !uc.isEmpty())
								{
									canDrop=false;
									break;
								}
							}
						}	

						// Drop the object! Members move from the bottom row up, so a member never
						// swaps back the one that has just moved below it.
						if (canDrop)
						{
							for (i=cells.length-1;i>=0;i--)
							{
								Cell cid=getCell(i);
								if (idInList(obj,cid.getId()))
								{
									uc=getAdjacentCellBottom(cid.getId());
		
									swapCells(cid.getId(),uc.getId());
									cellEffect_start(Cell.EFFECT_DROP,cid);
								}
							}
						}
					}
					// A cell that belongs to an object never falls on its own, even when the
					// object cannot move.
					return;
				}
				
				// Simple drop as there is no object
				uc=getAdjacentCellBottom(c.getId());
				// The cell moves one row and starts drop effect 6, which keeps it from moving
				// again until that effect finishes.
				if (!c.inEffect() && !c.isEmpty() && uc!=null && uc.isEmpty())
				{
					swapCells(c.getId(),uc.getId());
					cellEffect_start(Cell.EFFECT_DROP,c);
				}
			}
		}
	}
	
	private void sampleNew(Cell c)
	{
		if (sampleEffectHelper(Cell.EFFECT_NEW,c))
		{
			if (setting_topfill)
			{
				// Only empty, idle cells in the top row are refilled, and only while autoFill is
				// on.
				if (getCellGridY(c.getId())==0 && c.isEmpty() && c.inEffect()==false)
				{
					ceNew(c.getId());
				}
			}
		}
	}
	
	private void sampleDelete(Cell c)
	{
		if (c.effect_state==Cell.EFFECT_DELETE)
		{
			if (cellEffect_sample(Cell.EFFECT_DELETE,c)==true)
			{
				cellEffect_done(Cell.EFFECT_DELETE,c);
				// The cell is emptied only once the delete effect reports it has finished.
				deleteCell(c.getId());
			}
		}
	}
	
	// Handle below is ordered in a special way...
	public void sample()
	{
		// The ce methods start an effect only while effect_state is 0. The codes are 1 delete, 2
		// init, 3 new, 4 select, 5 unselect, 6 drop, 7 swap, 8 highlight, and 100 and up custom.
		// cell_effects is cleared here and set again by any cell effect started or sampled.
		cell_effects=false;
		
		// Cells are visited bottom-up, so a cell that drops lands in a slot already visited and
		// falls at most one row per call. sampleNew has already run for a cell by the time
		// sampleDelete empties it, so it is refilled from the top no earlier than the next call.
		for(int i=cells.length-1;i>=0;i--)
		{
			Cell c=getCell(i);
			
			// Handle select and unselect
			sampleEffectHelper(Cell.EFFECT_SELECT,c);
			sampleEffectHelper(Cell.EFFECT_DESELECT,c);
			
			// Handle swap
			sampleEffectHelper(Cell.EFFECT_SWAP,c);
			
			// Handle init
			sampleEffectHelper(Cell.EFFECT_INIT,c);
			
			// Handle highlight
			sampleEffectHelper(Cell.EFFECT_HIGHLIGHT,c);
			
			// Handle new
			sampleNew(c);
			
			// Handle drop logic
			sampleDrop(c);
			
			// Handle delete logic (do this last!)
			sampleDelete(c);
			
			// Handle custom effects
			if (c.getEffectState()>=Cell.EFFECT_CUSTOM)
			{
				sampleEffectHelper(c.getEffectState(),c);
			}
		}
	}
		
	
	// Swap two cells
	public void swapCells(int id1,int id2)
	{
		Cell c1=getCell(id1);
		Cell c2=getCell(id2);		
		if (c1!=null && c2!=null)
		{
			// Each cell's id is kept equal to its index in cells, so the ids are exchanged along
			// with the slots. Afterwards swappedWithId holds the slot the cell came from: swapping
			// 3 and 4 leaves the cell now at 4 with swappedWithId 3.
			cells[id1].id=id2;
			cells[id2].id=id1;
			
			cells[id1]=c2;
			cells[id2]=c1;
			
			c1.swappedWithId=c2.getId();
			c2.swappedWithId=c1.getId();			
		}
	}
	
	// Delete a cell
	public void deleteCell(int id)
	{
		// Members are updated after the cell is emptied, so objUpdate takes its empty branch.
		getCell(id).setEmpty();
		
		// Objects that were connected to the cell will now update themselves
		if (getCell(id).getObject()!=null)
			objUpdate(getCell(id));
	}
	
	// Select given cell
	public void select(int id,boolean sel)
	{
		Cell c=getCell(id);
		c.select(sel);
	}
	
	// Make cell into a "new" cell
	public void newCell(int id)
	{
		Cell c=getCell(id);
		c.state=Cell.STATE_ACTIVE;
		c.paint_offset_x=0;
		c.paint_offset_y=0;
		c.swappedWithId=-1;
		c.setObject(null);
		c.reset();
	}	
	
	private void initCell(int id)
	{
		Cell c=getCell(id);
		c.grid=this;
		c.id=id;
		// A freshly created cell starts with state -1, a refilled one with state 1.
		c.state=Cell.STATE_UNINIT;
		c.paint_offset_x=0;
		c.paint_offset_y=0;
		c.swappedWithId=-1;
		c.setObject(null);
		c.init();		
	}
	
	public void cellEffect_start(int effect,Cell c)
	{
		c.effectStart(effect);
		cell_effects=true;
	}

	public boolean cellEffect_sample(int effect,Cell c)
	{
		cell_effects=true;
		return c.effectSample(effect);
	}
	
	public void cellEffect_done(int effect,Cell c)
	{
		c.effectDone(effect);
		// Every finished effect leaves the effect parameter at 0.
		c.setEffectParam(0);
	}	
	
	// Perform cell effects given the cause
	public void ceDelete(int id)
	{
		if (getCell(id).effect_state==Cell.EFFECT_NONE)
		{
			cellEffect_start(Cell.EFFECT_DELETE,getCell(id));
		}
	}		
	public void ceDelete(int []ids)
	{
		for (int i=0;i<ids.length;i++)
		{
			Cell c=getCell(ids[i]);
			// Ids outside the grid are skipped.
			if (c!=null)
				ceDelete(c.getId());
		}
	}
	
	private void ceInit(int id)
	{
		initCell(id);
		cellEffect_start(Cell.EFFECT_INIT,getCell(id));
	}
	
	// Perform cell effects given the cause
	public void ceHighlight(int id)
	{
		if (getCell(id).effect_state==Cell.EFFECT_NONE)
		{
			cellEffect_start(Cell.EFFECT_HIGHLIGHT,getCell(id));
		}
	}		
	public void ceHighlight(int []ids)
	{
		for (int i=0;i<ids.length;i++)
		{
			Cell c=getCell(ids[i]);
			if (c!=null)
				ceHighlight(c.getId());
		}
	}	
	
	// Perform cell effects given the cause
	public void ceNew(int id)
	{
		if (getCell(id).effect_state==Cell.EFFECT_NONE)
		{
			newCell(id);
			cellEffect_start(Cell.EFFECT_NEW,getCell(id));
		}
	}		
	public void ceNew(int []ids)
	{
		for (int i=0;i<ids.length;i++)
		{
			Cell c=getCell(ids[i]);
			if (c!=null)
				ceNew(c.getId());
		}
	}
	
	// Perform cell effects given the cause
	public void ceSelect(int id,boolean sel)
	{
		if (getCell(id).effect_state==Cell.EFFECT_NONE)
		{
			select(id,sel);
			cellEffect_start(sel ? Cell.EFFECT_SELECT : Cell.EFFECT_DESELECT,getCell(id));
		}
	}
	public void ceSelect(int []ids,boolean sel)
	{
		for (int i=0;i<ids.length;i++)
		{
			Cell c=getCell(ids[i]);
			if (c!=null)
				ceSelect(c.getId(),sel);
		}
	}	
	
	public void ceCustom(int id,int effect)
	{
		if (getCell(id).effect_state==Cell.EFFECT_NONE)
		{
			cellEffect_start(effect,getCell(id));
		}
	}
	public void ceCustom(int []ids,int effect)
	{
		for (int i=0;i<ids.length;i++)
		{
			Cell c=getCell(ids[i]);
			if (c!=null)
				ceCustom(c.getId(),effect);
		}
	}	

	public void ceSwap(int id1,int id2)
	{
		// The swap happens first, so the swap effect starts on each cell at its new slot.
		if (getCell(id1).effect_state==Cell.EFFECT_NONE && getCell(id2).effect_state==Cell.EFFECT_NONE && id1!=id2)
		{
			swapCells(id1,id2);
			cellEffect_start(Cell.EFFECT_SWAP,getCell(id1));
			cellEffect_start(Cell.EFFECT_SWAP,getCell(id2));
		}
	}		

	// Persist, if you add variables to the grid you must add them here as well!
	public void persist(DataOutputStream dout)throws IOException
	{
		// persist(DataInputStream) reads these back in exactly this order, so both must change
		// together. The static sizes are saved, but number images are not.
		dout.writeInt(HCELLS);
		dout.writeInt(VCELLS);
		dout.writeInt(CELLHEIGHT);
		dout.writeInt(CELLWIDTH);	
		
		dout.writeInt(hover);
		dout.writeInt(gamescore);
		dout.writeInt(NUMIMG_WIDTH);
		dout.writeInt(NUMIMG_HEIGHT);
		dout.writeBoolean(cell_effects);
		dout.writeInt(blockUI);
		
		dout.writeBoolean(setting_drop);
		dout.writeBoolean(setting_topfill);
		
		dout.writeInt(cells.length);
		
		for (int i=0;i<cells.length;i++)
			cells[i].persist(dout);
	}
	
	// Persist, if you add variables to the grid you must add them here as well!
	public void persist(DataInputStream din)throws IOException
	{
		HCELLS=din.readInt();
		VCELLS=din.readInt();
		CELLHEIGHT=din.readInt();
		CELLWIDTH=din.readInt();
		
		hover=din.readInt();
		gamescore=din.readInt();
		NUMIMG_WIDTH=din.readInt();
		NUMIMG_HEIGHT=din.readInt();		
		cell_effects=din.readBoolean();
		// The effects that blocked the UI are not saved, so a loaded grid starts unblocked.
		din.readInt();
		
		setting_drop=din.readBoolean();
		setting_topfill=din.readBoolean();
		
		int count=din.readInt();
		// Cells get grid and id before their own data is read, with no init and no effects
		// started.
		cells = new Cell[count];
		
		for (int i=0;i<count;i++)
		{
			cells[i]=createCell();
			cells[i].grid=this;
			cells[i].id=i;
		}
		
		for (int i=0;i<cells.length;i++)		
			cells[i].persist(din);
	}
	
	public void saveGame()
	{
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		DataOutputStream dout=new DataOutputStream(bout);
		try
		{
			persist(dout);
			// Any failure while saving is dropped without notice.
			App.saveData("game_cache",bout.toByteArray());
		}
		catch (Exception ex)
		{
		}
	}
	
	public boolean loadGame()
	{
		boolean ret=false;
		byte [] data=App.loadData("game_cache");
		if (data!=null)
		{
			ByteArrayInputStream bin=new ByteArrayInputStream(data);
			DataInputStream din=new DataInputStream(bin);
			try
			{
				// A read failure returns false, but fields read before it stay overwritten.
				persist(din);
				ret=true;
			}
			catch (Exception ex)
			{
			}
		}
		return ret;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Drag and drop objects
	//////////////////////////////////////////////////////////////////////////
	public void objMake(Cell [] objs)
	{
		if (objs!=null)
		{
			Cell c;
			int i;
			
			// Every member gets the same array reference.
			for(i=0;i<objs.length;i++)
			{
				c=objs[i];
				if (c!=null)
					c.setObject(objs);
			}
		}
	}
	
	private boolean objIsConnectedTo(Cell me,Cell to,Cell [] done)
	{
		if (me.getObject()==null || me.isEmpty() || to.isEmpty())
			return false;
		
		if (done!=null)
		{
			for (int i=0;i<done.length;i++)
			{
				Cell c=done[i];
				if (c!=null)
				{
					if (c.getId()==me.getId()) 
						return false;
				}
			}
		}
		
		// done is shared through the recursion and sized by the grid, so it holds every cell the
		// walk can visit, also through members of overlapping objects. Each visited cell goes into
		// its first free slot, and a cell already in it ends that branch.
		if (done==null)
			done=new Cell[cells.length];

		// Remember this cell as visited
		for (int i=0;i<done.length;i++)
		{
			Cell c=done[i];
			if (c==null)
			{
				done[i]=me;
				break;
			}
		}		

		
		// Test cell IDs to the right
		Cell cright=getAdjacentCellRight(me.getId());
		if (cright!=null && cright.getId()==to.getId())
			return true;
		else if (cright!=null && idInList(me.getObject(),cright.getId()))
		{
			if (objIsConnectedTo(cright,to,done))
				return true;
		}

		
		// Test cell IDs to the left
		Cell cleft=getAdjacentCellLeft(me.getId());
		if (cleft!=null && cleft.getId()==to.getId())
			return true;
		else if (cleft!=null && idInList(me.getObject(),cleft.getId()))
		{
			if (objIsConnectedTo(cleft,to,done))
				return true;
		}			
			
		
		// Test cell IDs to the top
		Cell ctop=getAdjacentCellTop(me.getId());
		if (ctop!=null && ctop.getId()==to.getId())
			return true;
		else if (ctop!=null && idInList(me.getObject(),ctop.getId()))
		{
			if (objIsConnectedTo(ctop,to,done))
				return true;
		}
		
		// Test cell IDs to the bottom
		Cell cbottom=getAdjacentCellBottom(me.getId());
		if (cbottom!=null && cbottom.getId()==to.getId())
			return true;
		else if (cbottom!=null && idInList(me.getObject(),cbottom.getId()))
		{
			if (objIsConnectedTo(cbottom,to,done))
				return true;
		}
		
		return false;
	}
	
	private void objUpdate(Cell c)
	{
		if (c.isEmpty())
		{
			// If the cell is empty then make the objects tile adhere to this too..
			if (c.getObject()!=null)
			{
				// An emptied cell leaves the object, then updates the other members, so emptied
				// members of one object don't update each other without end.
				Cell [] cls=c.getObject();
				c.setObject(null);
				for (int i=0;i<cls.length;i++)
				{
					if (cls[i]!=null)
					{
						if (cls[i].getId()!=c.getId())
							objUpdate(cls[i]);
					}
				}				
			}
		}
		else if (c.getObject()!=null)
		{
			Cell [] cls=c.getObject();				
			Cell []	clsNew=new Cell[cls.length];
			for (int i=0;i<cls.length;i++)
			{
				if (cls[i]!=null)
				{
					// Members no longer connected to c become null at the same index, and c gets a
					// new array of its own.
					if (c.getId()==cls[i].getId() || objIsConnectedTo(c,cls[i],null))
						clsNew[i]=cls[i];
				}
			}
			c.setObject(clsNew);
		}
	}

	
	///////////////////////////////////////////////////////////
	// Forces you to implement these two
	//////////////////////////////////////////////////////////
	public abstract Cell createCell();
	public abstract void init();
}
