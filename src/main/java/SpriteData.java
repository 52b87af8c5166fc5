import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet's frame table: a frame count, then each frame's x, y, width and height in the
 * sheet, all as shorts.
 */
public final class SpriteData {
  public int count;
  private short[] frames;

  public static SpriteData load(String resource) {
    SpriteData data = new SpriteData();
    try {
      DataInputStream dataIn = new DataInputStream(SpriteData.class.getResourceAsStream(resource));
      data.count = dataIn.readShort();
      data.frames = new short[data.count * 4];
      for (int i = 0; i < data.frames.length; i++) {
        data.frames[i] = dataIn.readShort();
      }
      dataIn.close();
    } catch (Exception ex) {
      System.out.println(new StringBuffer("fileName ").append(resource).toString());
    }
    return data;
  }

  /**
   * Draws one frame centred on (x, y), taken rowY pixels lower in the sheet than the table says.
   */
  public void draw(Graphics g, Image sheet, int frame, int x, int y, int rowY) {
    if (sheet != null && frame < count) {
      int i = frame * 4;
      g.drawRegion(sheet, frames[i], frames[i + 1] + rowY, frames[i + 2], frames[i + 3], 0, x, y,
          Graphics.HCENTER | Graphics.VCENTER);
    }
  }
}
