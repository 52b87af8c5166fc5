/*
 * Checks effects on the one running game. A three-block vertical run gives three bursts that play
 * out and leave the list. Reaching the level target plays the pass movie through six positions
 * before play resumes at level 2. Name order keeps b_ after a_, which leaves the game in play.
 */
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
    waitUntil(() -> PuzzleGameCanvas.activeEffects.size() > 0);
    BurstEffect burst = (BurstEffect) PuzzleGameCanvas.activeEffects.elementAt(0);
    assertEquals(3, PuzzleGameCanvas.activeEffects.size());
    waitUntil(() -> PuzzleGameCanvas.activeEffects.size() == 0);
    assertTrue(burst.finished);
    assertEquals(0, PuzzleGameCanvas.activeEffects.size());
    // The bottom block of the run is gone once its burst has ended.
    assertEquals(-1, canvas.grid[12][0]);
  }

  @Test
  public void b_passMovieVisitsSixPositions() throws Exception {
    canvas.levelProgress = 2000;
    waitFor(24);
    for (int position = 1; position <= 6; position++) {
      int next = position;
      waitUntil(() -> canvas.passFrame >= next);
      assertEquals(24, PuzzleGameCanvas.state);
    }
    waitFor(11);
    assertEquals(2, canvas.level);
  }
}
