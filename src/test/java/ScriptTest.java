/*
 * Builds scripts from int rows and runs them against one game that is started and paused once for
 * the class. Each row gives an actor id, a delay and the bytes of the block's code, and script()
 * appends the three marker blocks. Every checked block ends with opcode 8, whose operands name a
 * marker and the value 10. A marker's delay changing from -1 to 10 is how a test sees that its
 * block ran.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Script's block matching, delays, toggles and wait/resume, run in a started game held in its
 * pause menu. Blocks 4 to 6 of each script are markers: never matched, their delay records a run.
 */
public class ScriptTest {
	private static GameRun run;

	@BeforeClass
	public static void startGame() throws Exception {
		run = GameRun.toPlay();
		run.pause();
	}

	@AfterClass
	public static void stopGame() {
		run.stop();
	}

	private static Script script(int[][] blocks) {
		Script script = new Script(run.game);
		// Three extra rows {200, -1} go at indexes blocks.length to blocks.length + 2; the tests
		// pass four rows, so the markers land at 4, 5 and 6.
		script.blocks = new ScriptBlock[blocks.length + 3];
		for (int i = 0; i < script.blocks.length; i++) {
			ScriptBlock block = new ScriptBlock();
			int[] row = i < blocks.length ? blocks[i] : new int[] {200, -1};
			block.actorId = row[0];
			block.delay = row[1];
			// The code bytes are the row past its first two entries, so a two-entry row gives an
			// empty block.
			block.code = new byte[row.length - 2];
			for (int j = 2; j < row.length; j++) {
				block.code[j - 2] = (byte) row[j];
			}
			script.blocks[i] = block;
		}
		return script;
	}

	private static int marker(Script script, int block) {
		return script.blocks[block].delay;
	}

	@Test
	public void blocksMatchNoActorTheActorsIdOrAnyone() {
		// Actor 0 runs only with no actor, 7 only for an actor whose id is 7, and 255 for either
		// case; each of these writes its own marker.
		int[][] blocks = {{0, 0, 8, 4, 10}, {7, 0, 8, 5, 10}, {255, 0, 8, 6, 10}, {200, -1}};
		Script alone = script(blocks);
		assertTrue(alone.start(null, null));
		assertEquals(10, marker(alone, 4));
		assertEquals(-1, marker(alone, 5));
		assertEquals(10, marker(alone, 6));
		Actor actor = new Actor(run.game.world);
		actor.id = 7;
		Script withActor = script(blocks);
		assertTrue(withActor.start(actor, null));
		assertEquals(-1, marker(withActor, 4));
		assertEquals(10, marker(withActor, 5));
		assertEquals(10, marker(withActor, 6));
	}

	@Test
	public void aPositiveDelayCountsRunsThenDisablesTheBlock() {
		// Delay 2 lets block 0 run twice: 2 becomes 1, then 1 becomes -1 and the block is off, so
		// the third start finds nothing to run and returns false.
		Script script = script(new int[][] {{0, 2}, {0, -1, 8, 4, 10}, {200, -1}, {200, -1}});
		assertTrue(script.start(null, null));
		assertEquals(1, script.blocks[0].delay);
		assertTrue(script.start(null, null));
		assertEquals(-1, script.blocks[0].delay);
		assertFalse(script.start(null, null));
		assertEquals("a disabled block never runs", -1, marker(script, 4));
	}

	@Test
	public void opcode3TogglesAnotherScriptsBlock() {
		ScriptBlock target = run.game.getComponent(0).blocks[0];
		int before = target.delay;
		Script script = script(new int[][] {{0, 0, 3, 0, 0}, {200, -1}, {200, -1}, {200, -1}});
		script.start(null, null);
		// Opcode 3 with operands 0, 0 flips block 0 of component 0 between 0 and -1, so two runs
		// restore its first value.
		assertEquals(before >= 0 ? -1 : 0, target.delay);
		script.start(null, null);
		assertEquals(before >= 0 ? 0 : -1, target.delay);
	}

	@Test
	public void aWaitSuspendsTheRunAndAdvanceResumesIt() {
		// Opcode 12 suspends the run before block 0's opcode 8. An advance of 50 leaves it
		// waiting, and a further 60 resumes the run and finishes both blocks; block 1's marker is
		// checked only after the resume.
		Script script = script(new int[][] {{0, 0, 12, 0, 100, 8, 4, 10}, {0, 0, 8, 5, 10}, {200, -1}, {200, -1}});
		assertTrue(script.start(null, null));
		assertEquals(-1, marker(script, 4));
		assertTrue("a start while waiting is taken but not run", script.start(null, null));
		script.advance(50);
		assertEquals(-1, marker(script, 4));
		script.advance(60);
		assertEquals(10, marker(script, 4));
		assertEquals("the next block runs from its first opcode", 10, marker(script, 5));
	}

	@Test
	public void opcodes10And45WithNothingToActOnGoOn() {
		Player player = run.game.scene;
		player.lives = 2;
		// Opcode 10 with operands 99 and 1 adds one life though there is no pickup, and opcode 45
		// with operand 0 has nothing to act on; both let the run go on to opcode 8.
		Script script = script(new int[][] {{0, 0, 10, 99, 1, 45, 0, 8, 4, 10}, {200, -1}, {200, -1}, {200, -1}});
		assertTrue(script.start(null, null));
		assertEquals("a life without a pickup", 3, player.lives);
		assertEquals(10, marker(script, 4));
	}
}
