/*
 * Runs a falling-block match-three game on a fixed 240 by 320 canvas. A thread started by the
 * constructor ticks the game at most once per 75 ms, while key, pointer and paint callbacks arrive
 * on the event thread; all of them share the static and instance fields, above all the byte state.
 * In play, a 13 by 8 grid of colour codes (-1 for empty) rises, unsupported blocks drop, and runs
 * of three or more are cleared and scored. Taps are turned into the same key codes and passed
 * through keyPressed, and several timers and state changes advance only inside paint. Every screen
 * change goes through showLoading, which frees most images and menus, so each entry method reloads
 * what its screen draws before hideLoading. High scores and one saved game are kept in two record
 * stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas - handles rendering and state machine
 */
public final class PuzzleGameCanvas extends Canvas implements Runnable {
  /**
   * Two texts for the scrolling text screen; onMenuAction picks entry action - 3, so title items 3
   * and 4 show entries 0 and 1, and wrapText splits them at their newlines and at the screen
   * width.
   */
  public static final String[] helpTexts = {
      "\n\n\u9b54\u5973\u5c0f\u7cd6\u4e3a\u5b66\u4e60\u9b54\u672f\u8fdb\u884c\u5916\u51fa\u4fee\u4e60\uff0c\u5f53\u5979\u610f\u8bc6\u5230\u81ea\u5df1\u8ff7\u8def\u65f6\u5df2\u7ecf\u8eab\u5904\u4e00\u4e2a\u5947\u5f02\u4e14\u964c\u751f\u7684\u5730\u65b9\uff0c\u7531\u4e8e\u6ca1\u63a7\u5236\u597d\u81ea\u5df1\u7684\u9b54\u529b\uff0c\u5404\u5927\u5143\u7d20\u7eb7\u7eb7\u91ca\u653e\u51fa\u6765\uff0c\u4e0d\u65ad\u5411\u5c0f\u7cd6\u538b\u6765\uff0c\u5c0f\u7cd6\u63a7\u52363\u4e2a\u540c\u79cd\u9b54\u529b\u653e\u5728\u4e00\u8d77\u5c31\u80fd\u5c06\u9b54\u529b\u91cd\u65b0\u6536\u56de\uff0c\u5c0f\u7cd6\u5c31\u8fd9\u6837\u7ee7\u7eed\u4fee\u4e60\uff0c\u5e76\u5bfb\u627e\u7740\u8fd4\u56de\u7684\u9053\u8def\u3002\n\n- 2,4,6,8 -\n\u79fb\u52a8\u5149\u6807\n- 5 -\n\u4ea4\u6362\u65b9\u5757\n- 0 -\n\u4fdd\u9669\n",
      "\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u51fa\u54c1\n\u5ba2\u670d\u7535\u8bdd\n000-00000000\n\u5ba2\u670dEmail\nsupport@studio.example\n\n\n"};

  // Selection tracking
  public static int selectedX;
  public static int selectedY;
  /**
   * Last cell snapped to by a tap; a tap that snaps to the same cell as the previous one requests
   * a swap, so the first tap selects and the second swaps.
   */
  public static int prevSelectedX;
  public static int prevSelectedY;
  /**
   * Row chosen by the last tap in safety mode; prevSelectedRow lets a second tap on the same row
   * clear it.
   */
  public static int selectedRow;
  public static int prevSelectedRow;

  // Menu navigation
  public static int hoveredItem;
  /**
   * Touch confirmation for the menus: the first tap on an item stores its index here, and a second
   * tap on the same index is sent as key -7. It is shared by the title, start and pause menus.
   */
  public static int menuSelection;

  // Game state
  public static byte state;
  /**
   * State to return to when the scrolling text is closed with -6; onMenuAction stores the caller's
   * state here before entering 103.
   */
  public byte savedState;
  /**
   * State stored by pauseGame and restored by resumeGame, then set to -1.
   */
  public byte pausedState;

  // Input flags
  public static boolean holdUp;
  /**
   * The four hold flags are set by a direction key in play and all cleared by any keyReleased;
   * updateInput repeats the move while one stays set for over 700 ms.
   */
  public static boolean holdDown;
  public static boolean holdLeft;
  public static boolean holdRight;
  /**
   * True between showLoading and hideLoading; keyPressed ignores every key then except -6 in the
   * paused state.
   */
  public static boolean loading;
  /**
   * Set on the event thread by fire, 5 or a second tap on a cell, and consumed by updateInput on
   * the game thread.
   */
  public static boolean swapRequested;

  // Fonts
  public static final Font smallFont =
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Used only for the save message; paint sets smallFont again at the start of every frame.
   */
  public static final Font largeFont =
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

  // Threading
  private Thread gameThread;

  // Frame timing
  public static int frameDelay;
  /**
   * Fixed at 240 by 320 by the constructor rather than read from the canvas, and all layout
   * constants assume that size.
   */
  public static int screenWidth;
  public static int screenHeight;

  // Random number generator
  public static Random random = new Random();

  // Sound muted
  public static boolean soundMuted;

  // Menus
  public Menu pauseMenu;
  /**
   * Exists only while the help or about text is open; run and paint use it in state 103, and
   * closing the text sets it to null.
   */
  public Menu scrollMenu;
  public Menu titleMenu;
  /**
   * The two-item new game / continue menu; showMainMenu builds it, but it is loaded only when
   * Start is chosen.
   */
  public Menu continueMenu;

  // Music
  public MusicPlayer bgMusic;

  // Vertical offset of the rising grid
  public int scrollOffset;

  // Particle effects
  public static Vector effects = new Vector();

  // Score animations
  public static Vector scorePopups = new Vector();

  // Other state
  public int gameOverY;
  /**
   * Frames per one-pixel rise of the grid: 9 at level 1, one less at each level change, and 2
   * after showContinue.
   */
  public int dropInterval;
  /**
   * Counts from 1; levels 1 to 5 end at their levelTargets entry, while level 6 is never checked
   * for completion and lasts until game over.
   */
  public int level;
  /**
   * Static so that the static cellIndex can use it; flat cell indexes are row * columnCount +
   * column throughout.
   */
  public static int columnCount;

  // Grid configuration
  public static int rowCount;
  /**
   * Blocks cleared so far in the current frame; clearMatch adds one per block removed, and
   * addScore scores the total and resets it to 0.
   */
  public int comboCount;
  /**
   * Incremented once per loop in run; drives the rise timing and the blink and cursor animations,
   * and some screens reset it so their blink starts fresh.
   */
  public static int frameCount;

  // Grid data (row, column)
  public int[][] grid;

  // UI positions
  public int cursorX;
  /**
   * Pixel position of the left cell of the two-cell cursor, in unscrolled grid space where cell
   * (row, col) starts at x col * 22 + 7 and y row * 22 + 56; swapCells turns it back into a cell
   * index.
   */
  public int cursorY;

  // UI Images
  public static Image mainBackground;
  /**
   * Screen images are static and loaded by the method that enters their screen; releaseResources
   * sets most of them to null on every screen change, so paint in a state can only rely on what
   * that state's entry method loaded.
   */
  public static Image titleForeground;
  public static Image pointerImage;
  public static Image creditImage;
  /**
   * A strip of 22 px block tiles indexed by colour code; codes in play are 0 to colorCount - 1, at
   * most 5, and code 6 is used only by the game-over fill.
   */
  public static Image blockImage;
  public static Image pressKeyImage;
  public static Image[] logoImages;
  public static Image menuBackground;
  public static Image startMenuImage;
  public static Image gameOverImage;
  public static Image startLevelImage;
  public static Image[] passMovieImages;
  public static Image barBackground;
  public static Image barForeground;
  /**
   * Three 54 by 32 frames side by side, cycled every 6 frames to draw the cursor over two cells.
   */
  public static Image selectionFrame;
  public static Image menuTextImage;
  public static Image soundTitleImage;
  public static Image percentImage;
  public static Image percentPointImage;
  public static Image scoreImage;
  public static Image levelImage;
  public static Image helpImage;
  public static Image systemTextImage;
  public static Image continueImage;
  public static Image[] goodImages;
  public static Image menuPointerImage;
  public static Image soundIconImage;
  public static Image soundOnImage;
  public static Image bobImage;
  public static Image[] addScoreImages;
  public static Image scoreBackground;
  public static Image scoreNumImage;
  public static Image scoreTextImage;
  /**
   * Left out of releaseResources so the loading screen can still be drawn while everything else is
   * freed; hideLoading drops it.
   */
  public static Image loadingImage;
  public static Image pauseImage;
  public static Image selectImage;
  public static Image safetyTypeImage;
  public static Image safetyRectImage;

  // Animation frames
  public int passFrame;

  // Level configuration
  public int[] levelTargets;
  /**
   * Result of the last dropBlocks: true while any block has an empty cell below it, which holds
   * back match detection in run.
   */
  public boolean blocksFalling;
  /**
   * Per-frame translate offsets of a six-frame screen shake; paint steps shakeStep through them
   * and spawnEffect restarts it at 0.
   */
  public int[] shakeXs;
  public int[] shakeYs;
  /**
   * 6 or more means no shake; startGame sets 10 so a level starts without one.
   */
  public int shakeStep;

  // Active matches/destruction effects
  public static Vector activeEffects = new Vector();
  public BurstEffect currentEffect;
  /**
   * Capped at 99999999 by addScore, the largest value formatScore pads to eight digits.
   */
  public int score;
  /**
   * Points earned in the current level, compared with levelTargets[level - 1]; advanceLevel resets
   * it.
   */
  public int levelProgress;
  public SpriteAnimation passMovieAnimation;
  public Image smokeImage;
  public SpriteData smokeData;
  /**
   * Counts the cells left to fill on the game thread, then goes negative in paint to time the
   * game-over banner.
   */
  public int gameOverTimer;
  /**
   * Match records {x, y, width, height} gathered by findMatches; run and generateBoard empty the
   * vector after using them.
   */
  public Vector pendingClears;
  /**
   * Set by loadGame so startGame keeps the loaded grid and scroll offset and the fade-in skips the
   * level banner; paint clears it when play begins.
   */
  public boolean resumed;
  /**
   * Number of paints the save message stays up in state 20.
   */
  public int saveTimer;

