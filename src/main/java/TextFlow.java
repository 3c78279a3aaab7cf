/**
 * Lays out a byte string page by page inside a box of boxWidth by boxHeight. layout starts at
 * start and places each word's characters into pendingChars and charPositions. It handles "/"
 * commands as pictures in boxes that later text flows around, and records in position where the
 * page stopped. push and pop move between pages through offsetStack, and draw paints boxes and
 * then characters. font and text must be set before reset, which lays out the first page.
 */
public final class TextFlow {
	/**
	 * This gap is added to a line's height when stepping down; reset sets it to -1.
	 */
	private int lineSpacing; // Line spacing
	public byte[] text;
	private int boxWidth;
	private int boxHeight;
	private int depth;

	/**
	 * Start offsets of earlier pages, indexed by depth; slot 0 is never written because push
	 * increments depth first.
	 */
	private int[] offsetStack = new int[20];
	/**
	 * position is where the last layout stopped, and push makes it the next page's start.
	 */
	private int position;
	private int start;
	private int offsetX;
	private int offsetY;
	public BitmapFont font;

	/**
	 * A row read by an "s" command, indexed by its argument byte: type, picture id, x, y, width,
	 * height.
	 */
	private byte[][] boxTable = new byte[][] {
			{1, (byte) 0x40, 0, 0, 0x25, 0x20},
			{1, (byte) 0xb6, 0, 0, 0x25, 0x20},
			{1, (byte) 0xb7, 0, 0, 0x25, 0x20},
			{1, (byte) 0xb8, 0, 0, 0x25, 0x20},
			{1, (byte) 0xb9, 0, 0, 0x25, 0x20},
			{1, (byte) 0xba, 0, 0, 0x25, 0x20},
			{1, (byte) 0xbb, 0, 0, 0x25, 0x20},
			{1, (byte) 0xbc, 0, 0, 0x25, 0x20},
			{1, (byte) 0xbd, 0, 0, 0x25, 0x20},
			{1, (byte) 0xbe, 0, 0, 0x25, 0x20},
			{1, (byte) 0xbf, 0, 0, 0x25, 0x20},
			{1, (byte) 0xc0, 0, 0, 0x25, 0x20}
	};
	/**
	 * The one row for other commands: type, picture id, width, height. reset overwrites width and
	 * height with the version label's measured size.
	 */
	private byte[][] tagTable = new byte[][] {{2, (byte) 0xc0, 0x25, 0x20}};
	private byte[] pendingChars;
	private int[][] charPositions = new int[350][2];
	private int pendingCount;
	/**
	 * Each row holds x, y, width, height, type and picture.
	 */
	private int[][] boxes;
	private int boxCount;
	private byte[] labelBytes;

	public TextFlow() {
		this.pendingChars = new byte[350];
		this.boxes = new int[3][6];

		this.labelBytes = GameMIDlet.appVersion.getBytes();
	}

	public final void setBox(int width, int height) {
		this.boxWidth = width;
		this.boxHeight = height;
	}

	public final void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public final void draw(GameView canvas) {
		int i = 0;

		for (i = 0; i < this.boxCount; i++) {
			switch (this.boxes[i][4]) {
				// Text frame
				case 1: {
					canvas.drawImageRegion(
							this.boxes[i][5],
							this.boxes[i][0] + this.offsetX,
							this.boxes[i][1] + this.offsetY - 2,
							0);
					break;
				}

				// Version label
				case 2: {
					canvas.drawBytes(
							this.font.fontHeight,
							this.labelBytes,
							this.boxes[i][0] + this.offsetX,
							this.boxes[i][1] + this.offsetY);
					break;
				}
			}
		}

		for (i = 0; i < this.pendingCount; i++) {
			// Text content
			canvas.drawChar(
					this.font.fontHeight,
					this.pendingChars[i],
					this.charPositions[i][0],
					this.charPositions[i][1]);
		}
	}

