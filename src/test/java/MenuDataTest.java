/*
 * Checks menu selection in one game, started in play for the whole class. Each test opens the
 * pause menu, reads selectedIndex after every key and ends back in play, so the tests do not
 * depend on their order.
 */
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** MenuData's selection in a column and in the inventory grid, and its stack of states. */
public class MenuDataTest {
	private static GameRun run;

	@BeforeClass
	public static void startGame() throws Exception {
		run = GameRun.toPlay();
	}

	@AfterClass
	public static void stopGame() {
		run.stop();
	}

	/**
	 * keys[i] is pressed, and selected[i] is the index expected after it.
	 */
	private static void keys(int[] keys, int[] selected) throws InterruptedException {
		for (int i = 0; i < keys.length; i++) {
			run.press(keys[i]);
			assertEquals("after key " + i, selected[i], run.selected());
		}
	}

	@Test
	public void aColumnWrapsAndBackRestoresTheStateAndSelection() throws Exception {
		run.pause();
		// UP from 0 wraps to 5, the last entry, and DOWN from 5 wraps back to 0.
		keys(new int[] {GameRun.UP, GameRun.DOWN, GameRun.UP, GameRun.UP}, new int[] {5, 0, 5, 4});
		run.press(GameRun.FIRE);
		run.waitForMenu(9, 2000);
		// A newly entered state starts at 0. Going back returns to state 3 with entry 4 still
		// selected.
		assertEquals(0, run.selected());
		run.press(GameRun.RIGHT_SOFT);
		run.waitForMenu(3, 2000);
		assertEquals(4, run.selected());
		run.press(GameRun.RIGHT_SOFT);
		run.waitForPlay(2000);
	}

	@Test
	public void theInventoryGridWrapsInItsColumnsAndAsARing() throws Exception {
		run.pause();
		run.press(GameRun.DOWN, GameRun.FIRE);
		run.waitForMenu(2, 2000);
		// DOWN and UP step by 3 and wrap within a column (0, 3, 0). LEFT and RIGHT step by 1
		// around all the cells, from 0 to 5 and from 5 to 0.
		keys(new int[] {GameRun.DOWN, GameRun.DOWN, GameRun.UP, GameRun.UP, GameRun.LEFT, GameRun.RIGHT},
				new int[] {3, 0, 3, 0, 5, 0});
		run.press(GameRun.RIGHT_SOFT);
		run.waitForPlay(2000);
	}
}
