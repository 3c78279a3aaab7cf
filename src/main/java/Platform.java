/**
 * Moves a solid platform back and forth between an origin and that origin plus a range on each
 * axis, carrying any actor that lands on it. initLevel reads the id, active flag, ranges in tiles
 * and signed speeds from the level data; update sets the velocity each tick and turns around past
 * either end, and saveState and loadState keep the same fields in a 23 byte record.
 */
public final class Platform extends Actor
{
	private int originX;

	private int originY;

	private int rangeX;

	private int rangeY;

	private int speedX;

	private int speedY;

	private boolean skipUpdate;

	private boolean reversed;

	public Platform(GameMap gameMap)
	{
		super(gameMap);
		skipUpdate = false;
		solid = true;
		moveMode = 0;
	}

	public final void update(int i)
	{
		velX = 0;
		velY = 0;

		if (!skipUpdate && active)
		{
			// One reversed flag drives both axes, so x and y always turn around together.
			velX = speedX * (reversed ? -1 : 1);
			velY = speedY * (reversed ? -1 : 1);

			// Bounds are checked against the current position before super.update moves it, so the
			// platform may go one step past an end before turning.
			if (!reversed)
			{
				if (posX > originX + rangeX || posY > originY + rangeY) reversed = !reversed;
			}
			else
			{
				if (posX < originX || posY < originY) reversed = !reversed;
			}
		}
		// setActive sets skipUpdate, so the platform stands still for the update right after its
		// active state changes.
		skipUpdate = false;
		super.update(i);
	}

	public final void initLevel(byte[] data)
	{
		super.initLevel(data);
		if (data == null) return;

		// Draw offsets put the anchor at the bottom centre, and hitHeight 1 makes the top edge the
		// only surface that counts for collision.
		drawOffsetY = spriteHeight;
		drawOffsetX = spriteWidth / 2;
		originX = posX + spriteWidth / 2;
		originY = posY + spriteHeight;
		id = Actor.byteAt(data, 0, 0);
		setActive(Actor.byteAt(data, 1, 0) == 1);
		rangeY = Actor.unsignedAt(data, 2, 9) * Actor.tileHeight;
		rangeX = Actor.unsignedAt(data, 3, 0) * Actor.tileWidth;
		speedX = Actor.byteAt(data, 4, 0);
		speedY = Actor.byteAt(data, 5, 30);
		flagged = true;
		hitWidth = spriteWidth;
		hitHeight = 1;
		velX = 0;
		velY = 0;
		reversed = false;
		// A negative speed starts the platform at the far end going back; originX 200, rangeX 64
		// and speedX -3 give originX 136, speed 3 and reversed, so it moves left until posX drops
		// below 136.
		if (speedX < 0)
		{
			originX -= rangeX;
			speedX = -speedX;
			reversed = true;
		}
		if (speedY < 0)
		{
			originY -= rangeY;
			speedY = -speedY;
			reversed = true;
		}
	}

	public final void onActorHit(Actor obj)
	{
		obj.setAttachedTo(this);
	}

	public final boolean acceptsCollision(Actor obj)
	{
		// An actor is accepted only within 3 pixels of the platform's height and not moving up, so
		// a rising actor is refused.
		return (Math.abs(obj.posY - posY) < 4 && obj.velY >= 0);
	}

	public final int stateSize()
	{
		return 23;
	}

	/**
	 * Writes 23 bytes in a fixed order that loadState must read back the same way; coordinates
	 * and ranges are stored as two bytes, high then low.
	 */
	public final void saveState(byte[] data, int offset)
	{
		data[offset++] = (byte) (posX / 256);
		data[offset++] = (byte) (posX % 256);
		data[offset++] = (byte) (posY / 256);
		data[offset++] = (byte) (posY % 256);
		data[offset++] = (byte) (originX / 256);
		data[offset++] = (byte) (originX % 256);
		data[offset++] = (byte) (originY / 256);
		data[offset++] = (byte) (originY % 256);
		data[offset++] = (byte) speedX;
		data[offset++] = (byte) speedY;
		data[offset++] = (byte) spriteWidth;
		data[offset++] = (byte) spriteHeight;
		data[offset++] = (byte) mapId;
		data[offset++] = (byte) id;
		data[offset++] = (byte) frameId;
		data[offset++] = (byte) (rangeY / 256);
		data[offset++] = (byte) (rangeY % 256);
		data[offset++] = (byte) (rangeX / 256);
		data[offset++] = (byte) (rangeX % 256);
		data[offset++] = visible ? (byte) 1 : 0;
		data[offset++] = active ? (byte) 1 : 0;
		data[offset++] = finished ? (byte) 1 : 0;
		data[offset] = reversed ? (byte) 1 : 0;
	}

	public final void loadState(byte[] data, int offset)
	{
		posX = GameEngine.toUnsignedShort(data[offset++], data[offset++]);
		posY = GameEngine.toUnsignedShort(data[offset++], data[offset++]);
		originX = GameEngine.toUnsignedShort(data[offset++], data[offset++]);
		originY = GameEngine.toUnsignedShort(data[offset++], data[offset++]);
		// Speeds are read back signed and every other byte unsigned; a stored frame id of 255 is
		// turned back into -1.
		speedX = data[offset++];
		speedY = data[offset++];
		spriteWidth = GameEngine.toUnsigned(data[offset++]);
		spriteHeight = GameEngine.toUnsigned(data[offset++]);
		mapId = GameEngine.toUnsigned(data[offset++]);
		id = GameEngine.toUnsigned(data[offset++]);
		frameId = GameEngine.toUnsigned(data[offset++]);
		if (frameId == 255) frameId = -1;
		rangeY = GameEngine.toUnsignedShort(data[offset++], data[offset++]);
		rangeX = GameEngine.toUnsignedShort(data[offset++], data[offset++]);
		// Hit box, draw offsets and the flag are rebuilt here because saveState does not store
		// them.
		hitWidth = spriteWidth;
		hitHeight = 1;
		velX = 0;
		velY = 0;
		drawOffsetY = spriteHeight;
		drawOffsetX = spriteWidth / 2;
		flagged = true;
		visible = data[offset++] == 1;
		setActive(data[offset++] == 1);
		finished = data[offset++] == 1;
		reversed = data[offset] == 1;
	}

	public final void clearGrounded()
	{
		super.clearGrounded();
		// Zeroing both speeds makes later updates produce no motion.
		speedX = 0;
		speedY = 0;
	}

	public final void setActive(boolean flag)
	{
		super.setActive(flag);
		skipUpdate = true;
	}
}
