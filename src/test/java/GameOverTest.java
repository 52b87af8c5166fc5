/*
 * Plays a game to its end and checks the high-score table. A score that ranks gets a name typed in
 * and saved to the record store, while cancelling the entry on a later visit saves nothing. Tests
 * run in name order on the one running game, so b_ sees the table that a_ left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest extends GameTest {
  /** The table saved in "RLS": five scores, then five names. */
  static Object[] savedTable() throws Exception {
    RecordStore store = RecordStore.openRecordStore("RLS", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    int[] scores = new int[5];
    String[] names = new String[5];
    for (int i = 0; i < 5; i++) {
      scores[i] = in.readInt();
    }
    for (int i = 0; i < 5; i++) {
      names[i] = in.readUTF();
    }
    return new Object[] {scores, names};
  }

  @Test
  public void a_gameOverTakesANameForANewHighScore() throws Exception {
    toMainMenu();
    newGame();
    canvas.score = 4500;
    board();
    // A column of alternating colours from row 0 to 12 fills the board to the top without a run,
    // so nothing clears and the game ends.
    for (int row = 0; row < 13; row++) {
      canvas.grid[row][3] = row % 2;
    }
    waitFor(108);
    waitFor(21);
    for (int[] row : canvas.grid) {
      for (int cell : row) {
        assertEquals(6, cell);
      }
    }
    assertTrue(canvas.enteringName);
    assertEquals(1, canvas.newRank);
    // The first letter steps on to B, the second goes two steps back round to Y, and the cursor
    // ends on the second letter.
    key(-2, -4, -1, -1, -4, -4, -3);
    assertEquals(1, canvas.nameCursor);
    key(-5);
    Object[] table = savedTable();
    // 4500 lands below 5000 and above 4000, so 1000 drops off the end.
    assertArrayEquals(new int[] {5000, 4500, 4000, 3000, 2000}, (int[]) table[0]);
    assertArrayEquals(new String[] {"AAA", "BYA", "AAA", "AAA", "AAA"}, (String[]) table[1]);
    waitFor(102);
  }

  @Test
  public void b_topScoreGoesFirstAndCancelSavesNothing() throws Exception {
    canvas.score = 6000;
    canvas.titleMenu.selected = 1;
    key(-5);
    assertEquals(21, PuzzleGameCanvas.state);
    assertEquals(0, canvas.newRank);
    assertArrayEquals(new int[] {6000, 5000, 4500, 4000, 3000}, PuzzleGameCanvas.highScores);
    assertEquals("BYA", PuzzleGameCanvas.highScoreNames[2]);
    key(-6);
    assertFalse(canvas.enteringName);
    waitFor(102);
    assertArrayEquals(new int[] {5000, 4500, 4000, 3000, 2000}, (int[]) savedTable()[0]);
  }
}
