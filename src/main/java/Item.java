/**
 * A world actor that can be picked up or shown in an inventory cell, optionally with its own
 * looping animation and a stack count. initLevel reads its properties from level data. saveState
 * and loadState copy them to and from an 18-byte save record in the same field order. drawItem
 * renders the item centred in a cell with a count badge.
 */
public class Item extends Actor {
    private int resourceIndex;
    public Animation sprite;
    public int count;

	public Item(GameMap map) {
        super(map);
    }

	public void initLevel(byte[] data) {
        int offset = 0;
        // Kind 16 gets falling animation 33 even when no level data follows.
        if (kind == 16) {
            velY = 100;
            onGround = true;
            sprite = new Animation(null);
            sprite.play(33, true);
        }

        if (data == null) {
            return;
        }
        super.initLevel(data);
        // Fields follow a fixed byte order: id, resource index, textId, visible flag, sprite
        // width and height, fall speed, active flag, one unread byte, animation id, then count.
        id = unsignedAt(data, offset++, 0);
        resourceIndex = unsignedAt(data, offset++, 0);
        collider = super.level.game.getComponent(resourceIndex);
        textId = unsignedAt(data, offset++, 0);
        visible = unsignedAt(data, offset++, 0) != 0;
        spriteWidth = unsignedAt(data, offset++, 16);
        spriteHeight = unsignedAt(data, offset++, 16);
        // The hitbox matches the sprite and is anchored at its bottom centre, so a 16x16 sprite
        // gets offsets (-8, -16).
        hitWidth = spriteWidth;
        hitHeight = spriteHeight;
        hitOffsetX = -spriteWidth / 2;
        hitOffsetY = -spriteHeight;
        fallSpeed = byteAt(data, offset++, 0);
        setActive(byteAt(data, offset++, 1) == 1);
        ++offset;     // byte 8 is not read here
        byte animation;
        if ((animation = byteAt(data, offset++, 0)) != 0) {
            sprite = new Animation(null);
            sprite.play(animation, true);
        }
        // Kind 9 items cannot be hurt, and through onStandOn they collide with whatever stands on
        // them.
        invulnerable = kind == 9;
        count = byteAt(data, offset++, 1);
    }

	public final void drawItem(GameView screen, int x, int y, int width, int height) {
        // Cells wider or taller than 40 pixels use a 42-pixel box and others use 32, so the menu's
        // 33-pixel cells centre within 32.
        int cellWidth = width > 40 ? 42 : 32;
        int cellHeight = height > 40 ? 42 : 32;
        screen.drawImageRegion(frameId, x + (cellWidth - GameView.getImageWidth(frameId)) / 2, y + (cellHeight - GameView.getImageHeight(frameId)) / 2, 0);
        BitmapFont font = screen.getFont(0);
        if (count > 1) {
            int shift = 1;
            if (font.lineSpacing > 10) {
                shift = -2;
            }
            // Counts of 1 or less show no badge, and counts of 10 or more use two digits moved 5
            // pixels left. With a 32 box and lineSpacing 8, count 5 draws at (x + 23, y + 22).
            screen.drawNumber(0, count, x + cellWidth - (count < 10 ? 0 : 5) - font.lineSpacing - shift, y + cellHeight - font.lineSpacing - 2, count < 10 ? 1 : 2);
        }
    }

	public int stateSize() {
        return 18;
    }

	public void saveState(byte[] buffer, int offset) {
        // Positions are stored as a high byte and a low byte, so they round-trip for values from 0
        // to 65535.
        buffer[offset++] = (byte)(posX / 256);
        buffer[offset++] = (byte)(posX % 256);
        buffer[offset++] = (byte)(posY / 256);
        buffer[offset++] = (byte)(posY % 256);
        buffer[offset++] = (byte)mapId;
        buffer[offset++] = (byte)frameId;
        buffer[offset++] = (byte)id;
        buffer[offset++] = (byte)resourceIndex;
        buffer[offset++] = (byte)textId;
        buffer[offset++] = (byte)spriteWidth;
        buffer[offset++] = (byte)spriteHeight;
        buffer[offset++] = visible ? (byte)1 : (byte)0;
        buffer[offset++] = active ? (byte)1 : (byte)0;
        buffer[offset++] = (byte)fallSpeed;
        buffer[offset++] = finished ? (byte)1 : (byte)0;
        buffer[offset++] = (byte)facing;
        buffer[offset++] = sprite == null ? (byte)0 : (byte)sprite.animId;
        buffer[offset] = (byte)count;
    }

    public void loadState(byte[] buffer, int offset) {
        posX = GameEngine.toUnsignedShort(buffer[offset++], buffer[offset++]);
        posY = GameEngine.toUnsignedShort(buffer[offset++], buffer[offset++]);
        mapId = GameEngine.toUnsigned(buffer[offset++]);
        frameId = GameEngine.toUnsigned(buffer[offset++]);
        // A stored 255 means Integer.MAX_VALUE, which saveState writes back as 255 when it casts
        // to byte.
        if (frameId == 255) {
            frameId = Integer.MAX_VALUE;
        }
        id = GameEngine.toUnsigned(buffer[offset++]);
        resourceIndex = GameEngine.toUnsigned(buffer[offset++]);
        collider = super.level.game.getComponent(resourceIndex);
        textId = GameEngine.toUnsigned(buffer[offset++]);
        spriteWidth = GameEngine.toUnsigned(buffer[offset++]);
        spriteHeight = GameEngine.toUnsigned(buffer[offset++]);
        hitWidth = spriteWidth;
        hitHeight = spriteHeight;
        hitOffsetX = -spriteWidth / 2;
        hitOffsetY = -spriteHeight;
        visible = buffer[offset++] == 1;
        setActive(buffer[offset++] == 1);
        // Fall speed, facing and count are read as signed bytes.
        fallSpeed = buffer[offset++];
        finished = buffer[offset++] == 1;
        facing = buffer[offset++];
        byte animation;
        if ((animation = buffer[offset++]) != 0) {
            if (sprite == null) {
                sprite = new Animation(null);
            }

            sprite.setFlip(facing);
            sprite.play(animation, true);
        }
        count = buffer[offset];
    }

	public void draw(GameView screen) {
        // With animation 19, the base actor drawing stays and the sprite shows only while the item
        // is active; any other animation replaces the base drawing.
        if (sprite == null || sprite.animId == 19) {
            super.draw(screen);
        }

        if (sprite != null && (active || sprite.animId != 19)) {
            sprite.setFlip(facing);
            sprite.draw(screen, posX, posY);
        }

    }

	public void update(int elapsed) {
        super.update(elapsed);
        // The sprite advances under the same rule that decides whether draw shows it.
        if (sprite != null && (active || sprite.animId != 19)) {
            sprite.tick(elapsed);
        }

    }

	public final void onStandOn(Actor other) {
        if (kind == 9) {
            other.collideWith(this);
        }

    }
}
