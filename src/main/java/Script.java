/**
 * Interprets byte-coded action scripts loaded by ResourceLoader.loadActions. A script holds
 * ScriptBlocks, each guarded by an actor id and a delay counter; start runs every matching block
 * against an actor and its partner, and executeOp decodes one opcode with its inline operands and
 * acts on the GameManager's world, scene, camera, menu or other scripts. Opcode 12 suspends a run:
 * execute saves the block and position reached, and advance counts the wait down and resumes there
 * with the saved actor and partner. save and load copy the blocks to and from a byte buffer at a
 * fixed stride.
 */
public final class Script {
	
	public ScriptBlock[] blocks;
	private GameManager game;
	/**
	 * Positive while a run is suspended by opcode 12; advance counts it down.
	 */
	private int waitTicks;
	private Actor actor;
	private Actor partner;
	/**
	 * Where a suspended run continues: the code position just past the wait's operands, in the
	 * block at blockIndex.
	 */
	private int resumeIndex;
	private int blockIndex;

	public Script(GameManager game) {
		this.game = game;
	}

	public final void advance(int delta) {
		if (this.waitTicks > 0) {
			this.waitTicks -= delta;
			if (this.waitTicks <= 0) {
				this.waitTicks = 0;
				// The resumed run ignores actor matching and delays; if it meets another wait it
				// stops again and saves its new position.
				execute(this.actor, this.partner, this.blockIndex, this.resumeIndex);
				game.world.reset();
			}
		}
	}

	public final boolean start(Actor actor, Actor partner) {
		// Returns true if any block matched, or if a wait is still pending.
		return execute(actor, partner, 0, 0);
	}

	private boolean execute(Actor actor, Actor partner, int blockStart, int opStart) {
		// While a wait longer than 1 is pending, a new start runs nothing but still reports true;
		// a leftover wait of exactly 1 is dropped so the new run proceeds.
		if (this.waitTicks > 1) {
			return true;
		}
		if (this.waitTicks == 1) {
			this.waitTicks = 0;
		}
		this.actor = actor;
		this.partner = partner;
		boolean found = false;
		for (int idx = blockStart; idx < this.blocks.length; idx++) {
			ScriptBlock block = this.blocks[idx];
			// a resumed run executes the remaining blocks regardless of actor and delay
			int forced = blockStart <= 0 && opStart <= 0 ? 0 : 1;
			// A block matches when its actorId is 0 and there is no actor, when it equals the
			// actor's id, or when it is 255. A negative delay disables the block unless the
			// run is forced.
			if ((block.actorId == 0 && actor == null || actor != null && block.actorId == actor.id || forced != 0 || block.actorId == 255)
			    && (block.delay >= 0 || forced != 0)) {
				// Each unforced run spends one unit of a positive delay and the block is disabled
				// when it reaches zero, so delay 2 allows two runs: 2 to 1, then 1 to -1. A delay
				// of 0 never counts down.
				if (block.delay > 0 && forced == 0) {
					block.delay--;
					if (block.delay == 0) {
						block.delay = -1;
					}
				}
				// opStart applies to the block the run resumes in; the blocks after it start at 0.
				int opIndex = idx == blockStart ? opStart : 0;
				while (opIndex < block.code.length) {
					opIndex = executeOp(actor, partner, block.code, opIndex);
					// The position is saved before returning so advance can resume at the
					// following opcode.
					if (this.waitTicks > 0) {
						this.resumeIndex = opIndex;
						this.blockIndex = idx;
						game.world.reset();
						return true;
					}
				}
				found = true;
			}
		}
		return found;
	}

