/*
 * Holds a byte grid of tile indices and draws it through a TiledLayer window a few tiles larger
 * than the screen. createLayer must run after frames and delays are set and before animateTiles or
 * paintMap. paintMap refills the window from cells only when the camera leaves the covered area or
 * invalidate was called. animateTiles cycles animated tiles by their delays, and a nonzero frozen
 * makes all three do nothing.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class TileMap {
  private TiledLayer tiledLayer;
  public byte cells[][];
  private int originX;
  private int originY;
  private Camera focus;
  private GameMap owner;

  public int frozen;
  private int imageIndex;
  private int tileWidth;
  private int tileHeight;
  public int frames[][];
  public int delays[];
  private int delayTimers[];
  private int frameIndices[];

  public int tileOffsets[];
  public int backgroundColor;
  private boolean needsRedraw;
  private boolean initialized;

  public TileMap(GameMap map, int width, int height, int imageId) {
    originX = 0;
    originY = 0;
    initialized = false;
    imageIndex = imageId;
    cells = new byte[height][width];
    tileWidth = width;
    tileHeight = height;
    owner = map;
    delayTimers = new int[0];
  }

  public final void createLayer() {
    if (initialized) {
      return;
    }
    if (frozen != 0) {
      return;
    }
    // Tile size comes from the map's tileHeight and replaces the sizes set in the constructor.
    focus = owner.game.engine.view.camera;
    tileWidth = owner.tileHeight;
    tileHeight = owner.tileHeight;
    try {
      Image image = ResourceLoader.loadImage(1, imageIndex);
      // With a 240x320 screen and 16-pixel tiles the window is 17 by 24 cells.
      tiledLayer = new TiledLayer(GameView.screenWidth / tileWidth + 2, GameView.screenHeight / tileHeight + 4, image, tileWidth, tileHeight);
      delayTimers = new int[delays.length];
      frameIndices = new int[delays.length];
      for (int i = 0; i < delays.length; i++) {
        // Animated tiles receive indices -1, -2, and so on in creation order, which is why
        // animateTiles addresses entry j as -j - 1.
        tiledLayer.createAnimatedTile(0);
      }
      invalidate();
    }
    catch (Exception e) {
    }
    initialized = true;
  }

  public final void animateTiles(int i) {
    if (frozen != 0) {
      return;
    }
    for (int j = 0; j < delays.length; j++) {
      delayTimers[j] -= i;
      // Timers start at 0, so the first call moves each entry to frame 1. Delays are scaled by 10,
      // and one frame advances per call however far the timer overshoots.
      if (delayTimers[j] < 0) {
        frameIndices[j]++;
        if (frameIndices[j] >= frames[j].length) {
          frameIndices[j] = 0;
        }
        delayTimers[j] = delays[j] * 10;
        tiledLayer.setAnimatedTile(-j - 1, frames[j][frameIndices[j]]);
      }
    }
  }

  public final void paintMap(GameView canvas) {
    if (frozen != 0) {
      return;
    }
    int viewX = focus.viewX;
    int viewY = focus.viewY;
    // Refill the layer's cells only when the view has left the area it covers.
    if (needsRedraw || viewX > originX + tileWidth || viewX < originX || viewY > originY + tileHeight * 3 || viewY < originY) {
      needsRedraw = false;
      int startCol = viewX / tileWidth;
      int cols = GameView.screenWidth / tileWidth + 2;
      int startRow = viewY / tileHeight;
      int rows = GameView.screenHeight / tileHeight + 4;
      // A 30-column map viewed from column 20 copies 10 columns instead of 17.
      if (cols + startCol >= cells[0].length) {
        cols = cells[0].length - startCol;
      }
      if (rows + startRow >= cells.length) {
        rows = cells.length - startRow;
      }
      for (int row = 0; row < rows; row++) {
        for (int col = 0; col < cols; col++) {
          tiledLayer.setCell(col, row, cells[row + startRow][col + startCol]);
        }
      }
      originX = startCol * tileWidth;
      originY = startRow * tileHeight;
    }
    canvas.setColor(backgroundColor);
    tiledLayer.setPosition(-(viewX - originX), -(viewY - originY));
    tiledLayer.paint(canvas.graphics);
  }

  public final void invalidate() {
    needsRedraw = true;
  }

  /**
   * Cells are signed bytes, so negative values can name animated tiles; the -1 returned off the
   * map equals the first animated tile's index.
   */
  public final int getCell(int x, int y) {
    if (x < 0 || y < 0 || x >= cells[0].length || y >= cells.length) {
      return -1;
    } else {
      return cells[y][x];
    }
  }

  /**
   * The change reaches the screen only after the window is next refilled.
   */
  public final void setCell(int x, int y, int value) {
    if (x < 0 || y < 0 || x >= cells[0].length || y >= cells.length) {
      return;
    } else {
      cells[y][x] = (byte) value;
      return;
    }
  }
}