  // High score table
  public static int[] highScores;
  /**
   * Parallel to highScores, best first; each name is three letters, drawn as glyph index letter -
   * 'A'.
   */
  public static String[] highScoreNames;
  /**
   * Letters being edited; static and set only in the static block, so each new entry starts from
   * the last name entered.
   */
  public static char[] nameChars;
  public int nameCursor;
  /**
   * Table row taken by the current score, or -1 when it does not reach the table.
   */
  public int newRank;
  public boolean enteringName;
  /**
   * True during safety mode; hides the swap cursor.
   */
  public boolean safetyActive;
  /**
   * Row to clear, kept within 0..rowCount-2 by both keys and touch.
   */
  public int safetyRow;
  /**
   * Row clears left: 2 for a new game, stored with a saved game, and drawn as icons beside the
   * grid.
   */
  public int safetyLeft;
  /**
   * First filled row of a new board; rows above it start empty. 7 at level 1, one less at each
   * level change except the one out of level 2.
   */
  public int fillStartRow;
  /**
   * Number of block colours, giving codes 0 to colorCount - 1; becomes 6 on leaving level 2.
   */
  public int colorCount;
  public long lastKeyTime;
  /**
   * Paint-driven counter for the square-grid fades: 8 down to 1 draws the fade, and in state 25
   * lower values also time the level banner.
   */
  public static int fadeCounter;
  /**
   * Chooses start0.png or start1.png as the banner for each level, indexed by level - 1.
   */
  public static int[] startImageIndexes;
  public long introTime;
  /**
   * Logo shown in state 100; each lasts 2 s, then the sound choice follows.
   */
  public int introFrame;
  public boolean scrollUp;
  /**
   * Six positions inside the 176 by 208 movie viewport where the ball sprites of the pass movie
   * are drawn, paired with passYs.
   */
  public int[] passXs;

  public int[] passYs;

  static {
    // Default table, replaced by loadScores when a record exists.
    highScores = new int[] {5000, 4000, 3000, 2000, 1000};
    highScoreNames = new String[] {"AAA", "AAA", "AAA", "AAA", "AAA"};
    nameChars = new char[] {'A', 'A', 'A'};

    // Six entries, one per level 1 to 6.
    startImageIndexes = new int[] {0, 1, 1, 1, 1, 0};
  }

  /**
   * Sets play defaults, loads only the images the logo and sound screens need, and starts the game
   * thread last, after every field it reads is set.
   */
  public PuzzleGameCanvas() {
    // Points needed to finish levels 1 to 5; later entries are never compared, since completion is
    // only checked while level <= 5.
    levelTargets = new int[] {2000, 6000, 12000, 24000, 48000, 0, 0};
    blocksFalling = false;
    shakeXs = new int[] {1, 0, -1, 0, -1, 0};
    shakeYs = new int[] {0, 1, 0, -1, 0, -1};
    dropInterval = 9;
    level = 1;
    columnCount = 8;
    rowCount = 13;
    grid = new int[rowCount][columnCount];
    cursorX = 5;
    cursorY = 37;
    pendingClears = new Vector();
    resumed = false;
    enteringName = false;
    safetyLeft = 2;
    fillStartRow = 7;
    colorCount = 5;
    passXs = new int[] {80, 117, 117, 80, 39, 39};
    passYs = new int[] {8, 32, 71, 95, 71, 32};

    setFullScreenMode(true);
    screenWidth = 240;
    screenHeight = 320;

    // Load essential images
    selectImage = loadImage("/Image/system/select.png");
    soundOnImage = loadImage("/Image/main/isSound.png");
    logoImages = new Image[2];
    for (int i = 0; i < logoImages.length; i++) {
      logoImages[i] = loadImage("/Image/logo/logo" + i + ".png");
    }

    // Gives Menu its static reference to this canvas before any Menu is created.
    Menu.canvas = this;
    bgMusic = new MusicPlayer("/Image/sound/bgsound.mid", "audio/midi");

    // The logo screen comes first; run moves on to the sound choice after two logos.
    state = 100;
    frameDelay = 75;
    introTime = System.currentTimeMillis();
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Writes the five scores and then the five names into record 1 of the RLS store, adding the
   * record the first time; loadScores reads in the same order. Any exception ends the write with
   * nothing stored.
   */
  private static void saveScores() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(bytes);
    try {
      RecordStore store = RecordStore.openRecordStore("RLS", true);
      for (int i = 0; i < highScores.length; i++) {
        dataOut.writeInt(highScores[i]);
      }
      for (int i = 0; i < highScoreNames.length; i++) {
        dataOut.writeUTF(highScoreNames[i]);
      }
      if (store.getNumRecords() > 0) {
        store.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
      } else {
        store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
      }
      store.closeRecordStore();
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * On a new, empty store getRecord(1) throws, so the default table is kept and the store is
   * closed.
   */
  private static void loadScores() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("RLS", true);
      byte[] record = store.getRecord(1);
      ByteArrayInputStream bytes = new ByteArrayInputStream(record);
      DataInputStream dataIn = new DataInputStream(bytes);
      // Read order matches saveScores: five ints, then five UTF strings.
      for (int i = 0; i < highScores.length; i++) {
        highScores[i] = dataIn.readInt();
      }
      for (int i = 0; i < highScoreNames.length; i++) {
        highScoreNames[i] = dataIn.readUTF();
      }
      dataIn.close();
      store.closeRecordStore();
    } catch (Exception ex) {
      try {
        store.closeRecordStore();
      } catch (Exception closeEx) {
      }
      return;
    }
  }

  /**
   * Loads the title images and enters 101; resetting frameCount makes the press-key prompt blink
   * for its first 8 frames.
   */
  private void showTitleScreen() {
    showLoading();
    mainBackground = loadImage("/Image/main/mainbg.png");
    titleForeground = loadImage("/Image/main/mainFg.png");
    pressKeyImage = loadImage("/Image/main/pressKey.png");
    creditImage = loadImage("/Image/main/g9.png");
    loadImage("/Image/main/skip.png");
    hideLoading();
    frameCount = 0;
    state = 101;
  }

  /**
   * Resets the per-game values to level 1 settings, so both a new game and a loaded one start from
   * them, then builds the six-item title menu and the two-item start menu.
   */
  private void showMainMenu() {
    showLoading();
    menuBackground = loadImage("/Image/main/menubg.png");
    pointerImage = loadImage("/Image/main/point.png");
    menuTextImage = loadImage("/Image/main/text.png");
    soundTitleImage = loadImage("/Image/main/sound.png");
    startMenuImage = loadImage("/Image/main/startMenu.png");
    titleMenu = new Menu(new Image[6], 4, 4, 6, 1);
    titleMenu.load();
    titleMenu.layout();
    continueMenu = new Menu(new Image[2], 4, 4, 2, 1);
    score = 0;
    levelProgress = 0;
    comboCount = 0;
    colorCount = 5;
    dropInterval = 9;
    fillStartRow = 7;
    safetyLeft = 2;
    level = 1;
    resumed = false;
    bgMusic.play(true);
    hideLoading();
    state = 102;
  }

  /**
   * Sets gameOverTimer to the cell count, 13 * 8 = 104, which run counts down while filling the
   * grid before paint shows the banner.
   */
  private void startGameOver() {
    gameOverTimer = grid.length * grid[0].length;
    gameOverImage = loadImage("/Image/main/gameover.png");
    gameOverY = 0;
    state = 108;
  }

  /**
   * Flat index to cell: with 8 columns, index 26 is row 3, column 2.
   */
  private int getCell(int index) {
    return grid[index / columnCount][index % columnCount];
  }

  /**
   * Entered after the pass movie that ends level 5; in 27 the right soft key starts level 6 at
   * dropInterval 2 and the left one shows the scores.
   */
  private void showContinue() {
    continueImage = loadImage("/Image/main/continue.png");
    dropInterval = 2;
    state = 27;
  }

  private void showScoreScreen() {
    showLoading();
    scoreBackground = loadImage("/Image/score/scorebg.png");
    scoreTextImage = loadImage("/Image/score/scoreText2.png");
    scoreNumImage = loadImage("/Image/score/scoreNum.png");
    newRank = -1;
    loadScores();
    // Takes the first row the score is strictly greater than, so a tie does not enter the table.
    for (int i = 0; i < highScores.length; i++) {
      if (score > highScores[i]) {
        enteringName = true;
        newRank = i;
        break;
      }
    }
    if (enteringName) {
      nameCursor = 0;
      int i = 0;
      // Bubbles the bottom entry up to newRank, pushing those in between down one. For 3500
      // against 5000, 4000, 3000, 2000, 1000, newRank is 2 and the scores become 5000, 4000, 1000,
      // 3000, 2000, then 3500 replaces the 1000; the old last entry is lost.
      for (int j = highScores.length - 1; j > newRank; j--) {
        int tmpScore = highScores[j];
        highScores[j] = highScores[j - 1];
        highScores[j - 1] = tmpScore;
        String tmpName = highScoreNames[j];
        highScoreNames[j] = highScoreNames[j - 1];
        highScoreNames[j - 1] = tmpName;
      }
      highScores[newRank] = score;
    }
    hideLoading();
    state = 21;
  }

