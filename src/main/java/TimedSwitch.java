/**
 * Item that goes inactive on toggle and reactivates itself once elapsed reaches duration (5000,
 * halved for frame ids 107 and 204). update counts elapsed up, and toggle flips reversed and
 * mirrors the progress. draw slides the sprite inside a clipped box by the fraction done,
 * vertically or, for those two frame ids, horizontally.
 */
public final class TimedSwitch extends Item {
  private int duration;
  private int elapsed;
  private boolean reversed;

  public TimedSwitch(GameMap map) {
    super(map);
    duration = 5000;
  }

  public final void update(int i) {
    if (elapsed < duration) {
      elapsed += i;
      if (elapsed >= duration) {
        setActive(true);
        super.flagged = false;
      }
    }
    super.update(i);
  }

  private void activateForward() {
    if (elapsed < duration) {
      // Mirroring keeps the drawn offset continuous: with duration 5000 and elapsed 1500 the shift
      // is 3500/5000 of range, and after toggling, elapsed 3500 with reversed flipped gives the
      // same shift.
      elapsed = duration - elapsed;
    } else {
      elapsed = 0;
    }
    reversed = true;
    setActive(false);
    level.game.addSprite(this);
    super.flagged = true;
  }

  private void activateBackward() {
    if (elapsed < duration) {
      elapsed = duration - elapsed;
    } else {
      elapsed = 0;
    }
    reversed = false;
    setActive(false);
    level.game.addSprite(this);
    super.flagged = true;
  }

  public final void toggle() {
    if (reversed) {
      activateBackward();
    } else {
      activateForward();
    }
  }

  public final void initLevel(byte data[]) {
    // elapsed equal to duration means idle, so null data leaves the switch idle without reading
    // any level bytes.
    elapsed = duration;
    if (data == null) {
      return;
    }
    super.initLevel(data);
    if (super.frameId == 107 || super.frameId == 204) {
      duration /= 2;
      elapsed = duration;
    }
    reversed = Actor.byteAt(data, 8, 0) == 1;
  }

  public final void draw(GameView canvas) {
    int shiftX = 0;
    int icon = 76;
    int color = 0x3d5151;
    int range = super.hitHeight;
    if (super.frameId == 107 || super.frameId == 204) {
      color = 0x6c4530;
      icon = 108;
      range = super.hitWidth + 2;
    }
    int boxX = super.posX - canvas.camera.viewX - super.hitWidth / 2;
    int boxY = super.posY - canvas.camera.viewY - super.hitHeight;
    canvas.fillRect(boxX, boxY, super.hitWidth, super.hitHeight, 0);
    canvas.drawWorldImage(icon, super.posX - super.hitWidth / 2, super.posY - 21, 0);
    int shiftY;
    if (reversed) {
      shiftY = elapsed * range / duration;
    } else {
      shiftY = (duration - elapsed) * range / duration;
    }
    if (super.frameId == 107 || super.frameId == 204) {
      shiftX = -shiftY;
      shiftY = 0;
    }
    // The offset applies only around super.draw and is undone afterwards, so the stored position
    // is unchanged.
    super.posY -= shiftY;
    super.posX -= shiftX;
    canvas.drawRect(boxX, boxY, super.hitWidth - 1, super.hitHeight, color);
    canvas.setClip(boxX, boxY, super.hitWidth, super.hitHeight);
    super.draw(canvas);
    canvas.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    super.posY += shiftY;
    super.posX += shiftX;
  }

  public final int stateSize() {
    return super.stateSize() + 1;
  }

  public final void saveState(byte data[], int offset) {
    data[offset++] = (byte) (reversed ? 1 : 0);
    boolean savedActive = super.active;
    // A running countdown is saved as active. loadState resets elapsed to duration, so a restored
    // switch has no countdown pending.
    if (elapsed < duration) {
      super.active = true;
    }
    super.saveState(data, offset);
    super.active = savedActive;
  }

  public final void loadState(byte data[], int offset) {
    reversed = data[offset++] == 1;
    elapsed = duration;
    super.loadState(data, offset);
  }
}
