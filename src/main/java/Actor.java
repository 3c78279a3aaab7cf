/**
 * Base game object holding position, velocity, hit box and animation state, moved pixel by pixel
 * against a per-pixel tile collision grid and against other collidable actors. Actor.create picks
 * a subclass from a kind number, and the constructor binds it to a GameMap. initLevel must run
 * before any move with collision, because it fills the static tile size and collisionMap that
 * every actor shares. Each update advances the animator, the life and blink timers, then calls
 * move with velocity scaled by elapsed time, and move reports contacts through empty hooks that
 * subclasses override. Positions are whole pixels, and the part below one pixel is kept in 1/1024
 * units.
 */
public class Actor
{
    public boolean finished;
    public boolean dead;
    public boolean active = true;
    public boolean solid = false;
    
    /**
     * Blink toggle interval, in the same time units as the dt passed to update.
     */
    public int blinkDuration = 150;
    public int spriteWidth;
    public int spriteHeight;
    public GameMap level;
    public int facing;
    public static int tileWidth;
    public static int tileHeight;
    public int frameId = -1;
    /**
     * Counts down by dt in update and sets dead once it reaches zero or below; zero or less means
     * no time limit.
     */
    private int lifeTimer;
    public boolean visible = true;
    public boolean onGround;
    /**
     * Time left before the next visibility toggle; -1 while not blinking, set by setBlinking and
     * initLevel.
     */
    private int blinkTimer;
    /**
     * 0 moves with no collision, 1 checks tiles only, 2 also checks collidable actors during
     * vertical steps; move does nothing for any other value.
     */
    public int moveMode;
    /**
     * Velocity in 1/1024 pixels per unit of dt; update multiplies it by dt before calling move.
     */
    public int velX;
    public int velY;
    /**
     * Fraction of a pixel left over from the last move, carried into the next one.
     */
    public int subPixelX;
    public int subPixelY;
    public int posX;
    public int posY;
    public boolean blinking;
    /**
     * Indexed [tile][row][column]; true marks a solid pixel inside that tile.
     */
    public static boolean collisionMap[][][];
    /**
     * move sets 0 on a floor hit and 3 on a ceiling hit or while airborne.
     */
    public int hitState;
    /**
     * Collidable actor this one currently overlaps in mode 2, kept so onStandOn fires only on a
     * new contact; cleared when either actor blinks.
     */
    private Actor standingOn;
    /**
     * Set through setAttachedTo; in mode 2 a non-null value makes move detach it whenever no solid
     * actor is hit.
     */
    public Actor platform;
    /**
     * Tile under the actor's position, refreshed after every move.
     */
    public int tileIndex;
    /**
     * Script that collideWith runs when another actor collides with this one.
     */
    public Script collider;
    public Animation animator;
    public int id;
    public int textId;
    public int mapId;
    /**
     * setFrame fills the hit box from the sprite size only while hitWidth is still zero.
     */
    public int hitWidth;
    public int hitHeight;
    public int hitOffsetX;
    public int hitOffsetY;
    public int fallSpeed;
    public int kind;
    public int drawOffsetX;
    public int drawOffsetY;
    public boolean invulnerable;
    public boolean flagged;

    public Actor(GameMap map)
    {
        mapId = -1;
        invulnerable = false;
        flagged = false;
        // bindLevel reads map.mapId, so the map must not be null.
        bindLevel(map);
    }

    /**
     * Kind 0 gives Player, 1 Platform, 3 AutoPlayer and 4 TimedSwitch; several kinds share Item or
     * Enemy, and any unlisted number gets a plain Actor. kind is stored on every result and is the
     * only record of which shared kind was requested.
     */
    public static Actor create(int s, GameMap map)
    {
        Actor actor = null;
        switch(s)
        {
        case 0:
            actor = new Player(map);
            break;
        case 1:
            actor = new Platform(map);
            break;
        case 2:
        case 9:
        case 11:
        case 13:
        case 16:
            actor = new Item(map);
            break;
        case 3:
            actor = new AutoPlayer(map);
            break;
        case 4:
            actor = new TimedSwitch(map);
            break;
        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
        case 12:
        case 14:
        case 15:
            actor = new Enemy(map);
            break;
        default:
            actor = new Actor(map);
            break;
        }
        actor.kind = s;
        return actor;
    }

