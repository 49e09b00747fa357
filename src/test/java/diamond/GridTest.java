/*
 * Checks run matching, neighbours, falling and refill, objects, and saving on a 4 by 3 grid where
 * cell i lies in row i / 4 and column i % 4. Each test sets up its board through grid(types).
 */
package diamond;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The grid rules the games rest on, on a plain 4 by 3 grid. */
public class GridTest
{
	static class PlainGrid extends Grid
	{
		public Cell createCell()
		{
			return new Cell();
		}

		public void init()
		{
			initByDimension(4, 3, 10);
		}
	}

	/** A grid whose cells are active with the given types, row by row. */
	static Grid grid(int[] types)
	{
		// Listed cells become active, lose any effect and take a type; cells beyond the array keep
		// the state init gave them.
		Grid g = new PlainGrid();
		g.init();
		for (int i = 0; i < types.length; i++)
		{
			g.getCell(i).state = Cell.STATE_ACTIVE;
			g.getCell(i).clearEffect();
			g.getCell(i).setType(types[i]);
		}
		return g;
	}

	@Test
	public void runsMatchAlongRowsAndColumnsWithoutWrapping()
	{
		// The rows read 1 1 1 2, 2 3 1 2 and 4 3 5 2: column 3 is all type 2, and column 2 holds
		// 1, 1, 5.
		Grid g = grid(new int[] { 1, 1, 1, 2, 2, 3, 1, 2, 4, 3, 5, 2 });
		assertArrayEquals(new int[] { 0, 1, 2 }, g.findMatchHor(1));
		assertArrayEquals(new int[] { 3, 7, 11 }, g.findMatchVer(7));
		// 3 (end of row 0) and 4 (start of row 1) are both type 2 but not neighbours
		assertArrayEquals(new int[0], g.findMatchHor(4));
		// a run of two is returned too; callers set their own minimum
		assertArrayEquals(new int[] { 2, 6 }, g.findMatchVer(6));
	}

	@Test
	public void neighboursStopAtTheEdges()
	{
		Grid g = grid(new int[12]);
		assertNull(g.getAdjacentCellLeft(4));
		assertNull(g.getAdjacentCellRight(3));
		assertNull(g.getAdjacentCellTop(2));
		assertNull(g.getAdjacentCellBottom(9));
		assertNull(g.getAdjacentCellLeft(0));
		assertNull(g.getAdjacentCellRight(11));
		assertFalse(g.areAdjacentCells(3, 4));
		assertTrue(g.areAdjacentCells(5, 9));
		// The cells above 9 come nearest first, 5 then 1; the cells right of 5 are 6 then 7.
		assertArrayEquals(new int[] { 5, 1 }, g.getAdjacentCellsTop(9));
		assertArrayEquals(new int[] { 6, 7 }, g.getAdjacentCellsRight(5));
	}

	@Test
	public void aCellFallsIntoTheEmptyCellBelowAndTheTopRowRefills()
	{
		Grid g = grid(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
		// Column 1 holds types 2, 6, 10 in cells 1, 5, 9; deleting 9 makes 6 and 2 each fall one
		// row.
		g.deleteCell(9);
		g.sample();
		// bottom-up, so the whole column above moves down one row in one pass
		assertEquals(6, g.getCell(9).getType());
		assertEquals(2, g.getCell(5).getType());
		assertTrue(g.getCell(1).isEmpty());
		assertEquals(Cell.EFFECT_DROP, g.getCell(9).getEffectState());
		// The top row refills only on the next sample.
		g.sample();
		assertFalse(g.getCell(1).isEmpty());
		assertEquals(Cell.EFFECT_NEW, g.getCell(1).getEffectState());
	}

	@Test
	public void anObjectListedTopMemberFirstFallsAsAWhole()
	{
		Grid g = grid(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
		// Cells 1 and 5 form a vertical object. Both fall a row together, and the member now in
		// cell 5 shows the drop effect.
		g.objMake(new Cell[] { g.getCell(1), g.getCell(5) });
		g.deleteCell(9);
		g.sample();
		assertEquals(6, g.getCell(9).getType());
		assertEquals(2, g.getCell(5).getType());
		assertEquals(Cell.EFFECT_DROP, g.getCell(5).getEffectState());
	}

	@Test
	public void aSavedGridReadsBackTheSame() throws Exception
	{
		Grid g = grid(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
		g.setScore(77);
		g.deleteCell(6);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		g.persist(new DataOutputStream(bout));

		// HCELLS is static and is set to another width here, so reading back 4 shows that persist
		// takes the width from the stream and restores it for later tests.
		Grid.HCELLS = 9;
		// This grid is never initialised; persist alone builds its cells, ids 0 to 11 included.
		Grid read = new PlainGrid();
		read.persist(new DataInputStream(new ByteArrayInputStream(bout.toByteArray())));
		assertEquals(4, Grid.HCELLS);
		assertEquals(77, read.getScore());
		for (int i = 0; i < 12; i++)
		{
			assertEquals(g.getCell(i).getType(), read.getCell(i).getType());
			assertEquals(g.getCell(i).isEmpty(), read.getCell(i).isEmpty());
			assertEquals(i, read.getCell(i).getId());
		}
	}
}
