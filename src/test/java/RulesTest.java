/*
 * Lays runs of set sizes and shapes on the shared game and checks the points each one scores.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest extends GameTest {
  /** The points that the run loop scores for the cells, set over a two-row checker floor. */
  static int pointsFor(int[]... cells) throws InterruptedException {
    // The score starts at 0, so the result is this combo's points alone; the sleep lets the board
    // settle before the next call lays a new one.
    canvas.score = 0;
    canvas.scrollOffset = 0;
    PlayTest.checkerBoard(12);
    for (int[] cell : cells) {
      canvas.grid[cell[0]][cell[1]] = cell[2];
    }
    waitUntil(() -> canvas.score > 0 && PuzzleGameCanvas.activeEffects.size() == 0);
    Thread.sleep(200);
    return canvas.score;
  }

  static int[][] across(int row, int length, int color) {
    int[][] cells = new int[length][];
    for (int i = 0; i < length; i++) {
      cells[i] = new int[] {row, i, color};
    }
    return cells;
  }

  @Test
  public void scoreFollowsComboSizeAndCountsEachBlockOnce() throws Exception {
    toMainMenu();
    newGame();
    canvas.level = 6;
    assertEquals(300, pointsFor(new int[] {9, 0, 3}, new int[] {10, 0, 3}, new int[] {11, 0, 3}));
    assertEquals(400, pointsFor(new int[] {8, 0, 3}, new int[] {9, 0, 3}, new int[] {10, 0, 3},
        new int[] {11, 0, 3}));
    // A column and a row that share their corner cell are five blocks, not six, so they score 750,
    // like five in a row.
    assertEquals(750, pointsFor(new int[] {9, 0, 3}, new int[] {10, 0, 3}, new int[] {11, 0, 3},
        new int[] {11, 1, 3}, new int[] {11, 2, 3}));
    // Per block that is 100 for three or four, 150 for five, 200 for seven and 300 for twelve,
    // where two runs of six in one combo count together.
    assertEquals(750, pointsFor(across(11, 5, 2)));
    assertEquals(1400, pointsFor(across(11, 7, 2)));
    int[][] twelve = new int[12][];
    System.arraycopy(across(11, 6, 2), 0, twelve, 0, 6);
    System.arraycopy(across(10, 6, 3), 0, twelve, 6, 6);
    assertEquals(3600, pointsFor(twelve));
  }
}
