/*
 * Checks Actor.move and Actor.overlaps against a GameMap with 16-pixel tiles. The constructor
 * builds a 16x16 collision mask for each of the 18 codes and sets the TileMap codes into the map's
 * private collision layer. The map has no collidable sprites, so only tiles block. Each test
 * writes cells of codes, places a fresh actor and compares the position that move reaches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Actor.move against the collision codes of a map of 16-pixel tiles, and Actor.overlaps. */
public class ActorMoveTest {
	private final GameMap map = new GameMap(null);
	private final TileMap codes = new TileMap(map, 4, 6, 0);

	public ActorMoveTest() {
		map.tileHeight = 16;
		map.collisionGrid = new boolean[18][16][16];
		for (int code = 0; code < 18; code++) {
			for (int col = 0; col < 16; col++) {
				for (int row = 0; row < 16; row++) {
					// The mask is indexed [code][row][col], the reverse order of meetsCondition's
					// (code, col, row) arguments.
					map.collisionGrid[code][row][col] = map.meetsCondition(code, col, row);
				}
			}
		}
		GameRun.set(map, "collisionLayer", codes);
		map.collidableSprites = new Actor[0];
	}

	/** An actor 2 pixels wide and 8 high, its feet at (x, y), moved against tiles alone. */
	private Actor actor(int x, int y) {
		Actor actor = new Actor(map);
		actor.moveMode = 1;
		actor.hitWidth = 2;
		actor.hitHeight = 8;
		actor.initLevel(null);
		actor.setPosition(x, y);
		return actor;
	}

	/**
	 * Cell (1, 2) covers x 16 to 31 and y 32 to 47. The actor falls from y 20 by 40 * 1024, which
	 * ends at y 60 when nothing blocks, as the pit case shows.
	 */
	private int fallOnto(int code, int x) {
		codes.setCell(1, 2, code);
		Actor actor = actor(x, 20);
		actor.move(0, 40 * 1024);
		return actor.posY;
	}

	@Test
	public void solidAndOneWayTilesStopAFall() {
		// Both codes stop the feet at 31, one pixel above the tile's top row at 32.
		assertEquals(31, fallOnto(4, 24));
		assertEquals(31, fallOnto(1, 24));
	}

	@Test
	public void aOneWayTileLetsARiseThroughASolidOneDoesNot() {
		codes.setCell(1, 2, 1);
		Actor actor = actor(24, 60);
		actor.move(0, -30 * 1024);
		assertEquals(30, actor.posY);
		codes.setCell(1, 2, 4);
		actor = actor(24, 60);
		actor.move(0, -30 * 1024);
		// From feet at 60 the solid tile stops the actor at 56, where the top of its box at 56 - 8
		// = 48 sits just under the tile's bottom row 47.
		assertEquals(56, actor.posY);
	}

	@Test
	public void slopesAndHalvesStopAtTheirSurface() {
		// code 2 rises to the right, code 9 is the lower half of the tile
		assertEquals(44, fallOnto(2, 19));
		// x 19 and x 29 are 3 and 13 pixels into the tile. The surface is higher on the right, so
		// the feet stop at 44 and then at 34.
		assertEquals(34, fallOnto(2, 29));
		// The lower half starts at y 40, so the feet rest at 39.
		assertEquals(39, fallOnto(9, 24));
	}

	@Test
	public void aPitTileDoesNotBlockAndIsTheTileUnderfoot() {
		assertEquals(60, fallOnto(12, 24));
		Actor actor = actor(24, 40);
		assertEquals(0, actor.tileIndex);
		actor.move(0, 1024);
		// move sets tileIndex and setPosition does not: it stays 0 until a one-pixel step. Cell
		// (1, 2) still holds 12 from the fallOnto call above.
		assertEquals(12, actor.tileIndex);
	}

	@Test
	public void aSolidColumnBlocksSidewaysAOneWayOneDoesNot() {
		for (int row = 0; row < 6; row++) {
			codes.setCell(2, row, 4);
		}
		Actor actor = actor(20, 30);
		actor.move(20 * 1024, 0);
		// The solid column starts at x 32, and the move stops at x 30. The one-way column lets the
		// full 20 pixels through, to x 40.
		assertEquals(30, actor.posX);
		for (int row = 0; row < 6; row++) {
			codes.setCell(2, row, 1);
		}
		actor = actor(20, 30);
		actor.move(20 * 1024, 0);
		assertEquals(40, actor.posX);
	}

	@Test
	public void boxesOverlapWhenTheyTouchNotWhenApart() {
		Actor a = actor(10, 10);
		Actor b = actor(12, 10);
		// Boxes a width (2) apart in x, or a height (8) apart in y, touch and count as
		// overlapping. One pixel more and they do not.
		assertTrue(a.overlaps(b));
		b.setPosition(13, 10);
		assertFalse(a.overlaps(b));
		b.setPosition(10, 18);
		assertTrue(a.overlaps(b));
		b.setPosition(10, 19);
		assertFalse(a.overlaps(b));
	}
}
