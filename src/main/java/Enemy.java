/**
 * Drives an enemy whose behaviour depends on its kind. initLevel reads tolerance, id and the
 * active and visible flags from the parameter bytes, then sets per-kind speeds, delay bounds and
 * hit box. update is steered by the sign of timer. A positive timer counts down while the tile
 * under the enemy sets facing or vertical speed, and on expiry it draws a new delay and a random
 * next behaviour. A negative timer runs the vertical excursion of kind 6, and zero takes neither
 * path. updateAnimation then maps kind and hitState to an animation.
 */
public final class Enemy extends Actor {
	/**
	 * baseY is the posY recorded when kind 6 starts its excursion; tolerance, from parameter byte
	 * 0, is how far past it the excursion may go.
	 */
	private int baseY, tolerance;
	/**
	 * speed is the vertical speed magnitude applied on tiles 0x10 and 0x11.
	 */
	private int idleTime, timer, speed; // velX = idleTime
	/**
	 * Bounds given to GameEngine.randomRange whenever the timer runs out.
	 */
	private int minDelay, maxDelay;


	public Enemy(GameMap map) {
		super(map);

		moveMode = 0;

		invulnerable = true;
	}

	public final void initLevel(byte[] param) {
		super.initLevel(param);

		drawOffsetY = 0;

		tolerance = Actor.unsignedAt(param, 0, 30);
		id = Actor.unsignedAt(param, 1, 0);
		setActive(Actor.unsignedAt(param, 2, 1) == 1);
		visible = Actor.unsignedAt(param, 3, 1) == 1;

		// With timer at 1, the first update's subtraction of dt already drives it to zero or
		// below, so a behaviour is chosen on the first frame.
		timer = 1;

		hitOffsetX = -8;
		hitOffsetY = -16;
		hitWidth = 16;
		hitHeight = 16;

		setHitState(0);

		speed = 10;

		switch (kind) {
			case 5: {
				idleTime = 10;
				minDelay = 1500;
				maxDelay = 2000;

				--posY;
				drawOffsetY += 2;

				break;
			}

			case 7: {
				idleTime = 20;
				minDelay = 1500;
				maxDelay = 2000;

				hitOffsetY = 0;
				drawOffsetY = 22;

				break;
			}

			case 8: {
				// Delay
				minDelay = 2000;
				maxDelay = 3000;
				idleTime = 30;

				hitOffsetY = -32;

				flagged = true;
				break;
			}

			case 10: {
				minDelay = 2000;
				maxDelay = 3000;
				idleTime = 0;

				hitOffsetY = -32;

				break;
			}

			case 12: {
				idleTime = 40;
				speed = 40;
				minDelay = 1500;
				maxDelay = 2000;
				break;
			}

			case 15: {
				// A negative timer with a kind other than 6 takes neither timed path in update, so
				// this enemy stays put until something changes timer.
				timer = -1;

				flagged = true;

				setHitState(3);
				// Falls through
			}

			case 14: {
				minDelay = 2000;
				maxDelay = 3000;

				idleTime = 32;
				speed = 0;

				hitOffsetY = -32;
				hitHeight = 32;

				drawOffsetY = 2;
				break;
			}

			default: {
				minDelay = 2000;
				maxDelay = 3000;
				idleTime = 10;
				break;
			}
		}

		getAnimator();
		setFacing(0);

		// Initial State
		updateAnimation();
	}