	private void layout() {
		int x = 0;
		int y = 0;
		int lineHeight = this.font.lineSpacing; // Height of the current line

		int i = 0;
		int k = 0;

		this.pendingCount = 0;

		// A page holding a type-2 box drops all boxes before laying out again. Other boxes are
		// kept from earlier layouts and still block space.
		for (i = 0; i < this.boxCount; i++) {
			if (this.boxes[i][4] == 2) {
				this.boxCount = 0;
				break;
			}
		}

		int wordStart = 0;

		do {
			// Command: '/', command letter, table index
			if (this.text[wordStart + this.start] == '/') {
				boolean fixedPos = false;

				// A command uses three bytes: "/", the letter and the argument.
				wordStart += 1;
				char cmd = (char) this.text[wordStart + this.start];
				wordStart += 1;
				int arg = GameEngine.toUnsigned(this.text[wordStart + this.start]); // Argument
				wordStart += 1;

				if (cmd == 's') {
					fixedPos = true;
				}

				int picX = 0;
				int picY = 0;
				byte pic;
				int picId;
				byte picWidth;
				byte bufHeight;

				if (fixedPos) {
					// Picture with a position given by the table
					pic = this.boxTable[arg][0];
					picId = GameEngine.toUnsigned(this.boxTable[arg][1]);
					picX = this.boxTable[arg][2];
					picY = this.boxTable[arg][3];
					picWidth = this.boxTable[arg][4];
					bufHeight = this.boxTable[arg][5];
				} else {
					pic = this.tagTable[arg][0];
					picId = this.tagTable[arg][1];
					picWidth = this.tagTable[arg][2];
					bufHeight = this.tagTable[arg][3];
				}

				boolean posPending = false;

				if (!fixedPos) {
					// The picture is tried on the current line first, then at x 0 on each lower
					// line, until it fits inside the box.
					fit: {
						do {
							x = this.findFreeX(x, y, picWidth, bufHeight);
							if (x + picWidth <= this.boxWidth && y + bufHeight <= this.boxHeight) {
								break fit;
							}

							x = 0;
							y += lineHeight + this.lineSpacing;
						} while (y + bufHeight <= this.boxHeight);

						// No room left on this page: step back to the '/' for the next page
						wordStart -= 1;
						wordStart -= 1;
						wordStart -= 1;

						// Stepping back three bytes leaves position on the "/", so the next page
						// begins with this picture.
						posPending = true;
					}
				}

				if (posPending) {
					break;
				}

				if (!fixedPos) {
					picX = x;
					picY = y;
					x += picWidth;
				}

				this.addBox(pic, picId, picX, picY, picWidth, bufHeight);

				// Increase the row height
				if (cmd == 'a') {
					// Only "a" pictures stretch the line height; it resets to the font's line
					// spacing on the next line.
					lineHeight = Math.max(bufHeight, lineHeight);
				}
			} else {
				// A word is either a run of other bytes or a run of spaces and byte-19 breaks.
				int wordLength = wordLength(this.text, this.start + wordStart);
				int charWidth = this.font.measure(this.text, this.start + wordStart, wordLength);
				// A word of zero measured width ends the page at this point.
				if (charWidth == 0) {
					break;
				}

				x = this.findFreeX(x, y, charWidth, lineHeight);

				// New line
				if (this.text[wordStart + this.start] == 19) {
					x = 0;
					y += lineHeight + this.lineSpacing;
					lineHeight = this.font.lineSpacing;

					// Only one break byte is used per pass, so each byte 19 in a row adds one
					// line.
					wordStart += 1;
				} else {
					// No new line: enough horizontal space in current line, add to existing line for typing
					if (x + charWidth < this.boxWidth) {
						for (k = 0; k < wordLength && wordStart + this.start < this.text.length; k++) {
							this.addChar(
									this.text[wordStart + this.start],
									x + this.offsetX,
									y + this.offsetY);
							wordStart += 1;

							// Each character advances x by its width plus a 1-pixel gap.
							x = x + this.font.charWidth(
									this.text[wordStart + this.start - 1]) + 1;
						}
					} else {
						// Line wrap: if no horizontal space in current line to start next line,
						//          skip space characters and wrap to beginning of next line
						if (this.text[wordStart + this.start] == ' ') {
							// Spaces at a wrap are skipped, while a normal word keeps wordStart
							// and is retried on the next line.
							wordStart += wordLength;
						}

						x = 0;
						y += lineHeight + this.lineSpacing;
						lineHeight = this.font.lineSpacing;
					}
				}
			}

			if (wordStart + this.start >= this.text.length) {
				break;
			}
		} while (y + this.font.lineSpacing < this.boxHeight);

		// If the loop ended because the page was full, this becomes the next page's start offset.
		this.position = this.start + wordStart;
	}

