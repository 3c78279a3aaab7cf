/**
 * Plays frame sequences from the shared tables that ResourceLoader.loadFrames fills, on behalf of
 * one Actor. play selects and restarts a sequence, tick counts the frame duration down and
 * advances frames, and draw or drawFlipped render each part of the current frame with the current
 * mirroring. A one-shot sequence that ends, or is replaced while it is still running, is reported
 * through owner.onDamage with its id. The tables must be loaded before construction, because the
 * constructor already plays sequence 1.
 */
public final class Animation {
	
	/**
	 * Current sequence; each frame is a flat array of tile, x offset, y offset triples, one triple
	 * per drawn part.
	 */
	private int[][] frameData;
	public static int[][][] allFrames;
	public static int[] frameDelays;
	private int frameIndex;
	/**
	 * Positive while running; -1 once stopped or finished, and tick then does nothing.
	 */
	private int frameTimer;
	private int frameDuration;
	public int animId;
	private boolean looping;
	private Actor owner;
	private int flipMode;
	private int flipX;
	private int flipY;

	public Animation(Actor owner) {
		this.animId = -1;
		this.flipX = 1;
		this.flipY = 1;
		this.owner = owner;
		this.frameDuration = -1;
		this.animId = -1;
		this.frameIndex = -1;
		this.play(1, false);
	}

	public final void tick(int delta) {
		if (this.frameTimer > 0) {
			this.frameTimer -= delta;
			// Overshoot is dropped: with 30 left and a delta of 50, the timer reloads to the full
			// duration and only one frame advances.
			if (this.frameTimer <= 0) {
				this.frameTimer = this.frameDuration;
				this.advanceFrame();
			}
		}
	}

	private void advanceFrame() {
		++this.frameIndex;
		if (this.frameIndex >= this.frameData.length) {
			if (this.looping) {
				this.frameIndex = 0;
			} else {
				this.frameTimer = -1;
				this.frameIndex = this.frameData.length - 1;
				if (this.owner != null) {
					this.owner.onDamage(this.animId);
				}
			}
		}
	}

	public final void draw(GameView canvas, int x, int y) {
		if (this.frameIndex >= 0) {
			int partCount = this.frameData[this.frameIndex].length / 3;
			for (int part = 0; part < partCount; ++part) {
				int base = part * 3;
				int tile = this.frameData[this.frameIndex][0 + base];
				int offsetX = 0;
				// Mirroring negates the offset and subtracts the tile width: offset 10, width 16
				// and x 100 draw at 74 to 90, the mirror of 110 to 126.
				if (this.flipX == -1) {
					offsetX = GameView.getImageWidth(tile);
				}
				canvas.drawWorldImage(tile, x + this.flipX * this.frameData[this.frameIndex][1 + base] - offsetX, y + this.flipY * this.frameData[this.frameIndex][2 + base], this.flipMode);
			}
		}
	}

	public final void drawFlipped(GameView canvas, int x, int y) {
		if (this.frameIndex >= 0) {
			int partCount = this.frameData[this.frameIndex].length / 3;
			for (int part = 0; part < partCount; ++part) {
				int base = part * 3;
				int tile = this.frameData[this.frameIndex][0 + base];
				int offsetX = 0;
				if (this.flipX == -1) {
					offsetX = GameView.getImageWidth(tile);
				}
				canvas.drawImageRegion(tile, x + this.flipX * this.frameData[this.frameIndex][1 + base] - offsetX, y + this.flipY * this.frameData[this.frameIndex][2 + base], this.flipMode);
			}
		}
	}

	public final void play(int id, boolean loop) {
		if (!this.looping && id != this.animId && this.frameTimer > 0 && this.owner != null) {
			this.owner.onDamage(this.animId);
		}
		this.looping = loop;
		this.frameData = Animation.allFrames[id];
		this.frameDuration = Animation.frameDelays[id];
		// Replaying the running sequence keeps its frame; a new id or a stopped sequence restarts
		// at frame 0 through advanceFrame.
		if (id != this.animId || this.frameTimer < 0) {
			this.frameIndex = -1;
			this.frameTimer = this.frameDuration;
			this.animId = id;
			this.advanceFrame();
		}
		this.animId = id;
	}

	public final void stop() {
		this.frameTimer = -1;
	}

	public final void setSpeed(int percent) {
		if (percent <= 0) {
			return;
		}
		// A table delay of 120 with 500 gives 60, applied when the timer next reloads; play puts
		// the table value back.
		this.frameDuration = Animation.frameDelays[this.animId] * percent / 1000;
	}

	public final void setFlip(int mode) {
		switch (mode) {
			case 1: {
				this.flipMode = 0;
				this.flipX = 1;
				break;
			}
			case 0: {
				this.flipMode = 2;
				this.flipX = -1;
				break;
			}
			case 2: {
				this.flipMode = 5;
				break;
			}
			case 3: {
				this.flipMode = 6;
				break;
			}
		}
	}
}
