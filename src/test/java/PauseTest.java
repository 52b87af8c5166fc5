/*
 * Walks the pause menu and saving on the shared game, in name order. Continue without a save
 * starts a fresh game, b_ saves a known state and reads the record store, and c_ loads it back
 * through Continue. The last two check that the music stops on pause and comes back only on
 * resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameTest {
  /**
   * Filled by b_ and compared by c_, so c_ needs b_ to run first.
   */
  static int[] record;

  static boolean musicOn() {
    return canvas.bgMusic.player != null && canvas.bgMusic.player.getState() == Player.STARTED;
  }

  @Test
  public void a_continueWithNoSaveStartsANewGame() throws Exception {
    toMainMenu();
    key(-5, -2, -5);
    assertEquals(25, PuzzleGameCanvas.state);
    assertFalse(canvas.resumed);
    // A new game fills rows 7 to 12, so row 6 is still empty.
    assertEquals(-1, canvas.grid[6][0]);
    assertTrue(canvas.grid[7][0] >= 0);
    waitFor(11);
  }

  @Test
  public void b_pauseMenuResumesSavesAndLeaves() throws Exception {
    key(-7);
    assertEquals(18, PuzzleGameCanvas.state);
    key(-5);
    assertEquals(11, PuzzleGameCanvas.state);
    canvas.level = 3;
    canvas.score = 1234;
    canvas.safetyLeft = 1;
    canvas.dropInterval = 7;
    board(new int[] {12, 0, 1}, new int[] {12, 1, 2}, new int[] {11, 0, 3});
    // -7 opens the pause menu, and its second item saves the game.
    key(-7, -2, -5);
    assertEquals(20, PuzzleGameCanvas.state);
    RecordStore store = RecordStore.openRecordStore("OneLove", false);
    byte[] bytes = store.getRecord(1);
    store.closeRecordStore();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
    // The record is all ints: drop interval, level, score, scroll offset and safeties left, then
    // the 13 by 8 grid row by row, so row 11 column 0 sits at 5 + 11 * 8 = 93.
    record = new int[bytes.length / 4];
    for (int i = 0; i < record.length; i++) {
      record[i] = in.readInt();
    }
    assertEquals(5 + 13 * 8, record.length);
    assertEquals(7, record[0]);
    assertEquals(3, record[1]);
    assertEquals(1234, record[2]);
    assertEquals(1, record[4]);
    assertEquals(3, record[5 + 11 * 8]);
    waitFor(11);
    key(-7, -2, -2, -2, -5);
    waitFor(102);
  }

  @Test
  public void c_continueRestoresTheSavedGame() throws Exception {
    key(-5, -2, -5);
    assertEquals(25, PuzzleGameCanvas.state);
    assertEquals(record[0], canvas.dropInterval);
    assertEquals(record[1], canvas.level);
    assertEquals(record[2], canvas.score);
    assertEquals(record[3], canvas.scrollOffset);
    assertEquals(record[4], canvas.safetyLeft);
    for (int i = 0; i < 13 * 8; i++) {
      assertEquals(record[5 + i], canvas.grid[i / 8][i % 8]);
    }
    waitFor(11);
  }

  @Test
  public void d_pauseAndResumeBringTheMusicBack() throws Exception {
    key(-6);
    assertEquals(22, PuzzleGameCanvas.state);
    assertFalse(musicOn());
    key(-6);
    assertEquals(11, PuzzleGameCanvas.state);
    assertTrue(musicOn());
    // Hiding the canvas pauses the game and drops the music player, which resume builds again.
    canvas.hideNotify();
    assertEquals(22, PuzzleGameCanvas.state);
    assertNull(canvas.bgMusic);
    key(-6);
    assertEquals(11, PuzzleGameCanvas.state);
    assertTrue(musicOn());
  }

  @Test
  public void e_pauseMenuSoundTakesEffectOnResume() throws Exception {
    key(-7, -2, -2, -5);
    assertTrue(PuzzleGameCanvas.soundMuted);
    key(-6);
    assertEquals(11, PuzzleGameCanvas.state);
    assertFalse(musicOn());
    // Turning sound back on in the menu does not start the music until play resumes.
    key(-7, -2, -2, -5);
    assertFalse(PuzzleGameCanvas.soundMuted);
    assertFalse(musicOn());
    key(-6);
    assertTrue(musicOn());
  }
}
