/**
 * Computes the top-left of the visible window into the map, either following target or easing
 * linearly toward a point given to panTo, with a shake when mode is 1. update runs each tick with
 * the elapsed time, and setMapSize must run first so clampView keeps the window inside the map.
 * Script opcodes set settled, mode and the pans.
 */
public final class Camera {
	
	public Actor target;
	public int viewX;
	public int viewY;
	private int mapWidth;
	private int mapHeight;
	private int targetX;
	private int targetY;
	private int duration;
	private int startX;
	private int startY;
	/**
	 * True follows target; panTo clears it and update never sets it back, so after a pan the view
	 * rests on the pan end point.
	 */
	public boolean settled = true;
	private int elapsed;
	public int mode;
	private int shakeTimer;
	private int shakeX;
	private int shakeY;

	public final void update(int delta) {
		if (this.mode == 1) {
			if (this.target != null) {
				target.level.game.engine.vibrate(100);
			}
			this.shakeTimer -= delta;
			if (this.shakeTimer <= 0) {
				this.shakeTimer = 80;
				this.shakeX = 8 - GameEngine.randomInt(16);
				this.shakeY = 8 - GameEngine.randomInt(16);
			}
		}
		if (this.target != null && this.settled) {
			// The target sits centred across and two thirds down: on a 240 by 320 screen the view
			// starts at posX - 120, posY - 213.
			this.clampView(this.target.posX - GameView.screenWidth / 2, this.target.posY - GameView.screenHeight * 2 / 3);
		} else if (!this.settled) {
			this.elapsed += delta;
			if (this.elapsed < this.duration) {
				// Multiplying before dividing keeps integer precision: start 0, target 200 and 250
				// of 1000 elapsed give 50. A zero duration goes straight to the target branch.
				this.clampView(this.startX + (this.targetX - this.startX) * this.elapsed / this.duration, this.startY + (this.targetY - this.startY) * this.elapsed / this.duration);
			} else {
				this.clampView(this.targetX, this.targetY);
			}
		}
	}

	private void clampView(int x, int y) {
		this.viewX = Math.min(this.mapWidth - GameView.screenWidth, Math.max(0, x));
		this.viewY = Math.min(this.mapHeight - GameView.screenHeight, Math.max(0, y));
		if (this.mode == 1) {
			// The shake is added after clamping, so the shaken window can pass the map edges.
			this.viewX += this.shakeX;
			this.viewY += this.shakeY;
		}
	}

	public final void setMapSize(GameMap map) {
		this.mapWidth = map.getPixelWidth();
		this.mapHeight = map.getPixelHeight();
		this.viewX = 0;
		this.viewY = 0;
	}

	public final void panTo(int x, int y, int dur, boolean center, boolean keepX, boolean keepY) {
		this.startX = this.viewX;
		this.startY = this.viewY;
		if (!keepX) {
			this.targetX = x - GameView.screenWidth / 2 * (center ? 1 : 0);
		} else {
			this.targetX = this.viewX;
		}
		if (!keepY) {
			this.targetY = y - GameView.screenHeight / 2 * (center ? 1 : 0);
		} else {
			this.targetY = this.viewY;
		}
		this.duration = dur;
		this.settled = false;
		this.elapsed = 0;
	}

	public final void focusTarget(int dur) {
		if (this.target != null) {
			int tx = this.target.posX - GameView.screenWidth / 2;
			int ty = this.target.posY - GameView.screenHeight * 2 / 3;
			this.panTo(Math.max(tx, 1), Math.max(ty, 1), dur, false, false, false);
		}
	}
}
