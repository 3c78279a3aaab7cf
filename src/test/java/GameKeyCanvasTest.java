/*
 * Feeds phone key codes to a GameKeyCanvas built here and reads the game key that consumeKey
 * returns. A MicroEmulator host is started once for the class and stopped after it. This canvas is
 * a separate instance from the one the game shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameKeyCanvas's mapping of phone keys to game keys, and how a held and a released key read. */
public class GameKeyCanvasTest {
	private static GameRun run;
	private static GameKeyCanvas canvas;

	@BeforeClass
	public static void startHost() throws Exception {
		run = GameRun.start();
		canvas = new GameKeyCanvas();
	}

	@AfterClass
	public static void stopHost() {
		run.stop();
	}

	@Test
	public void digitsAndDeviceKeysMapToGameKeys() {
		// Each pair is a phone key code and the game key expected for it. Code 100 has no mapping
		// and reads as 12, the value GameRun treats as no key.
		int[][] keys = {{50, 1}, {-1, 1}, {56, 7}, {-2, 7}, {52, 3}, {-3, 3}, {54, 5}, {-4, 5},
				{53, 4}, {-5, 4}, {42, 11}, {-6, 11}, {35, 10}, {-7, 10}, {49, 0}, {51, 2}, {55, 6},
				{57, 8}, {48, 9}, {100, 12}};
		for (int i = 0; i < keys.length; i++) {
			canvas.keyPressed(keys[i][0]);
			assertEquals("key " + keys[i][0], keys[i][1], canvas.consumeKey());
			// After a release one more read still returns the key. The consumeKey below drains it,
			// so the next pair starts from no key.
			canvas.keyReleased(keys[i][0]);
			canvas.consumeKey();
		}
		canvas.keyPressed(100);
		assertTrue(canvas.keyUnmapped);
	}

	@Test
	public void aHeldKeyRepeatsAReleasedOneReadsOnceThenNone() {
		canvas.keyPressed(50);
		assertEquals(1, canvas.consumeKey());
		assertEquals(1, canvas.consumeKey());
		canvas.keyReleased(50);
		// The release leaves one last read of key 1 before reads turn to 12.
		assertEquals(1, canvas.consumeKey());
		assertEquals(12, canvas.consumeKey());
	}
}
