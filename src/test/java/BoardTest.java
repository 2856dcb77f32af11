import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {
	/**
	 * Sets every cell of a 9x9 board: a digit in rows (row 0 first) gives that kind; elsewhere,
	 * kinds 1 to 4 lie in a pattern with no same-kind neighbours, so kind 5 is free for groups.
	 */
	static void layout(final Board board, final String... rows) {
		for (int y = 0; y < 9; ++y) {
			for (int x = 0; x < 9; ++x) {
				final char c = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : '.';
				board.getCell(x, y).kind = c == '.' ? (x + 2 * y) % 4 + 1 : c - '0';
			}
		}
	}

	static String[] rows(final Board board) {
		final String[] rows = new String[9];
		for (int y = 0; y < 9; ++y) {
			rows[y] = "";
			for (int x = 0; x < 9; ++x) {
				rows[y] += board.getCell(x, y).kind;
			}
		}
		return rows;
	}

	@Test
	public void marksAndClearsOnlyTheGroup() {
		final Board board = new Board(9, 9);
		layout(board, "", "", "55");
		assertEquals(0, board.clickCell(4, 4));
		assertEquals(2, board.clickCell(0, 2));
		assertEquals(0, board.clickCell(1, 2));	// already counted
		assertTrue(board.getCell(1, 2).marked && !board.getCell(0, 1).marked);
		board.resetAll();
		assertFalse(board.getCell(0, 2).marked);
		assertEquals(2, board.clearGroup(1, 2, true));
		assertEquals(0, board.clearGroup(4, 4, true));	// a lone tile
		assertEquals(0, board.getCell(0, 0).kind);
		assertEquals(1, board.getCell(0, 1).kind);	// old (0,0) fell one row
	}

	@Test
	public void tilesFallIntoEveryGap() {
		final Board board = new Board(9, 9);
		layout(board, "", "", "55", ".5", "55");
		assertEquals(5, board.clearGroup(0, 2, true));
		assertArrayEquals(new String[] { "003412341", "001234123",
				"103412341", "321234123", "343412341", "341234123",
				"123412341", "341234123", "123412341" }, rows(board));
	}

	@Test
	public void emptyColumnsCloseToTheLeft() {
		final Board board = new Board(9, 9);
		layout(board, "...55", "...55", "...55", "...55", "...55", "...55",
				"...55", "...55", "...55");
		assertEquals(18, board.clearGroup(3, 3, true));
		assertArrayEquals(new String[] { "123234100", "341412300",
				"123234100", "341412300", "123234100", "341412300",
				"123234100", "341412300", "123234100" }, rows(board));
	}

	@Test
	public void hasMatchesLooksAtEveryRowAfterAClear() {
		final Board board = new Board(9, 9);
		layout(board, "55", "", "", "", "....5", "....5");
		board.clearGroup(4, 4, true);
		assertTrue(board.hasMatches);	// only the pair in row 0 is left
		board.clearGroup(0, 0, true);
		assertFalse(board.hasMatches);
	}
}
