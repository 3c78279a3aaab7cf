/*
 * Drives the running game through GameRun, one job per test. Keys go to the game's canvas, and
 * each step waits on or asserts the game's own fields: game.state, menu state, mode, map id, and
 * the player's position, slots and lives. Tests in play start from toPlay and move the player with
 * placeAt instead of walking. toNextChapter and firstId step through the chapters. Each test
 * starts its own game, and @After stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * One test a job of the game, each through a game that MicroEmulator starts afresh: keys on its
 * canvas, the result read from the game's own state.
 */
public class JobsTest {
	// sprite ids of the first chapter's first map, and the flag of its second map
	private static final int GEM = 10, CRYSTAL = 11, KEY = 12, DOOR = 13, LEVER = 14, GATE = 15,
			ENEMY = 16, PLATFORM = 17, EXIT_DOOR = 18, FLAG = 19;

	/**
	 * The game of the current test. It is null once the game has ended itself, so stop skips it.
	 */
	private GameRun run;

	@After
	public void stop() {
		if (run != null) {
			run.stop();
		}
	}

	@Test
	public void job01StartShowsLogosAsksForSoundThenTitleThenMainMenu() throws Exception {
		run = GameRun.start();
		final MenuData menu = run.game.menu;
		// At state 0 the first logo is the menu's backgroundImage. The wait below ends when that
		// reference changes.
		final Object logo = GameRun.field(menu, "backgroundImage");
		assertEquals(0, run.menuState());
		assertNotNull(logo);
		GameRun.waitFor("the second logo", 3500, new GameRun.Check() {
			public boolean done() {
				return GameRun.field(menu, "backgroundImage") != logo;
			}
		});
		run.waitForMenu(5, 4000);
		// LEFT_SOFT answers yes to the sound question, where toTitle answers no with RIGHT_SOFT,
		// so soundOn is true at the title.
		run.press(GameRun.LEFT_SOFT);
		run.waitForMenu(4, 10000);
		assertTrue(run.engine.soundOn);
		// DOWN leaves the title just as FIRE does in toMainMenu.
		run.press(GameRun.DOWN);
		run.waitForMenu(1, 10000);
	}

	@Test
	public void job02MainMenuMovesAndRunsTheEntry() throws Exception {
		run = GameRun.toMainMenu();
		run.press(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.UP);
		// Three DOWNs and an UP from entry 0 leave entry 2 selected, and it opens state 9, the
		// settings that job03 uses.
		assertEquals(2, run.selected());
		run.press(GameRun.FIRE);
		run.waitForMenu(9, 2000);
	}

