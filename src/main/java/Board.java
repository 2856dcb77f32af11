/*
 * Keeps a grid of cells indexed [x][y] with y=0 as the top row; each cell holds a kind from 1 to
 * 5, and 0 marks an emptied cell. clickCell marks and counts the same-kind group at a cell.
 * clearGroup selects or empties that group by flood fill, then settleBoard closes empty columns,
 * lets cells fall into gaps and recomputes hasMatches. clearedCount carries the group size from
 * the recursive fills back to the public methods, which reset it first.
 */
import java.util.Random;

public final class Board {
	private int[][] snapshot;
	private int initialWidth;
	/**
	 * Columns still in play; settleBoard lowers it once for each column it closes, so loops
	 * bounded by width skip the closed columns at the right.
	 */
	private int width;
	private int height;
	private int clearedCount;
	private Cell[][] cells;
	/**
	 * Set true by any hasNeighbourMatch call that finds a pair; only settleBoard sets it back to
	 * false, just before rescanning.
	 */
	public boolean hasMatches = false;

	public Board(final int gridWidth, final int gridHeight) {
		clearedCount = 0;
		final Random rand = new Random();
		this.width = (this.initialWidth = gridWidth);
		this.height = gridHeight;
		this.snapshot = new int[this.width][this.height];
		this.cells = new Cell[this.width][this.height];
		for (int y = 0; y < this.height; ++y) {
			for (int x = 0; x < this.width; ++x) {
				// nextInt() % 5 lies in -4..4, so its absolute value is 0..4 and the kind is 1..5;
				// for example -7 % 5 = -2 gives kind 3.
				final int k = 1 + Math.abs(rand.nextInt() % 5);
				this.cells[x][y] = new Cell(x, y, k);
				this.cells[x][y].deselect();
				this.cells[x][y].unmark();
			}
		}
		this.settleBoard();
	}

	public final Cell getCell(final int x, final int y) {
		return this.cells[x][y];
	}

	private boolean hasNeighbourMatch(final int x, final int y) {
		boolean ret = false;
		final int kind = this.cells[x][y].kind;
		// Kind 0 is an emptied cell, so it never counts as part of a group.
		if (kind != 0) {
			if (y > 0 && this.cells[x][y - 1].kind == kind) {
				ret = true;
			}
			if (y < this.height - 1 && this.cells[x][y + 1].kind == kind) {
				ret = true;
			}
			if (x > 0 && this.cells[x - 1][y].kind == kind) {
				ret = true;
			}
			if (x < this.width - 1 && this.cells[x + 1][y].kind == kind) {
				ret = true;
			}
			if (ret) {
				this.hasMatches = true;
			}
		}
		return ret;
	}

	// With remove set the group is emptied; otherwise it is only selected.
	private void floodClear(final int x, final int y, final int kind,
			final boolean remove) {
		// With remove false, selected serves as the visited mark; with remove true, the kind reset
		// to 0 stops revisits.
		if (x < 0 || x >= this.width || y < 0 || y >= this.height
				|| this.cells[x][y].kind != kind
				|| (this.cells[x][y].selected && !remove)) {
			return;
		}
		this.cells[x][y].select();
		if (remove) {
			this.cells[x][y].kind = 0;
			this.cells[x][y].deselect();
		}
		++this.clearedCount;
		this.floodClear(x + 1, y, kind, remove);
		this.floodClear(x, y + 1, kind, remove);
		this.floodClear(x - 1, y, kind, remove);
		this.floodClear(x, y - 1, kind, remove);
	}

	/**
	 * A snapshot of the kinds is saved before a clearing pass. A cell with no same-kind neighbour
	 * is left untouched and gives 0.
	 */
	public final int clearGroup(final int x, final int y, final boolean remove) {
		this.clearedCount = 0;
		if (this.hasNeighbourMatch(x, y)) {
			final int k = this.cells[x][y].kind;
			if (remove) {
				this.saveSnapshot();
			}
			this.floodClear(x, y, k, remove);
			if (remove) {
				this.settleBoard();
			}
		}
		return this.clearedCount;
	}

