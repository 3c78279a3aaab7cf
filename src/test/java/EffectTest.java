/*
 * Drives Effect through start, tick and finish and reads active at each phase edge. start(2) ends
 * by time alone, while start(3) stays active until finish is called.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Effect's phases: blocks for 800 ms, bars that hold until finished and then retract. */
public class EffectTest {
	private final Effect effect = new Effect(null);

	@Test
	public void blocksEndAfter800Milliseconds() {
		effect.start(2);
		// 799 plus the next 1 reach exactly 800.
		effect.tick(799);
		assertTrue(effect.active);
		effect.tick(1);
		assertFalse(effect.active);
	}

	@Test
	public void barsHoldUntilFinishedThenRetractFor500Milliseconds() {
		effect.start(3);
		effect.tick(2000);
		assertTrue(effect.active);
		// finish starts the retract, and the effect stays active for 500 ms more.
		effect.finish();
		assertTrue(effect.active);
		effect.tick(499);
		assertTrue(effect.active);
		effect.tick(1);
		assertFalse(effect.active);
	}
}