    public void update(int dt)
    {
        // The animator ticks even on the frame the actor dies; a dead actor is then marked
        // finished and skips blinking and movement.
        if(animator != null)
            animator.tick(dt);
        if(lifeTimer > 0)
        {
            lifeTimer -= dt;
            if(lifeTimer <= 0)
                dead = true;
        }
        if(dead)
        {
            markFinished();
            return;
        }
        if(blinkTimer > 0)
        {
            blinkTimer -= dt;
            if(blinkTimer <= 0)
            {
                blinkTimer = blinkDuration;
                visible = !visible;
            }
        }
        // Example: velX 512 with dt 4 gives an offset of 2048, which move turns into 2 pixels plus
        // whatever remainder subPixelX already held.
        move(velX * dt, velY * dt);
        // Parsed as (standingOn != null && standingOn.blinking) || blinking.
        if(standingOn != null && standingOn.blinking || blinking)
            standingOn = null;
    }

    // Offsets are in 1/1024 pixel units; the remainder is carried in subPixelX/subPixelY.
    public final void move(int offsetX, int offsetY)
    {
        // Modes 1 and 2 step one pixel at a time, horizontal first and then vertical, and stop at
        // the first blocked pixel.
        if(moveMode == 2 || moveMode == 1)
        {
            int oldX = posX;
            int oldY = posY;
            // posX is the horizontal centre and posY the bottom edge, so half the hit width
            // reaches the leading side and posY - hitHeight is the top.
            int tileX = hitWidth / 2;
            int tileYbottom = posY / tileHeight;
            // Whole pixels to move. Example: subPixelX 900 plus offset 300 is 1200, giving 1
            // pixel, and 176 is kept as the remainder at the end; Java division truncates toward
            // zero for negatives.
            int xDiff = (subPixelX + offsetX) / 1024;
            int yDiff = (subPixelY + offsetY) / 1024;
            boolean collision = false;
            boolean landed = false;
            int xDirection = offsetX >= 0 ? 1 : -1;
            // Bottom tile row minus top tile row, so 0 when the hit box sits inside one row;
            // offsetTop and offsetBottom are pixel rows within the top and bottom tiles, and
            // tileY1 is the top row.
            int tileYtop = posY / tileHeight - (posY - hitHeight) / tileHeight;
            int offsetTop = (posY - hitHeight) % tileHeight;
            int offsetBottom = posY % tileHeight;
            int tileY1 = tileYbottom - tileYtop;
            for(int i = 0; i < Math.abs(xDiff); i++)
            {
                posX += xDirection;
                boolean tileXBlocked = false;
                int tileX2 = (posX + tileX * xDirection) / tileWidth;
                int offset = (posX + tileX * xDirection) % tileWidth;
                // Walks the tiles down the leading column; the first tile starts at offsetTop and
                // the last stops before offsetBottom. Tiles 1 and -1 never block sideways.
                for(int j = 0; j < tileYtop + 1; j++)
                {
                    int min = 0;
                    int max = tileHeight;
                    int tier = level.tileAt(tileX2, tileY1 + j);
                    if(j == 0)
                        min = offsetTop;
                    if(j == tileYtop)
                        max = offsetBottom;
                    for(int k = min; k < max; k++)
                    {
                        if(tier == 1 || tier == -1 || !collisionMap[tier][k][offset])
                            continue;
                        tileXBlocked = true;
                        break;
                    }

                    if(tileXBlocked)
                        break;
                }

                if(!tileXBlocked)
                    continue;
                // Steps back to the last free pixel and quarters velX before the side hook runs.
                posX -= xDirection;
                velX /= 4;
                if(xDiff < 0)
                    onLeftBlocked();
                else
                    onRightBlocked();
                break;
            }

            int yDirection = offsetY >= 0 ? 1 : -1;
            boolean actorHit = false;
            // Moving down tests the bottom row at posY, moving up tests the top row at posY -
            // hitHeight.
            int edgeY = yDiff >= 0 ? 0 : -hitHeight;
            // Number of tile columns spanned minus one; offsetTop and offsetBottom are reused here
            // as pixel columns within the left and right tiles.
            int tileXleft = -(posX - hitWidth / 2) / tileWidth + (posX + hitWidth / 2) / tileWidth;
            offsetTop = (posX - hitWidth / 2) % tileWidth;
            offsetBottom = (posX + hitWidth / 2) % tileWidth;
            int xTile1 = (posX - hitWidth / 2) / tileWidth;
            for(int i = 0; i < Math.abs(yDiff); i++)
            {
                posY += yDirection;
                if(moveMode == 2)
                {
                    // Only the first overlapping actor is handled: if it is solid and accepts,
                    // both sides get onActorHit and the step counts as blocked, otherwise it
                    // becomes standingOn. The actor list is scanned once per vertical pixel.
                    Actor bodies[] = level.collidableSprites;
                    for(int j = 0; j < level.collidableCount; j++)
                    {
                        if(!bodies[j].active || bodies[j].dead || bodies[j] == this)
                            continue;
                        if(bodies[j].overlaps(this))
                        {
                            if(bodies[j].solid && bodies[j].acceptsCollision(this))
                            {
                                onActorHit(bodies[j]);
                                bodies[j].onActorHit(this);
                                collision = true;
                                break;
                            }
                            if(standingOn != bodies[j])
                            {
                                standingOn = bodies[j];
                                onStandOn(bodies[j]);
                                bodies[j].onStandOn(this);
                            }
                            break;
                        }
                        if(standingOn == bodies[j])
                            standingOn = null;
                    }

                    // In mode 2 an attached platform with no solid hit, and in mode 1 every step,
                    // leads to hitState 3 and detaching after the loop.
                    if(!collision && platform != null)
                        actorHit = true;
                } else
                {
                    actorHit = true;
                }
                boolean tileYBlocked = collision;
                int tileY2 = (posY + edgeY) / tileHeight;
                int offset = (posY + edgeY) % tileHeight;
                for(int j = 0; j < tileXleft + 1; j++)
                {
                    int start = 0;
                    int stop = tileWidth;
                    int tileID = level.tileAt(xTile1 + j, tileY2);
                    if(j == 0)
                        start = offsetTop;
                    if(j == tileXleft)
                        stop = offsetBottom;
                    for(int k = start; k < stop; k++)
                    {
                        // A row above the map (offset < 0) always blocks; tile 1 is passable
                        // upward and solid only when moving down; tile -1 never blocks.
                        if(offset < 0 || (yDiff > 0 || tileID != 1) && tileID != -1 && collisionMap[tileID][offset][k])
                        {
                            tileYBlocked = true;
                            break;
                        }
                    }

                    if(tileYBlocked)
                        break;
                }

                // Records that at least one downward pixel was free; a later floor hit clears it.
                if(yDiff > 0 && !tileYBlocked)
                    landed = true;
                if(!tileYBlocked)
                    continue;
                posY -= yDirection;
                if(yDiff < 0)
                {
                    onCeilingHit();
                    setHitState(3);
                } else
                {
                    onFloorHit();
                    setHitState(0);
                    landed = false;
                }
                break;
            }

            if(landed)
            {
                // Only possible in mode 2 with no platform: an actor that was on a floor (hitState
                // 0), not onGround and moving sideways that would start falling is put back at its
                // start with velocity and sub-pixels zeroed. Zeroing offsetX and offsetY keeps the
                // remainder lines below at 0.
                if(!actorHit && hitState == 0 && !onGround && velX != 0)
                {
                    posX = oldX;
                    posY = oldY;
                    subPixelX = 0;
                    subPixelY = 0;
                    offsetX = 0;
                    offsetY = 0;
                    velX = 0;
                    velY = 0;
                } else
                {
                    setHitState(3);
                    setAttachedTo(null);
                }
            } else
            if(actorHit)
            {
                setHitState(3);
                setAttachedTo(null);
            }
            tileIndex = level.tileAt(posX / tileWidth, posY / tileHeight);
            // Java % keeps the sign of the dividend, so negative motion leaves a negative
            // remainder.
            subPixelX = (subPixelX + offsetX) % 1024;
            subPixelY = (subPixelY + offsetY) % 1024;
        } else
        if(moveMode == 0)
        {
            // Mode 0 applies the whole offset at once with no tile or actor checks.
            int xDiff = (subPixelX + offsetX) / 1024;
            int yDiff = (subPixelY + offsetY) / 1024;
            posX += xDiff;
            posY += yDiff;
            tileIndex = level.tileAt(posX / tileWidth, posY / tileHeight);
            subPixelX = (subPixelX + offsetX) % 1024;
            subPixelY = (subPixelY + offsetY) % 1024;
        }
    }

