/*
 * Full-screen game canvas that turns key presses into action codes 0 to 11, with 12 for none, and
 * hands them out through consumeKey; drawing goes through getBuffer and flushFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameKeyCanvas extends GameCanvas
{

    /**
     * Last mapped action; 12 means no key.
     */
    private int lastKey;
    public boolean keyUnmapped;

    public GameKeyCanvas()
    {
        super(false);
        lastKey = 12;
        setFullScreenMode(true);
    }

    public final Graphics getBuffer()
    {
        return getGraphics();
    }

    public final void flushFrame()
    {
        flushGraphics();
    }

    public final void keyPressed(int keyCode)
    {
        lastKey = mapKeyCode(keyCode);
    }

    private int mapKeyCode(int keyCode)
    {
        keyUnmapped = false;
        // Each negative code shares a result with a keypad key; keypad 1 to 9 give 0 to 8, 0 gives
        // 9, pound 10 and star 11.
        switch(keyCode)
        {
        case -1:
        case KEY_NUM2:
            return 1;

        case -7:
        case KEY_POUND:
            return 10;

        case -6:
        case KEY_STAR:
            return 11;

        case -5:
        case KEY_NUM5:
            return 4;

        case -4:
        case KEY_NUM6:
            return 5;

        case -3:
        case KEY_NUM4:
            return 3;

        case -2:
        case KEY_NUM8:
            return 7;

        case KEY_NUM1:
            return 0;

        case KEY_NUM3:
            return 2;

        case KEY_NUM7:
            return 6;

        case KEY_NUM9:
            return 8;

        case KEY_NUM0:
            return 9;
        }
        keyUnmapped = true;
        return 12;
    }

    public final void keyReleased(int keyCode)
    {
        // Does not clear lastKey itself, so a press and release between two polls is still read
        // once.
        keyUnmapped = true;
    }

    public final int consumeKey()
    {
        int k = lastKey;
        // A held key is reported on every call until release, after which the next call returns it
        // one last time and resets to 12.
        if(keyUnmapped)
            lastKey = 12;
        return k;
    }
}