	public final void update(int dt) {
		if (!active) {
			return;
		}

		super.update(dt);

		if (timer > 0) {
			timer -= dt;

			int nextTurn = -1;

			// Each counting frame restores velX from idleTime, so any stop set earlier lasts only
			// until idleTime itself changes.
			velX = idleTime;
			if (kind != 14) {
				setHitState(0);
			}

			switch (tileIndex) {
				case 0x0e: {
					setFacing(1);
					setHitState(0);
					break;
				}

				case 0x0f: {
					setFacing(0);
					break;
				}

				case 0x10: {
					nextTurn = 1;
					velY = speed;
					break;
				}

				case 0x11: {
					// Kind 8 halts on this tile: timer 0 keeps later updates out of both timed
					// paths.
					if (kind == 8) {
						clearGrounded();
						velX = 0;
						timer = 0;

						updateAnimation();
						return;
					}

					nextTurn = 0;
					velY = -speed;
					break;
				}
			}

			// For kind 14 in hitState 5 on a turning tile, there is a 50% chance it faces nextTurn
			// and stands for 4000 ms; otherwise it walks at 15 for 2000 ms.
			if (nextTurn != -1 && kind == 14 && hitState == 5) {
				if (GameEngine.randomInt(100) < 50) {
					setFacing(nextTurn);
					setHitState(4);

					timer = 4000;
					idleTime = 0;
				} else {
					setHitState(0);

					timer = 2000;
					idleTime = 15;
				}
			}

			// Delay ran out: pick the next behaviour
			if (timer <= 0) {
				// Kinds 6 and 12 below may replace this delay with -1, 300 or minDelay.
				timer = GameEngine.randomRange(minDelay, maxDelay);

				if (kind == 6 && tileIndex == 0x0d) {
					if (hitState != 1 && GameEngine.randomInt(100) < 50) {
						velX = 0;
						velY = 15;

						timer = -1;
						baseY = posY;
						// The one-step offset keeps the first posY <= baseY check of the negative
						// path from ending the excursion at once.
						posY += 1;

						setHitState(1);
						drawOffsetY = 13;
					} else {
						drawOffsetY = 0;
						setFacing(GameEngine.randomInt(2));
					}
				}
				else if (kind == 7) {
					velY = (GameEngine.randomInt(10) + 10) * (GameEngine.randomInt(3) - 1); // one of {-19..-10, 0, 10..19}
				}
				else if (kind == 12) {
					// A kind 12 that was moving either way always ends this decision at rest.
					boolean middle = idleTime != 0 || velY != 0;

					if (tileIndex != 0x0d) {
						idleTime = 40;
						speed = 40;
						velX = 0;
						velY = 0;
					} else if (GameEngine.randomInt(100) < 40) {
						idleTime = 40;
						velY = 0;
					} else if (GameEngine.randomInt(100) < 50) {
						idleTime = 0;
						velY = GameEngine.randomInt(100) < 50 ? 40 : -40;
						timer = 300;
					} else {
						middle = true;
					}

					// Comes to rest if it was moving, or by chance
					if (middle) {
						idleTime = 0;
						velY = 0;
						timer = minDelay;
					}
				}

				else if (kind == 14) {
					if (hitState == 4) {
						setHitState(0);

						setFacing(GameEngine.randomInt(100) < 50 ? 0 : 1);
						idleTime = 15;
					} else if (hitState == 0) {
						setHitState(5);

						idleTime = 15;
					}
				}
			}

			land();
		} else if (timer < 0) {
			// Move away from baseY by up to tolerance, then return to it
			if (kind == 6) {
				// Example: with baseY 100 and tolerance 30, velY flips once posY exceeds 130.
				// Below 100 it snaps back to 100, and timer 1 restarts the counting path.
				if (posY > baseY + tolerance && velY > 0) {
					velY = -velY;
				} else if (posY <= baseY) {
					posY = baseY;
					velY = 0;

					timer = 1;
				}
			}
		}

		updateAnimation();
	}

	public final void draw(GameView canvas) {
		// Line back to the start position
		if (hitState == 1) {
			canvas.setColor(0x5f5f5f);

			int offsetX = facing == 0 ? 1 : 0;
			canvas.drawWorldLine(posX - offsetX, posY - 15, posX - offsetX, baseY - 15);
		}

		super.draw(canvas);
	}

	// Receives attack event
	public final void onDamage(int kind) {
		// The parameter shadows the field, so this tests the damage kind, not the enemy's kind.
		if (kind == 17) {
			setHitState(2);
		}
	}

	private void updateAnimation() {
		// Kinds without a case play nothing here, and kind 8 in hitState 3 keeps the non-looping
		// animation 17 set by clearGrounded.
		switch (kind) {
			case 5: {
				getAnimator().play(11, true);
				break;
			}

			case 6: {
				if (hitState == 0) {
					getAnimator().play(9, true);
				} else {
					getAnimator().play(10, true);
				}
				break;
			}

			case 7: {
				getAnimator().play(8, true);
				break;
			}

			case 8: {
				if (hitState == 0) {
					getAnimator().play(16, true);
				} else if (hitState == 2) {
					getAnimator().play(18, true);
				}
				break;
			}

			case 10: {
				getAnimator().play(21, true);
				break;
			}

			case 12: {
				getAnimator().play(26, true);
				break;
			}

			case 14:
			case 15: {
				if (hitState == 0 || hitState == 5) {
					getAnimator().play(37, true);
				} else {
					getAnimator().play(29, true);
				}
				break;
			}
		}
	}

	/**
	 * Called for an actor standing on this enemy
	 */
	public final void onStandOn(Actor actor) {
		if (kind != 10 && kind != 15) {
			actor.hurt();
		}
	}

	/**
	 * Stops the enemy
	 */
	public final void clearGrounded() {
		if (kind == 8) {
			velX = 0;
			timer = 0;

			setHitState(3);
			getAnimator().play(17, false);
			return;
		}

		if (kind == 15) {
			velX = 0;
			setHitState(3);
		}
	}

	/**
	 * Resume moving on landing
	 */
	public final void land() {
		if (kind == 8) {
			velX = idleTime;

			getAnimator().play(16, false);
			setHitState(0);
		} else if (kind == 15) {
			velX = idleTime;

			setHitState(0);
		}

		super.land();
	}
}
