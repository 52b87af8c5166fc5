/*
 * Follows the launch: the game holds in state 100 for at least three seconds before the sound
 * prompt. Fire there starts the music, and the other soft key mutes it and stops the playing
 * track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest extends GameTest {
  @Test
  public void a_logosLeadToTheSoundPrompt() throws Exception {
    assertEquals(100, PuzzleGameCanvas.state);
    Thread.sleep(3000);
    assertEquals(100, PuzzleGameCanvas.state);
    waitFor(28);
  }

  @Test
  public void b_soundPromptStartsOrMutesTheMusic() throws Exception {
    waitFor(28);
    key(-5);
    waitFor(101);
    assertEquals(Player.STARTED, canvas.bgMusic.player.getState());
    // Setting the state puts the prompt back up without a restart.
    PuzzleGameCanvas.state = 28;
    key(-6);
    assertTrue(PuzzleGameCanvas.soundMuted);
    assertTrue(canvas.bgMusic.player.getState() != Player.STARTED);
    key(-5);
    waitFor(102);
  }
}
