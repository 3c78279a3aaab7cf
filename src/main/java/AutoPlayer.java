/**
 * Computer-driven racer that cannot respawn, ignores performAction and takes its cap on negative
 * vertical speed from level byte 3 (default 70). Each update reads the tile under it: tiles 13, 15
 * and 14 set facing to a random 0 or 1, to 0 and to 1. It then lands and starts a 600–900 wait,
 * after which it clears grounded; hit state 4 cancels the wait.
 */
public final class AutoPlayer extends RacePlayer {
  private int idleTimer;
  private boolean firstFrame = true;

  public AutoPlayer(GameMap map) {
    super(map);
    super.canRespawn = false;
    super.maxFall = 70;
    super.flagged = true;
  }

  public final void update(int i) {
    // Facing 2 and landing on the first frame starts vertical motion before any tile is read.
    if (firstFrame) {
      setFacing(2);
      land();
      firstFrame = false;
    }
    if (super.hitState != 4) {
      boolean turned = false;
      if (idleTimer > 0) {
        idleTimer = idleTimer - i;
        land();
        if (idleTimer <= 0) {
          clearGrounded();
        }
      } else if (tileIndex == 13) {
        setFacing(GameEngine.randomInt(2));
        turned = true;
      } else if (tileIndex == 15) {
        setFacing(0);
        turned = true;
      } else if (tileIndex == 14) {
        setFacing(1);
        turned = true;
      }
      if (turned) {
        land();
        if (idleTimer <= 0) {
          idleTimer = GameEngine.randomRange(600, 900);
        }
      }
    } else {
      idleTimer = 0;
      clearGrounded();
    }
    super.update(i);
  }

  public final void initLevel(byte data[]) {
    super.initLevel(data);
    super.maxFall = Actor.unsignedAt(data, 3, 70);
  }

  public final void performAction(int i) {}
}
