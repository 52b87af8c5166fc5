/*
 * Drives the game by taps alone. On a menu the first tap on an item highlights it and a second tap
 * selects it, two taps on cells swap them, taps above the grid choose its top row, and the bottom
 * corners act as the soft keys.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TouchTest extends GameTest {
  static void tap(int x, int y) {
    canvas.pointerPressed(x, y);
  }

  @Test
  public void tapsChooseMenuItemsSwapCellsAndActAsSoftKeys() throws Exception {
    waitFor(28);
    tap(230, 310);
    waitFor(101);
    tap(120, 160);
    waitFor(102);
    tap(100, 55);
    assertEquals(102, PuzzleGameCanvas.state);
    tap(100, 55);
    assertEquals(106, PuzzleGameCanvas.state);
    tap(100, 125);
    assertEquals(1, canvas.continueMenu.selectedIndex());
    tap(100, 105);
    assertEquals(106, PuzzleGameCanvas.state);
    tap(100, 105);
    waitFor(11);
    PlayTest.checkerBoard(11);
    canvas.grid[10][0] = 2;
    canvas.grid[10][1] = 3;
    tap(15, 280);
    tap(15, 280);
    assertEquals(11, PuzzleGameCanvas.state);
    Thread.sleep(300);
    assertEquals(3, canvas.grid[10][0]);
    assertEquals(2, canvas.grid[10][1]);
    // Taps above the grid pick its top row, for a safety and for the cursor.
    key(48);
    canvas.grid[0][3] = 1;
    tap(100, 100);
    tap(100, 20);
    tap(100, 20);
    assertEquals(11, PuzzleGameCanvas.state);
    assertEquals(-1, canvas.grid[0][3]);
    tap(100, 10);
    // A tap above the grid puts the cursor on the top row, at y 55.
    assertEquals(55, canvas.cursorY);
    tap(5, 310);
    assertEquals(22, PuzzleGameCanvas.state);
    tap(5, 310);
    assertEquals(11, PuzzleGameCanvas.state);
    tap(235, 310);
    assertEquals(18, PuzzleGameCanvas.state);
  }
}