	private void addChar(byte ch, int x, int y) {
		this.pendingChars[this.pendingCount] = ch;

		this.charPositions[this.pendingCount][0] = x;
		this.charPositions[this.pendingCount][1] = y;

		this.pendingCount += 1;
	}

	private void addBox(int type, int pic, int startX, int startY, int boxWidth, int boxHeight) {
		// Check if such text box already exists
		for (int i = 0; i < this.boxCount; i++) {
			// Boxes are matched by type and picture, so placing the same picture twice keeps its
			// first position.
			if (this.boxes[i][4] == type
					&& this.boxes[i][5] == pic) {
				return;
			}
		}

		this.boxes[this.boxCount][0] = startX;
		this.boxes[this.boxCount][1] = startY;
		this.boxes[this.boxCount][2] = boxWidth;
		this.boxes[this.boxCount][3] = boxHeight;
		this.boxes[this.boxCount][4] = type;
		this.boxes[this.boxCount][5] = pic;
		this.boxCount++;
	}

	/**
	 * Boxes are checked once each, in order, and x jumps to the right edge of any box that
	 * overlaps the rectangle. Example: a box at x 0, width 37, covering y 0 to 32 moves a word at
	 * (0, 0) to x 37.
	 */
	private int findFreeX(int x, int y, int tileSize, int currentLineHeight) {
		for (int i = 0; i < this.boxCount; i++) {
			// Check if block intersects with the graphic block, no intersection = available position
			boolean isFree = x >= this.boxes[i][0] + this.boxes[i][2]
					|| this.boxes[i][0] >= x + tileSize
					|| y >= this.boxes[i][1] + this.boxes[i][3]
					|| this.boxes[i][1] >= y + currentLineHeight;
			// Overlapping: move to the right edge of the block
			if (!isFree) {
				x = this.boxes[i][0] + this.boxes[i][2];
			}
		}

		return x;
	}

	/**
	 * Example: for "ab cd", index 0 gives 2 and index 2 gives 1; at the end of the array the rest
	 * of the length is returned.
	 */
	private static int wordLength(byte[] character, int index) {
		boolean flag = character[index] == ' ' || character[index] == 19;

		for (int i = index; i < character.length; i++) {
			// A run of spaces and line breaks ends at the next other character
			if (flag) {
				if (character[i] != ' ' && character[i] != 19) {
					return i - index;
				}
			} else {
				// Space or line break: end of word
				if (character[i] == ' ' || character[i] == 19) {
					return i - index;
				}
			}
		}

		return character.length - index;
	}

	public final void reset() {
		this.depth = 0;
		this.start = 0;
		this.boxCount = 0;
		this.lineSpacing = -1;

		// The tag picture is sized to the version label so it flows like a word.
		this.tagTable[0][2] = (byte) this.font.measureText(this.labelBytes);
		this.tagTable[0][3] = (byte) this.font.lineSpacing;

		this.layout();
	}

	public final void pop() {
		if (this.canPop()) {
			// The offset is read before depth is decremented, which matches push's order of
			// increment then store.
			this.start = this.offsetStack[this.depth];
			this.depth--;

			this.layout();
		}
	}

	public final void push() {
		if (this.hasMore()) {
			this.depth++;
			this.offsetStack[this.depth] = this.start;
			this.start = this.position;

			this.layout();
		}
	}

	public final boolean hasMore() {
		return this.position < this.text.length;
	}

	public final boolean canPop() {
		return this.depth > 0;
	}
}
