import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: it shows the one game canvas.
 */
public final class GameMidlet extends MIDlet {
  public static GameMidlet instance;
  private PuzzleGameCanvas canvas;

  protected void startApp() {
    instance = this;
    if (canvas == null) {
      canvas = new PuzzleGameCanvas();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  /**
   * Called from both Quit items: ends the running MIDlet.
   */
  static void exit() {
    instance.notifyDestroyed();
  }
}
