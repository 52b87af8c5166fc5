import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite that plays its frames over and over; finished is true on the draw that shows the last.
 */
public final class SpriteAnimation {
  public boolean finished;
  private Image image;
  private SpriteData data;
  private int frame;

  public SpriteAnimation(String imageResource, String dataResource) {
    image = PuzzleGameCanvas.loadImage(imageResource);
    data = SpriteData.load(dataResource);
  }

  public void draw(Graphics g, int x, int y) {
    if (finished) {
      frame = 0;
    }
    data.draw(g, image, frame, x, y, 0);
    frame++;
    finished = frame >= data.count;
  }
}
