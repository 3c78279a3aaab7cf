/*
 * Checks Camera.update following a target, and Camera.panTo, on a 128x160 screen. The map size is
 * set into the camera's private fields, and each case is read back from viewX and viewY.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Camera's follow, clamp and pan on a 640x160 map. */
public class CameraTest {
	private final Camera camera = new Camera();
	private final Actor target = new Actor(new GameMap(null));

	@Before
	public void screen() {
		GameView.screenWidth = 128;
		GameView.screenHeight = 160;
		GameRun.set(camera, "mapWidth", Integer.valueOf(640));
		GameRun.set(camera, "mapHeight", Integer.valueOf(320));
	}

	private void follow(int x, int y) {
		target.setPosition(x, y);
		camera.target = target;
		camera.update(20);
	}

	@Test
	public void followingCentresTheTargetAndClampsToTheMap() {
		follow(300, 200);
		// 300 - 128 / 2 = 236 puts the target at the middle of the screen's width.
		assertEquals(236, camera.viewX);
		assertEquals(94, camera.viewY);
		follow(10, 10);
		assertEquals(0, camera.viewX);
		assertEquals(0, camera.viewY);
		follow(630, 310);
		// The upper clamp is the map size minus the screen size: 640 - 128 = 512 and 320 - 160 =
		// 160.
		assertEquals(512, camera.viewX);
		assertEquals(160, camera.viewY);
		GameRun.set(camera, "mapWidth", Integer.valueOf(100));
		follow(300, 200);
		// The clamp 100 - 128 = -28 is used even though it is negative, so the view sits at -28
		// rather than 0.
		assertEquals("a map narrower than the screen", -28, camera.viewX);
	}

	@Test
	public void aPanMovesLinearlyThenHoldsTheTarget() {
		camera.panTo(300, 100, 200, true, false, false);
		assertTrue(!camera.settled);
		camera.update(50);
		// 50 of the 200 ms covers a quarter of the way from 0: 236 / 4 = 59 and 20 / 4 = 5, where
		// 20 = 100 - 160 / 2.
		assertEquals(59, camera.viewX);
		assertEquals(5, camera.viewY);
		camera.update(200);
		assertEquals(236, camera.viewX);
		assertEquals(20, camera.viewY);
		camera.panTo(0, 300, 100, false, true, false);
		camera.update(100);
		assertEquals("x is kept", 236, camera.viewX);
		// For y, 300 - 80 = 220, which is clamped to 160.
		assertEquals(160, camera.viewY);
	}
}