  /**
   * States: 100 logos, 28 sound choice, 101 title, 102 main menu, 106 new/continue, 103 scrolling
   * text, 13 loading, 25 level fade-in, 11 play, 23 safety row choice, 18 pause menu, 20 save
   * message, 22 paused, 19 level-clear bursts, 26 fade-out, 24 pass movie, 27 continue prompt, 108
   * game over, 21 score table, -1 stop. This loop updates only 11, 19, 100, 103 and 108; the
   * others wait on input or paint. The loop ends once state is -1.
   */
  public final void run() {
    while (true) {
      if (state == -1) {
        return;
      }
      long startTime = System.currentTimeMillis();
      frameCount++;

      switch (state) {
        case 11:
          // Any block in the top row at the start of a frame ends the game.
          for (int col = 0; col < grid[0].length; col++) {
            if (grid[0][col] != -1) {
              startGameOver();
            }
          }
          if (activeEffects.size() <= 0) {
            // The grid rises one pixel every dropInterval frames. At level 1's 9 frames of at
            // least 75 ms each, one 22 px row takes 198 frames, about 15 s. No scrolling, dropping
            // or input happens while bursts are playing.
            if (frameCount % dropInterval == 0) {
              // Rising is drawn as a growing scrollOffset subtracted from every row's y.
              scrollOffset++;
              if (scrollOffset >= 22) {
                scrollOffset = 0;
                // After a full 22 px the offset returns to 0 and pushNewRow moves the data up one
                // row, so nothing jumps on screen; moveCursor(1) keeps the cursor over the same
                // blocks.
                pushNewRow();
                moveCursor(1);
              }
            }
            // Each call moves floating blocks down one row, so a fall of n rows takes n frames.
            dropBlocks();
            updateInput();
          }

          // Matches are looked for only once nothing is falling. All records are gathered before
          // any is cleared, so overlapping runs are all found and one frame's cells are scored
          // together.
          if (!blocksFalling) {
            for (int row = 0; row < grid.length - 1; row++) {
              for (int col = 0; col < grid[row].length; col++) {
                if (grid[row][col] != -1) {
                  findMatches(col, row);
                }
              }
            }
            if (pendingClears.size() > 0) {
              for (int i = 0; i < pendingClears.size(); i++) {
                clearMatch((int[]) pendingClears.elementAt(i));
              }
              pendingClears.removeAllElements();
              addScore(comboCount);
            }
          }

          // Checked every frame; because this requires level <= 5, level 6 never completes.
          if (level <= 5 && levelProgress >= levelTargets[level - 1]) {
            completeLevel();
          }

          // Drops bursts whose animation has finished; the vector empties only when every burst is
          // done, which unblocks rising and input above.
          for (int i = 0; i < activeEffects.size(); i++) {
            currentEffect = (BurstEffect) activeEffects.elementAt(i);
            if (currentEffect.finished) {
              activeEffects.removeElementAt(i);
            }
          }
          break;

        // Level-clear bursts play out; once none remain, 26 starts the fade-out that paint draws.
        case 19:
          if (activeEffects.size() <= 0) {
            state = 26;
          }
          for (int i = 0; i < activeEffects.size(); i++) {
            currentEffect = (BurstEffect) activeEffects.elementAt(i);
            if (currentEffect.finished) {
              activeEffects.removeElementAt(i);
            }
          }
          break;

        // Two logos of 2 s each, then the sound choice screen.
        case 100:
          if (introFrame == 0) {
            if ((System.currentTimeMillis() - introTime) / 1000L >= 2L) {
              introFrame++;
              introTime = System.currentTimeMillis();
            }
          } else if (introFrame == 1) {
            if ((System.currentTimeMillis() - introTime) / 1000L >= 2L) {
              introFrame++;
              introTime = System.currentTimeMillis();
            }
          } else {
            state = 28;
          }
          break;

        case 103:
          // Closing the text on the event thread nulls scrollMenu, so this frame keeps its own
          // reference and stops once it is gone.
          Menu menu = scrollMenu;
          if (menu == null) {
            break;
          }
          // Scrolling goes on each frame in the last chosen direction until it reaches the top or
          // the last page. Up counts scrollTick up to scrollDelay, down counts it down to 0, so
          // each one-line step takes scrollDelay frames.
          if (scrollUp) {
            if (menu.scrollPos > 0) {
              menu.scrollTick++;
              if (menu.scrollTick >= menu.scrollDelay) {
                menu.scrollTick = 0;
                menu.scrollPos--;
              }
            }
          } else if (menu.scrollPos < menu.scrollMax - menu.visibleCount) {
            menu.scrollTick--;
            if (menu.scrollTick <= 0) {
              menu.scrollTick = menu.scrollDelay;
              menu.scrollPos++;
            }
          }
          break;

        // Fills three cells per frame with code 6, going backward from the last index, so 104
        // cells take 35 frames; gameOverTimer is clamped at 0, and paint drives the banner from
        // there.
        case 108:
          if (gameOverTimer > 0) {
            for (int i = 0; i < 3; i++) {
              gameOverTimer--;
              if (gameOverTimer < 0) {
                gameOverTimer = 0;
              }
              if (getCell(gameOverTimer) != 6) {
                grid[gameOverTimer / columnCount][gameOverTimer % columnCount] = 6;
              }
            }
          }
          break;
      }

      // Paint runs after every update, and several paint branches change state themselves.
      if (state != -1) {
        repaint();
      }

      // Yields until frameDelay has passed since the frame began; frames that take longer than 75
      // ms are not made up.
      while (System.currentTimeMillis() - startTime < frameDelay) {
        Thread.yield();
      }
    }
  }

  /**
   * Bursts every block, with no score, empties the grid and enters 19; fadeCounter 8 is the start
   * value of paint's fade-out in 26.
   */
  private void completeLevel() {
    if (level > 5) {
      return;
    }
    for (int row = 0; row < grid.length; row++) {
      for (int col = 0; col < grid[0].length; col++) {
        if (grid[row][col] != -1) {
          spawnEffect(col * 22 + 7, row * 22 + 56, grid[row][col]);
          grid[row][col] = -1;
        }
      }
    }
    fadeCounter = 8;
    state = 19;
  }

  /**
   * Called from paint when the fade-out ends. The level test reads the old level, so leaving level
   * 2 adds a sixth colour and every other change starts one more row filled; dropInterval falls by
   * one each time, from 9 to 4 over five changes.
   */
  private void advanceLevel() {
    showLoading();
    if (level == 2) {
      colorCount = 6;
    } else {
      fillStartRow--;
    }
    dropInterval--;
    if (level <= 5) {
      levelProgress = 0;
    } else {
      levelProgress = levelTargets[level - 1];
    }
    level++;
    passMovieImages = new Image[5];
    passMovieImages[0] = loadImage("/Image/passMoive/bg1.png");
    passMovieImages[1] = loadImage("/Image/passMoive/ball1.png");
    passMovieImages[2] = loadImage("/Image/passMoive/bg2.png");
    passMovieImages[3] = loadImage("/Image/passMoive/ball2.png");
    passMovieImages[4] = loadImage("/Image/passMoive/15.png");
    passMovieAnimation = new SpriteAnimation("/Image/passMoive/passSpr.png",
        "/Image/passMoive/passSpr.bin");
    passFrame = 0;
    hideLoading();
    state = 24;
  }

  /**
   * Bottom-up pass: a block with an empty cell below moves down one, and because its old cell is
   * visited next, a whole stack moves down one row per call. The second pass sets blocksFalling
   * and stops at the first block still over a gap.
   */
  private void dropBlocks() {
    blocksFalling = true;
    for (int row = grid.length - 1; row >= 1; row--) {
      for (int col = grid[row].length - 1; col >= 0; col--) {
        if (grid[row][col] == -1 && grid[row - 1][col] != -1) {
          grid[row][col] = grid[row - 1][col];
          grid[row - 1][col] = -1;
        }
      }
    }
    for (int row = 0; row < grid.length - 1; row++) {
      for (int col = 0; col < grid[row].length; col++) {
        if (grid[row][col] != -1 && grid[row + 1][col] == -1) {
          blocksFalling = true;
          return;
        }
        blocksFalling = false;
      }
    }
  }

  /**
   * Counts the run of the start cell's colour going right and going down, each count including the
   * start cell, stepping both until both stop. A run of three or more on either axis adds a record
   * with 1 on an axis without a run. Each cell of a longer run starts its own record, so records
   * overlap, and clearMatch skips cells already emptied.
   */
  private void findMatches(int x, int y) {
    boolean scanning = true;
    int horizontalStopped = 0;
    int verticalStopped = 0;
    int xOffset = 0;
    int yOffset = 0;
    int cellType = grid[y][x];
    while (scanning) {
      if (x + xOffset <= columnCount - 1 && grid[y][x + xOffset] == cellType) {
        xOffset++;
      } else {
        horizontalStopped = 1;
      }
      if (y + yOffset <= rowCount - 1 && grid[y + yOffset][x] == cellType) {
        yOffset++;
      } else {
        verticalStopped = 1;
      }
      if (horizontalStopped != 0 && verticalStopped != 0) {
        scanning = false;
      }
    }
    boolean hasMatch = false;
    int[] match = new int[4];
    if (xOffset > 2 || yOffset > 2) {
      match[0] = x;
      match[1] = y;
      match[2] = 1;
      match[3] = 1;
    }
    if (xOffset > 2) {
      match[2] = xOffset;
      hasMatch = true;
    }
    if (yOffset > 2) {
      match[3] = yOffset;
      hasMatch = true;
    }
    if (hasMatch) {
      pendingClears.addElement(match);
    }
  }

  /**
   * Empties the column part of a record, then its row part, bursting and counting each block once.
   * Four in a row at columns 2 to 5 give records (2, y, 4, 1) and (3, y, 3, 1); the first clears
   * all four cells for comboCount 4, and the second finds them empty.
   */
  private void clearMatch(int[] match) {
    int x = match[0];
    int y = match[1];
    int width = match[2];
    int height = match[3];
    for (int i = 0; i < height; i++) {
      if (grid[y + i][x] != -1) {
        spawnEffect(x * 22 + 7, (y + i) * 22 + 56, grid[y + i][x]);
        grid[y + i][x] = -1;
        comboCount++;
      }
    }
    for (int i = 0; i < width; i++) {
      if (grid[y][x + i] != -1) {
        spawnEffect((x + i) * 22 + 7, y * 22 + 56, grid[y][x + i]);
        grid[y][x + i] = -1;
        comboCount++;
      }
    }
  }

  /**
   * Run has no branch for 23, so rising and falling stop while a row is chosen; frameCount 0
   * restarts the highlight blink. A use is spent only in endSafety, so leaving through the pause
   * menu costs none.
   */
  private void startSafety() {
    safetyRectImage = loadImage("/Image/bar/safetyRect.png");
    safetyActive = true;
    safetyRow = 7;
    frameCount = 0;
    state = 23;
  }

  /**
   * Unlike clearMatch it does not add to comboCount, so a cleared row scores nothing.
   */
  private void clearRow(int row) {
    for (int col = 0; col < grid[row].length; col++) {
      if (grid[row][col] != -1) {
        spawnEffect(col * 22 + 7, row * 22 + 56, grid[row][col]);
        grid[row][col] = -1;
      }
    }
  }

  private void endSafety() {
    safetyLeft--;
    safetyRectImage = null;
    safetyActive = false;
    state = 11;
  }

  /**
   * Runs only from run in state 11 while no bursts play. A held direction repeats once per frame
   * once 700 ms have passed since the press time stored by keyPressed.
   */
  private void updateInput() {
    if (System.currentTimeMillis() - lastKeyTime > 700L) {
      if (holdUp) {
        moveCursor(1);
      } else if (holdDown) {
        moveCursor(2);
      } else if (holdLeft) {
        moveCursor(3);
      } else if (holdRight) {
        moveCursor(4);
      }
    }
    // A swap is followed at once by a drop pass, so a block moved over a gap starts falling in the
    // same frame.
    if (swapRequested) {
      swapCells();
      dropBlocks();
    }
    swapRequested = false;
  }

