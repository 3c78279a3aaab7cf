/*
 * Wraps the MIDP Graphics of a fixed 128x160 off-screen canvas with drawing helpers for
 * bitmap-font text, zero-padded numbers, table-described image regions and camera-offset world
 * drawing. renderFrame must run before world drawing, so that cameraX and cameraY hold the current
 * view. drawFrame then lets the host's scene manager paint and flushes the buffer. Region images
 * load lazily into a shared static cache, and images with a transform are built from their base
 * image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
    public static int screenWidth;
	public static int screenHeight;
	// Per region: source image id, x, y, width, height
	public static int[][] imageRegions;
	// Per image: transform (0 = load from resources), base image id
    public static int[][] imageSources;
    /**
     * Only slot 0 is ever filled, because getFont ignores its index.
     */
    private BitmapFont[] fonts = new BitmapFont[3];
	public GameKeyCanvas canvas;
	private GameEngine host;
	private static int cameraX;
	private static int cameraY;
	public Camera camera;
	public Graphics graphics;
	/**
	 * Scratch space for drawNumber, which limits numbers to 20 digits.
	 */
	private static byte[] textBuffer = new byte[20];
	/**
	 * Indexed by image id, so ids must be below 100.
	 */
	private static final Image[] imageCache = new Image[100];

	public GameView(GameEngine host) {
        this.host = host;
        screenWidth = 128;
        screenHeight = 160;
        canvas = new GameKeyCanvas();
        camera = new Camera();
        graphics = canvas.getBuffer();
        canvas.setFullScreenMode(true);
    }

	public final void renderFrame(int elapsed) {
        camera.update(elapsed);
        // World drawing subtracts this view offset from every coordinate.
        cameraX = camera.viewX;
        cameraY = camera.viewY;
        setClip(0, 0, screenWidth, screenHeight);
    }

	public final void drawFrame() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        host.game.paint(this);
        canvas.flushFrame();
    }

	public final int readKey() {
        return canvas.consumeKey();
    }

	public final void drawChar(int fontIndex, byte ch, int x, int y) {
        BitmapFont font = getFont(fontIndex);
        int glyph = font.charIndex[GameEngine.toUnsigned(ch)];
        // Bytes 32 and 19 draw nothing, but drawBytesRange still advances past them.
        if (ch != 32 && ch != 19) {
            graphics.drawRegion(font.atlas, font.charX[glyph], font.charY[glyph], font.widthAt(glyph), font.lineSpacing, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

	public final void drawBytes(int fontIndex, byte[] text, int x, int y) {
        drawBytesRange(fontIndex, text, 0, text.length, x, y);
    }

	private void drawBytesRange(int fontIndex, byte[] text, int offset, int length, int x, int y) {
        BitmapFont font = getFont(fontIndex);

        for(int i = 0; i < length; ++i) {
            drawChar(fontIndex, text[i + offset], x, y);
            // The advance is the glyph width plus the font's extra spacing.
            x += font.charWidth(text[i + offset]) + font.extraSpacing;
        }

    }

	// Draws a non-negative number zero-padded to the given digit count
	public final void drawNumber(int fontIndex, int value, int x, int y, int digits) {
        if (value >= 0) {
            // Digits are written right to left, so extra high digits are dropped: 7 with two
            // digits draws 07, and 123 with two digits draws 23. Negative values draw nothing.
            for(int i = digits - 1; i >= 0; --i) {
                textBuffer[i] = (byte)(value % 10 + 48);
                value /= 10;
            }

            drawBytesRange(fontIndex, textBuffer, 0, digits, x, y);
        }
    }

	public final void drawImageRegion(int regionId, int x, int y, int transform) {
        // Region ids outside the table are ignored.
        if (regionId >= imageRegions.length || regionId < 0) {
            return;
        }

        Image image = loadImage(imageRegions[regionId][0]);
        graphics.drawRegion(image, imageRegions[regionId][1], imageRegions[regionId][2], imageRegions[regionId][3], imageRegions[regionId][4], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

	public final void drawWorldImage(int regionId, int x, int y, int transform) {
        drawImageRegion(regionId, x - cameraX, y - cameraY, transform);
    }

	public final void drawWorldLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 - cameraX, y1 - cameraY, x2 - cameraX, y2 - cameraY);
    }

	public final void setColor(int color) {
        graphics.setColor(color);
    }

	public final BitmapFont getFont(int fontIndex) {
        // Every index returns the same font, which is created with id 0 on first use.
        if (fonts[0] == null) {
            fonts[0] = new BitmapFont(0);
        }

        return fonts[0];
    }

	public final void fillRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

	public final void clearScreen(int color) {
        fillRect(0, 0, screenWidth, screenHeight, color);
    }

	public final void drawRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

	private Image loadImage(int imageId) {
        if (imageCache[imageId] == null) {
            // Transform 0 loads the image from resource group 2. Any other value loads the base
            // image recursively through the cache and copies it with that transform.
            if (imageSources[imageId][0] == 0) {
                imageCache[imageId] = ResourceLoader.loadImage(2, imageId);
            } else {
                Image base = loadImage(imageSources[imageId][1]);
                imageCache[imageId] = Image.createImage(base, 0, 0, base.getWidth(), base.getHeight(), imageSources[imageId][0]);
            }
        }

        return imageCache[imageId];
    }

	public static int getImageWidth(int regionId) {
        // Ids past the end of the table give 0, so centring treats them as zero-sized.
        return regionId < imageRegions.length ? imageRegions[regionId][3] : 0;
    }

	public static int getImageHeight(int regionId) {
        return regionId < imageRegions.length ? imageRegions[regionId][4] : 0;
    }

	public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static void clearImageCache() {
        // Emptying the cache makes the next draw of each image reload it.
        for(int i = 0; i < imageCache.length; ++i) {
            imageCache[i] = null;
        }

    }
}
