import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu's selection, and the scrolling text of the Help and About screens. The canvas draws the
 * image menus itself; a confirm key reports the selected item to it.
 */
public final class Menu {
  public static PuzzleGameCanvas canvas;

  public int selected;
  /** Up and down go round from the last item to the first and back. */
  public boolean wrap = true;
  /** The text starts over from its first line once its last line is drawn. */
  public boolean loop = true;
  /** The y of the first text line. */
  public int topOffset;
  public int scrollPos;
  public int scrollTick;
  public int scrollDelay = 4;
  public int scrollMax;
  public int visibleCount;

  private int itemCount;
  private int step;
  private String[] lines;
  private int textX;
  private int lineGap;

  public Menu(Image[] images, int x, int y, int count, int step) {
    this.itemCount = count;
    this.step = step;
    topOffset = y;
  }

  /**
   * The text: lineGap is added to the font height between lines, which start at x; visibleCount
   * lines show at once.
   */
  public Menu(Image[] images, String[] lines, int lineGap, int x, int visibleCount, int step,
      int width) {
    this(images, x, 0, lines.length, step);
    this.lines = lines;
    this.lineGap = lineGap;
    this.textX = x;
    this.visibleCount = visibleCount;
    scrollMax = lines.length;
  }

  /**
   * A menu opens on its first item.
   */
  public void load() {
    selected = 0;
  }

  /**
   * No item of the new title menu is tapped yet, so its first tap only highlights.
   */
  public void layout() {
    PuzzleGameCanvas.menuSelection = -1;
  }

  public int selectedIndex() {
    return selected;
  }

  public void handleKey(int keyCode) {
    if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
      selected -= step;
      if (selected < 0) {
        selected = wrap ? itemCount - 1 : 0;
      }
    } else if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
      selected += step;
      if (selected >= itemCount) {
        selected = wrap ? 0 : itemCount - 1;
      }
    } else if (PuzzleGameCanvas.isFireKey(keyCode)) {
      canvas.onMenuAction(this, selected);
    }
  }

  public void paint(Graphics g) {
    g.setFont(PuzzleGameCanvas.smallFont);
    g.setColor(0xFFFFFF);
    int lineHeight = PuzzleGameCanvas.smallFont.getHeight() + lineGap;
    for (int i = 0; i < visibleCount; i++) {
      int index = scrollPos + i;
      if (loop) {
        index %= lines.length;
      }
      if (index < lines.length) {
        g.drawString(lines[index], textX, topOffset + i * lineHeight, 20);
      }
    }
  }
}
