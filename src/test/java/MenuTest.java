/*
 * Exercises the main menu: wrap-around moves, opening and leaving Continue, the scrolling Help
 * text, the default score table and the sound toggle. The tests share the running game in no fixed
 * order, so each starts from the main menu and ends back on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends GameTest {
  @Before
  public void mainMenu() throws Exception {
    if (PuzzleGameCanvas.state != 102) {
      toMainMenu();
    }
    canvas.titleMenu.selected = 0;
  }

  @Test
  public void titleMenuMovesAndSelects() throws Exception {
    // Up from the first of the six items wraps to the last; 56 is the 8 key, which moves down, so
    // two presses go 5, 0, 1.
    key(-1);
    assertEquals(5, canvas.titleMenu.selectedIndex());
    key(56, 56);
    assertEquals(1, canvas.titleMenu.selectedIndex());
    key(-1, -5);
    assertEquals(106, PuzzleGameCanvas.state);
    key(-6);
    assertEquals(102, PuzzleGameCanvas.state);
  }

  @Test
  public void helpScrollsBothWaysAndReturns() throws Exception {
    canvas.titleMenu.selected = 3;
    key(-5);
    assertEquals(103, PuzzleGameCanvas.state);
    Menu text = canvas.scrollMenu;
    int end = text.scrollMax - text.visibleCount;
    assertTrue(end > 0);
    // The text scrolls on its own to its last full screen, scrollMax minus visibleCount, and stays
    // there; up sends it back to the top.
    waitUntil(() -> text.scrollPos == end);
    Thread.sleep(500);
    assertEquals(end, text.scrollPos);
    key(-1);
    waitUntil(() -> text.scrollPos == 0);
    assertEquals(0, text.scrollPos);
    key(-6);
    assertEquals(102, PuzzleGameCanvas.state);
  }

  @Test
  public void highScoresShowTheDefaultTable() throws Exception {
    canvas.titleMenu.selected = 1;
    key(-5);
    assertEquals(21, PuzzleGameCanvas.state);
    assertEquals(-1, canvas.newRank);
    assertEquals(1000, PuzzleGameCanvas.highScores[4]);
    assertEquals("AAA", PuzzleGameCanvas.highScoreNames[0]);
    key(-5);
    waitFor(102);
  }

  @Test
  public void soundItemStopsAndStartsTheMusicAtOnce() throws Exception {
    canvas.titleMenu.selected = 2;
    key(-5);
    assertTrue(PuzzleGameCanvas.soundMuted);
    assertTrue(canvas.bgMusic.player.getState() != Player.STARTED);
    key(-5);
    assertEquals(Player.STARTED, canvas.bgMusic.player.getState());
  }
}
