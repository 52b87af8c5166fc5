import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;

/**
 * Starts the game once per test JVM as the host does, and drives it through the canvas.
 */
public abstract class GameTest {
  static PuzzleGameCanvas canvas;

  @BeforeClass
  public static void startGame() throws Exception {
    if (canvas != null) {
      return;
    }
    org.microemu.app.Headless.main(
        new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
    long end = System.currentTimeMillis() + 10000;
    while (canvas == null && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      if (GameMidlet.instance != null) {
        canvas = (PuzzleGameCanvas) Display.getDisplay(GameMidlet.instance).getCurrent();
      }
    }
  }

  /** Waits up to ten seconds for the condition. */
  static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(2);
    }
  }

  static void waitFor(int state) throws InterruptedException {
    waitUntil(() -> PuzzleGameCanvas.state == state);
    assertEquals(state, PuzzleGameCanvas.state);
  }

  /** From the sound prompt (fire turns the music on) through the title screen to the main menu. */
  static void toMainMenu() throws InterruptedException {
    waitFor(28);
    key(-5);
    waitFor(101);
    key(-5);
    waitFor(102);
  }

  /** Start, New game, then the banner fades into play. */
  static void newGame() throws InterruptedException {
    key(-5, -5);
    waitFor(11);
  }

  /** A board of empty cells with the given cells set: {row, column, value} each. */
  static void board(int[]... cells) {
    int[][] grid = new int[13][8];
    for (int[] row : grid) {
      java.util.Arrays.fill(row, -1);
    }
    for (int[] cell : cells) {
      grid[cell[0]][cell[1]] = cell[2];
    }
    canvas.grid = grid;
  }

  static void key(int... codes) {
    for (int code : codes) {
      canvas.keyPressed(code);
      canvas.keyReleased(code);
    }
  }
}
