import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EffectTest extends GameTest {
  @Test
  public void a_burstPlaysOutAndIsRemoved() throws Exception {
    toMainMenu();
    newGame();
    board(new int[] {10, 0, 1}, new int[] {11, 0, 1}, new int[] {12, 0, 1});
    long stop = System.currentTimeMillis() + 5000;
    while (PuzzleGameCanvas.activeEffects.size() == 0 && System.currentTimeMillis() < stop) {
      Thread.yield();
    }
    BurstEffect burst = (BurstEffect) PuzzleGameCanvas.activeEffects.elementAt(0);
    assertEquals(3, PuzzleGameCanvas.activeEffects.size());
    while (PuzzleGameCanvas.activeEffects.size() > 0 && System.currentTimeMillis() < stop) {
      Thread.sleep(5);
    }
    assertTrue(burst.finished);
    assertEquals(0, PuzzleGameCanvas.activeEffects.size());
    assertEquals(-1, canvas.grid[12][0]);
  }

  @Test
  public void b_passMovieVisitsSixPositions() throws Exception {
    canvas.levelProgress = 2000;
    waitFor(24);
    int seen = 0;
    long stop = System.currentTimeMillis() + 15000;
    while (PuzzleGameCanvas.state == 24 && System.currentTimeMillis() < stop) {
      if (canvas.passFrame == seen + 1) {
        seen++;
      }
      Thread.sleep(2);
    }
    assertTrue(seen >= 6);
    waitFor(11);
    assertEquals(2, canvas.level);
  }
}
