/**
 * Player for a vertical race where a lower posY is higher on the map. For 4000 after initLevel,
 * update does nothing. After that it ramps velY toward -maxFall and velX toward ±80, or brakes
 * velY to 0 while facing 3. land seeds a velocity of 1 in the facing direction so those ramps take
 * hold, tile 12 trips the player through stumble, and onDamage with the hit animation id releases
 * it.
 */
public class RacePlayer extends Player {
  private int hurtTimer;
  public int maxFall;
  public boolean canRespawn;
  private int idleAnim;
  private int walkAnim;
  private int hitAnim;
  public static boolean rivalArrived = false;
  private int invulnerableTimer;
  private boolean arrived;

  public RacePlayer(GameMap map) {
    super(map);
    maxFall = 88;
    canRespawn = true;
    super.physicsOn = false;
  }

  public void initLevel(byte[] data) {
    super.initLevel(data);

    arrived = false;
    invulnerableTimer = 4000;
    super.hitHeight = 1;
    super.hitOffsetY += 0;
    super.drawOffsetY = -4;

    idleAnim = Actor.unsignedAt(data, 0, 48);
    walkAnim = Actor.unsignedAt(data, 1, 50);
    hitAnim = Actor.unsignedAt(data, 2, 49);
    updateAnimation();
  }

  public void update(int i) {
    // The early return skips super.update as well.
    if (invulnerableTimer > 0) {
      invulnerableTimer -= i;
      return;
    }

    if (facing == 3) {
      velY += i * 64 / 1024; // 0.0625
      if (velY > 0) {
        velY = 0;
      }
    } else if (velY < 0) {
      // Steps use integer division: i = 16 adds 0, i = 32 adds 1, so the climb only speeds up on
      // frames of at least 32.
      velY -= i * 32 / 1024; // 0.03125
      if (velY < -maxFall) {
        velY = -maxFall;
      }
    }

    if (velX > 0) {
      velX += i * 96 / 1024; // 0.09375
      if (velX > 80) {
        velX = 80;
      }
    } else if (velX < 0) {
      velX -= i * 96 / 1024;
      if (velX < -80) {
        velX = -80;
      }
    }
    if (!inputLocked && hitState != 0 && velY == 0 && velX == 0) {
      setHitState(0);
    }
    if (hurtTimer > 0) {
      hurtTimer -= i;
    }

    // Tile 12 trips the player unless already in hit state 4 or during the 1000 hurt grace that
    // onDamage starts.
    if (hitState != 4 && tileIndex == 12 && hurtTimer <= 0) {
      stumble();
    }
    // Reaching the top of the map ends the race once, guarded by arrived; a player that cannot
    // respawn (the rival) sets the shared rivalArrived flag, which the next respawning player
    // consumes by opening menu state 24.
    if (super.posY <= super.hitHeight && !arrived) {
      setHitState(0);
      if (!canRespawn) {
        rivalArrived = true;
      } else {
        arrived = true;
        if (!rivalArrived) {
          level.game.getComponent(0).start(this, null);
        } else {
          level.game.menu.openState(24);
          rivalArrived = false;
        }
      }
    }
    super.update(i);
  }

  public final void hurt() {}

  public final void stumble() {
    setHitState(4);
    playHurt();
    inputLocked = true;
    velX = 0;
    getAnimator().play(hitAnim, false);
  }

  public void performAction(int i) {
    if (inputLocked) {
      return;
    }
    // Action 3 faces 1 and action 5 faces 0. Any action other than 3, 5 and 10 toggles: when not
    // grounded it faces 2 and lands, otherwise it clears grounded and stops horizontal motion.
    switch (i) {
      case 3:
        setFacing(1);
        land();
        break;

      case 5:
        setFacing(0);
        land();
        break;

      case 10:
        level.game.menu.openState(26);
        break;

      default:
        if (!super.onGround) {
          setFacing(2);
          land();
        } else {
          clearGrounded();
        }
        break;
    }
  }

  public final void onDamage(int i) {
    if (i == hitAnim) {
      inputLocked = false;
      hurtTimer = 1000;
      setFacing(2);
      land();
    }
  }

  public final void playHurt() {
    setFacing(3);
  }

  public final void land() {
    // Acts only while moving vertically or facing 2, and never in hit state 3. The magnitude-1
    // seeds matter because update only accelerates a velocity that is already nonzero.
    if (velY != 0 || facing == 2) {
      if (hitState == 3) {
        return;
      }
      super.onGround = true;
      if (hitState != 1) {
        setHitState(1);
      }
      if (hitState == 1) {
        if (facing == 2 && velY >= 0) {
          velY = -1;
        }
        if (facing == 0) {
          if (velX <= 0) {
            velX = 1;
          }
        } else if (facing == 1 && velX >= 0) {
          velX = -1;
        }
      }
    }
  }

  public final void drawLives(GameView canvas) {
    for (int i = 0; i < level.sprites.length; i++) {
      Actor actor = level.sprites[i];
      if (actor != null) {
        int x = 96;
        int invHeight = GameView.screenWidth - 80 - 8;
        // Markers map posY onto a track starting at y = 40: with invHeight 152 and a 1520-pixel
        // map the divisor is 10, so posY 1520 draws at 40 and posY 0 at 192.
        int y = (level.getPixelHeight() - actor.posY) / (level.getPixelHeight() / invHeight) + 40;
        if (actor.kind == 3) {
          x = 245;
        }
        canvas.drawImageRegion(x, y, 5, 0);
      }
    }
  }

  public final void clearGrounded() {
    super.clearGrounded();
    velX = 0;
  }

  public final void updateAnimation() {
    switch (hitState) {
      case 0:
        getAnimator().play(walkAnim, true);
        break;
      case 1:
        getAnimator().play(idleAnim, true);
        // Integer division makes -velY / maxFall 0 unless velY is at the cap, so speed is 1400, or
        // 900 at the cap (maxFall 88, velY -88).
        int speed = 1400 - -velY / maxFall * 500;
        getAnimator().setSpeed(speed);
        break;
    }
  }

  public final void setHitState(int newState) {
    if (hitState == newState) {
      return;
    }
    switch (newState) {
      case 0:
        // Dropping to state 0 is refused while grounded unless leaving state 3; when allowed it
        // also zeroes velY.
        if (hitState != 3 && onGround) {
          return;
        }
        velY = 0;
        break;
    }
    hitState = newState;
  }

  public final void setFacing(int i) {
    // super.setFacing runs with no animator attached, and the same animator is put back
    // afterwards.
    Animation savedAnimator = super.animator;
    super.animator = null;
    super.setFacing(i);
    super.animator = savedAnimator;
  }

  public final void setBlinking(boolean blinking) {}
}
