/**
 * Controls the player actor. update runs the timers, computes vertical speed from gravity and the
 * time spent in a jump or fall, carries the player along with a platform, accelerates velX up to
 * speedLimit and handles death. performAction turns input codes into movement, target locking and
 * menu screens. hitState holds the movement state, which changes through setHitState except when
 * initLevel assigns it directly. setHitState refuses changes while transitioning is set, and
 * collision and damage callbacks clear that flag. Six item slots, lives, the HUD and a masking
 * overlay are kept as well. saveState and loadState use a 17-byte record.
 */
public class Player
    extends Actor {
  private int gravity;
  private int speedLimit;
  private boolean waiting;
  /**
   * Rates scaled by 1024: update multiplies them by elapsed milliseconds and divides by 1024.
   */
  public static int defaultAccelUp = 144;
  public static int defaultAccelDown = 640;
  public static int defaultJumpSpeed = 160;
  public static int defaultSpeedLimit = 32;
  public static int defaultGravity = 400;
  private int layoutMode;
  private int lastPlatformX;
  private int accelUp;
  private int accelDown;
  private int elapsedTicks;
  private int jumpSpeed;
  /**
   * Held-item slots; null marks an empty slot, and saveState writes one id byte per slot.
   */
  private Item[] items = new Item[6];

  /**
   * While either flag is set, performAction drops every action except screen 3 in the game-over
   * case.
   */
  public boolean inputLocked = false;
  public boolean busy = false;
  public boolean physicsOn = true;

  public static int messageId;
  private boolean transitioning = false;
  private Actor pendingTarget;
  /**
   * Hurt cooldown in ms; hurt is ignored while it runs, and blinking stops when it expires.
   */
  private int cooldownTimer;
  /**
   * Refreshed to 10000 by actions other than 12. When it runs out, update requests state 9, and
   * setHitState only allows 9 to 0 while it is positive.
   */
  private int stunTimer;
  public int lives;
  /**
   * Set to 2000 on entering state 10; busy clears when it runs out.
   */
  private int shieldTimer;
  private int startState;
  /**
   * Zero while alive; set to 1 on death, it then grows by elapsed time.
   */
  public int gameOverTimer;
  private int anchorX;
  private int anchorY;
  private Animation hudAnimation;
  private boolean skipNextHit;
  public static boolean gameOver = false;

  public Player(GameMap map) {
    super(map);
    this.moveMode = 2;
    this.id = 1;
    this.hitWidth = 15;
    this.hitHeight = 39;
    this.hitOffsetX = -8;
    this.hitOffsetY = -39;
    this.setHitState(0);
    this.startState = 0;
    // HUD animation with no owner actor, ticked in update and drawn by render.
    this.hudAnimation = new Animation( (Actor) null);
    this.hudAnimation.play(22, true);
    this.lives = 4;
    this.flagged = true;
  }

  public void update(int deltaTime) {
    this.hudAnimation.tick(deltaTime);
    // Once gameOverTimer is non-zero it counts up by elapsed time until screen 10 shows at 5000.
    if (this.gameOverTimer > 0) {
      this.gameOverTimer += deltaTime;
      if (this.gameOverTimer >= 5000) {
        super.level.game.menu.openState(10);
        return;
      }
    }
    if (this.shieldTimer > 0) {
      this.shieldTimer -= deltaTime;
      if (this.shieldTimer <= 0) {
        this.busy = false;
      }
    }
    if (this.physicsOn) {
      if (this.stunTimer > 0) {
        this.stunTimer -= deltaTime;
        if (this.stunTimer <= 0) {
          this.setHitState(9);
        }
      }
      if (this.cooldownTimer > 0) {
        this.cooldownTimer -= deltaTime;
        if (this.cooldownTimer <= 0) {
          this.setBlinking(false);
        }
      }
      this.elapsedTicks += deltaTime;
      if (this.hitState == 2 || this.hitState == 8) {
        // Rising speed starts at minus jumpSpeed and grows with time. With gravity 400 and
        // jumpSpeed 160 it reaches zero after 1638 ms, then state 3 takes over.
        this.velY = this.gravity * this.elapsedTicks / 2 / 1024 -
            this.jumpSpeed;
        if (this.velY >= 0) {
          this.setHitState(3);
        }
      }
      else if (this.hitState == 3) {
        // Falling speed grows from zero with time since state 3 began; with gravity 400, after 512
        // ms it is 400*512/2/1024 = 100.
        this.velY = this.gravity * this.elapsedTicks / 2 / 1024;
      }
      else {
        // Outside a jump or knockback, a steady downward speed of gravity / 10, which is 40 with
        // the defaults.
        this.velY = this.gravity / 10;
      }
      if (this.platform != null) {
        // Applies the platform's horizontal move since last frame: a platform moving from x 100 to
        // 103 moves the player right by 3.
        this.posX -= this.lastPlatformX - this.platform.posX;
        // While rising in state 2 the player leaves the platform instead of snapping to its top.
        if (this.hitState != 2) {
          this.posY = this.platform.posY;
          this.lastPlatformX = this.platform.posX;
        }
        else {
          this.setAttachedTo(null);
        }
      }
      int accel = 0;
      // Knockback (state 8) gets no acceleration; jump and fall states accelerate only when
      // onGround is set; other states use accelDown.
      if (this.hitState != 8) {
        if (this.hitState == 2 || this.hitState == 3) {
          if (this.onGround) {
            accel = this.accelUp * deltaTime / 1024;
          }
        }
        else {
          accel = this.accelDown * deltaTime / 1024;
        }
      }
      // Airborne, the sign flips so the same amount slows the player instead.
      if (!this.onGround) {
        accel = -accel;
      }
      // velX changes in its current direction only, never passing zero or speedLimit; velX of 0
      // stays 0. Grounded in state 1 with velX 20 and a 32 ms step: 640*32/1024 = 20 gives 40,
      // capped at 32.
      if (this.velX > 0) {
        this.velX += accel;
        if (this.velX > this.speedLimit) {
          this.velX = this.speedLimit;
        }
        if (this.velX < 0) {
          this.velX = 0;
        }
      }
      else if (this.velX < 0) {
        this.velX -= accel;
        if ( -this.velX > this.speedLimit) {
          this.velX = -this.speedLimit;
        }
        if (this.velX > 0) {
          this.velX = 0;
        }
      }
      if (this.hitState == 7) {
        // In state 7 any motion is cut to one unit in its direction.
        if (this.velX > 0) {
          this.velX = 1;
        }
        else if (this.velX < 0) {
          this.velX = -1;
        }
      }
      else if (this.tileIndex == 12) {
        this.kill();
      }
      // Falling below the map bottom ends the game through screen 10, without waiting for the
      // game-over timer.
      if (posY > super.level.getPixelHeight()) {
        super.level.game.menu.openState(10);
        return;
      }
    }
    // Animation is chosen after physics so it matches the state set this frame.
    updateAnimation();
    super.update(deltaTime);
  }

  public void performAction(int action) {
    // initLevel sets this, so the first action after a level starts is dropped.
    if (this.skipNextHit) {
      this.skipNextHit = false;
      return;
    }

    // For the first 5 seconds of game over actions are ignored; after that any action except 12
    // opens screen 10.
    if (this.gameOverTimer > 0) {
      if (this.gameOverTimer < 5000) {
        return;
      }
      else if (action != 12) {
        super.level.game.menu.openState(10);
      }
    }
    if (action != 12) {
      this.stunTimer = 10000;
    }
    if (inputLocked || busy) {
      this.stunTimer = 10000;
      if (gameOver && action == 10) {
        super.level.game.menu.openState(3);
      }
      return;
    }
    // Codes 0 and 2 face and move at full speed, then jump; 3 and 5 face and land; 1 jumps in
    // place; 4 locks a target; 10 opens screen 3; 7 does nothing; any other code clears onGround.
    switch (action) {
      case 2:
        setFacing(0);
        this.velX = speedLimit;
        dash();
        return;
      case 7:
        return;
      case 3:
        this.setFacing(1);
        this.land();
        return;
      case 1:
        dash();
        return;
      case 4:
        lockTarget();
        return;
      case 10:
        super.level.game.menu.openState(3);
        return;
      case 0:
        this.setFacing(1);
        this.velX = -this.speedLimit;
        dash();
        return;
      case 5:
        this.setFacing(0);
        this.land();
        return;
      default:
        this.clearGrounded();
    }
  }

//#######################//
//######HANDLE INPUT######//
//#######################//

  //Looks for Actor within range
  public final void lockTarget() {
    // Only from state 0; the target is chosen now and resolved later in onDamage(0).
    if (hitState != 0) {
      return;
    }
    pendingTarget = findNearestTarget();
    this.setHitState(5);
  }

  public final Actor findNearestTarget() {
    // Picks the active, living, overlapping actor with the largest fallSpeed; on ties the first
    // found is kept, and null is returned if none qualify.
    int best = Integer.MIN_VALUE;
    Actor nearest = null;
    Actor[] actors = super.level.sprites;

    for (int i = 0; i < super.level.sprites.length; i++) {
      if ( (actors[i] != null) && (actors[i].active) && (actors[i] != this) &&
          (!actors[i].dead) && overlaps(actors[i]) &&
          (best < actors[i].fallSpeed)) {
        best = actors[i].fallSpeed;
        nearest = actors[i];
      }
    }
    return nearest;
  }

  //Returns the held item with the given id
  public final Actor findSlotByType(int type) {
    for (int i = 0; i < items.length; ++i) {
      if ( (items[i] != null) && (items[i].id == type)) {
        return items[i];
      }
    }
    return null;
  }

  //Consumes an Item
  public final void consumeItem(int type) {
    // Id 0 marks an empty slot in saved data, so it is never consumed.
    if (type == 0) {
      return;
    }
    for (int i = 0; i < items.length; ++i) {
      Item item = items[i];
      if (item != null && item.id == type) {
        // When the count drops below 1 the slot is emptied and the item marked finished; either
        // way the item is passed to addSprite.
        item.count--;
        if (item.count < 1) {
          item.finished = true;
          items[i] = null;
        }
        super.level.game.addSprite(item);
        return;
      }
    }
  }

//#############################//
//######HANDLE COLLISIONS######//
//#############################//

  public final void onOverlap(Actor other) {
    boolean needsSlot = true;
    boolean pickedUp = false;
    // Kinds 11 and 13 add their count to the first held item of the same kind, then the picked-up
    // sprite is retired below.
    if (other.kind == 11 || other.kind == 13) {
      //Stackable items are added to a held item of the same kind
      for (int i = 0; i < this.items.length; i++) {
        if (this.items[i] == null ||
            this.items[i].kind != other.kind) {
          continue;
        }
        this.items[i].count = this.items[i].count + ( (Item) other).count;
        super.level.game.addSprite(this.items[i]);
        needsSlot = false;
        pickedUp = true;
        break;
      }

    }
    // Otherwise the first empty slot is used; with all six full nothing is picked up and the
    // sprite stays.
    if (needsSlot) {
      for (int i = 0; i < this.items.length; i++) {
        if (this.items[i] == null) {
          // Kind 11 is held as a fresh copy with id 254 and the picked-up sprite is retired.
          // Other kinds are stored as the same object.
          if (other.kind == 11) {
            Item copy = (Item) Actor.create(other.kind, super.level);
            copy.id = 254;
            copy.finished = true;
            copy.count = ( (Item) other).count;
            copy.frameId = other.frameId;
            copy.textId = other.textId;
            super.level.game.addSprite(copy);
            this.items[i] = copy;
            pickedUp = true;
          }
          else {
            this.items[i] = (Item) other;
            pickedUp = true;
          }
          break;
        }
      }

    }
    if (pickedUp) {
      other.finished = true;
      super.level.game.addSprite(other);
    }
  }

  public void initLevel(byte parameters[]) {
    this.gameOverTimer = 0;
    this.gameOver = false;
    this.skipNextHit = true;
    super.initLevel(parameters);
    setBlinking(false);

    // Restores the defaults that setHitState and hurt change during play.
    this.accelUp = this.defaultAccelUp;
    this.speedLimit = this.defaultSpeedLimit;
    this.gravity = this.defaultGravity;
    this.accelDown = this.defaultAccelDown;
    // Assigned directly, so the checks in setHitState do not apply at level start.
    this.hitState = this.startState;
    // startState is a one-shot value set by loadState. It is cleared here after use.
    if (this.startState != 0) {
      this.startState = 0;
    }
    this.tileIndex = 0;
    this.transitioning = false;
    this.setInputLocked(false);
    this.shieldTimer = 0;
    this.drawOffsetY = 2;
    this.busy = false;
    this.inputLocked = false;
  }

  public void clearGrounded() {
    this.onGround = false;
  }

  public void land() {
    // Set when a wall blocks state 1; land is ignored until the facing changes or a non-zero state
    // is set.
    if (this.waiting) {
      return;
    }
    this.onGround = true;
    if (this.hitState == 0 || this.hitState == 7 || this.hitState == 9) {
      this.setHitState(1);
    }
    // Gives velX a non-zero start in the facing direction, since update only accelerates a velX
    // that is already non-zero.
    if (this.hitState == 1 || this.hitState == 2 || this.hitState == 3) {
      if (this.facing == 0) {
        if (this.velX <= 0) {
          this.velX = 1;
        }
      }
      else if (this.facing == 1 && this.velX >= 0) {
        this.velX = -1;
      }
    }
  }

  public final void dash() {
    // Jumps only from states 0, 1 and 9, restoring the full jumpSpeed that hurt lowers.
    if (this.hitState == 0 || this.hitState == 1 || this.hitState == 9) {
      this.jumpSpeed = this.defaultJumpSpeed;
      this.setHitState(2);
    }
  }

  public final void setAttachedTo(Actor newPlatform) {
    // Snaps only when attaching to a different non-null platform; lastPlatformX is the baseline
    // for the next update's shift.
    if (this.platform != newPlatform && newPlatform != null) {
      this.posY = newPlatform.posY;
      this.lastPlatformX = newPlatform.posX;
    }
    this.platform = newPlatform;
  }

  public void updateAnimation() {
    // States 2 and 3 keep the clip setHitState already started; states not listed leave the
    // current clip.
    switch (this.hitState) {
      case 0:
        this.getAnimator().play(1, true);
        return;
      case 1:
        this.getAnimator().play(3, true);
        return;
      case 5:
        this.getAnimator().play(0, false);
        break;
      case 2:
      case 3:
        return;
      case 8:
        this.getAnimator().play(14, false);
        return;
      case 10:
        this.getAnimator().play(7, true);
        return;
      case 9:
        this.getAnimator().play(15, false);
        return;
      case 6:
        this.getAnimator().play(2, false);
        return;
      default:
        break;
    }
  }

  public void setHitState(int state) {
    // Any non-zero request clears waiting, even if the change itself is refused.
    if (state != 0) {
      this.waiting = false;
    }
    // Refused when the current state is 10, the state is unchanged or transitioning is set. A move
    // from 9 to 0 is also refused once stunTimer has run out.
    if (this.hitState != 10 && this.hitState != state && !this.transitioning &&
        (this.stunTimer > 0 || this.hitState != 9 || state != 0)) {
      switch (state) {
        case 5:
          this.transitioning = true;
          this.busy = true;
          break;
        case 6:
          this.transitioning = true;
          break;
        case 7:
          this.transitioning = true;
          this.getAnimator().play(6, false);
          break;
        case 8:
          this.transitioning = true;
          this.busy = true;
          this.elapsedTicks = 0;
          break;
        case 10:
          this.velX = 0;
          this.velY = 0;
          this.setBlinking(false);
          this.busy = true;
          this.shieldTimer = 2000;
          break;
        case 0:
          // Going to 0 while onGround is set is refused unless the current state is 3.
          if (this.hitState != 3 && this.onGround) {
            return;
          }
          this.velY = 0;
          break;
        case 1:
          this.speedLimit = this.defaultSpeedLimit;
          break;
        case 3:
          if (this.hitState != 15) {
            // Resets the fall clock so falling starts at zero speed.
            this.elapsedTicks = 0;
          }
          this.transitioning = true;
          this.getAnimator().play(5, false);
          break;
        case 2:
          // Jumping raises the cap by two thirds: 32 + 64/3 = 32 + 21 = 53.
          this.speedLimit = this.defaultSpeedLimit + (this.defaultSpeedLimit * 2) / 3;
          if (this.hitState != 2) {
            this.elapsedTicks = 0;
          }
          this.getAnimator().play(4, false);
          break;
        default:
          break;
      }
      this.hitState = state;
    }
  }

  public final void render(GameView canvas) {
    this.hudAnimation.play(22, true);
    this.hudAnimation.drawFlipped(canvas, GameView.screenWidth / 2, 39);
    this.drawLives(canvas);
    // A messageId of 0 or below shows frame 103 in the top-right corner.
    int frame = this.messageId > 0 ? this.messageId : 103;
    if (frame > 0) {
      canvas.drawImageRegion(frame,
               GameView.screenWidth - 16 - GameView.getImageWidth(frame) / 2,
               14 - GameView.getImageHeight(frame) / 2, 0);
    }
    if (this.messageId >= 0) {
      canvas.drawImageRegion(85, GameView.screenWidth - 18, GameView.screenHeight - 12, 0);
    }
  }

  /**
   * Draws five life pips at x 44 to 76 in steps of 8, using frame 82 where lives is at least the
   * pip index and 84 otherwise. With 2 lives, pips 0 to 2 use 82. The end pips use the preceding
   * frame number and sit one pixel further left.
   */
  public void drawLives(GameView canvas) {

    //Draws the outer slots 0 and 4 first
    int i = 0;
    while (i < 5) {
      boolean singleX = i == 0 || i == 4;
      canvas.drawImageRegion( (this.lives >= i ? 82 : 84) - (singleX ? 1 : 0), 44 + i * 8 - (singleX ? 1 : 0), 4, 0);
      // Steps 0 then 4, then 6 ends the loop.
      i = i == 0 ? 4 : 6;
    }

    for (i = 3; i > 0; i--) {
      boolean singleX = i == 0 || i == 4;
      canvas.drawImageRegion( (this.lives >= i ? 82 : 84) - (singleX ? 1 : 0), 44 + i * 8 - (singleX ? 1 : 0), 4, 0);
    }
  }

  public final void onLeftBlocked() {
    if (this.hitState == 1) {
      this.waiting = true;
      this.clearGrounded();
    }
  }

  public final void onRightBlocked() {
    if (this.hitState == 1) {
      this.waiting = true;
      this.clearGrounded();
    }
  }

  public final void onFloorHit() {
    // A landing from state 3 becomes state 7 while lives remain or during knockback; with lives
    // below zero outside knockback it becomes 10. transitioning is cleared first because
    // setHitState refuses changes while it is set.
    if (this.hitState == 8 || this.lives >= 0) {
      if (this.hitState == 3) {
        this.transitioning = false;
        this.setHitState(7);
      }
    }
    else {
      this.transitioning = false;
      this.setHitState(10);
    }
  }

  public void setFacing(int facing) {
    if (facing != this.facing) {
      this.waiting = false;
    }
    super.setFacing(facing);
  }

  public final Item getSlot(int index) {
    return this.items[index];
  }

  public final int stateSize() {
    return 17;
  }

  //Stores the player state into the buffer
  public final void saveState(byte[] buffer, int offset) {
    int i = offset;
    // Big-endian 16-bit position. Values above 65535 or below 0 do not round-trip through
    // loadState.
    buffer[i++] = (byte) (this.posX / 256);
    buffer[i++] = (byte) (this.posX % 256);
    buffer[i++] = (byte) (this.posY / 256);
    buffer[i++] = (byte) (this.posY % 256);
    // Layout: 4 position bytes, map id, 6 item ids, platform id, hitState, lives, layoutMode,
    // facing, messageId. That is 17 bytes from offset.
    buffer[i++] = (byte) (this.mapId);

    // One id byte per slot, 0 for empty.
    for (int i2 = 0; i2 < 6; ++i2) {
      int j1;
      if (this.items[i2] != null) {
        j1 = this.items[i2].id;
      }
      else {
        j1 = 0;
      }
      buffer[i++] = (byte) j1;
    }

    int i1;
    if (this.platform != null) {
      i1 = this.platform.id;
    }
    else {
      i1 = 0;
    }
    buffer[i++] = (byte) i1;
    buffer[i++] = (byte) this.hitState;
    buffer[i++] = (byte) this.lives;
    buffer[i++] = (byte) this.layoutMode;
    buffer[i++] = (byte) this.facing;
    buffer[i] = (byte) this.messageId;
  }

  //Restores the player state from the buffer
  public final void loadState(byte data[], int offset) {
    int off = offset;
    // Java evaluates arguments left to right, so the high byte is read first, matching saveState.
    this.posX = GameEngine.toUnsignedShort(data[off++], data[off++]);
    this.posY = GameEngine.toUnsignedShort(data[off++], data[off++]);
    this.mapId = GameEngine.toUnsigned(data[off++]);

    for (int i = 0; i < 6; ++i) {
      int sprId = GameEngine.toUnsigned(data[off++]);
      if (sprId != 0) {
        // Slots are refilled by looking up the saved ids among the game's sprites.
        this.items[i] = (Item) super.level.game.findSprite(sprId);
      }
      else {
        this.items[i] = null;
      }
    }

    byte platformByte = data[off++];
    byte stateByte = data[off++];
    // A saved platform means detach and go to state 0; otherwise a saved state other than 0 or 9
    // makes initLevel start in the falling state 3.
    if (platformByte != 0) {
      this.setAttachedTo(null);
      this.setHitState(0);
    }
    else if (stateByte != 0 && stateByte != 9) {
      this.startState = 3;
      this.updateAnimation();
    }
    // Read as a signed byte, so a saved -1 comes back as -1.
    this.lives = data[off++];
    this.layoutMode = data[off++];
    this.setFacing(data[off++]);
    this.messageId = data[off];
  }

  public final void setInputLocked(boolean locked) {
    this.inputLocked = locked;
    this.velX = 0;
  }

  public final void draw(GameView canvas) {

    super.draw(canvas);
    // Modes 1 and 2 fill the screen outside a 110-pixel-wide window around the player (mode 1) or
    // the anchor from setAnchor (mode 2), and draw frame 42 at the window's top.
    if (this.layoutMode == 1 || this.layoutMode == 2) {
      int camX = canvas.camera.viewX;
      int camY = canvas.camera.viewY;
      canvas.setColor(16711680);

      int sx = this.posX - camX;
      int sy = this.posY - camY;
      if (this.layoutMode == 2) {
        sx = this.anchorX - camX;
        sy = this.anchorY - camY;
      }

      canvas.fillRect(0, 0, sx - 55, GameView.screenHeight, 0);
      canvas.fillRect(sx + 55, 0, GameView.screenWidth - (sx + 55), GameView.screenHeight, 0);
      canvas.fillRect(sx - 55, 0, 110, sy - 110 - 3 + 36,
               0);
      canvas.fillRect(sx - 55, sy - 3 + 36, 110,
               GameView.screenHeight - (sy - 110 + 10), 0);
      canvas.drawImageRegion(42, sx - 55, sy - 110 - 3 + 36, 0);
    }
  }

  public final void setAnchor(int x, int y, int mode) {
    this.anchorX = x;
    this.anchorY = y;
    this.layoutMode = mode;
  }

  public void onDamage(int type) {
    if (type == 0 && this.hitState == 5) {
      // Resolves a lock from lockTarget: screen 2 opens if there was no active target or
      // collideWith returned false, and then state 6 follows.
      boolean unreachable = false;
      if (this.pendingTarget != null && this.pendingTarget.active) {
        Actor target = this.pendingTarget;
        this.pendingTarget = null;
        unreachable = !this.collideWith(target);
      }
      else {
        unreachable = true;
      }
      if (unreachable) {
        super.level.game.menu.openState(2);
      }
      this.transitioning = false;
      this.setHitState(6);
      return;
    }
    else if (type == 2) {
      this.busy = false;
      this.transitioning = false;
      this.setHitState(0);
      return;
    }
    else if (type == 6) {
      this.transitioning = false;
      this.setHitState(0);
      return;
    }
    else if (type == 14) {
      this.busy = false;
      this.transitioning = false;
    }
  }

  public void hurt() {
    // Ignored during knockback, during cooldown and in state 10.
    if (this.hitState == 8 || this.cooldownTimer > 0 || this.hitState == 10) {
      return;
    }
    this.transitioning = false;
    this.setBlinking(true);
    this.cooldownTimer = 4000;
    this.setHitState(8);
    // Knockback uses (160/3)*2 = 106 with the defaults, and pushes the player against the facing
    // direction.
    this.jumpSpeed = this.defaultJumpSpeed / 3 * 2;
    this.velX = (this.facing == 0 ? -60 : 60);
    --this.lives;
    // Lives below zero start the game-over timer once.
    if (this.lives < 0 && this.gameOverTimer < 1) {
      this.gameOverTimer = 1;
    }
    super.level.game.engine.vibrate(100);
  }

  public final void kill() {
    this.hurt();
    // Lives are forced to -1 even when hurt was ignored, so the game-over timer always starts.
    this.lives = -1;
    if (this.gameOverTimer < 1) {
      this.gameOverTimer = 1;
    }
  }

  public final void onCeilingHit() {
    // Hitting a ceiling while rising in knockback stops all motion and starts a fall.
    if (this.hitState == 8 && this.velY < 0) {
      this.elapsedTicks = 0;
      this.velY = 0;
      this.velX = 0;
      this.busy = false;
      this.transitioning = false;
      this.setHitState(3);
    }
  }

}