	/**
	 * Returns 0 for an already marked cell or one with no same-kind neighbour; otherwise marks the
	 * four-way connected group and returns its size.
	 */
	public final int clickCell(final int x, final int y) {
		if (this.cells[x][y].marked) {
			return 0;
		}
		this.clearedCount = 0;
		if (this.hasNeighbourMatch(x, y)) {
			this.markGroup(x, y, this.cells[x][y].kind);
		}
		return this.clearedCount;
	}

	/**
	 * Marked cells stop the recursion, so each cell is counted once; a group of three cells
	 * returns 3.
	 */
	private void markGroup(final int x, final int y, final int kind) {
		if (x < 0 || x >= this.width || y < 0 || y >= this.height
				|| this.cells[x][y].kind != kind || this.cells[x][y].marked) {
			return;
		}
		this.cells[x][y].mark();
		++this.clearedCount;
		this.markGroup(x + 1, y, kind);
		this.markGroup(x, y + 1, kind);
		this.markGroup(x - 1, y, kind);
		this.markGroup(x, y - 1, kind);
	}

	public final void resetAll() {
		for (int y = 0; y < this.height; ++y) {
			for (int x = 0; x < this.width; ++x) {
				this.cells[x][y].unmark();
			}
		}
	}

	private void saveSnapshot() {
		for (int i = 0; i < this.initialWidth; ++i) {
			for (int j = 0; j < this.height; ++j) {
				this.snapshot[i][j] = this.cells[i][j].kind;
			}
		}
	}

	/**
	 * Moves rows 0..empty-1 down into 1..empty and empties row 0; a column [3,0,2] read from the
	 * top with empty=1 becomes [0,3,2].
	 */
	private void shiftColumnDown(final int x, final int empty) {
		for (int y = empty; y > 0; --y) {
			this.cells[x][y].kind = this.cells[x][y - 1].kind;
			this.cells[x][y].selected = this.cells[x][y - 1].selected;
		}
		this.cells[x][0].kind = 0;
		this.cells[x][0].deselect();
	}

	/**
	 * Moves row y one column left from column onward, then empties the last column within width.
	 */
	private void collapseColumn(final int column, final int y) {
		for (int x = column; x < this.width - 1; ++x) {
			this.cells[x][y].kind = this.cells[x + 1][y].kind;
			this.cells[x][y].selected = this.cells[x + 1][y].selected;
		}
		this.cells[this.width - 1][y].kind = 0;
		this.cells[this.width - 1][y].deselect();
	}

	public final String toString() {
		String str = "------------------------------\n";
		for (int y = 0; y < this.height; ++y) {
			str += "[" + y + "]";
			for (int x = 0; x < this.width; ++x) {
				str += this.cells[x][y].kind;
			}
			str += "\n";
		}
		str += "------------------------------";
		return str;
	}

	private void settleBoard() {
		for (int x = 0; x < this.width; ++x) {
			boolean empty = true;
			for (int y = 0; y < this.height; ++y) {
				if (!this.cells[x][y].isEmpty()) {
					empty = false;
				}
			}
			if (empty) {
				for (int y = 0; y < this.height; ++y) {
					this.collapseColumn(x, y);
				}
				--this.width;
				// Revisits the same index, because the column shifted into it may also be empty.
				--x;
			}
		}
		// Scanning y from top to bottom lets repeated shifts close several gaps: [3,0,0,2] becomes
		// [0,3,0,2] at y=1 and [0,0,3,2] at y=2.
		for (int x = 0; x < this.width; ++x) {
			for (int y = 0; y < this.height; ++y) {
				if (this.cells[x][y].isEmpty()) {
					this.shiftColumnDown(x, y);
				}
				if (this.cells[x][y].selected) {
					this.cells[x][y].deselect();
				}
			}
		}
		this.hasMatches = false;
		// Both loops stop at the first cell with a same-kind neighbour, since hasNeighbourMatch
		// sets hasMatches as a side effect.
		for (int x = 0; x < this.width && !this.hasMatches; ++x) {
			for (int y = this.height - 1; y >= 0 && !this.hasMatches; --y) {
				this.hasNeighbourMatch(x, y);
			}
		}
	}
}