    public void draw(GameView out)
    {
        // With an animator, it draws at the actor's position; otherwise the frame is drawn so posX
        // is its horizontal centre and posY its bottom edge.
        if(visible)
            if(animator != null)
                animator.draw(out, posX + drawOffsetX, posY + drawOffsetY);
            else
                out.drawWorldImage(frameId, (posX - spriteWidth / 2) + drawOffsetX, (posY - spriteHeight) + drawOffsetY, 0);
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public void clearGrounded()
    {
        onGround = false;
    }

    public void setFacing(int f)
    {
        if(animator != null)
            animator.setFlip(f);
        facing = f;
    }

    public boolean acceptsCollision(Actor other)
    {
        return true;
    }

    public void initLevel(byte[] data)
    {
        // Both tile dimensions are taken from the map's tileHeight, so tiles are treated as square.
        // These are static and shared by every actor.
        tileWidth = level.tileHeight;
        tileHeight = level.tileHeight;
        velX = 0;
        velY = 0;
        onGround = false;
        collisionMap = level.collisionGrid;
        blinkTimer = -1;
    }

    public void onCeilingHit()
    {
    }

    public void onFloorHit()
    {
    }

    public void onLeftBlocked()
    {
    }

    public void onRightBlocked()
    {
    }

    public void onActorHit(Actor other)
    {
    }

    public void onStandOn(Actor standing)
    {
    }

    public void onDamage(int hp)
    {
    }

    public void land()
    {
        onGround = true;
        // Keeps the speed magnitude and takes the sign from facing: facing 1 moves left
        // (negative), anything else right.
        velX = Math.abs(velX);
        if(facing == 1)
            velX = -velX;
    }

    public void setBlinking(boolean blink)
    {
        // Returns at once when the state is unchanged. Starting a blink hides the actor
        // immediately, and update then toggles it every blinkDuration.
        if(blinking == blink)
            return;
        if(blink)
        {
            blinkTimer = blinkDuration;
            visible = false;
        } else
        {
            blinkTimer = -1;
            visible = true;
        }
        blinking = blink;
    }

    public final void markFinished()
    {
        finished = true;
    }

    public final void setFrame(int id)
    {
        frameId = id;
        spriteWidth = GameView.getImageWidth(id);
        spriteHeight = GameView.getImageHeight(id);
        // A hit box set earlier survives frame changes.
        if(hitWidth == 0)
        {
            hitWidth = spriteWidth;
            hitHeight = spriteHeight;
        }
    }

    public void setHitState(int x)
    {
        hitState = x;
    }

    public void setAttachedTo(Actor a)
    {
        platform = a;
    }

    public final boolean collideWith(Actor other)
    {
        // Runs the other actor's script with this actor first and the other second; returns false
        // when it has no script.
        if(other.collider != null)
            return other.collider.start(this, other);
        else
            return false;
    }

    public final boolean overlaps(Actor other)
    {
        int lBlock1Left = posX + hitOffsetX;
        int lBlock1Right = posX + hitOffsetX + hitWidth;
        int lBlock1Top = posY + hitOffsetY;
        int lBlock1Bottom = posY + hitOffsetY + hitHeight;
        int lBlock2Left = other.posX + other.hitOffsetX;
        int lBlock2Right = other.posX + other.hitOffsetX + other.hitWidth;
        int lBlock2Top = other.posY + other.hitOffsetY;
        int lBlock2Bottom = other.posY + other.hitOffsetY + other.hitHeight;
        // Uses strict comparisons, so boxes whose edges only touch still count as overlapping.
        boolean pixelCompare = lBlock1Left > lBlock2Right || lBlock2Left > lBlock1Right || lBlock1Top > lBlock2Bottom || lBlock2Top > lBlock1Bottom;
        return !pixelCompare;
    }

    public void onOverlap(Actor other)
    {
    }

    public final void bindLevel(GameMap lvl)
    {
        level = lvl;
        mapId = lvl.mapId;
    }

    public final Animation getAnimator()
    {
        // Creates the animator on first use; later calls return the same one.
        if(animator == null)
            animator = new Animation(this);
        return animator;
    }

    public void hurt()
    {
    }

    public void saveState(byte data[], int offset)
    {
    }

    public void loadState(byte data[], int offset)
    {
    }

    public static byte byteAt(byte data[], int index, int fallback)
    {
        // Returns the fallback cast to byte for null data or an index out of range.
        if(data != null && index >= 0 && index < data.length)
            return data[index];
        else
            return (byte)fallback;
    }

    public static int unsignedAt(byte data[], int index, int fallback)
    {
        // In-range bytes go through GameEngine.toUnsigned; the fallback is returned unchanged.
        if(data != null && index >= 0 && index < data.length)
            return GameEngine.toUnsigned(data[index]);
        else
            return fallback;
    }

    public void setActive(boolean a)
    {
        active = a;
    }

    /**
     * The base actor saves nothing, which matches its empty saveState and loadState.
     */
    public int stateSize()
    {
        return 0;
    }
}
