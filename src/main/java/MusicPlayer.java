import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The background music. It plays only while sound is on, and where the host cannot play the game
 * goes on silently.
 */
public final class MusicPlayer {
  Player player;
  private String resource;
  private String contentType;

  public MusicPlayer(String resource, String contentType) {
    this.resource = resource;
    this.contentType = contentType;
  }

  public void play(boolean loop) {
    if (PuzzleGameCanvas.soundMuted) {
      return;
    }
    try {
      if (player == null) {
        player = Manager.createPlayer(getClass().getResourceAsStream(resource), contentType);
        player.realize();
      }
      if (player.getState() != Player.STARTED) {
        player.setLoopCount(loop ? -1 : 1);
        player.start();
      }
    } catch (Exception ex) {
      release();
    }
  }

  public void pause() {
    try {
      if (player != null) {
        player.stop();
      }
    } catch (Exception ex) {
      release();
    }
  }

  public void release() {
    if (player != null) {
      player.close();
      player = null;
    }
  }
}