	// Runs the opcode at pos and returns the position of the next opcode.
	private int executeOp(Actor actor, Actor partner, byte[] code, int pos) {
		// Operands follow the opcode and are read with ++pos, and the final ++pos steps past the
		// last one. Operands are signed bytes unless passed through toUnsigned; an opcode without
		// a case is skipped as a single byte.
		byte opcode = code[pos];
		switch (opcode) {
			case 0: {
				if (partner == null) {
					break;
				}
				actor.onOverlap(partner);
				break;
			}
			case 1: {
				if (partner == null) {
					break;
				}
				partner.finished = true;
				game.addSprite(partner);
				break;
			}
			case 2: {
				game.story.startScript(GameEngine.toUnsigned(code[++pos]));
				break;
			}
			case 3: {
				ScriptBlock block = game.getComponent(GameEngine.toUnsigned(code[++pos]))
				                                .blocks[GameEngine.toUnsigned(code[++pos])];
				// Toggles another script's block: an enabled block gets -1, and a disabled one
				// gets 0, which lets it run without limit.
				block.delay = block.delay >= 0 ? -1 : 0;
				break;
			}
			case 4: {
				byte spriteId = code[++pos];
				int x = GameEngine.toUnsigned(code[++pos]);
				int y = GameEngine.toUnsigned(code[++pos]);
				// Both coordinates are scaled by tileHeight, so x and y use the same scale factor.
				int scaleX = game.world.tileHeight;
				int scaleY = game.world.tileHeight;
				game.world.moveTo(spriteId, x * scaleX, y * scaleY, false);
				break;
			}
			case 5: {
				Actor sprite = game.world.findSpriteById(code[++pos]);
				// The frame operand is stepped over even when the sprite is missing, keeping pos
				// aligned with the code.
				pos++;
				if (sprite == null) {
					break;
				}
				sprite.setFrame(code[pos]);
				game.addSprite(sprite);
				break;
			}
			case 6: {
				if (actor == null) {
					break;
				}
				game.scene.consumeItem(actor.id);
				game.addSprite(actor);
				break;
			}
			case 31:
			case 7: {
				int dx;
				int dy;
				// Opcode 7 writes a row and 31 a column, with operands layer, x, y, count and
				// count tile values, so 7 0 2 5 3 a b c sets cells (2,5), (3,5) and (4,5).
				if (opcode == 7) {
					dx = 1;
					dy = 0;
				} else {
					dx = 0;
					dy = 1;
				}
				TileMap layer = game.world.layers[code[++pos]];
				int startX = code[++pos];
				int startY = code[++pos];
				int count = code[++pos];
				for (int n = 0; n < count; n++) {
					layer.setCell(startX + n * dx, startY + n * dy, code[++pos]);
				}
				if (layer.frozen == 0) {
					layer.invalidate();
				}
				break;
			}
			case 8: {
				// Sets the delay of a block in this same script; both operands are signed bytes.
				blocks[code[++pos]].delay = code[++pos];
				break;
			}
			case 9: {
				Actor sprite = game.world.findSpriteById(code[++pos]);
				pos++;
				if (sprite != null) {
					sprite.setActive(code[pos] == 1);
					game.addSprite(sprite);
				}
				break;
			}
			case 10: {
				Actor sprite = game.world.findSpriteById(code[++pos]);
				pos++;
				if (sprite != null) {
					sprite.visible = (code[pos] == 1);
					game.addSprite(sprite);
				}
				break;
			}
			case 11: {
				ScriptBlock block = game.getComponent(GameEngine.toUnsigned(code[++pos]))
				                                .blocks[GameEngine.toUnsigned(code[++pos])];
				block.delay = code[++pos];
				break;
			}
			case 12: {
				this.waitTicks = GameEngine.toUnsignedShort(code[++pos], code[++pos]);
				// A zero length becomes 1 so waitTicks stays positive and execute still suspends.
				if (this.waitTicks == 0) {
					this.waitTicks = 1;
				}
				break;
			}
			case 13: {
				game.scene.setInputLocked(true);
				break;
			}
			case 14: {
				Actor sprite = game.world.findSpriteById(GameEngine.toUnsigned(code[++pos]));
				if (sprite != null) {
					sprite.setFacing(1);
					sprite.land();
				}
				break;
			}
			case 15: {
				Actor sprite = game.world.findSpriteById(GameEngine.toUnsigned(code[++pos]));
				if (sprite != null) {
					sprite.setFacing(0);
					sprite.land();
				}
				break;
			}
			case 16: {
				game.scene.setInputLocked(false);
				break;
			}
			case 17: {
				Actor sprite = game.world.findSpriteById(GameEngine.toUnsigned(code[++pos]));
				if (sprite != null) {
					sprite.clearGrounded();
				}
				break;
			}
			case 18: {
				int pivot = GameEngine.toUnsigned(code[++pos]);
				int x = GameEngine.toUnsigned(code[++pos]);
				int y = GameEngine.toUnsigned(code[++pos]);
				int typeId = GameEngine.toUnsignedShort(code[++pos], code[++pos]);
				int frame = GameEngine.toUnsignedShort(code[++pos], code[++pos]);
				Actor sprite = game.world.spawnSprite(x, y, typeId, frame);
				// The new sprite takes the first operand as its id, so later opcodes can find it
				// with findSpriteById.
				sprite.id = pivot;
				break;
			}
			case 19: {
				Actor sprite = game.world.findSpriteById(GameEngine.toUnsigned(code[++pos]));
				if (sprite != null) {
					sprite.finished = true;
					game.addSprite(sprite);
				}
				break;
			}
			case 20: {
				game.startTransition(GameEngine.toUnsigned(code[++pos]), code[++pos] == 1);
				break;
			}
			case 21: {
				game.finishTransition();
				break;
			}
			case 22: {
				ScriptBlock block = game.getComponent(GameEngine.toUnsigned(code[++pos]))
				                                .blocks[GameEngine.toUnsigned(code[++pos])];
				// Opcodes 22 and 44 raise and lower another script's block delay by one; raising
				// -1 to 0 re-enables the block.
				++block.delay;
				break;
			}
			case 23: {
				game.engine.view.camera.settled = (code[++pos] == 1);
				break;
			}
			case 24: {
				int x = GameEngine.toUnsignedShort(code[++pos], code[++pos]);
				int y = GameEngine.toUnsignedShort(code[++pos], code[++pos]);
				int duration = GameEngine.toUnsignedShort(code[++pos], code[++pos]);
				Camera camera = game.engine.view.camera;
				boolean alignX = false;
				boolean alignY = false;
				// A zero coordinate keeps the current view on that axis; the others are centred,
				// so x 400 on a 240-wide screen pans to 280.
				if (x == 0) {
					alignX = true;
				}
				if (y == 0) {
					alignY = true;
				}
				camera.panTo(x, y, duration, true, alignX, alignY);
				break;
			}
			case 25: {
				game.scene.setAnchor(GameEngine.toUnsignedShort(code[++pos], code[++pos]), GameEngine.toUnsignedShort(code[++pos], code[++pos]), code[++pos]);
				break;
			}
			case 26: {
				Player.messageId = GameEngine.toUnsigned(code[++pos]);
				break;
			}
			case 27: {
				Actor sprite = game.world.findSpriteById(GameEngine.toUnsigned(code[++pos]));
				if (sprite != null) {
					((TimedSwitch)sprite).toggle();
				}
				break;
			}
			case 28: {
				game.engine.view.camera.focusTarget(GameEngine.toUnsignedShort(code[++pos], code[++pos]));
				break;
			}
			case 29: {
				// Runs another script inside this opcode with the same actor and partner.
				game.getComponent(GameEngine.toUnsigned(code[++pos])).start(actor, partner);
				break;
			}
			case 30: {
				Actor sprite = game.world.findSpriteById(code[++pos]);
				byte frame = code[++pos];
				byte alt = code[++pos];
				if (sprite == null) {
					break;
				}
				// Switches between two frames: if the sprite already shows frame, alt is set
				// instead.
				if (sprite.frameId == frame) {
					frame = alt;
				}
				sprite.setFrame(frame);
				game.addSprite(sprite);
				break;
			}
			case 32: {
				game.engine.view.camera.mode = code[++pos];
				break;
			}
			case 33: {
				// Mode 6 opens menu state 25; any other mode calls showMenu.
				if (game.mode == 6) {
					game.menu.openState(25);
				} else {
					game.showMenu();
				}
				break;
			}
			case 34: {
				game.saveGame();
				break;
			}
			case 35: {
				Player scene = game.scene;
				Actor sprite = scene.findSlotByType(GameEngine.toUnsigned(code[++pos]));
				scene.consumeItem(sprite.id);
				// The operand point is shifted by half the width and the full height: x 100 and y
				// 50 on a 16-wide, 24-tall sprite become 108 and 74.
				int x = GameEngine.toUnsignedShort(code[++pos], code[++pos]) + sprite.spriteWidth / 2;
				int y = GameEngine.toUnsignedShort(code[++pos], code[++pos]) + sprite.spriteHeight;
				game.world.addSprite(sprite, x, y, null);
				break;
			}
			case 36: {
				pos++;
				if (partner == null) {
					break;
				}
				partner.setActive(code[pos] == 1);
				game.addSprite(partner);
				break;
			}
			case 37: {
				Actor sprite = game.world.findSpriteById(GameEngine.toUnsigned(code[++pos]));
				pos++;
				if (sprite != null) {
					sprite.setFacing(code[pos]);
				}
				break;
			}
			case 38: {
				game.scene.lockTarget();
				break;
			}
			case 39: {
				Player.gameOver = true;
				break;
			}
			case 40: {
				Player.gameOver = false;
				break;
			}
			case 41: {
				Actor sprite = game.world.findSpriteById(GameEngine.toUnsigned(code[++pos]));
				if (sprite != null) {
					game.scene.onOverlap(sprite);
				}
				break;
			}
			case 42: {
				Actor sprite = game.world.findSpriteById(GameEngine.toUnsigned(code[++pos]));
				if (sprite != null) {
					// A facing of 1 becomes 0; any other value becomes 1.
					sprite.facing = (byte)(sprite.facing == 1 ? 0 : 1);
				}
				break;
			}
			case 43: {
				Player scene = game.scene;
				// Like opcode 35, but the slot type comes from actor.id instead of an operand.
				Actor sprite = scene.findSlotByType(actor.id);
				scene.consumeItem(sprite.id);
				int x = GameEngine.toUnsignedShort(code[++pos], code[++pos]) + sprite.spriteWidth / 2;
				int y = GameEngine.toUnsignedShort(code[++pos], code[++pos]) + sprite.spriteHeight;
				game.world.addSprite(sprite, x, y, null);
				break;
			}
			case 44: {
				ScriptBlock block = game.getComponent(GameEngine.toUnsigned(code[++pos]))
				                                .blocks[GameEngine.toUnsigned(code[++pos])];
				--block.delay;
				break;
			}
			case 45: {
				pos++;
				Player scene = game.scene;
				// Lives are capped at 4; the pickup, if any, is consumed only when a life is
				// actually granted. The operand byte is skipped either way.
				if (scene.lives < 4) {
					scene.lives++;
					if (partner != null) {
						partner.finished = true;
						game.addSprite(partner);
					}
				}
				break;
			}
		}
		return ++pos;
	}

	public final int byteSize() {
		int size = 0;
		for (int index = 0; index < this.blocks.length; ++index) {
			// Every block contributes the same ScriptBlock.byteSize, so the total is the block
			// count times that size.
			size += ScriptBlock.byteSize();
		}
		return size;
	}

	public final void save(byte[] data, int offset) {
		for (int index = 0; index < this.blocks.length; ++index) {
			// save and load walk the blocks in the same order with the same stride, so a buffer
			// written by save reads back into the same blocks.
			this.blocks[index].save(data, offset);
			offset += ScriptBlock.byteSize();
		}
	}

	public final void load(byte[] data, int offset) {
		for (int index = 0; index < this.blocks.length; ++index) {
			this.blocks[index].load(data, offset);
			offset += ScriptBlock.byteSize();
		}
	}
}
