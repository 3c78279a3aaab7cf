/*
 * Lays out text with the game's first font, offset 17, 29 and a 94 by 101 box, then checks paging,
 * the line break byte and the /a tag by reading TextFlow's fields by name. The game is started
 * only as far as its title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** TextFlow's pages, line breaks and version tag, laid out with the game's font. */
public class TextFlowTest {
	private static GameRun run;

	@BeforeClass
	public static void startGame() throws Exception {
		run = GameRun.toTitle();
	}

	@AfterClass
	public static void stopGame() {
		run.stop();
	}

	private static TextFlow flow(String text) {
		TextFlow flow = new TextFlow();
		flow.font = run.engine.view.getFont(0);
		flow.text = text.getBytes();
		flow.setOffset(17, 29);
		flow.setBox(94, 101);
		// reset lays out the first page, so the fields that the tests read already describe it.
		flow.reset();
		return flow;
	}

	private static int start(TextFlow flow) {
		// start is the text index where the shown page begins; 0 is the first page.
		return ((Integer) GameRun.field(flow, "start")).intValue();
	}

	@Test
	public void pushAndPopWalkThePagesOfALongText() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 60; i++) {
			text.append("word").append(i).append(' ');
		}
		TextFlow flow = flow(text.toString());
		assertTrue(flow.hasMore());
		assertFalse(flow.canPop());
		int pages = 1;
		while (flow.hasMore()) {
			int start = start(flow);
			flow.push();
			// Each push must move start forward while pages are counted until hasMore is false; 60
			// words need more than two pages.
			assertTrue(start(flow) > start);
			pages++;
		}
		assertTrue(pages > 2);
		int last = start(flow);
		flow.push();
		assertEquals("no page after the last", last, start(flow));
		while (flow.canPop()) {
			flow.pop();
		}
		// Popping back from the last page must end on the first page.
		assertEquals(0, start(flow));
	}

	@Test
	public void byte19BreaksTheLine() {
		TextFlow flow = flow("ab" + (char) 19 + "cd");
		int[][] positions = (int[][]) GameRun.field(flow, "charPositions");
		// Only four characters are laid out, because byte 19 takes no place; c goes back to x 17,
		// the left offset, on a lower line than b.
		assertEquals(4, ((Integer) GameRun.field(flow, "pendingCount")).intValue());
		assertEquals(positions[0][1], positions[1][1]);
		assertEquals(17, positions[2][0]);
		assertTrue(positions[2][1] > positions[1][1]);
		assertFalse(flow.hasMore());
	}

	@Test
	public void theATagPlacesTheVersionLabel() {
		TextFlow flow = flow("v /a" + (char) 0 + " end");
		int[][] boxes = (int[][]) GameRun.field(flow, "boxes");
		assertEquals(1, ((Integer) GameRun.field(flow, "boxCount")).intValue());
		// The tag makes one box as wide as the measured version text, whether more text follows it
		// or it ends the text.
		assertEquals(2, boxes[0][4]);
		assertEquals(flow.font.measureText(GameMIDlet.appVersion.getBytes()), boxes[0][2]);
		flow = flow("v /a" + (char) 0);
		assertEquals("a tag may end the text", 1, ((Integer) GameRun.field(flow, "boxCount")).intValue());
	}
}
