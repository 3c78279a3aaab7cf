/**
 * Timed screen effect: start picks a state and sets timer (800 for states 1 and 2, 500 for state
 * 3), tick counts it down and draw renders from the time left. States 1 and 2 deactivate when the
 * timer runs out. State 3 holds its bars at full height with timer 0 until finish is called, which
 * replays 500 with phase -1 to retract them.
 */
public final class Effect {
  private int timer;
  public int state;
  public boolean ready;
  public boolean active = false;
  private int phase;

  public Effect(GameManager manager) {
    ready = false;
  }

  public final void finish() {
    if (state == 3 && phase == 1) {
      timer = 500;
      phase = -1;
    } else {
      active = false;
    }
  }

  public final void start(int i) {
    active = true;
    state = i;
    phase = 1;
    switch (state) {
      default:
        return;

      case 1:
      case 2:
        timer = 800;
        return;

      case 3:
        timer = 500;
        return;
    }
  }

  // States 1 and 2 draw a grid of growing or shrinking blocks, state 3 draws bars at the top and bottom.
  public final void draw(GameView canvas) {
    if (!active || timer < 0) {
      return;
    }
    switch (state) {
      case 1:
      case 2: {
        int cellWidth = GameView.screenWidth / 4 + 3;
        int cellHeight = GameView.screenHeight / 6 + 5;
        // At timer 800 a block fills its cell and at 400 half of it; state 1 inverts this so
        // blocks start empty and end up covering the screen.
        int sizeX = cellWidth * timer / 800;
        int sizeY = cellHeight * timer / 800;
        if (state == 1) {
          sizeX = cellWidth - sizeX;
          sizeY = cellHeight - sizeY;
        }
        for (int col = 0; col < 4; col++) {
          for (int row = 0; row < 6; row++) {
            // Column offsets run 10, 20, 30, 40 (state 2: 30, 20, 10, 0), so columns reach full
            // size at different times.
            int extra = col * 10 + 10;
            if (state == 2) {
              extra = 40 - extra;
            }
            int w = Math.min(sizeX + extra, cellWidth);
            int h = Math.min(sizeY + extra, cellHeight);
            canvas.fillRect(col * cellWidth + (cellWidth - w) / 2, row * cellHeight + (cellHeight - h) / 2, w, h, 0);
          }
        }
        break;
      }

      case 3: {
        // Bar height is 10 - shrink: with phase 1, timer 500 gives 0 and timer 0 gives 10; with
        // phase -1 the added 10 makes timer 500 give 10 and timer 0 give 0.
        int shrink = phase * 10 * timer / 500;
        if (phase < 0) {
          shrink += 10;
        }
        canvas.fillRect(0, 0, GameView.screenWidth, 10 - shrink, 0);
        canvas.fillRect(0, GameView.screenHeight - 10 + shrink, GameView.screenWidth, 10 - shrink, 0);
        break;
      }
    }
  }

  public final void tick(int i) {
    if (!active || timer <= 0) {
      return;
    }
    timer -= i;
    if (timer <= 0) {
      if (state != 3 || phase == -1) {
        finish();
      }
      timer = 0;
    }
  }
}
