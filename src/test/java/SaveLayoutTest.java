/*
 * Writes Player, Item, TimedSwitch and Platform state into a 40-byte record with saveState at
 * offset 0, loads it into a fresh actor of the same kind with loadState, and checks what comes
 * back. All tests share one game that is started and paused once in the class setup, and every
 * actor is built on its world map. Some checks read or set fields by name through GameRun helpers.
 * The TimedSwitch and Platform cases check values that change on the way, not only plain copies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The save records of Player, Item, TimedSwitch and Platform read back as written. */
public class SaveLayoutTest {
	private static GameRun run;
	private static GameMap world;
	/**
	 * JUnit builds a new instance for each test method, so every test starts from a fresh all-zero
	 * record; each of the four saves fits in its 40 bytes.
	 */
	private final byte[] record = new byte[40];

	@BeforeClass
	public static void startGame() throws Exception {
		// The game stays paused for every test in the class and is stopped only once, after the
		// last test.
		run = GameRun.toPlay();
		run.pause();
		world = run.game.world;
	}

	@AfterClass
	public static void stopGame() {
		run.stop();
	}

	/**
	 * Narrows any numeric field read by name to int, so byte, short and int fields compare alike.
	 */
	private static int field(Object owner, String name) {
		return ((Number) GameRun.field(owner, name)).intValue();
	}

	@Test
	public void player() {
		Player player = new Player(world);
		Item gem = (Item) Actor.create(2, world);
		gem.id = 77;
		// The overlap puts the gem in the player's slot 0; assertSame below requires the reloaded
		// slot to point at this same item, not at a new one.
		player.onOverlap(gem);
		player.setPosition(300, 127);
		// A lives value of -1 checks that a negative count survives the round trip.
		player.lives = -1;
		player.setFacing(1);
		player.saveState(record, 0);
		Player back = new Player(world);
		back.loadState(record, 0);
		assertEquals(300, back.posX);
		assertEquals(127, back.posY);
		assertSame(gem, back.getSlot(0));
		assertEquals(-1, back.lives);
		assertEquals(1, back.facing);
	}

	@Test
	public void item() {
		Item item = (Item) Actor.create(13, world);
		item.setPosition(1000, 127);
		item.frameId = 11;
		item.id = 40;
		item.textId = 43;
		// The resource index is written as 2, and the reload must resolve it to the game's
		// component 2 as the item's collider.
		GameRun.set(item, "resourceIndex", Integer.valueOf(2));
		item.spriteWidth = 16;
		item.spriteHeight = 12;
		item.setActive(false);
		item.fallSpeed = -3;
		item.finished = true;
		item.count = 5;
		item.saveState(record, 0);
		Item back = (Item) Actor.create(13, world);
		back.loadState(record, 0);
		assertEquals(1000, back.posX);
		assertEquals(127, back.posY);
		assertEquals(11, back.frameId);
		assertEquals(40, back.id);
		assertEquals(43, back.textId);
		assertSame(run.game.getComponent(2), back.collider);
		// The reload derives hitOffsetY from the sprite height: a height of 12 gives -12.
		assertEquals(-12, back.hitOffsetY);
		assertFalse(back.active);
		assertEquals(-3, back.fallSpeed);
		assertTrue(back.finished);
		assertEquals(5, back.count);
	}

	@Test
	public void timedSwitchMidSlideIsSavedAtRestAndActive() {
		TimedSwitch gate = (TimedSwitch) Actor.create(4, world);
		gate.initLevel(null);
		// The toggle starts the gate moving, so the save below happens mid-slide.
		gate.toggle();
		gate.saveState(record, 0);
		assertFalse("the switch itself stays as it is", gate.active);
		TimedSwitch back = (TimedSwitch) Actor.create(4, world);
		back.initLevel(null);
		back.loadState(record, 0);
		assertTrue(back.active);
		// record[0] holds 1 even though the saved gate is inactive, so the active state of the
		// reload comes from the save and not from the live flag.
		assertEquals(1, record[0]);
		// Elapsed equal to duration means the slide is loaded as already finished, in its reversed
		// direction.
		assertEquals(field(back, "duration"), field(back, "elapsed"));
		assertEquals(Boolean.TRUE, GameRun.field(back, "reversed"));
	}

	@Test
	public void platform() {
		Platform platform = (Platform) Actor.create(1, world);
		platform.setPosition(500, 128);
		platform.spriteWidth = 32;
		platform.spriteHeight = 8;
		// 255 is stored and reads back as -1, as from a signed byte; hitWidth comes back as the
		// sprite width 32, while hitHeight comes back as 1 rather than the sprite height 8.
		platform.frameId = 255;
		GameRun.set(platform, "originX", Integer.valueOf(432));
		GameRun.set(platform, "rangeX", Integer.valueOf(300));
		GameRun.set(platform, "speedX", Integer.valueOf(-30));
		GameRun.set(platform, "reversed", Boolean.TRUE);
		platform.saveState(record, 0);
		Platform back = (Platform) Actor.create(1, world);
		back.loadState(record, 0);
		assertEquals(500, back.posX);
		assertEquals(432, field(back, "originX"));
		assertEquals(300, field(back, "rangeX"));
		assertEquals(-30, field(back, "speedX"));
		assertEquals(Boolean.TRUE, GameRun.field(back, "reversed"));
		assertEquals(-1, back.frameId);
		assertEquals(32, back.hitWidth);
		assertEquals(1, back.hitHeight);
	}
}