  /**
   * Directions 1 to 4 are up, down, left and right. The column is kept to 0..columnCount-2 (x 7 to
   * 139) so the pair's right cell exists, and the row to 0..rowCount-3 (y 56 to 276).
   */
  private void moveCursor(int direction) {
    switch (direction) {
      case 1: // UP
        cursorY -= 22;
        if (cursorY <= 56) {
          cursorY = 56;
        }
        break;
      case 2: // DOWN
        cursorY += 22;
        if (cursorY >= 56 + (rowCount - 3) * 22) {
          cursorY = 56 + (rowCount - 3) * 22;
        }
        break;
      case 3: // LEFT
        cursorX -= 22;
        if (cursorX <= 7) {
          cursorX = 7;
        }
        break;
      case 4: // RIGHT
        cursorX += 22;
        if (cursorX >= 7 + (columnCount - 2) * 22) {
          cursorX = 7 + (columnCount - 2) * 22;
        }
        break;
    }
  }

  /**
   * Positions are the cell's unscrolled top-left; paint adds 12 and 12 - scrollOffset when drawing
   * the burst. Every spawn restarts the screen shake.
   */
  private BurstEffect spawnEffect(int x, int y, int color) {
    BurstEffect effect = new BurstEffect(this, x, y, color);
    activeEffects.addElement(effect);
    shakeStep = 0;
    return effect;
  }

  /**
   * Anchor 20 is TOP | LEFT, as in every drawImage call here.
   */
  public static void drawImage(Graphics g, Image image, int x, int y) {
    if (image != null) {
      g.drawImage(image, x, y, 20);
    }
  }

  /**
   * With the fixed screen, names start at x 30, scores at x 117 and rows are (320 - 80) / 5 = 48
   * px apart from y 60. The highlighted row shows nameChars instead of the stored name, hiding the
   * letter under nameCursor on 3 of every 6 frames.
   */
  private void drawScoreScreen(Graphics g, int highlightRow, int highlightCol, int color) {
    g.setFont(smallFont);
    g.drawImage(scoreBackground, 0, 0, 20);
    g.setColor(color);
    int nameX = screenWidth / 4 - 10 * nameChars.length;
    int rowHeight = (screenHeight - 80) / highScoreNames.length;
    int scoreX = screenWidth / 5 * 3 - 27;
    for (byte row = 0; row < highScoreNames.length; row++) {
      if (row == highlightRow) {
        for (byte col = 0; col < highScoreNames[row].length(); col++) {
          if (col != highlightCol || frameCount % 6 > 2) {
            drawSprite(g, scoreTextImage, nameX + col * 7 * 2, 60 + rowHeight * row,
                (nameChars[col] - 65) * 12, 0, 12, 12);
          }
        }
      } else {
        for (byte col = 0; col < highScoreNames[row].length(); col++) {
          drawSprite(g, scoreTextImage, nameX + col * 7 * 2, 60 + rowHeight * row,
              (highScoreNames[row].charAt(col) - 65) * 12, 0, 12, 12);
        }
      }
      drawNumber(g, scoreNumImage, formatScore(highScores[row]), scoreX, 60 + rowHeight * row, 12, 0);
    }
  }

  /**
   * Draws the text four times, one pixel off in each direction, in the outline colour, then once
   * on top in the fill colour.
   */
  private static void drawOutlinedText(Graphics g, String text, int x, int y, int outline, int fill) {
    g.setColor(outline);
    g.drawString(text, x - 1, y, 20);
    g.drawString(text, x + 1, y, 20);
    g.drawString(text, x, y - 1, 20);
    g.drawString(text, x, y + 1, 20);
    g.setColor(fill);
    g.drawString(text, x, y, 20);
  }

