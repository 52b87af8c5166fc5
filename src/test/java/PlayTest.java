/*
 * Checks core play on the shared game in name order. It covers the seeded opening board, a swap
 * that clears a run and lets a block fall, a row rising from below, and the safety that clears a
 * row for no points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTest {
  /** Rows from top to 12 in two alternating colours: no run anywhere. */
  static void checkerBoard(int top) {
    board();
    for (int row = top; row < 13; row++) {
      for (int col = 0; col < 8; col++) {
        canvas.grid[row][col] = (row + col) % 2;
      }
    }
  }

  @Test
  public void a_newGameFillsRowsSevenToTwelveWithOneGap() throws Exception {
    toMainMenu();
    PuzzleGameCanvas.random = new Random(7);
    key(-5, -5);
    assertEquals(25, PuzzleGameCanvas.state);
    int[][] grid = canvas.grid;
    int gaps = 0;
    for (int col = 0; col < 8; col++) {
      for (int row = 0; row < 13; row++) {
        // Rows 0 to 6 are empty and rows 7 to 12 are full, except that the bottom row may hold the
        // gap.
        assertEquals(row < 7 || grid[12][col] == -1, grid[row][col] == -1);
        // No run of three that play would find: down anywhere, across above the bottom row.
        if (row < 11 && grid[row][col] != -1) {
          assertTrue(grid[row][col] != grid[row + 1][col] || grid[row][col] != grid[row + 2][col]);
        }
        if (row < 12 && col < 6 && grid[row][col] != -1) {
          assertTrue(grid[row][col] != grid[row][col + 1] || grid[row][col] != grid[row][col + 2]);
        }
      }
      if (grid[12][col] == -1) {
        gaps++;
        assertTrue(col >= 1 && col <= 6);
      }
    }
    assertEquals(1, gaps);
    waitFor(11);
  }

  @Test
  public void b_swapClearsARunAndBlocksFallAndRowsRise() throws Exception {
    canvas.scrollOffset = 0;
    checkerBoard(11);
    // Swapping the first two cells of row 10 turns 2, 3, 2, 2 into 3, 2, 2, 2. That is a run of
    // three worth 300, and the 4 above the middle of the run then falls into row 10.
    canvas.grid[10] = new int[] {2, 3, 2, 2, -1, -1, -1, -1};
    canvas.grid[9][2] = 4;
    key(-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -5);
    waitUntil(() -> canvas.score > 0);
    assertEquals(300, canvas.score);
    assertEquals(300, canvas.levelProgress);
    waitUntil(() -> PuzzleGameCanvas.activeEffects.size() == 0);
    Thread.sleep(300);
    assertEquals(3, canvas.grid[10][0]);
    assertEquals(4, canvas.grid[10][2]);
    assertEquals(-1, canvas.grid[9][2]);
    int[] bottom = canvas.grid[12];
    int cursorY = canvas.cursorY;
    // A scroll offset of 21 brings the next rise soon: the bottom row moves up as the same array,
    // and cursorY drops by 22.
    canvas.scrollOffset = 21;
    waitUntil(() -> canvas.grid[11] == bottom);
    assertTrue(canvas.grid[11] == bottom);
    assertEquals(cursorY - 22, canvas.cursorY);
    for (int cell : canvas.grid[12]) {
      assertTrue(cell >= 0 && cell < 5);
    }
  }

  @Test
  public void c_safetyClearsARowWithoutPointsTwice() throws Exception {
    checkerBoard(7);
    canvas.score = 0;
    // 48 is the 0 key, which opens the safety choice; the cursor keys pick row 7 and fire clears
    // it.
    key(48);
    assertEquals(23, PuzzleGameCanvas.state);
    key(-2, -1, -5);
    assertEquals(11, PuzzleGameCanvas.state);
    for (int cell : canvas.grid[7]) {
      assertEquals(-1, cell);
    }
    assertEquals(1, canvas.safetyLeft);
    key(48, -5);
    assertEquals(0, canvas.safetyLeft);
    key(48);
    assertEquals(11, PuzzleGameCanvas.state);
    Thread.sleep(500);
    assertEquals(0, canvas.score);
  }
}
