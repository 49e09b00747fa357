/*
 * Base grid cell that holds an id, a type and an active or empty state, plus the state of the
 * cell's current effect. A cell knows nothing of its own position. Every position query passes its
 * id to the owning Grid, so the grid field must be set before any of those calls. Subclasses
 * override paint, init, reset and the effect hooks. The persist pair writes and reads the cell's
 * fields as a fixed sequence of primitives.
 */
package diamond;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Superclass for grid element.
 * Implements common methods to all grid elements like isEmpty etc.
 *
 */
public class Cell {
	public static final int EFFECT_NONE = 0;
	public static final int EFFECT_DELETE = 1;
	public static final int EFFECT_INIT = 2;
	public static final int EFFECT_NEW = 3;
	public static final int EFFECT_SELECT = 4;
	public static final int EFFECT_DESELECT = 5;
	public static final int EFFECT_DROP = 6;
	public static final int EFFECT_SWAP = 7;
	public static final int EFFECT_HIGHLIGHT = 8;
	/**
	 * Marks the first custom effect id, leaving the range below it for the shared effects above.
	 */
	public static final int EFFECT_CUSTOM = 100;	// Implemented particular effects

	public static final int STATE_UNINIT = -1;
	public static final int STATE_EMPTY = 0;
	public static final int STATE_ACTIVE = 1;


	protected int id;
	protected int type;
	protected int effect_state = EFFECT_NONE;

	protected int state;
	protected int paint_offset_x;
	protected int paint_offset_y;
	protected boolean selected;				// Mark cell selected for moving etc
	protected Grid grid;
	protected int swappedWithId;
	protected int effect_param;				// temporal parameter, only during effect
	/**
	 * Not included in persist, so a saved and restored cell never carries it.
	 */
	private Cell [] obj = null;

	public void paint(Graphics g) {

	}

	public void init() {
		
	}
	
	public void reset() {

	}

	/**
	 * Start effect execution
	 * @param effect_id
	 */
	public void effectStart(int effect_id) {
		// An effect runs from effectStart through repeated effectSample calls to effectDone, which
		// resets the state so that inEffect becomes false again.
		effect_state = effect_id;
	}

	/**
	 * Check effect process by sample
	 * @param effect_id
	 * @return always true in the base class
	 */
	public boolean effectSample(int effect_id) {
		// The base class has no animation, so it reports the effect as finished on the first
		// sample.
		return true;
	}

	/**
	 * Stop effect process
	 * @param effect_id
	 */
	public void effectDone(int effect_id) {
		effect_state = EFFECT_NONE;
	}

	/**
	 * Check if we have effect active
	 * @return true if we have activated effect running
	 */
	public boolean inEffect() {
		if (effect_state != EFFECT_NONE) return true;
		return false;
	}

	/**
	 * Return current effect parameter
	 * @return current effect parameter
	 */
	public int getEffectParam() {
		return effect_param;
	}

	/**
	 * Set temporal effect parameter, used on effect run
	 * @param param
	 */
	public void setEffectParam(int param) {
		effect_param = param;
	}

	public int getId() {
		return id;
	}

	public int getEffectState() {
		return effect_state;
	}

	public void clearEffect() {
		effect_state = EFFECT_NONE;
	}

	public int getLastSwap() {
		return swappedWithId;
	}

	public int getState() {
		return state;
	}

	public boolean isEmpty() {
		return (state == STATE_EMPTY);
	}

	public void setEmpty() {
		state = STATE_EMPTY;
	}

	public int getCenterX() {
		// Half the cell width is added to the left edge; for example, a width of 20 gives 20 >> 1
		// = 10, so a cell whose left edge is at 40 has its center at 50.
		return grid.getCellLeft(id) + (Grid.CELLWIDTH >> 1);
	}

	public int getCenterY() {
		return grid.getCellTop(id) + (Grid.CELLHEIGHT >> 1);
	}

	public int getLeft() {
		return grid.getCellLeft(id);
	}

	public int getTop() {
		return grid.getCellTop(id);
	}
	
	public int getBottom() {
		return grid.getCellBottom(id);
	}
	
	public int getRight() {
		return grid.getCellRight(id);
	}
	
	public int getWidth() {
		return Grid.CELLWIDTH;
	}
	
	public int getHeight(){
		return Grid.CELLHEIGHT;
	}

	public int getType() {
		return type;
	}

	public int getGridX() {
		return grid.getCellGridX(id);
	}

	public int getGridY() {
		return grid.getCellGridY(id);
	}

	public void setType(int type) {
		this.type = type;
	}

	public void select(boolean flag) {
		selected = flag;
	}


	public boolean isSelected() {
		return selected;
	}

	/**
	 * Check if this and currect cell is active and match:
	 * types are equal.
	 * @param cl cell which we compare
	 * @return true if both cells are active and of the same type
	 */
	public boolean isMatch(Cell cl) {
		// An empty or uninitialised cell never matches, even when its type equals the other
		// cell's.
		if (state == STATE_ACTIVE && cl.getState() == STATE_ACTIVE) {
			if (getType() == cl.getType()) return true;
		}
		return false;
	}

	/**
	 * The write order is the on-stream format, and the reading persist must consume fields in
	 * exactly this order.
	 */
	public void persist(DataOutputStream dout) throws IOException {
		dout.writeInt(type);
		dout.writeInt(id);
		dout.writeInt(effect_state);
		dout.writeInt(state);
		dout.writeInt(paint_offset_x);
		dout.writeInt(paint_offset_y);
		dout.writeBoolean(selected);
		dout.writeInt(swappedWithId);
		dout.writeInt(effect_param);
	}

	/**
	 * Reads the fields back in the same order persist(DataOutputStream) wrote them; any mismatch
	 * silently shifts every later field.
	 */
	public void persist(DataInputStream din) throws IOException {
		type = din.readInt();
		id = din.readInt();
		effect_state = din.readInt();
		state = din.readInt();
		paint_offset_x = din.readInt();
		paint_offset_y = din.readInt();
		selected = din.readBoolean();
		swappedWithId = din.readInt();
		effect_param = din.readInt();
	}

	public Cell[] getObject() {
		return obj;
	}

	public void setObject(Cell[] cell ) {
		// A null or zero-length array is stored as null, so getObject never returns an empty
		// array.
		if (cell == null || cell.length == 0) {
			obj = null;
		} else {
			obj = cell;
		}
	}
	
}