  /**
   * A final newline is added so the last line is emitted. Widths are summed char by char; on
   * reaching maxWidth the line ends before that char, which begins the next line, and a newline
   * ends a line and is dropped. "ab\n\ncd" gives "ab", "" and "cd".
   */
  public static String[] wrapText(String text, int maxWidth) {
    int lineStart = 0;
    int lineEnd = 0;
    int width = 0;
    Vector lines = new Vector();
    String source = text + '\n';
    for (int i = 0; i < source.length(); i++) {
      width += smallFont.charWidth(source.charAt(i));
      if (width >= maxWidth || source.charAt(i) == '\n') {
        lines.addElement(new String(source.substring(lineStart, i)));
        lineStart = i;
        if (source.charAt(i) == '\n') {
          lineStart++;
        }
        width = 0;
      }
    }
    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      result[i] = (String) lines.elementAt(i);
    }
    return result;
  }

  /**
   * Fills rows fillStartRow to 12 with random colours, except one random gap column in
   * 1..columnCount-2 that starts empty. It then rerolls the blocks of every match found and scans
   * again until a pass finds none, so a new board holds no ready runs.
   */
  private void generateBoard() {
    int gapCol = Math.abs(random.nextInt()) % (columnCount - 2) + 1;
    grid = new int[rowCount][columnCount];
    for (int row = 0; row < fillStartRow; row++) {
      for (int col = 0; col < grid[0].length; col++) {
        grid[row][col] = -1;
      }
    }
    for (int row = fillStartRow; row < grid.length; row++) {
      for (int col = 0; col < grid[0].length; col++) {
        if (col == gapCol) {
          grid[row][col] = -1;
        } else {
          grid[row][col] = Math.abs(random.nextInt()) % colorCount;
        }
      }
    }
    while (true) {
      // As in run, the bottom row never starts a record, though vertical runs may reach it.
      for (int row = fillStartRow; row < grid.length - 1; row++) {
        for (int col = 0; col < grid[row].length; col++) {
          if (grid[row][col] != -1) {
            findMatches(col, row);
          }
        }
      }
      if (pendingClears.size() > 0) {
        for (int i = 0; i < pendingClears.size(); i++) {
          refillMatch((int[]) pendingClears.elementAt(i));
        }
        pendingClears.removeAllElements();
      } else {
        pendingClears.removeAllElements();
        return;
      }
    }
  }

  /**
   * Rerolls each block a record covers; the new colours may form a run again, which
   * generateBoard's next pass catches.
   */
  private void refillMatch(int[] match) {
    int x = match[0];
    int y = match[1];
    int width = match[2];
    int height = match[3];
    for (int i = 0; i < height; i++) {
      if (grid[y + i][x] != -1) {
        grid[y + i][x] = Math.abs(random.nextInt()) % colorCount;
      }
    }
    for (int i = 0; i < width; i++) {
      if (grid[y][x + i] != -1) {
        grid[y][x + i] = Math.abs(random.nextInt()) % colorCount;
      }
    }
  }

  /**
   * Used for a new game, a loaded game and each new level. Only a game that is not resumed gets a
   * fresh board; in every case the cursor returns to the top-left pair and 25 runs the fade-in.
   */
  private void startGame() {
    showLoading();
    if (!resumed) {
      generateBoard();
      scrollOffset = 0;
    }
    cursorX = 7;
    cursorY = 56;
    barBackground = loadImage("/Image/bar/bg.png");
    barForeground = loadImage("/Image/bar/fg0.png");
    blockImage = loadImage("/Image/bar/block.png");
    selectionFrame = loadImage("/Image/bar/rect.png");
    smokeImage = loadImage("/Image/bar/smoke.png");
    smokeData = SpriteData.load("/Image/bar/smoke.bin");
    scoreImage = loadImage("/Image/bar/score.png");
    safetyTypeImage = loadImage("/Image/bar/safetyType.png");
    levelImage = loadImage("/Image/bar/level.png");
    percentImage = loadImage("/Image/bar/percent.png");
    percentPointImage = loadImage("/Image/bar/percentPoint.png");
    bobImage = loadImage("/Image/bar/bob.png");
    // Indexed by level - 1, so level must be 1 to 6 here.
    startLevelImage = loadImage("/Image/bar/start" + startImageIndexes[level - 1] + ".png");
    addScoreImages = new Image[3];
    goodImages = new Image[3];
    for (int i = 0; i < 3; i++) {
      addScoreImages[i] = loadImage("/Image/bar/addScore" + i + ".png");
      goodImages[i] = loadImage("/Image/bar/good" + i + ".png");
    }
    // 10 is past the six shake steps, so no shake plays until the first burst.
    shakeStep = 10;
    fadeCounter = 8;
    safetyActive = false;
    hideLoading();
    state = 25;
  }

  /**
   * Record 1 of the OneLove store holds dropInterval, level, score, scrollOffset and safetyLeft,
   * then the grid row by row as 104 ints; loadGame reads the same order. levelProgress, colorCount
   * and fillStartRow are not stored. Any exception ends the save with nothing written.
   */
  private void saveGame() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(bytes);
      dataOut.writeInt(dropInterval);
      dataOut.writeInt(level);
      dataOut.writeInt(score);
      dataOut.writeInt(scrollOffset);
      dataOut.writeInt(safetyLeft);
      for (int row = 0; row < grid.length; row++) {
        for (int col = 0; col < grid[row].length; col++) {
          dataOut.writeInt(grid[row][col]);
        }
      }
      RecordStore store = RecordStore.openRecordStore("OneLove", true);
      if (store.getNumRecords() > 0) {
        store.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
      } else {
        store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
      }
      dataOut.close();
      store.closeRecordStore();
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * With no saved record it starts a new game instead.
   */
  private void loadGame() {
    showLoading();
    System.gc();
    try {
      RecordStore store = RecordStore.openRecordStore("OneLove", true);
      if (store.getNumRecords() <= 0) {
        store.closeRecordStore();
        startGame();
        return;
      }
      byte[] record = store.getRecord(1);
      ByteArrayInputStream bytes = new ByteArrayInputStream(record);
      DataInputStream dataIn = new DataInputStream(bytes);
      dropInterval = dataIn.readInt();
      level = dataIn.readInt();
      score = dataIn.readInt();
      scrollOffset = dataIn.readInt();
      safetyLeft = dataIn.readInt();
      // The record's cell count must match the current 13 by 8 grid, since the loop size comes
      // from grid, not from the record.
      for (int row = 0; row < grid.length; row++) {
        for (int col = 0; col < grid[row].length; col++) {
          grid[row][col] = dataIn.readInt();
        }
      }
      dataIn.close();
      store.closeRecordStore();
      // Makes startGame keep the loaded grid instead of generating one.
      resumed = true;
      startGame();
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * The order matters: the loading image is loaded before releaseResources so it survives, and
   * repaintNow puts the loading screen on display before the caller begins its loads.
   */
  private void showLoading() {
    if (loadingImage == null) {
      loadingImage = loadImage("/Image/system/load.png");
    }
    state = 13;
    releaseResources();
    loading = true;
    repaintNow();
  }

  private static void hideLoading() {
    loadingImage = null;
    loading = false;
  }

  /**
   * Empties the three effect vectors and drops screen images and menus so the next screen's loads
   * have memory. selectImage, logoImages, helpImage, pauseImage, the pause-menu images and
   * loadingImage are left alone here.
   */
  private void releaseResources() {
    activeEffects.removeAllElements();
    effects.removeAllElements();
    scorePopups.removeAllElements();
    mainBackground = null;
    titleForeground = null;
    soundOnImage = null;
    menuBackground = null;
    creditImage = null;
    continueImage = null;
    startMenuImage = null;
    pressKeyImage = null;
    menuTextImage = null;
    soundTitleImage = null;
    goodImages = null;
    barBackground = null;
    barForeground = null;
    pointerImage = null;
    percentImage = null;
    percentPointImage = null;
    blockImage = null;
    selectionFrame = null;
    startLevelImage = null;
    levelImage = null;
    scoreImage = null;
    passMovieImages = null;
    safetyTypeImage = null;
    scoreBackground = null;
    scoreTextImage = null;
    scoreNumImage = null;
    gameOverImage = null;
    bobImage = null;
    titleMenu = null;
    passMovieAnimation = null;
    continueMenu = null;
    addScoreImages = null;
    pauseMenu = null;
    scrollMenu = null;
    titleMenu = null;
    continueMenu = null;
    System.gc();
  }

  /**
   * -7, -5 and '5' all confirm.
   */
  public static boolean isFireKey(int keyCode) {
    return keyCode == -7 || keyCode == KEY_NUM5 || keyCode == -5;
  }

  /**
   * Key codes: -1 to -4 are up, down, left and right, -5 fire, -6 the left soft key and -7 the
   * right one, alongside the number keys 2, 4, 6, 8, 5 and 0. pointerPressed also calls this with
   * the code a tap maps to.
   */
  public final void keyPressed(int keyCode) {
    // Resuming is accepted even while loading is set.
    if (state == 22 && keyCode == -6) {
      resumeGame();
    } else if (!loading) {
      switch (state) {
        // Directions move at once and arm hold-repeat; fire only sets swapRequested for the game
        // thread; 0 enters safety mode while uses remain.
        case 11:
          switch (keyCode) {
            case -7: // SOFT2 (right soft-key → pause/menu)
              openPauseMenu();
              break;
            case -6: // SOFT1 (left soft-key)
              pauseGame();
              break;
            case -5: // FIRE
            case KEY_NUM5:
              swapRequested = true;
              break;
            case -4: // RIGHT
            case KEY_NUM6:
              lastKeyTime = System.currentTimeMillis();
              holdRight = true;
              moveCursor(4);
              break;
            case -3: // LEFT
            case KEY_NUM4:
              holdLeft = true;
              lastKeyTime = System.currentTimeMillis();
              moveCursor(3);
              break;
            case -2: // DOWN
            case KEY_NUM8:
              lastKeyTime = System.currentTimeMillis();
              holdDown = true;
              moveCursor(2);
              break;
            case -1: // UP
            case KEY_NUM2:
              lastKeyTime = System.currentTimeMillis();
              holdUp = true;
              moveCursor(1);
              break;
            case KEY_NUM0:
              if (safetyLeft > 0) {
                startSafety();
              }
              break;
          }
          loading = false;
          break;

        // The menu sees every key first; -6 then also closes the menu and returns to play.
        case 18:
          pauseMenu.handleKey(keyCode);
          if (keyCode == -6) {
            closePauseMenu();
          }
          break;

        // While a name is entered, movement keys return early. Confirm and cancel break out of the
        // inner switch and reach restartGame, as any key does when no name is being entered; only
        // confirm stores the table.
        case 21:
          if (enteringName) {
            switch (keyCode) {
              case -7:
              case -5:
              case KEY_NUM5:
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < nameChars.length; i++) {
                  buffer.append(nameChars[i]);
                }
                highScoreNames[newRank] = new String(buffer);
                highScores[newRank] = score;
                saveScores();
                enteringName = false;
                break;
              case -6:
                enteringName = false;
                break;
              case -4:
              case KEY_NUM6:
                if (nameCursor < nameChars.length - 1) {
                  nameCursor++;
                }
                return;
              case -3:
              case KEY_NUM4:
                if (nameCursor > 0) {
                  nameCursor--;
                }
                return;
              case -2:
              case KEY_NUM8:
                // Down steps forward through A to Z, wrapping Z to A; up steps back, wrapping A to
                // Z.
                if (nameChars[nameCursor] == 'Z') {
                  nameChars[nameCursor] = 'A';
                } else {
                  nameChars[nameCursor]++;
                }
                return;
              case -1:
              case KEY_NUM2:
                if (nameChars[nameCursor] == 'A') {
                  nameChars[nameCursor] = 'Z';
                } else {
                  nameChars[nameCursor]--;
                }
                return;
              default:
                return;
            }
          }
          restartGame();
          break;

        // The row highlight moves with up and down, fire clears it and spends one use, and the
        // soft keys reach the pause menu or the pause screen as in play.
        case 23:
          switch (keyCode) {
            case -7: // SOFT2
              openPauseMenu();
              break;
            case -6: // SOFT1
              pauseGame();
              break;
            case -5: // FIRE
            case KEY_NUM5:
              clearRow(safetyRow);
              endSafety();
              break;
            case -2: // DOWN
            case KEY_NUM8:
              safetyRow++;
              if (safetyRow > rowCount - 2) {
                safetyRow = rowCount - 2;
              }
              break;
            case -1: // UP
            case KEY_NUM2:
              safetyRow--;
              if (safetyRow < 0) {
                safetyRow = 0;
              }
              break;
          }
          break;

        // Right soft key plays on at level 6, left ends with the score screen.
        case 27:
          if (keyCode == -7) {
            startGame();
          } else if (keyCode == -6) {
            showScoreScreen();
          }
          break;

        // Fire keys start with music and -6 starts muted; either way the title screen follows.
        case 28:
          if (isFireKey(keyCode)) {
            soundMuted = false;
            bgMusic.play(true);
            showTitleScreen();
          } else if (keyCode == -6) {
            soundMuted = true;
            bgMusic.pause();
            showTitleScreen();
          }
          break;

        case 101:
          showMainMenu();
          break;

        case 102:
          titleMenu.handleKey(keyCode);
          break;

        // Up and down only set the direction run scrolls in; -6 closes the text and goes back to
        // savedState.
        case 103:
          if (keyCode == KEY_NUM2 || keyCode == -1) {
            scrollUp = true;
          } else if (keyCode == KEY_NUM8 || keyCode == -2) {
            scrollUp = false;
          } else if (keyCode == -6) {
            helpImage = null;
            scrollMenu = null;
            state = savedState;
            savedState = -1;
          }
          repaint();
          break;

        // Keys go to the start menu first; -6 then returns to the main menu, whose images are
        // still loaded.
        case 106:
          continueMenu.handleKey(keyCode);
          if (keyCode == -6) {
            state = 102;
          }
          break;
      }
    }
  }

  /**
   * Any release clears all four hold flags, so releasing one key stops repeat even if another is
   * still down.
   */
  public final void keyReleased(int keyCode) {
    holdRight = false;
    holdLeft = false;
    holdDown = false;
    holdUp = false;
  }

  /**
   * Dispatches first on which of the three menus sent the action, compared by identity, then on
   * the item index.
   */
  public final void onMenuAction(Object source, int action) {
    if (source == pauseMenu) {
      switch (action) {
        case 0: // Resume
          closePauseMenu();
          break;
        // closePauseMenu sets 11, which 20 then overrides so paint shows the save message for 20
        // frames before play resumes.
        case 1: // Save
          saveGame();
          closePauseMenu();
          saveTimer = 20;
          state = 20;
          break;
        // Only the flag changes here; the title menu's toggle also pauses or plays the music.
        case 2: // Toggle sound
          soundMuted = !soundMuted;
          break;
        case 3: // Back to main menu
          bgMusic.play(true);
          restartGame();
          break;
        case 4: // Quit
          if (bgMusic != null) {
            bgMusic.pause();
          }
          state = -1;
          GameMidlet.exit();
          break;
      }
    } else if (source == titleMenu) {
      switch (action) {
        case 0: // Start
          continueMenu.load();
          state = 106;
          break;
        case 1: // High Scores
          showScoreScreen();
          break;
        case 2: // Toggle sound
          soundMuted = !soundMuted;
          if (soundMuted) {
            bgMusic.pause();
          } else {
            bgMusic.play(true);
          }
          break;
        case 3: // Help
        case 4: // About
          helpImage = loadImage("/Image/main/help.png");
          // action - 3 picks text 0 or 1, wrapped with 10 px of margin.
          String[] lines = wrapText(helpTexts[action - 3], screenWidth - 10);
          scrollMenu = new Menu(null, lines, -2, 5, 10, 1, screenWidth);
          scrollMenu.wrap = false;
          scrollMenu.topOffset = 0;
          scrollMenu.loop = false;
          // Stores 102, the main menu, as the state to return to.
          savedState = state;
          scrollUp = false;
          state = 103;
          break;
        case 5: // Quit
          if (bgMusic != null) {
            bgMusic.pause();
          }
          state = -1;
          GameMidlet.exit();
          break;
      }
    } else if (source == continueMenu) {
      switch (action) {
        case 0: // New Game
          startGame();
          break;
        case 1: // Continue saved game
          loadGame();
          break;
      }
    }
  }

  /**
   * serviceRepaints blocks until the pending paint has run, so the loading screen shows before the
   * caller's slow loads.
   */
  private void repaintNow() {
    repaint();
    serviceRepaints();
  }

  /**
   * When the canvas is hidden, the music player is released and play pauses, and resumeGame
   * recreates the player. This is skipped when already paused, so the original pausedState is
   * kept. After Quit (state -1) nothing is paused, so the run loop ends.
   */
  public final void hideNotify() {
    if (state != 22) {
      bgMusic.release();
      bgMusic = null;
      if (state != -1) {
        pauseGame();
      }
    }
  }

  /**
   * Several transitions happen here rather than in run: 20 to 11, 25 to 11, 26 to advanceLevel, 24
   * to startGame or showContinue, and 108 to showScoreScreen, so their timing counts paints, not
   * game frames. Any exception is printed and the rest of the frame skipped.
   */
  public final void paint(Graphics g) {
    try {
      g.setFont(smallFont);
      switch (state) {
        case 11:
        case 19:
        case 20:
        case 23:
        case 25:
        case 26:
        case 108:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          // The translate lasts only for this paint; shakeStep advances once per paint for six
          // paints.
          if (shakeStep < 6) {
            g.translate(shakeXs[shakeStep], shakeYs[shakeStep]);
            shakeStep++;
          }

          g.drawImage(barBackground, 0, 0, 20);
          // Draw game grid
          for (int row = 0; row < grid.length; row++) {
            // Each block is cut from blockImage at srcX colour * 22 and shifted up by
            // scrollOffset, so the grid rises smoothly between row shifts.
            for (int col = 0; col < grid[row].length; col++) {
              if (grid[row][col] != -1) {
                drawSprite(g, blockImage, col * 22 + 7, row * 22 + 56 - scrollOffset,
                    grid[row][col] * 22, 0, 22, 22);
              }
            }
          }
          // Draw selection cursor
          if (!safetyActive) {
            // The 54 by 32 frame starts 5 px up and left of the left cell so it surrounds both
            // cells of the pair.
            drawSprite(g, selectionFrame, cursorX - 5, cursorY - scrollOffset - 5,
                frameCount / 6 % 3 * 54, 0, 54, 32);
          }
          // Draw score
          drawNumber(g, scoreImage, formatScore(score), 151, 5, 5, 1);
          // Draw level number
          drawNumber(g, levelImage, new StringBuffer().append(level).toString(), 65, 5, 5, 0);
          // Draw progress bar
          int percent = 100;
          // The bar is the full image clipped to the progress width: level 1 at 1000 of 2000
          // points gives 70 of 140 px and 50 percent. At level 6 the bar is unclipped and shows
          // 100.
          if (level <= 5) {
            g.setClip(38, 21, levelProgress * 140 / levelTargets[level - 1], 8);
            percent = levelProgress * 100 / levelTargets[level - 1];
          }
          g.drawImage(percentPointImage, 38, 21, 20);
          g.setClip(0, 0, screenWidth, screenHeight);
          int digits = 0;
          if (percent >= 100) {
            percent = 100;
          }
          // Each digit moves the number 6 px left so it stays right-aligned; 0 gets no shift, and
          // 100 uses the two-digit shift.
          if (percent < 10 && percent > 0) {
            digits = 1;
          } else if (percent <= 100 && percent >= 10) {
            digits = 2;
          }
          drawNumber(g, percentImage, new StringBuffer().append(percent).toString(),
              195 - digits * 6, 18, 5, 1);
          // Draw safety uses
          if (safetyLeft > 0) {
            for (int i = 0; i < safetyLeft; i++) {
              g.drawImage(safetyTypeImage, 190 + 23 * i, 65, 20);
            }
          }
          g.drawImage(barForeground, 3, screenHeight - barForeground.getHeight(), 20);
          // Draw active destruction effects
          for (int i = 0; i < activeEffects.size(); i++) {
            ((BurstEffect) activeEffects.elementAt(i)).draw(g, 12, 12 - scrollOffset);
          }

          // Popups are timed by paints: each is drawn, has frames reduced by one and is removed at
          // 0.
          if (scorePopups.size() > 0) {
            int tier = 4;
            for (int i = 0; i < scorePopups.size(); i++) {
              ScorePopup popup = (ScorePopup) scorePopups.elementAt(i);
              // frames / 5 selects image 2, then 1, then 0 as 14 frames count down, and y = 106 +
              // frames makes the number rise 1 px per paint.
              if (popup.frames > 0) {
                drawNumber(g, addScoreImages[popup.frames / 5],
                    new StringBuffer("+").append(popup.points).toString(), 67,
                    50 + popup.frames + 56, 11, 0);
              }
              // Popups above 300 points add a banner: up to 500 uses image 0, up to 1200 image 1,
              // and more than 1200 image 2.
              if (popup.points <= 500 && popup.points > 300) {
                tier = 0;
              } else if (popup.points > 500 && popup.points <= 1200) {
                tier = 1;
              } else if (popup.points > 1200) {
                tier = 2;
              }
              if (tier != 4) {
                g.drawImage(goodImages[tier],
                    (screenWidth - goodImages[tier].getWidth()) / 2,
                    screenHeight - 100 - goodImages[tier].getHeight() - 3, 20);
              }
              popup.frames--;
              if (popup.frames <= 0) {
                scorePopups.removeElementAt(i);
              }
            }
          }

          g.drawImage(bobImage, screenWidth - bobImage.getWidth(),
              screenHeight - bobImage.getHeight(), 20);
          // The save message stays up while saveTimer counts down; at 0 play resumes. Run has no
          // branch for 20, so the grid is still meanwhile.
          if (state == 20) {
            if (saveTimer > 0) {
              g.setFont(largeFont);
              // Large font with a black outline and a white fill.
              drawOutlinedText(g, "\u4fdd\u5b58\u4e2d...", 50, 100, 0, 0xFFFFFF);
              g.setFont(smallFont);
              saveTimer--;
            } else {
              state = 11;
            }
          }
          if (state == 23 && frameCount % 10 < 5) {
            g.drawImage(safetyRectImage, 1, 56 + 22 * safetyRow - scrollOffset - 4, 20);
          }

          // Fade-in: fadeCounter 7 to 1 draws a 15 by 20 grid of black squares of side 2 *
          // fadeCounter centred in 16 px cells, shrinking each paint; 0 to -9 then show the level
          // banner, and -10 starts play. A resumed game goes to play at 0 without the banner.
          if (state == 25) {
            fadeCounter--;
            g.setColor(0);
            if (fadeCounter > 0) {
              for (int i = 0; i < 20; i++) {
                for (int j = 0; j < 15; j++) {
                  g.fillRect(j * 16 + (8 - fadeCounter), i * 16 + (8 - fadeCounter),
                      fadeCounter * 2, fadeCounter * 2);
                }
              }
            } else if (fadeCounter > -10 && !resumed) {
              g.drawImage(startLevelImage, (screenWidth - startLevelImage.getWidth()) / 2, 80, 20);
            } else {
              if (resumed) {
                resumed = false;
              }
              state = 11;
            }
          }

          // Fade-out: the same grid with squares of side 16 - 2 * fadeCounter, growing until the
          // screen is black, then advanceLevel.
          if (state == 26) {
            fadeCounter--;
            g.setColor(0);
            if (fadeCounter > 0) {
              for (int i = 0; i < 20; i++) {
                for (int j = 0; j < 15; j++) {
                  g.fillRect(j * 16 + fadeCounter, i * 16 + fadeCounter,
                      (8 - fadeCounter) * 2, (8 - fadeCounter) * 2);
                }
              }
            } else {
              advanceLevel();
            }
          }

          // Banner once the fill is done: paints 1 to 4 slide it down 30 px each, paints 5 to 9
          // jitter it 2 px up and down, it holds to paint 24, and paint 25 opens the score screen.
          if (state == 108 && gameOverTimer <= 0) {
            gameOverTimer--;
            if (gameOverTimer > -5) {
              gameOverY = -gameOverImage.getHeight() + Math.abs(gameOverTimer) * 30;
              g.drawImage(gameOverImage, (screenWidth - gameOverImage.getWidth()) / 2,
                  gameOverY, 20);
            } else if (gameOverTimer > -7) {
              g.drawImage(gameOverImage, (screenWidth - gameOverImage.getWidth()) / 2,
                  gameOverY - 2, 20);
            } else if (gameOverTimer > -8) {
              g.drawImage(gameOverImage, (screenWidth - gameOverImage.getWidth()) / 2,
                  gameOverY + 2, 20);
            } else if (gameOverTimer > -9) {
              g.drawImage(gameOverImage, (screenWidth - gameOverImage.getWidth()) / 2,
                  gameOverY - 2, 20);
            } else if (gameOverTimer > -10) {
              g.drawImage(gameOverImage, (screenWidth - gameOverImage.getWidth()) / 2,
                  gameOverY + 2, 20);
            } else if (gameOverTimer > -25) {
              g.drawImage(gameOverImage, (screenWidth - gameOverImage.getWidth()) / 2,
                  gameOverY, 20);
            } else {
              showScoreScreen();
            }
          }
          break;

        // Only the loading image is drawn, centred and 5 px above the bottom edge.
        case 13:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.setColor(0xFFFFFF);
          g.drawImage(loadingImage, (screenWidth - loadingImage.getWidth()) / 2,
              screenHeight - loadingImage.getHeight() - 5, 20);
          break;

        // Five items 22 px apart; the selected one moves 10 px left and uses the pointer's second
        // 18 px frame, and item 2 also shows the sound icon frame chosen by soundMuted.
        case 18:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          for (int i = 0; i < 5; i++) {
            if (pauseMenu.selectedIndex() == i) {
              drawSprite(g, menuPointerImage, (screenWidth - menuPointerImage.getWidth()) / 2 - 10,
                  80 + i * 22, 0, 18, 131, 18);
              drawSprite(g, systemTextImage, (screenWidth - systemTextImage.getWidth()) / 2 - 10,
                  83 + i * 22, 0, i * 13, 49, 13);
              if (i == 2) {
                drawSprite(g, soundIconImage,
                    (screenWidth - systemTextImage.getWidth()) / 2 - 10 + 50,
                    83 + i * 22, (soundMuted ? 1 : 0) * 13, 0, 13, 13);
              }
            } else {
              drawSprite(g, menuPointerImage, (screenWidth - menuPointerImage.getWidth()) / 2,
                  80 + i * 22, 0, 0, 131, 18);
              drawSprite(g, systemTextImage, (screenWidth - systemTextImage.getWidth()) / 2,
                  83 + i * 22, 0, i * 13, 49, 13);
              if (i == 2) {
                drawSprite(g, soundIconImage,
                    (screenWidth - systemTextImage.getWidth()) / 2 + 50,
                    83 + i * 22, (soundMuted ? 1 : 0) * 13, 0, 13, 13);
              }
            }
          }
          // The first 13 px of selectImage label the bottom-right soft key and the next 24 px the
          // bottom-left one.
          drawSprite(g, selectImage, screenWidth - 13,
              screenHeight - selectImage.getHeight() - 2, 0, 0, 13, 5);
          drawSprite(g, selectImage, -10, screenHeight - selectImage.getHeight() - 2, 13, 0, 24, 5);
          break;

        // newRank -1 highlights no row, so the table is shown as stored.
        case 21:
          g.setColor(0xFFFFFF);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(scoreBackground, 0, 0, 20);
          drawScoreScreen(g, newRank, nameCursor, 0);
          drawSprite(g, selectImage, screenWidth - 13, screenHeight - selectImage.getHeight() - 2,
              0, 0, 13, 5);
          drawSprite(g, selectImage, -10, screenHeight - selectImage.getHeight() - 2, 13, 0, 24, 5);
          break;

        // Only the left soft key label is shown, as -6 is the one key that leaves this screen.
        case 22:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(pauseImage, (screenWidth - pauseImage.getWidth()) / 2,
              (screenHeight - pauseImage.getHeight()) / 2, 20);
          drawSprite(g, selectImage, -10, screenHeight - selectImage.getHeight() - 2, 13, 0, 24, 5);
          break;

        // Drawn in a 176 by 208 viewport moved to (32, 56). For passFrame 0 to 5 the balls already
        // reached are drawn and the animation plays at the next position, advancing when it
        // finishes; 6 to 14 flash between two image sets; 15 leaves the movie.
        case 24:
          if (passMovieImages[4] != null) {
            g.drawImage(passMovieImages[4], 0, 0, 20);
          }

          g.translate(32, 56);
          g.setColor(0);
          g.fillRect(0, 0, 176, 208);
          int offsetY = (208 - passMovieImages[0].getHeight()) / 2;
          if (passFrame < 6) {
            g.drawImage(passMovieImages[0], 0, offsetY, 20);
            for (int i = 0; i < passFrame; i++) {
              drawSprite(g, passMovieImages[1], passXs[i], passYs[i] + offsetY, i * 14, 0, 14, 14);
            }
            passMovieAnimation.draw(g, passXs[passFrame] + 7, passYs[passFrame] + 7 + offsetY);
            if (passMovieAnimation.finished) {
              passFrame++;
            }
          } else {
            if (passFrame < 15) {
              // passFrame % 4 > 1 switches image set every two paints.
              g.drawImage(passMovieImages[passFrame % 4 > 1 ? 0 : 2], 0, offsetY, 20);
              for (int i = 0; i < 6; i++) {
                drawSprite(g, passMovieImages[passFrame % 4 > 1 ? 1 : 3], passXs[i], passYs[i] + offsetY,
                    i * 14, 0, 14, 14);
              }
              passFrame++;
            } else if (level < 6) {
              startGame();
            } else {
              showContinue();
            }
          }
          break;

        case 27:
          g.drawImage(continueImage, 0, 0, 20);
          break;

        case 28:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(soundOnImage, (screenWidth - soundOnImage.getWidth()) / 2, 60, 20);

          drawSprite(g, selectImage, screenWidth - 13, screenHeight - selectImage.getHeight() - 2,
              0, 0, 13, 5);
          drawSprite(g, selectImage, -10, screenHeight - selectImage.getHeight() - 2, 13, 0, 24, 5);
          break;

        case 100:
          g.setColor(0xFFFFFF);
          g.fillRect(0, 0, screenWidth, screenHeight);
          if (logoImages == null) {
            break;
          }
          // introFrame 2 draws only the white background, for the frame before run switches to 28.
          if (introFrame < logoImages.length) {
            g.drawImage(logoImages[introFrame],
                (screenWidth - logoImages[introFrame].getWidth()) / 2,
                (screenHeight - logoImages[introFrame].getHeight()) / 2, 20);
          }
          break;

        case 101:
          g.setColor(0xFFFFFF);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(mainBackground, 0, 0, 20);
          g.drawImage(titleForeground, (screenWidth - titleForeground.getWidth()) / 2, 60, 20);
          // For the first 8 frames the prompt shows on even frames only, then it stays on.
          if (frameCount >= 8 || frameCount % 2 == 0) {
            g.drawImage(pressKeyImage, (screenWidth - pressKeyImage.getWidth()) / 2,
                screenHeight - pressKeyImage.getHeight() - 20, 20);
          }
          g.drawImage(creditImage, (screenWidth - creditImage.getWidth()) / 2,
              screenHeight - creditImage.getHeight() - 2, 20);
          break;

        case 102:
        case 106: {
          g.setColor(0xFFFFFF);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(menuBackground, 0, 0, 20);
          // Same layout as the pause menu, from y 50 and with six items.
          if (state == 102) {
            for (int i = 0; i < 6; i++) {
              if (titleMenu.selectedIndex() == i) {
                drawSprite(g, pointerImage, (screenWidth - pointerImage.getWidth()) / 2 - 10,
                    50 + i * 22, 0, 18, 131, 18);
                drawSprite(g, menuTextImage, (screenWidth - menuTextImage.getWidth()) / 2 - 10,
                    53 + i * 22, 0, i * 13, 49, 13);
                if (i == 2) {
                  drawSprite(g, soundTitleImage,
                      (screenWidth - menuTextImage.getWidth()) / 2 - 10 + 50, 53 + i * 22,
                      (soundMuted ? 1 : 0) * 13, 0, 13, 13);
                }
              } else {
                drawSprite(g, pointerImage, (screenWidth - pointerImage.getWidth()) / 2,
                    50 + i * 22, 0, 0, 131, 18);
                drawSprite(g, menuTextImage, (screenWidth - menuTextImage.getWidth()) / 2,
                    53 + i * 22, 0, i * 13, 49, 13);
                if (i == 2) {
                  drawSprite(g, soundTitleImage,
                      (screenWidth - menuTextImage.getWidth()) / 2 + 50, 53 + i * 22,
                      (soundMuted ? 1 : 0) * 13, 0, 13, 13);
                }
              }
            }
            drawSprite(g, selectImage, screenWidth - 13, screenHeight - selectImage.getHeight() - 2, 0, 0, 13, 5);
            break;
          }
          // The start menu's two items use the same layout 50 px lower.
          if (state == 106) {
            for (int i = 0; i < 2; i++) {
              if (continueMenu.selectedIndex() == i) {
                drawSprite(g, pointerImage, (screenWidth - pointerImage.getWidth()) / 2 - 10,
                    50 + i * 22 + 50, 0, 18, 131, 18);
                drawSprite(g, startMenuImage, (screenWidth - startMenuImage.getWidth()) / 2 - 10,
                    53 + i * 22 + 50, 0, i * 13, 49, 13);
              } else {
                drawSprite(g, pointerImage, (screenWidth - pointerImage.getWidth()) / 2,
                    50 + i * 22 + 50, 0, 0, 131, 18);
                drawSprite(g, startMenuImage, (screenWidth - startMenuImage.getWidth()) / 2,
                    53 + i * 22 + 50, 0, i * 13, 49, 13);
              }
            }
            drawSprite(g, selectImage, screenWidth - 13, screenHeight - selectImage.getHeight() - 2, 0, 0, 13, 5);
            drawSprite(g, selectImage, -10, screenHeight - selectImage.getHeight() - 2, 13, 0, 24, 5);
            break;
          }
          break;
        }

        case 103:
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          // The help background is stacked five times down the screen before the text is drawn
          // over it.
          for (int i = 0; i < 5; i++) {
            g.drawImage(helpImage, 0, i * helpImage.getHeight(), 20);
          }
          scrollMenu.paint(g);
          drawSprite(g, selectImage, -10, screenHeight - selectImage.getHeight() - 2, 13, 0, 24, 5);
          break;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Swaps the cell under the cursor with its right neighbour. cursorY - 37 maps a cursor top of 56
   * + 22 * r to a y whose division by 22 gives r: 56 gives 19 / 22 = 0 and 78 gives 41 / 22 = 1.
   * The column limit in moveCursor keeps index + 1 in the same row.
   */
  private void swapCells() {
    if (activeEffects.size() > 0) {
      return;
    }
    int index = cellIndex(cursorX, cursorY - 37);
    int value = cellAt(index);
    grid[index / columnCount][index % columnCount] =
        grid[(index + 1) / columnCount][(index + 1) % columnCount];
    grid[(index + 1) / columnCount][(index + 1) % columnCount] = value;
    swapRequested = false;
  }

  /**
   * Music pauses while the menu is open; closePauseMenu restarts it.
   */
  private void openPauseMenu() {
    bgMusic.pause();
    systemTextImage = loadImage("/Image/system/systemText.png");
    soundIconImage = loadImage("/Image/main/sound.png");
    menuPointerImage = loadImage("/Image/main/point.png");
    pauseMenu = new Menu(new Image[5], 0, 0, 5, 1);
    pauseMenu.load();
    state = 18;
  }

  /**
   * Also leaves safety mode without spending a use, since endSafety is not called.
   */
  private void closePauseMenu() {
    systemTextImage = null;
    soundIconImage = null;
    menuPointerImage = null;
    pauseMenu = null;
    System.gc();
    safetyActive = false;
    bgMusic.play(true);
    state = 11;
  }

  /**
   * Records whatever the current state is, so resumeGame returns to play, the pause menu or any
   * other screen.
   */
  private void pauseGame() {
    if (bgMusic != null) {
      bgMusic.pause();
    }
    pauseImage = loadImage("/Image/system/pause.png");
    pausedState = state;
    state = 22;
  }

  /**
   * Recreates the player if hideNotify released it, and keeps the music off when returning to the
   * pause menu.
   */
  private void resumeGame() {
    pauseImage = null;
    System.gc();
    if (bgMusic == null) {
      bgMusic = new MusicPlayer("/Image/sound/bgsound.mid", "audio/midi");
    }
    if (pausedState != 18) {
      bgMusic.play(true);
    }
    state = pausedState;
    pausedState = -1;
  }

  /**
   * Pixel to flat index, row from y and column from x: (29, 41) gives row 1, column 1, index 9.
   */
  private static int cellIndex(int x, int y) {
    return y / 22 * columnCount + x / 22;
  }

  private int cellAt(int index) {
    return grid[index / columnCount][index % columnCount];
  }

  /**
   * showMainMenu resets the remaining per-game values.
   */
  private void restartGame() {
    showLoading();
    score = 0;
    showMainMenu();
  }

  /**
   * Moves each row reference up one, dropping row 0, and puts a new random row at the bottom.
   */
  private void pushNewRow() {
    int[] row = new int[columnCount];
    for (int i = 0; i < row.length; i++) {
      row[i] = Math.abs(random.nextInt()) % colorCount;
    }
    for (int i = 0; i < grid.length - 1; i++) {
      grid[i] = grid[i + 1];
    }
    grid[rowCount - 1] = row;
  }

  /**
   * Pads to eight digits: 1234 gives "00001234".
   */
  private static String formatScore(int value) {
    String text = String.valueOf(value);
    if (value < 10) {
      text = new StringBuffer("0000000").append(text).toString();
    } else if (value < 100) {
      text = new StringBuffer("000000").append(text).toString();
    } else if (value < 1000) {
      text = new StringBuffer("00000").append(text).toString();
    } else if (value < 10000) {
      text = new StringBuffer("0000").append(text).toString();
    } else if (value < 100000) {
      text = new StringBuffer("000").append(text).toString();
    } else if (value < 1000000) {
      text = new StringBuffer("00").append(text).toString();
    } else if (value < 10000000) {
      text = new StringBuffer("0").append(text).toString();
    }
    return text;
  }

  /**
   * Points per block rise with the count: 3 blocks give 300, 5 give 750, 8 give 1600 and 12 give
   * 3600. The points go to both score and levelProgress, a 14-frame popup is queued, and
   * comboCount is reset.
   */
  private void addScore(int combo) {
    if (combo == 0) {
      return;
    }
    int points = 0;
    if (combo <= 4) {
      points = combo * 100;
    } else if (combo < 6) {
      points = combo * 150;
    } else if (combo < 10) {
      points = combo * 200;
    } else if (combo < 20) {
      points = combo * 300;
    }
    score += points;
    levelProgress += points;
    if (score > 99999999) {
      score = 99999999;
    }
    if (levelProgress > 99999999) {
      levelProgress = 99999999;
    }
    ScorePopup popup = new ScorePopup();
    popup.points = points;
    popup.frames = 14;
    scorePopups.addElement(popup);
    comboCount = 0;
  }

  /**
   * The image is a strip of glyphs digitWidth wide, with '0' to '9' at slots 0 to 9; each char is
   * drawn gap pixels after the previous one.
   */
  private static void drawNumber(Graphics g, Image image, String text, int x, int y, int digitWidth, int gap) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    for (int i = 0; i < text.length(); i++) {
      int code = text.charAt(i);
      int drawX = i * (digitWidth + gap) + x;
      // '+' is drawn from the glyph slot after '9'
      if (code == 43) {
        code = 58;
      }
      // '0'..'9' give glyph indexes 0..9.
      int index = code - 48;
      // Clips to one slot and shifts the strip left by index * digitWidth so only that glyph
      // shows; '+' in "+300" at width 11 shifts the strip 110 px. The caller's clip is restored
      // after the loop.
      g.setClip(drawX, y, digitWidth, image.getHeight());
      g.drawImage(image, drawX - index * digitWidth, y, 20);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Returns null when the image can't be created, printing the path; drawImage checks for null,
   * but most paint code draws directly.
   */
  public static Image loadImage(String path) {
    Image image = null;
    try {
      image = Image.createImage(path);
    } catch (Exception ex) {
      System.out.println(new StringBuffer("fileName ").append(path).toString());
    }
    return image;
  }

  /**
   * Draws the w by h region at (srcX, srcY) of a sprite sheet at (x, y), then resets the clip to
   * the whole screen rather than to the previous clip.
   */
  private static void drawSprite(Graphics g, Image image, int x, int y,
                                 int srcX, int srcY, int w, int h) {
    g.setClip(x, y, w, h);
    g.drawImage(image, x - srcX, y - srcY, 20);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Turns a tap into a key code sent on to keyPressed, or changes state directly; where several
   * areas match, the later test wins, so the 30 px soft-key corners at the bottom override the
   * rest.
   */
  public final void pointerPressed(int x, int y) {
    int action = 0;
    switch (state) {
      case 11:
        // The safety icons beside the grid act as key 0.
        if (safetyLeft > 0 && hitTest(x, y, 1, 1, 188, 64, 45, 18)) {
          action = KEY_NUM0;
        }
        // Taps above y 290 and left of x 200 move the cursor; the soft-key corners lie below this
        // area.
        if (x < 200 && y < 290) {
          // Taps beyond the last cursor column or row, or above the first row, are clamped to it
          // before snapping, matching moveCursor's limits.
          if (y < 56) {
            y = 56;
          }
          if (x >= 7 + (columnCount - 2) * 22) {
            x = 7 + (columnCount - 2) * 22;
          }
          if (y >= 56 + (rowCount - 3) * 22) {
            y = 56 + (rowCount - 3) * 22;
          }
          // Snaps to a multiple of 22 plus 11: x 50 gives 55 and y 120 gives 121.
          cursorX = x / 22 * 22 + 11;
          cursorY = y / 22 * 22 + 11;
          selectedX = cursorX;
          selectedY = cursorY;
          // A second tap on the same cell requests the swap; any other tap only moves the
          // selection.
          if (prevSelectedX == selectedX && prevSelectedY == selectedY) {
            swapRequested = true;
          } else {
            prevSelectedX = selectedX;
            prevSelectedY = selectedY;
          }
        }
        if (hitTest(x, y, 1, 1, 0, 290, 30, 30)) {
          action = -6; // Soft key left (pause)
        } else if (hitTest(x, y, 1, 1, 210, 290, 30, 30)) {
          action = -7; // Soft key right (menu)
        }
        break;

      case 18:
        int itemIndex = 0;
        // Items are taken as 23 px apart from y 79; the first tap on an item selects it, and a
        // second tap on the same one confirms with -7.
        if (y >= 79 && y <= 194) {
          itemIndex = (y - 79) / 23;
        }
        if (hitTest(x, y, 1, 1, 55, 79 + itemIndex * 23, 134, 18)) {
          pauseMenu.selected = itemIndex;
          hoveredItem = itemIndex;
          if (menuSelection != hoveredItem) {
            menuSelection = hoveredItem;
          } else {
            action = -7;
          }
        }
        if (hitTest(x, y, 1, 1, 0, 290, 30, 30)) {
          action = -6; // Soft key left (close menu)
        } else if (hitTest(x, y, 1, 1, 210, 290, 30, 30)) {
          action = -7; // Soft key right (select)
        }
        break;

      case 21:
        // Four 39 px buttons along the bottom act as up, down, left and right for name entry.
        if (hitTest(x, y, 1, 1, 43, 282, 39, 39)) {
          action = -1;
        } else if (hitTest(x, y, 1, 1, 82, 282, 39, 39)) {
          action = -2;
        } else if (hitTest(x, y, 1, 1, 121, 282, 39, 39)) {
          action = -3;
        } else if (hitTest(x, y, 1, 1, 160, 282, 39, 39)) {
          action = -4;
        }
        if (hitTest(x, y, 1, 1, 0, 290, 30, 30)) {
          action = -6;
        } else if (hitTest(x, y, 1, 1, 210, 290, 30, 30)) {
          action = -7;
        }
        break;

      // These screens respond only to the two soft-key corners.
      case 22:
      case 27:
      case 28:
      case 103:
        if (hitTest(x, y, 1, 1, 0, 290, 30, 30)) {
          action = -6;
        } else if (hitTest(x, y, 1, 1, 210, 290, 30, 30)) {
          action = -7;
        }
        break;

      case 23:
        // Maps a touch to a grid row: y 100 gives 89 / 22 - 2 = 2, whose top is at 56 + 2 * 22 =
        // 100. Like the keys, it is kept within 0..rowCount-2. A second tap on the same row at x
        // 185 or less clears it.
        safetyRow = Math.max(0, Math.min((y - 11) / 22 - 2, rowCount - 2));
        // The first tap on a row only highlights it; selectedRow holds it for the next tap's
        // comparison.
        selectedRow = safetyRow;
        if (prevSelectedRow == selectedRow && x <= 185) {
          clearRow(safetyRow);
          endSafety();
        } else {
          prevSelectedRow = selectedRow;
        }
        if (hitTest(x, y, 1, 1, 0, 290, 30, 30)) {
          action = -6;
        } else if (hitTest(x, y, 1, 1, 210, 290, 30, 30)) {
          action = -7;
        }
        break;

      // Any tap on the screen leaves the title.
      case 101:
        if (hitTest(x, y, 1, 1, 0, 0, 240, 320)) {
          showMainMenu();
        }
        break;

      // Same two-tap selection as the pause menu, from y 49.
      case 102:
        int menuIndex = 0;
        if (y >= 49 && y <= 182) {
          menuIndex = (y - 49) / 23;
        }
        if (hitTest(x, y, 1, 1, 54, 49 + menuIndex * 23, 130, 18)) {
          titleMenu.selected = menuIndex;
          hoveredItem = menuIndex;
          if (menuSelection != hoveredItem) {
            menuSelection = hoveredItem;
          } else {
            action = -7;
          }
        }
        if (hitTest(x, y, 1, 1, 0, 290, 30, 30)) {
          action = -6;
        } else if (hitTest(x, y, 1, 1, 210, 290, 30, 30)) {
          action = -7;
        }
        break;

      // Same two-tap selection for the two start-menu items, from y 99.
      case 106:
        int subIndex = 0;
        if (y >= 99 && y <= 145) {
          subIndex = (y - 99) / 23;
        }
        if (hitTest(x, y, 1, 1, 54, 99 + subIndex * 23, 130, 18)) {
          continueMenu.selected = subIndex;
          hoveredItem = subIndex;
          if (menuSelection != hoveredItem) {
            menuSelection = hoveredItem;
          } else {
            action = -7;
          }
        }
        if (hitTest(x, y, 1, 1, 0, 290, 30, 30)) {
          action = -6;
        } else if (hitTest(x, y, 1, 1, 210, 290, 30, 30)) {
          action = -7;
        }
        break;
    }
    if (action != 0) {
      keyPressed(action);
    }
  }

  /**
   * Edge-inclusive overlap of a pointer box and a rectangle: with a 1 by 1 pointer, x hits from
   * rectX - 1 to rectX + rectW. The | operators evaluate all four tests, which have no side
   * effects.
   */
  private static boolean hitTest(int pointerX, int pointerY, int pointerW, int pointerH,
                                 int rectX, int rectY, int rectW, int rectH) {
    if (rectY + rectH < pointerY | rectY > pointerY + pointerH
        | rectX + rectW < pointerX | rectX > pointerX + pointerW) {
      return false;
    }
    return true;
  }

  /**
   * One "+points" popup created by addScore; paint draws it while frames is above 0, decrements
   * frames and removes it at 0.
   */
  public static class ScorePopup {
    public int points;
    public int frames;
  }
}
