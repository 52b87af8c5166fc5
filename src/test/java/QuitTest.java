/*
 * Picking the sixth main menu item ends the MIDlet, after which the emulator holds no context for
 * it.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends GameTest {
  @Test
  public void quitEndsTheMidlet() throws Exception {
    toMainMenu();
    assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
    canvas.titleMenu.selected = 5;
    key(-5);
    assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
  }
}
