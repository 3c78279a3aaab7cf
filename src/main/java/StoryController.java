/**
 * Shows a script of dialog pages in state 2 and returns to the previous state when the script
 * ends.
 */
public final class StoryController {
	private GameManager owner;
	private TextFlow textFlow;
	private int nextState;

	private int delay;
	private int[] currentScript;
	private int scriptIndex;
	private Animation menu;

	public StoryController(GameManager owner) {
		this.owner = owner;
		this.textFlow = new TextFlow();

		this.menu = new Animation(null);
	}

	public final void draw(GameView canvas) {
		// During the delay after a new line nothing is drawn and keys are ignored.
		if (this.delay > 0) {
			return;
		}

		// Menu drawn at the bottom center of the screen
		this.menu.drawFlipped(canvas, GameView.screenWidth / 2, GameView.screenHeight);

		if (this.textFlow.hasMore()) {
			// Arrows shown only when a next or previous page exists.
			canvas.drawImageRegion(98, 57, 144, 0);
		}
		if (this.textFlow.canPop()) {
			canvas.drawImageRegion(97, 57, 3, 0);
		}

		this.textFlow.draw(canvas);
	}

	public final void update(int dt) {
		if (this.delay > 0) {
			this.delay -= dt;
			return;
		}

		this.menu.play(24, true);
		this.menu.tick(dt);
	}

	/**
	 * Handle key events
	 */
	public final void onKey(int action) {
		if (this.delay > 0) {
			return;
		}

		if (action == 1) {
			// Prev page
			this.textFlow.pop();
			return;
		}

		if (action == 7) {
			// Next page
			this.textFlow.push();
			return;
		}

		// Both actions advance to the next dialog line; after the last one the saved state
		// returns.
		if (action == 4 || action == 11) {
			this.scriptIndex += 1;
			if (this.scriptIndex < this.currentScript.length) {
				this.playLine(this.currentScript[this.scriptIndex], 200);
			} else {
				this.finish();
			}
		}
	}

	/**
	 * Finishes the current script and returns to the previous state
	 */
	private void finish() {
		this.owner.setState(this.nextState);
	}

	// Prepare script display parameters
	private void playLine(int lind, int delay) {
		this.delay = delay;

		byte[] text = this.owner.engine.resources.getDialog(lind);
		this.showScript(text);
	}

	/**
	 * Begins to show the script (that can be flipped back and forth)
	 */
	private void showScript(byte[] text) {
		this.menu.play(24, true);

		this.textFlow.font = this.owner.engine.view.getFont(0);
		this.textFlow.text = text;
		this.textFlow.setOffset(17, 29);
		this.textFlow.setBox(94, 101);
		this.textFlow.reset();

		int sceneState = this.owner.state;
		// Dialogue scene does not return to itself
		if (sceneState == 2) {
			return;
		}

		this.nextState = sceneState;
		this.owner.setState(2);
	}

	// Start from some message
	public final void startScript(int index) {
		// The first line is shown without the delay that later lines get.
		this.currentScript = StoryController.scripts[index];
		this.scriptIndex = 0;

		byte[] text = this.owner.engine.resources.getDialog(this.currentScript[this.scriptIndex]);
		this.showScript(text);
	}

	// Dialog indices of each script
	public static int[][] scripts;
}
