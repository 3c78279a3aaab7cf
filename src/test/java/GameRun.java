import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as its host starts it: MicroEmulator's Headless host runs the real GameMIDlet with the
 * build's resources; keys go to its GameKeyCanvas as a phone sends them.
 */
public final class GameRun {
	public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = 42,
			RIGHT_SOFT = 35;

	public GameMIDlet midlet;
	public GameEngine engine;
	public GameManager game;
	public GameKeyCanvas canvas;

	/** Starts the MIDlet; returns once its engine shows the first logo. */
	public static GameRun start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
		GameRun run = new GameRun();
		long end = System.currentTimeMillis() + 20000;
		while (run.engine == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(50);
			run.midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
			if (run.midlet != null) {
				run.engine = (GameEngine) field(run.midlet, "engine");
			}
		}
		run.game = run.engine.game;
		run.canvas = (GameKeyCanvas) Display.getDisplay(run.midlet).getCurrent();
		return run;
	}

	/** Starts the game and answers the sound question with no: the title screen shows. */
	public static GameRun toTitle() throws Exception {
		GameRun run = start();
		run.waitForMenu(5, 10000);
		run.press(RIGHT_SOFT);
		run.waitForMenu(4, 5000);
		return run;
	}

	/** From the title screen to the main menu. */
	public static GameRun toMainMenu() throws Exception {
		GameRun run = toTitle();
		run.press(FIRE);
		run.waitForMenu(1, 5000);
		return run;
	}

	/** A new game: the intro, then the first chapter's first map in play. */
	public static GameRun toPlay() throws Exception {
		GameRun run = toMainMenu();
		run.press(FIRE);
		run.waitForMenu(19, 5000);
		run.press(FIRE);
		run.waitForPlay(10000);
		return run;
	}

	/** Keys pressed and released in turn, each with time for the engine to read it. */
	public void press(int... keys) throws InterruptedException {
		for (int i = 0; i < keys.length; i++) {
			waitForNoKey();
			canvas.keyPressed(keys[i]);
			Thread.sleep(60);
			canvas.keyReleased(keys[i]);
			Thread.sleep(100);
		}
	}

	/** A key held for the given time. */
	public void hold(int key, int millis) throws InterruptedException {
		waitForNoKey();
		canvas.keyPressed(key);
		Thread.sleep(millis);
		canvas.keyReleased(key);
		Thread.sleep(100);
	}

	/** Puts the player at x on the current map, feet on the ground, as a door's script does. */
	public void placeAt(int x) throws InterruptedException {
		game.world.moveTo(game.world.mapId, x - 9, game.scene.posY, false);
		Thread.sleep(100);
	}

	/** Waits in play until the player stands idle and takes keys. */
	public void waitIdle() throws InterruptedException {
		waitFor("the player to stand", 5000, new Check() {
			public boolean done() {
				return game.state == 0 && game.scene.hitState == 0 && !game.scene.busy;
			}
		});
	}

	/** '#' in play: the pause menu. */
	public void pause() throws InterruptedException {
		waitIdle();
		press(RIGHT_SOFT);
		waitForMenu(3, 2000);
	}

	/** Fire in play: waits until the player can act, then until the interaction has run. */
	public void interact() throws InterruptedException {
		waitIdle();
		press(FIRE);
		waitFor("the interaction", 5000, new Check() {
			public boolean done() {
				return game.scene.hitState == 6 || game.state != 0;
			}
		});
	}

	/** In a dialog: fire until play comes back. */
	public void closeDialog() throws InterruptedException {
		waitFor("the dialog", 5000, new Check() {
			public boolean done() {
				return game.state == 2;
			}
		});
		Thread.sleep(250);
		press(FIRE);
		waitForPlay(5000);
	}

	/**
	 * The engine acts on a key when the key it reads changes: before the next press it must have
	 * read the last one's release (a slow key, such as turning the sound on, holds the loop).
	 */
	private void waitForNoKey() throws InterruptedException {
		waitFor("the engine to read no key", 15000, new Check() {
			public boolean done() {
				return ((Integer) field(engine, "lastKey")).intValue() == 12;
			}
		});
	}

	/** Ends the run as the exit entry does, so that the next run starts alone. */
	public void stop() {
		engine.shutdown();
	}

	/** The sprite with this id on the current map. */
	public Actor sprite(int id) {
		Actor sprite = game.world.findSpriteById(id);
		if (sprite == null) {
			throw new AssertionError("no sprite " + id);
		}
		return sprite;
	}

	public int selected() {
		return ((Integer) field(game.menu, "selectedIndex")).intValue();
	}

	public int menuState() {
		return ((Integer) field(game.menu, "state")).intValue();
	}

	public void waitForMenu(final int state, long millis) throws InterruptedException {
		waitFor("menu state " + state, millis, new Check() {
			public boolean done() {
				return game.state == 1 && menuState() == state;
			}
		});
	}

	/** Play (state 0) with the map loaded, the player in it and taking keys. */
	public void waitForPlay(long millis) throws InterruptedException {
		waitFor("play", millis, new Check() {
			public boolean done() {
				return game.state == 0 && game.scene != null && game.world.sprites != null
						&& !((Effect) field(game, "transition")).active
						&& (game.scene instanceof RacePlayer || Boolean.FALSE.equals(field(game.scene, "skipNextHit")));
			}
		});
	}

	public interface Check {
		boolean done();
	}

	/** Waits, with a bound, until the check holds; fails past the bound. */
	public static void waitFor(String what, long millis, Check check) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!check.done()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static Object field(Object owner, String name) {
		try {
			return declared(owner.getClass(), name).get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Object owner, String name, Object value) {
		try {
			declared(owner.getClass(), name).set(owner, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Field declared(Class type, String name) throws NoSuchFieldException {
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}
}
