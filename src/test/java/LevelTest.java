/*
 * Checks level clears on the shared game. Reaching the target empties the board into bursts, plays
 * the pass movie and starts the next level with its progress reset and a drop interval one lower.
 * After level 5 the game waits in state 27 for a choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameTest {
  /** Sets the level and reaches its target; the game goes through the pass movie. */
  static void clearLevel(int level, int target) throws InterruptedException {
    canvas.level = level;
    canvas.levelProgress = target;
    waitFor(24);
  }

  @Test
  public void a_levelClearBurstsEveryBlockAndLeadsOn() throws Exception {
    toMainMenu();
    newGame();
    canvas.levelProgress = 2000;
    waitFor(19);
    for (int[] row : canvas.grid) {
      for (int cell : row) {
        assertEquals(-1, cell);
      }
    }
    assertTrue(PuzzleGameCanvas.activeEffects.size() > 0);
    waitFor(24);
    waitFor(11);
    assertEquals(2, canvas.level);
    assertEquals(0, canvas.levelProgress);
    clearLevel(5, 48000);
    // In state 27 one soft key shows the high scores and the other goes on to level 6.
    waitFor(27);
    key(-6);
    assertEquals(21, PuzzleGameCanvas.state);
    key(-5);
    waitFor(102);
  }

  @Test
  public void b_eachLevelRisesFaster() throws Exception {
    newGame();
    int speed = canvas.dropInterval;
    clearLevel(1, 2000);
    waitFor(11);
    assertEquals(speed - 1, canvas.dropInterval);
    clearLevel(5, 48000);
    waitFor(27);
    key(-7);
    waitFor(11);
    assertEquals(6, canvas.level);
    assertEquals(2, canvas.dropInterval);
  }
}