	@Test
	public void job03SettingsToggleSoundAndVibrationAndTheirLabels() throws Exception {
		run = GameRun.toMainMenu();
		run.press(GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
		run.waitForMenu(9, 2000);
		// The sound entry shows label id 36 before the toggle and 35 after it; in
		// ResourceLoaderTest, 35 reads "Sound: on".
		assertEquals(36, MenuData.itemIds[9][0]);
		run.press(GameRun.FIRE);
		// Turning the sound on can hold the engine's loop, so this waits for the result instead of
		// asserting it at once.
		GameRun.waitFor("sound on", 10000, new GameRun.Check() {
			public boolean done() {
				return run.engine.soundOn && MenuData.itemIds[9][0] == 35;
			}
		});
		run.press(GameRun.DOWN, GameRun.FIRE);
		// The second entry turns vibration off, and its label becomes id 10.
		assertFalse(run.engine.vibrationOn);
		assertEquals(10, MenuData.itemIds[9][1]);
		run.press(GameRun.RIGHT_SOFT);
		run.waitForMenu(1, 2000);
	}

	@Test
	public void job04HelpPagesForwardAndBackThenAboutShowsTheVersion() throws Exception {
		run = GameRun.toMainMenu();
		run.press(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
		assertEquals(2, run.game.state);
		// Help shows as text in game state 2, and its TextFlow is read from the story's private
		// field.
		TextFlow text = (TextFlow) GameRun.field(run.game.story, "textFlow");
		assertTrue(text.hasMore());
		run.press(GameRun.DOWN);
		// DOWN pushes a page, so canPop holds. UP pops it again.
		assertTrue(text.canPop());
		run.press(GameRun.UP);
		assertFalse(text.canPop());
		run.press(GameRun.FIRE);
		Thread.sleep(300);
		run.press(GameRun.FIRE);
		run.waitForMenu(1, 2000);
		// One DOWN from the help entry opens About, again as text in state 2.
		run.press(GameRun.DOWN, GameRun.FIRE);
		assertEquals(2, run.game.state);
		int[][] boxes = (int[][]) GameRun.field(text, "boxes");
		assertEquals("the version label", 2, boxes[0][4]);
		run.press(GameRun.FIRE);
		run.waitForMenu(1, 2000);
	}

	@Test
	public void job05NewGameShowsTheIntroThenLoadsTheFirstChapter() throws Exception {
		run = GameRun.toMainMenu();
		run.press(GameRun.FIRE);
		run.waitForMenu(19, 2000);
		// Mode is 6 while the intro shows and 7 once map 0 of the first chapter plays.
		assertEquals(6, run.game.mode);
		run.press(GameRun.FIRE);
		run.waitForPlay(10000);
		assertEquals(7, run.game.mode);
		assertEquals(0, run.game.world.mapId);
	}

	@Test
	public void job06PlayWalkJumpRideAndGetHurt() throws Exception {
		run = GameRun.toPlay();
		final Player player = run.game.scene;
		run.hold(GameRun.RIGHT, 800);
		// The player starts at x 32, as job12 reads, so a larger x means it walked right.
		assertTrue(player.posX > 32);
		run.waitIdle();
		run.press(GameRun.UP);
		GameRun.waitFor("the jump", 2000, new GameRun.Check() {
			public boolean done() {
				return player.posY < 110;
			}
		});
		GameRun.waitFor("the landing", 5000, new GameRun.Check() {
			public boolean done() {
				// Waits for the jump to rise above y 110 and then settle back at 127.
				return player.posY == 127;
			}
		});
		// Standing on the enemy takes the lives from 4, as job11 and job12 read at a start, down
		// to 3, and the player blinks.
		run.placeAt(run.sprite(ENEMY).posX);
		GameRun.waitFor("the hurt", 3000, new GameRun.Check() {
			public boolean done() {
				return player.lives == 3;
			}
		});
		assertTrue(player.blinking);
		// by the pit, then onto the moving platform, which carries the player
		run.placeAt(26 * 16 + 8);
		// 26 * 16 + 8 = 424 is far enough right for the camera's viewX to pass 300.
		assertTrue("the camera follows", run.engine.view.camera.viewX > 300);
		final Actor platform = run.sprite(PLATFORM);
		// The player is placed 16 past the platform's x. The wait needs the player's platform to
		// be this sprite and x to drift more than 8 pixels from where it was placed.
		run.placeAt(platform.posX + 16);
		final int x = player.posX;
		GameRun.waitFor("the ride", 4000, new GameRun.Check() {
			public boolean done() {
				return player.platform == platform && Math.abs(player.posX - x) > 8;
			}
		});
	}

	@Test
	public void job07InteractPicksUpPullsTheLeverAndGoesThroughTheDoor() throws Exception {
		run = GameRun.toPlay();
		run.placeAt(run.sprite(GEM).posX);
		run.interact();
		assertEquals(GEM, run.game.scene.getSlot(0).id);
		run.closeDialog();
		TimedSwitch gate = (TimedSwitch) run.sprite(GATE);
		run.placeAt(run.sprite(LEVER).posX);
		run.interact();
		// Pulling the lever clears the gate's active flag.
		assertFalse("the gate moves", gate.active);
		run.closeDialog();
		run.placeAt(48);
		run.interact();
		// At x 48 the interaction ends in menu state 2, the state openInventory waits for.
		// RIGHT_SOFT returns to play.
		run.waitForMenu(2, 2000);
		run.press(GameRun.RIGHT_SOFT);
		run.waitForPlay(2000);
		run.placeAt(run.sprite(EXIT_DOOR).posX);
		run.interact();
		GameRun.waitFor("map 1", 10000, new GameRun.Check() {
			public boolean done() {
				return run.game.world.mapId == 1 && run.game.state == 0;
			}
		});
	}

	@Test
	public void job08InventoryUsesTheKeyOnTheDoor() throws Exception {
		run = GameRun.toPlay();
		run.placeAt(run.sprite(KEY).posX);
		run.interact();
		run.placeAt(run.sprite(CRYSTAL).posX);
		run.interact();
		run.placeAt(run.sprite(DOOR).posX);
		// the crystal (slot 1) does nothing to the door
		openInventory();
		// RIGHT moves the inventory selection from the first slot to the next. Using that slot
		// ends in menu state 28, and FIRE there returns to play.
		run.press(GameRun.RIGHT, GameRun.FIRE);
		run.waitForMenu(28, 2000);
		run.press(GameRun.FIRE);
		run.waitForPlay(2000);
		openInventory();
		// FIRE on the reopened inventory uses the key: the key leaves the slots, the door sprite
		// leaves the map and tile (15, 5) becomes 0.
		run.press(GameRun.FIRE);
		run.closeDialog();
		assertNull(run.game.scene.findSlotByType(KEY));
		assertNull(run.game.world.findSpriteById(DOOR));
		assertEquals("the wall opens", 0, run.game.world.tileAt(15, 5));
	}

	private void openInventory() throws InterruptedException {
		run.pause();
		// Pause entry 1 opens the inventory, menu state 2.
		run.press(GameRun.DOWN, GameRun.FIRE);
		run.waitForMenu(2, 2000);
	}

	@Test
	public void job09PauseMenuContinuesAndGoesBack() throws Exception {
		run = GameRun.toPlay();
		run.pause();
		run.press(GameRun.RIGHT_SOFT);
		run.waitForPlay(2000);
		run.pause();
		run.press(GameRun.FIRE);
		run.waitForPlay(2000);
		run.pause();
		// Four DOWNs select pause entry 4, which opens the same settings state 9 as main menu
		// entry 2.
		run.press(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
		run.waitForMenu(9, 2000);
	}

	@Test
	public void job10SaveNeedsAndUsesACrystal() throws Exception {
		run = GameRun.toPlay();
		deleteSave();
		save();
		// Saving with no crystal ends in menu state 27. After the crystal is taken, saving ends in
		// state 23.
		run.waitForMenu(27, 2000);
		run.press(GameRun.FIRE);
		run.placeAt(run.sprite(CRYSTAL).posX);
		run.interact();
		save();
		run.waitForMenu(23, 2000);
		// After that save, the slot found by type 254, the crystal, has count 1.
		assertEquals(1, ((Item) run.game.scene.findSlotByType(254)).count);
		// The save is record 1 of the store "game", and the test reads its first byte.
		RecordStore store = RecordStore.openRecordStore("game", false);
		assertEquals(7, store.getRecord(1)[0]);
		store.closeRecordStore();
	}

	private void save() throws InterruptedException {
		run.pause();
		// Pause entry 2 is the save.
		run.press(GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
	}

	private static void deleteSave() {
		try {
			// deleteRecordStore throws when there is no store, and that case is ignored. The
			// method is static, so job11ContinueWithoutASaveStartsANewGame can call it before any
			// game starts.
			RecordStore.deleteRecordStore("game");
		} catch (Exception e) {
			// no saved game
		}
	}

	@Test
	public void job11LoadRestoresPlaceAndInventory() throws Exception {
		run = GameRun.toPlay();
		run.placeAt(run.sprite(CRYSTAL).posX);
		run.interact();
		run.placeAt(run.sprite(GEM).posX);
		run.interact();
		run.closeDialog();
		save();
		run.waitForMenu(23, 2000);
		run.press(GameRun.FIRE);
		// The save was made standing at the gem. Moving to x 300 and then loading through pause
		// entry 3 brings back x 72, the gem, one crystal and 4 lives.
		run.placeAt(300);
		run.pause();
		run.press(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
		run.waitForPlay(10000);
		Player player = run.game.scene;
		assertEquals(72, player.posX);
		assertEquals(GEM, player.findSlotByType(GEM).id);
		assertEquals(1, ((Item) player.findSlotByType(254)).count);
		assertEquals(4, player.lives);
	}

	@Test
	public void job11ContinueWithoutASaveStartsANewGame() throws Exception {
		deleteSave();
		run = GameRun.toMainMenu();
		// With no save, main menu entry 1 goes to the intro, state 19, as a new game does.
		run.press(GameRun.DOWN, GameRun.FIRE);
		run.waitForMenu(19, 2000);
	}

	@Test
	public void job12FallIntoThePitGameOverThenRetry() throws Exception {
		run = GameRun.toPlay();
		// 33 * 16 + 8 = 536 is over the pit. The fall ends in menu state 10 within 8 s, and that
		// menu's second entry restarts map 0 at x 32 with 4 lives.
		run.placeAt(33 * 16 + 8);
		run.waitForMenu(10, 8000);
		run.press(GameRun.DOWN, GameRun.FIRE);
		run.waitForPlay(10000);
		assertEquals(0, run.game.world.mapId);
		assertEquals(32, run.game.scene.posX);
		assertEquals(4, run.game.scene.lives);
	}

	@Test
	public void job13ChapterEndLoadsTheNextChapterWithTheInventory() throws Exception {
		run = GameRun.toPlay();
		run.placeAt(run.sprite(GEM).posX);
		run.interact();
		run.closeDialog();
		toNextChapter();
		// The first chapter, mode 7, is followed by mode 0, and the gem is carried into it.
		assertEquals(0, run.game.mode);
		assertEquals(GEM, run.game.scene.findSlotByType(GEM).id);
		// an item taken here leaves the next chapter's own items on its map
		run.placeAt(run.sprite(firstId(0)).posX);
		run.interact();
		toNextChapter();
		assertEquals(1, run.game.mode);
		assertNotNull(run.game.scene.findSlotByType(firstId(0)));
		// run.sprite throws when a sprite is missing, so these two calls assert that ids 30 and 31
		// are on mode 1's map.
		run.sprite(firstId(1));
		run.sprite(firstId(1) + 1);
	}

	/** The first sprite id of a one-map chapter: two items, then the enemies; the flag is 9 on. */
	private static int firstId(int mode) {
		// Mode 0 gives 20 with its flag at 29; mode 1 gives 30 with its flag at 39.
		return 20 + 10 * mode;
	}

	/** Through the door to map 1 and its flag, or to the flag of a one-map chapter. */
	private void toNextChapter() throws InterruptedException {
		final int mode = run.game.mode;
		// Only mode 7 has two maps, so its door to map 1 is taken before the flag.
		if (mode == 7) {
			run.placeAt(run.sprite(EXIT_DOOR).posX);
			run.interact();
			GameRun.waitFor("map 1", 10000, new GameRun.Check() {
				public boolean done() {
					return run.game.world.mapId == 1;
				}
			});
			run.waitForPlay(10000);
		}
		run.placeAt(run.sprite(mode == 7 ? FLAG : firstId(mode) + 9).posX);
		run.interact();
		// The end menu state is 11 after mode 7 and mode + 12 otherwise, for example 12 after mode
		// 0.
		run.waitForMenu(mode == 7 ? 11 : mode + 12, 2000);
		run.press(GameRun.FIRE);
		run.waitForPlay(10000);
	}

	@Test
	public void job14RaceLostThenWon() throws Exception {
		run = GameRun.toPlay();
		// Calls toNextChapter until mode 4 is in play.
		while (run.game.mode != 4) {
			toNextChapter();
		}
		RacePlayer player = (RacePlayer) run.game.scene;
		Actor rival = null;
		for (int i = 0; i < run.game.world.sprites.length; i++) {
			// The rival is the last sprite of kind 3 in the map's sprites.
			if (run.game.world.sprites[i] != null && run.game.world.sprites[i].kind == 3) {
				rival = run.game.world.sprites[i];
			}
		}
		Thread.sleep(4500);
		int x = player.posX;
		run.hold(GameRun.RIGHT, 600);
		assertTrue("left and right steer", player.posX > x);
		// the rival reaches the top first, then the player
		rival.posY = 1;
		Thread.sleep(200);
		run.game.world.moveTo(0, player.posX, 1, true);
		run.waitForMenu(24, 10000);
		run.press(GameRun.FIRE);
		run.waitForPlay(10000);
		run.game.world.moveTo(0, player.posX, 1, true);
		run.waitForMenu(16, 10000);
	}

	@Test
	public void job15PauseStopsTheMusicAndResumePlaysItAgain() throws Exception {
		run = GameRun.start();
		run.waitForMenu(5, 10000);
		// This start answers the sound question with FIRE instead of toTitle's RIGHT_SOFT. The
		// next two FIREs leave the title and run main menu entry 0.
		run.press(GameRun.FIRE);
		run.waitForMenu(4, 10000);
		run.press(GameRun.FIRE);
		run.waitForMenu(1, 10000);
		run.press(GameRun.FIRE);
		run.waitForMenu(19, 10000);
		run.press(GameRun.FIRE);
		run.waitForPlay(10000);
		assertNotNull(GameRun.field(run.engine, "player"));
		// pauseApp clears the engine's private player field, and startApp sets it again.
		run.midlet.pauseApp();
		assertNull(GameRun.field(run.engine, "player"));
		run.midlet.startApp();
		assertNotNull(GameRun.field(run.engine, "player"));
	}

	@Test
	public void job16ExitEndsTheLoopAndTheMidlet() throws Exception {
		run = GameRun.toMainMenu();
		// UP from entry 0 wraps to the last entry, exit. The engine's stopped flag becomes true
		// and its player field is cleared.
		run.press(GameRun.UP, GameRun.FIRE);
		assertEquals(Boolean.TRUE, GameRun.field(run.engine, "stopped"));
		assertNull(GameRun.field(run.engine, "player"));
		// The game has already ended, and null keeps @After from stopping it a second time.
		run = null;
	}
}
