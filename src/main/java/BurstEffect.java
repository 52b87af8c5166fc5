import javax.microedition.lcdui.Graphics;

/**
 * One block bursting: the smoke frames play once in the row of the block's colour.
 */
public final class BurstEffect {
  public boolean finished;
  private PuzzleGameCanvas canvas;
  private int x;
  private int y;
  private int color;
  private int frame;

  public BurstEffect(PuzzleGameCanvas canvas, int x, int y, int color) {
    this.canvas = canvas;
    this.x = x;
    this.y = y;
    this.color = color;
  }

  /**
   * Draws the next frame centred on (x + dx, y + dy); the last frame sets finished.
   */
  public void draw(Graphics g, int dx, int dy) {
    if (finished) {
      return;
    }
    SpriteData data = canvas.smokeData;
    data.draw(g, canvas.smokeImage, frame, x + dx, y + dy, color * 22);
    frame++;
    finished = frame >= data.count;
  }
}
