/*
 * Holds one loaded level: its tile layers, a precomputed collision table and a fixed array of
 * actor slots, and drives updating and drawing them. loadMap resets the game's sprites through the
 * save buffer, then reads the binary map resource, either on a new thread or inline, which builds
 * the layers, spawns the level's actors and places the player. Each update animates the layers and
 * calls refreshVisible, which sorts the live actors into visible, interactive and collidable lists
 * that render and the collision code read. moveTo either places the player directly or records a
 * target that the next load consumes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameMap
{
	public int mapId;
	/**
	 * Slots are reused once null; the last slot is kept for the player by addSprite, and
	 * refreshVisible nulls slots whose actor is finished.
	 */
	public Actor[] sprites;
	public int visibleCount, interactiveCount, collidableCount;
	public Actor[] visibleSprites;
	public Actor[] interactiveSprites;
	public Actor[] collidableSprites;
	/**
	 * Indexed [condition][row][col] and filled at load from meetsCondition over every pixel of a
	 * tile.
	 */
	public boolean[][][] collisionGrid;
	public GameManager game;

	// Resource Loading attributes
	private Runnable loader;

	public TileMap[] layers;
	private TileMap collisionLayer;
	private int columns;
	private int rows;
	private int tileWidth;
	public int tileHeight;
	private int targetX;
	private int targetY;
	private int targetDir;
	private boolean transitioning;
	public Script mapScript;
	private boolean flipped;

	public GameMap(GameManager gm)
	{
		transitioning = false;
		mapId = -1;
		// -1 until refreshVisible first sees the kind 14 actor on screen.
		playerIndex = -1;
		game = gm;
	}

	/** Spawns a dynamic sprite. */
	public final Actor addSprite(Actor obj, int x, int y, byte[] data)
	{
		obj.dead = false;
		obj.finished = false;

		int newIndex = -1;

		// Non-player actors take the first empty slot, while the player always takes the last
		// slot, replacing whatever is there.
		if (!(obj instanceof Player))
		{
			for (int i3 = 0; i3 < sprites.length; i3++)
			{
				if (sprites[i3] == null)
				{
					newIndex = i3;
					break;
				}
			}
		}
		else
			newIndex = sprites.length - 1;

		if (newIndex == -1) return null;

		sprites[newIndex] = obj;
		obj.bindLevel(this);
		obj.setPosition(x, y);
		obj.initLevel(data);

		return obj;
	}

	/** Spawns a map sprite. */
	public final Actor spawnSprite(int type, int eventId, int startX, int startY)
	{
		return spawnSpriteWithData(type, eventId, startX, startY, null);
	}

	/** Spawns a map sprite with initialization data. */
	public final Actor spawnSpriteWithData(int spriteType, int eventId, int posX, int posY, byte[] data)
	{
		int slot = -1;
		for (int i = 0; i < sprites.length; i++)
		{
			if (sprites[i] == null)
			{
				slot = i;
				break;
			}
		}

		if (slot == -1) return null;

		sprites[slot] = Actor.create(spriteType, this);
		sprites[slot].kind = spriteType;
		sprites[slot].bindLevel(this);
		sprites[slot].setPosition(posX, posY);
		// An event id of 255 becomes Integer.MAX_VALUE for setFrame.
		sprites[slot].setFrame(eventId == 255 ? Integer.MAX_VALUE : eventId);
		sprites[slot].initLevel(data);
		// If the game already has a sprite with this id, the slot is cleared again and null
		// is returned, so an id is never spawned twice.
		if (game.findSprite(sprites[slot].id) != null) sprites[slot] = null;

		return sprites[slot];
	}

	/** Checks an activation condition. */
	public final boolean meetsCondition(int condition, int col, int row)
	{
		// Condition numbers index the first dimension of collisionGrid (0 to 17); 0, 10 to 17 and
		// any unknown value give false. With tileHeight 10 and col 4, case 5 needs row >= 8.
		switch (condition)
		{
			case 2:
				// With tileHeight 10 and col 4 this needs row >= 6.
				return (row >= tileHeight - col);
			case 5:
				return (row >= tileHeight - col / 2);
			case 6:
				return (row >= tileHeight / 2 - col / 2);
			case 8:
				return (row >= tileHeight / 2 + col / 2);
			case 7:
				return (row >= col / 2);
			case 3:
				return (row > col);
			case 1:
				return (row == 0);
			case 9:
				return (row >= 8);
			case -1:
			case 4:
				return true;
		}
		return false;
	}

	/** Retrieves a tile id at the given position. */
	public final int tileAt(int x, int y)
	{
		return collisionLayer.getCell(x, y);
	}

	/** Updates level sprites and resources. */
	public final void update(int dt)
	{
		// Layers animate before the visibility pass, so sprites update against this tick's tiles.
		for (int i = 0; i < layers.length; i++) layers[i].animateTiles(dt);

		this.refreshVisible();
		for (int i = 0; i < visibleCount; i++) visibleSprites[i].update(dt);
	}

	/** Refreshes visible sprite groups. */
	public final void refreshVisible()
	{
		visibleCount = 0;
		interactiveCount = 0;
		collidableCount = 0;

		int cx = game.engine.view.camera.viewX;
		int cy = game.engine.view.camera.viewY;

		// Each slot adds at most one entry to each list, so the three lists, sized like sprites,
		// cannot overflow.
		for (int i = 0; i < sprites.length; i++)
		{
			Actor obj = sprites[i];
			if (obj == null) continue;

			if (obj.finished)
			{
				sprites[i] = null;
				continue;
			}

			boolean allowed = false;
			// The player stays in the update list when off screen, and so does any flagged actor,
			// such as platforms.
			if (obj.kind == 14 && i == playerIndex) allowed = true;
			if (obj.flagged) allowed = true;

			// A 60 pixel margin around the camera view keeps nearby actors updating and drawable
			// just outside the screen.
			if (obj.posX > cx - 60 && obj.posX < cx + GameView.screenWidth + 60 && obj.posY > cy - 60 && obj.posY < cy + 60 + GameView.screenHeight)
			{
				allowed = true;
				if (obj.kind == 14) playerIndex = i;
				if (obj.visible) interactiveSprites[interactiveCount++] = obj;
				if (obj.solid || obj.invulnerable) collidableSprites[collidableCount++] = obj;
			}

			if (allowed) visibleSprites[visibleCount++] = obj;
		}
	}

	/** Draws the level world. */
	public final void render(GameView c)
	{
		Player scene = game.scene;

		for (int i = 0; i < layers.length; i++)
		{
			// A layer with frozen set to 1 is drawn as the sprite layer instead of painting tiles;
			// every other layer paints its tiles in array order.
			if (layers[i].frozen == 1)
			{
				for (int j = 0; j < interactiveCount; j++)
				{
					if (interactiveSprites[j] == scene) continue;
					interactiveSprites[j].draw(c);
				}

				// The player is skipped in the loop and drawn last, so it sits above the other
				// sprites even when it is off the interactive list.
				scene.draw(c);
			}
			else
			{
				layers[i].paintMap(c);
			}
		}
	}

	public final int getPixelWidth()
	{
		return columns * tileWidth;
	}

	public final int getPixelHeight()
	{
		return rows * tileHeight;
	}

	/** Accesses the player and moves it to a new position. */
	public final void moveTo(int targetMapId, int tx, int ty, boolean flip)
	{
		flipped = flip;

		Actor player = game.scene;
		targetDir = player.facing;
		// Same map and not flipped: place the player directly.
		if (mapId == targetMapId && !flipped)
		{
			// The 9 pixel horizontal offset is added for the player in both branches unless
			// flipped.
			player.posX = tx + 9;
			player.posY = ty;

			// Settling runs before the camera is pointed at the player, so the view starts from
			// the settled position.
			GameMap.settleActor(player);

			game.engine.view.camera.target = player;
		}
		else
		{
			targetX = tx + 9 * (flip ? 0 : 1);
			targetY = ty;
			// The stored target and direction are applied by the loader after the new map is read,
			// which then clears this flag.
			transitioning = true;
			game.pendingMap = targetMapId;
			game.setState(3);
		}
	}

	/** Resets all layers. */
	public final void reset()
	{
		loader = null;

		for (int i = 0; i < layers.length; i++)
			layers[i].createLayer();

		this.refreshVisible();
		// The script restarts only after the visibility lists are rebuilt.
		mapScript.start(null, null);
	}

	/**
		There are three sorts of resources needed be loaded to the passed Map:
			■ A tile map matrix. - Java level information
			■ All layers tile ids. - File level information
			■ The correspoding animation data and spawned sprites. - File level inf.
	 */
	public final void loadMap(int mapId, boolean threading)
	{
		this.mapId = mapId;
		loader = null;

		this.releaseResources();
		GameView.clearImageCache();
		// The game's sprites are written to the save buffer, cleared, and read back from it, so
		// only what the save form holds survives the map change.
		game.writeSprites(GameManager.saveBuffer, 0);

		for (int i = 0; i < game.sprites.length; i++) game.sprites[i] = null;

		System.gc();
		System.gc();
		System.gc();
		this.game.readSprites(GameManager.saveBuffer, 0);
		this.loader = new Runnable()
		{
			private GameMap map;
			private DataInputStream input;

			{
				map = GameMap.this;
				input = null;
				System.gc();
				// The resource path is built from the game mode and map id, for example mode 1 and
				// map 7 give "/1/map7.bin".
				InputStream in = this.getClass().getResourceAsStream("/" + game.mode + "/" + "map" + mapId + ".bin");
				input = new DataInputStream(in);

				try
				{
					// The first unsigned short of the file is read here, before load runs; load
					// later overwrites loadVersion with the byte count.
					ResourceLoader.loadVersion = readUnsignedShort();
				} catch (IOException ex)
				{
				}
			}

			private int readUnsignedByte() throws IOException
			{
				return GameEngine.toUnsigned(readByte());
			}

			private int readUnsignedShort() throws IOException
			{
				// Java evaluates arguments left to right, so the first byte read is always passed
				// first.
				return GameEngine.toUnsignedShort(readByte(), readByte());
			}

			private byte readByte() throws IOException
			{
				ResourceLoader.bytesRead++;
				return input.readByte();
			}

			public void run()
			{
				load();
			}

			/** Load all map data. */
			public void load()
			{
				try
				{
					// Header order: columns and rows as shorts, then tile width and height, layer
					// count, sprite count, player tile x and y, direction, script id and three
					// colour bytes.
					columns = readUnsignedShort();
					rows = readUnsignedShort();
					tileWidth = readUnsignedByte();
					GameMap.this.tileHeight = readUnsignedByte();
					int layers = readUnsignedByte();
					int sprites = readUnsignedByte();
					int playerX = readUnsignedByte() * tileWidth;
					// Tile coordinates become pixels; tile y 5 with height 16 gives 79.
					int playerY = readUnsignedByte() * tileHeight - 1;
					int playerDir = readUnsignedByte();
					int scriptId = readUnsignedByte();
					mapScript = game.getComponent(scriptId);
					// Bytes 0x12, 0x34, 0x56 combine to 0x123456.
					int color = (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
					GameMap.this.layers = new TileMap[layers];
					GameMap.this.collisionGrid = new boolean[18][tileHeight][tileWidth];

					for (int i = 0; i < collisionGrid.length; i++)
						for (int j = 0; j < tileWidth; j++)
							for (int k = 0; k < tileHeight; k++)
								GameMap.this.collisionGrid[i][k][j] = map.meetsCondition(i, j, k);

					// Ten spare slots past the file's sprite count leave room for actors spawned
					// later and for the player in the last slot.
					GameMap.this.sprites = new Actor[sprites + 10];
					GameMap.this.interactiveSprites = new Actor[sprites + 10];
					GameMap.this.collidableSprites = new Actor[sprites + 10];
					GameMap.this.visibleSprites = new Actor[sprites + 10];

					for (int i = 0; i < layers; i++)
						loadLayer(i, color);

					Player player = game.scene;
					// A pending moveTo target replaces the file's start position and direction.
					if (transitioning)
					{
						playerX = targetX;
						playerY = targetY;
						playerDir = targetDir;
						transitioning = false;
					}

					addSprite(player, playerX, playerY, null);
					refreshVisible();

					// A flipped arrival skips settling and keeps the exact target position.
					if (!flipped) GameMap.settleActor(player);

					flipped = false;
					player.setFacing(playerDir);

					input.close();
					input = null;
					System.gc();
					ResourceLoader.loadVersion = ResourceLoader.bytesRead;
				} catch (Exception ex)
				{
				}
			}

			/** Load an animation layer. */
			private void loadLayer(int index, int color) throws IOException
			{
				// Layer record: frozen flag, palette id, columns and rows, then a frame count that
				// only animated layers use.
				int frozen = readUnsignedByte();
				int palId = readUnsignedByte();
				// These local sizes shadow the map's fields; each layer has its own columns and
				// rows.
				int columns = readUnsignedShort();
				int rows = readUnsignedShort();
				TileMap oTmap = new TileMap(map, columns, rows, palId);
				oTmap.backgroundColor = color;
				oTmap.frozen = frozen;
				int frameCount = readUnsignedByte();

				if (frozen == 0)
				{
					int[] frameIDs = new int[frameCount];

					for (int j = 0; j < frameCount; j++)
						frameIDs[j] = readUnsignedByte();

					oTmap.delays = new int[frameCount];
					int[][] data = new int[frameCount][];
					for (int j = 0; j < frameCount; j++)
					{
						oTmap.delays[j] = readUnsignedByte();
						// Each frame stores its delay, then its data length; all data bytes follow
						// after every frame header has been read.
						data[j] = new int[readUnsignedByte()];
					}
					for (int j = 0; j < frameCount; j++)
					{
						for (int m = 0; m < data[j].length; m++)
							data[j][m] = readByte();
					}
					oTmap.frames = data;
					oTmap.tileOffsets = frameIDs;
				}
				// Cells are stored row by row, each row listing its columns left to right.
				for (int j = 0; j < rows; j++)
				{
					for (int k = 0; k < columns; k++)
						oTmap.setCell(k, j, readByte());
				}
				if (frozen == 1)
				{
					// Only a sprite layer carries an actor list, each with type, x and y shorts,
					// direction, id and a length-prefixed data block.
					int sprite_count = readUnsignedByte();
					for (int k = 0; k < sprite_count; k++)
					{
						int spriteType = readUnsignedByte();
						int sX = readUnsignedShort();
						int sY = readUnsignedShort();
						int spriteDir = readUnsignedByte();
						int spriteId = readUnsignedByte();

						byte[] data;
						data = new byte[readUnsignedShort()];
						for (int n = 0; n < data.length; n++)
							data[n] = readByte();

						Actor obj = GameMap.this.spawnSpriteWithData(spriteType, spriteId, sX, sY, data);
						if (obj != null)
						{
							// The stored position is shifted by half the width and the full
							// height, matching draw offsets such as Platform's that anchor at the
							// bottom centre.
							obj.setPosition(obj.posX + obj.spriteWidth / 2, obj.posY + obj.spriteHeight);
							obj.setFacing(spriteDir);
						}
					}
					// The last sprite layer read becomes the layer that tileAt queries.
					GameMap.this.collisionLayer = oTmap;
				}
				map.layers[index] = oTmap;
			}
		};

		if (threading) new Thread(loader).start();
		else
			loader.run();
	}

	public static void settleActor(Actor model)
	{
		int movemode = model.moveMode;
		// The caller's moveMode is saved and restored around a move in mode 2 with a second
		// argument of 0x4000, so the temporary mode never outlasts this call.
		model.moveMode = 2;
		model.move(0, 0x4000);
		model.setPosition(model.posX, model.posY);
		model.moveMode = movemode;
	}

	/** Finds a sprite of this list of sprites by its id */
	public final Actor findSpriteById(int id)
	{
		// Returns the first slot whose id matches, or null.
		for (int i = 0; i < sprites.length; i++)
		{
			if (sprites[i] != null && sprites[i].id == id)
				return sprites[i];
		}

		return null;
	}

	/** Releases resources */
	public final void releaseResources()
	{
		layers = null;
		collisionGrid = null;
		// All lists stay null until the next load allocates them again.
		sprites = interactiveSprites = collidableSprites = visibleSprites = null;
		mapScript = null;
	}

	private int playerIndex;

}
