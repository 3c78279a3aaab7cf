import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Owns the game state machine (0 play, 1 menu, 2 story, 3 loading, 4 load screen) and the sprites
 * carried between areas.
 */
public final class GameManager {
	public GameEngine engine;
	public int state;
	public int mode = -1;
	public GameMap world;

	public StoryController story;
	/**
	 * Shared buffer for save data and for carrying state across setMode; the scene state goes at
	 * its end and the sprite list at offset 0.
	 */
	public static final byte[] saveBuffer = new byte[2000];
	private boolean skipFrame = false;

	public MenuData menu;
	public Player scene;
	private Actor saveActor;

	public Actor[] sprites;
	private int spriteCount; // Number of used entries in sprites

	private Effect transition;
	private Script[] components;

	private boolean loading;
	public int pendingMap; // Next map to arrive at
	
	

	public GameManager(GameEngine gameEngine) {
		this.engine = gameEngine;

		this.world = new GameMap(this);
		this.saveActor = new Actor(this.world);
		this.saveActor.id = 100;

		this.menu = new MenuData(this);
		this.menu.openState(0);

		this.story = new StoryController(this);

		this.transition = new Effect(this);

		// Fixed capacity of 100; addSprite and readSprites do not check it.
		this.sprites = new Actor[100];
	}

	/**
	 * GameManager updates the UI, scene, map, and player logic
	 */
	public final void update(int dt) {
		// While the transition holds the screen, only the visible map is refreshed
		if (this.transition.active) {
			this.transition.tick(dt);

			// While the transition is ready, states are not updated, so gameplay is frozen during
			// it.
			if (this.transition.ready) {
				this.world.refreshVisible();
				return;
			}
		}

		switch (this.state) {
			case 0: {
				// components is null between clearing and reloading in setMode, so state 0 must
				// not run during that gap.
				for (int i = 0; i < this.components.length; i++) {
					Script comp = this.components[i];
					comp.advance(dt);
				}

				this.world.update(dt);
				break;
			}

			case 1: {
				this.menu.update(dt);
				break;
			}

			case 2: {
				this.story.update(dt);
				break;
			}

			case 3: {
			    if (this.pendingMap != -1) {
			    	this.world.loadMap(this.pendingMap, true);
			        this.pendingMap = -1;
			    }

		        // Level setup waits until the loader has read everything.
		        if (ResourceLoader.bytesRead == ResourceLoader.loadVersion) {
		            startLevel();
		        }
		        break;
		    }
		}
	}

	/**
	 * Starts a new game from scratch
	 */
	public final void startNewGame() {
		this.mode = 6;
		engine.stopMusic();

		Player.messageId = -1;

		this.scene = null;
		this.scene = new Player(this.world);

		this.menu.openState(8);

		this.world.mapId = -1;
	}

	/**
	 * Starts the transition effect
	 */
	public final void startTransition(int action, boolean flag) {
		this.transition.start(action);
		this.transition.ready = flag;
	}

	public final void showMenu() {
		this.menu.openState(8);
		this.engine.stopMusic();
	}

	/**
	 * Discriminates between the story screen, menu, and scene key response
	 */
	public final void onKey(int action) {
		if (this.transition.active) {
			if (this.transition.ready) {
				return;
			}
		}

		switch (this.state) {
			case 0: {
				this.scene.performAction(action);
				break;
			}

			case 1: {
				this.menu.handleKey(action);
				break;
			}

			case 2: {
				this.story.onKey(action);
				break;
			}
		}
	}

	/**
	 * Renders the graphics on screen
	 */
	public final void paint(GameView canvas) {
		// Skip one frame after a level was set up
		if (this.skipFrame) {
			this.skipFrame = false;
			return;
		}

		switch (this.state) {
			case 0: {
				canvas.clearScreen(0x000000);
				this.world.render(canvas);

				// The scene is hidden only while an active transition is in state 3.
				if (this.transition == null
						|| this.transition.state != 3 || !this.transition.active) {
					this.scene.render(canvas);
				}

				this.transition.draw(canvas);
				break;
			}

			case 1: {
				canvas.clearScreen(0x000000);
				this.menu.render(canvas);
				break;
			}

			case 2: {
				canvas.clearScreen(0x000000);
				this.story.draw(canvas);
				break;
			}

			case 3:
			case 4: {
				canvas.clearScreen(0x000000);

				BitmapFont font = this.engine.view.getFont(0);
				byte[] label = this.engine.resources.getUiString(5);

				// Horizontally and vertically centered
				canvas.drawBytes(
						font.fontHeight,
						label,
						(GameView.screenWidth - font.measureText(label)) / 2,
						GameView.screenHeight / 2 - (font.lineSpacing / 2));
				break;
			}
		}
	}

