/*
 * Loads bitmap font number index from the resource /font<index>.fnt: a two-byte length, that many
 * bytes of atlas image, a glyph count, the line spacing, then a code and width for each glyph, and
 * finally the width of the space. Atlas positions are computed rather than read: glyphs sit left
 * to right in list order and wrap down by lineSpacing when the next one would run past the atlas
 * width. charIndex maps a byte to its glyph slot, and measure adds up widths plus extraSpacing for
 * each character.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class BitmapFont
{

    public int fontHeight;
    public int lineSpacing;
    public int charCount;
    private int charWidths[];
    public int charIndex[];
    public int charCodes[];
    public int maxWidth;
    public int minWidth;
    public int charX[];
    public int charY[];
    public Image atlas;
    public int extraSpacing;

    public BitmapFont(int index)
    {
        try
        {
            // Only font 0 gets one extra pixel between characters.
            if(index == 0)
                extraSpacing = 1;
            // Starts at the largest int so the first glyph's width replaces it.
            minWidth = 0x7fffffff;
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/font").append(index).append(".fnt").toString()));
            int s = GameEngine.toUnsignedShort(in.readByte(), in.readByte());
            byte data[] = new byte[s];
            for(int i = 0; i < s; i++)
                data[i] = in.readByte();

            atlas = ResourceLoader.createImage(data);
            charCount = GameEngine.toUnsigned(in.readByte());
            // One slot per byte value; bytes not in the font keep index 0 and measure as the first
            // glyph.
            charIndex = new int[256];
            charWidths = new int[charCount + 1];
            charCodes = new int[charCount + 1];
            charX = new int[charCount + 1];
            charY = new int[charCount + 1];
            lineSpacing = GameEngine.toUnsigned(in.readByte());
            for(int i = 0; i < charCount; i++)
            {
                charCodes[i] = GameEngine.toUnsigned(in.readByte());
                charIndex[charCodes[i]] = i;
                charWidths[i] = GameEngine.toUnsigned(in.readByte());
                if(maxWidth < charWidths[i])
                    maxWidth = charWidths[i];
                if(minWidth > charWidths[i])
                    minWidth = charWidths[i];
                // Recomputes glyph i's position by adding the earlier widths, resetting x to 0 and
                // moving down one row when the next glyph would not fit.
                for(int j = 0; j < i; j++)
                {
                    charX[i] += charWidths[j];
                    if(charX[i] > atlas.getWidth() - charWidths[j + 1])
                    {
                        charX[i] = 0;
                        charY[i] += lineSpacing;
                    }
                }

            }

            // The space is always placed in the extra last slot with code 32, taking over any
            // earlier mapping for 32.
            charCodes[charCount] = 32;
            charIndex[charCodes[charCount]] = charCount;
            charWidths[charCount] = GameEngine.toUnsigned(in.readByte());
            in.close();
        }
        catch(Exception exception) { }
    }

    public final int charWidth(byte ch)
    {
        return charWidths[charIndex[GameEngine.toUnsigned(ch)]];
    }

    public final int widthAt(int i)
    {
        return charWidths[i];
    }

    public final int measure(byte data[], int start, int len)
    {
        int width = 0;
        for(int i = 0; i < len; i++)
            width += charWidth(data[i + start]) + extraSpacing;

        return width;
    }

    public final int measureText(byte text[])
    {
        if(text != null)
            return measure(text, 0, text.length);
        else
            return 0;
    }
}