	/**
	 * Switches the game state
	 */
	public final void setState(int state) {
		// In every state these keys act once per press; state 0 then lets the four directions repeat.
		this.engine.setSinglePress(4, true);
		this.engine.setSinglePress(1, true);
		this.engine.setSinglePress(3, true);
		this.engine.setSinglePress(5, true);
		this.engine.setSinglePress(7, true);
		this.engine.setSinglePress(11, true);
		this.engine.setSinglePress(10, true);

		switch (state) {
			case 0: {
				this.engine.setSinglePress(1, false);
				this.engine.setSinglePress(3, false);
				this.engine.setSinglePress(5, false);
				this.engine.setSinglePress(7, false);

				this.world.reset();
				break;
			}
		}

		this.state = state;
	}

	/**
	 * Switches to another area, carrying the scene and sprite state over
	 */
	public final void setMode(int mode) {
		if (this.mode == mode) {
			return;
		}

		// Mode 8 is treated as mode 0, after the equality check, so a switch from 0 to 8 still
		// reloads.
		if (mode == 8) {
			mode = 0;
		}

		this.engine.stopMusic();
		this.mode = mode;

		this.world.releaseResources();
		GameView.clearImageCache();

		// Save/restore state flow only after there's a character
		boolean flag = this.scene != null;
		if (flag) {
			// The scene state is stored before the scene is dropped and restored into the new
			// scene from the same place.
			this.scene.saveState(saveBuffer, saveBuffer.length - this.scene.stateSize());

			int offset = 0;
			int i = 0;
			// Removes in place: i only advances when an entry is kept, so the entry shifted into
			// slot i is checked next.
			while (i < this.spriteCount) {
				Actor source = this.sprites[i];
				Actor actor = this.scene.findSlotByType(source.id);
				if (actor == null) {
					// Remove sprites not found in the scene
					this.spriteCount--;
					for (int j = 0; j < this.spriteCount - i; j++) {
						this.sprites[i + j] = this.sprites[i + j + 1];
					}
				} else {
					i++;
				}
			}

			this.writeSprites(saveBuffer, offset);
		}

		this.scene = null;
		this.components = null;

		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; i++) {
				this.sprites[i] = null;
			}
		}

		this.spriteCount = 0;

		// Drops references and collects twice around the reload, with a pause, to free memory
		// before the new area loads.
		System.gc();
		try {
			Thread.sleep(500L);
		} catch (InterruptedException ex) {
		}

		this.components = this.engine.resources.loadActions(this);

		if (mode == 4) {
			this.scene = new RacePlayer(this.world);
			RacePlayer.rivalArrived = false;
		} else {
			this.scene = new Player(this.world);
		}

		// Restore only after there's a scene
		if (flag) {
			this.readSprites(saveBuffer, 0);

			this.scene.loadState(saveBuffer, saveBuffer.length - this.scene.stateSize());
		}

		// Lives upon entering area
		this.scene.lives = 4;

		System.gc();
		this.playMusic();
	}

	/**
	 * Saves the game to the record store
	 */
	public final void saveGame() {
		Actor actor = this.scene.findSlotByType(254);

		// Saving needs item 254, which is used up
		if (actor != null) {
			this.scene.consumeItem(254);

			// Evaluated before the write; its result decides whether menu 23 follows a successful
			// save.
			boolean noOccupy = !this.world.mapScript.start(this.saveActor, this.saveActor);

			int errorCode = 1;
			try {
				RecordStore file = RecordStore.openRecordStore("game", true);

				this.writeSave(saveBuffer, 0);
				// The first save creates record 1; every save then overwrites it.
				if (file.getNumRecords() <= 0) {
					file.addRecord(saveBuffer, 0, saveBuffer.length);
				}

				file.setRecord(1, saveBuffer, 0, saveBuffer.length);
				file.closeRecordStore();
			} catch (Exception ex) {
				errorCode = 0;
			}

			if (errorCode != 0) {
				if (noOccupy) {
					this.menu.openState(23);
					return;
				}
			} else {
				this.menu.openState(22);
			}

			return;
		}

		this.menu.openState(27);
	}

	/**
	 * Loads the game from the record store
	 */
	public final void loadGame() {
		this.loading = true;

		try {
			RecordStore file = RecordStore.openRecordStore("game", false);
			if (file == null) {
				this.startNewGame();
			}

			// Only record 1 is read; other failures open a menu and clear loading.
			this.readSave(file.getRecord(1), 0);
			file.closeRecordStore();
		} catch (RecordStoreNotFoundException ex) {
			this.startNewGame();
			this.loading = false;
		} catch (RecordStoreFullException ex) {
			this.menu.openState(21);
			this.loading = false;
		} catch (RecordStoreException ex) {
			this.menu.openState(20);
			this.loading = false;
		}
	}

	/**
	 * Begins to play the matching scene music
	 */
	public final void playMusic() {
		switch (this.mode) {
			case 0:
			case 1:
			case 2:
				this.engine.playMusic("sorceress.mid");
				break;
			case 3:
				this.engine.playMusic("city.mid");
				break;
			case 4:
				this.engine.playMusic("run.mid");
				break;
			case 5:
				this.engine.playMusic("castle.mid");
				break;
			case 6:
			case 7:
				this.engine.playMusic("epilog.mid");
				break;
		}
	}

	public final void addSprite(Actor actor) {
		if (actor.kind == 7) {
			return;
		}

		// Replace a stored sprite with the same id
		Actor slot = this.findSprite(actor.id);
		if (slot != null) {
			for (int i = 0; i < this.spriteCount; i++) {
				Actor sprite = this.sprites[i];
				if (sprite.id == actor.id) {
					this.sprites[i] = null;
					this.sprites[i] = actor;
					return;
				}
			}
		}

		// No capacity check; more than 100 sprites overflows the array.
		this.sprites[this.spriteCount++] = actor;
	}

	/**
	 * Finds a stored sprite by id
	 */
	public final Actor findSprite(int kind) {
		// Id 0 is never matched.
		if (kind == 0) {
			return null;
		}

		for (int i = 0; i < this.spriteCount; i++) {
			Actor sprite = this.sprites[i];
			if (sprite.id == kind) {
				return sprite;
			}
		}

		return null;
	}

	/**
	 * Extracts the Kth component
	 */
	public final Script getComponent(int index) {
		if (index >= 0 && index < this.components.length) {
			return this.components[index];
		}

		return null;
	}

	public final void finishTransition() {
		this.transition.finish();
	}

	/**
	 * Finishes loading a level: places the stored sprites and starts play
	 */
	private void startLevel() {
        GameView.clearImageCache();

        // Place the stored sprites of the current map
        for (int i = 0; i < spriteCount; i++) {
            Actor slot = sprites[i];
            // Only sprites still alive and belonging to the current map are placed.
            if (slot.finished || slot.mapId != world.mapId) {
                continue;
            }

            world.addSprite(sprites[i], sprites[i].posX, sprites[i].posY, null);
        }

        Camera camera = engine.view.camera;
        camera.setMapSize(world);
        camera.target = scene;
        camera.settled = true;

        // Starts the transition in the ready state so the first frames are hidden.
        this.startTransition(2, true);

        scene.initLevel(null);
        scene.getAnimator().stop();

        scene.setHitState(0);
        scene.updateAnimation();

        setState(0);

        // Skip the next frame
        this.skipFrame = true;

        playMusic();
    }

	/**
	 * Saves a game
	 */
	private void writeSave(byte[] save, int offset) {
		// Save layout: mode byte, each component's bytes, sprite list, then scene state; readSave
		// must read in the same order.
		save[offset] = (byte) this.mode;
		offset += 1;

		for (int i = 0; i < this.components.length; i++) {
			this.components[i].save(save, offset);
			offset += this.components[i].byteSize();
		}

		offset = this.writeSprites(save, offset);
		this.scene.saveState(save, offset);
	}

	public final int writeSprites(byte[] data, int offset) {
		// The count is one byte, so more than 255 sprites would not round-trip.
		data[offset++] = (byte) this.spriteCount;

		for (int i = 0; i < this.spriteCount; i++) {
			// Each entry is a kind byte followed by stateSize() bytes of state; readSprites
			// rebuilds it with Actor.create.
			data[offset++] = (byte) this.sprites[i].kind;
			this.sprites[i].saveState(data, offset);
			offset += this.sprites[i].stateSize();
		}

		return offset;
	}

	public final int readSprites(byte[] data, int offset) {
		this.spriteCount = GameEngine.toUnsigned(data[offset]);
		offset += 1;

		for (int i = 0; i < this.spriteCount; i++) {
			int type = GameEngine.toUnsigned(data[offset]);
			offset += 1;

			this.sprites[i] = Actor.create(type, this.world);
			this.sprites[i].loadState(data, offset);
			offset += this.sprites[i].stateSize();
		}

		return offset;
	}

	/**
	 * Loads a saved game
	 */
	private void readSave(byte[] save, int offset) {
		// Restore scene
		this.setMode(GameEngine.toUnsigned(save[offset]));
		offset += 1;

		for (int i = 0; i < this.components.length; i++) {
			this.components[i].load(save, offset);
			offset += this.components[i].byteSize();
		}

		offset = this.readSprites(save, offset);
		this.scene.loadState(save, offset);

		// State 4 shows the loading text while the map is moved to the saved position.
		this.setState(4);
		this.world.moveTo(this.scene.mapId, this.scene.posX, this.scene.posY, true);
	}
}
