/*
 * Drives the game's menu screens as a small state machine. A state id picks rows from the static
 * tables for background colour, overlay animation, title, layout and entry labels, and
 * commandTable maps the selected entry to a command. handleKey turns key codes into selection
 * moves or commands, update runs the splash countdown and the blinking prompt, and render draws
 * the current state. Entering a state pushes the previous state and selection onto a fixed stack
 * so the back command can restore them, while openState and returnToMainMenu clear that stack.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuData {

    /**
     * timeLeft counts the splash screen down from 4000 ms; stackDepth is the number of entries
     * pushed onto savedStates and savedIndices.
     */
    private int timeLeft, selectedIndex, stackDepth;
	/**
	 * Parallel stacks of earlier states and their selections, with ten slots, so at most ten
	 * enterState calls can nest before openState or returnToMainMenu resets the depth.
	 */
	private int[] savedStates, savedIndices;
	/**
	 * timerActive makes the splash image swap happen only once; while inputLocked is set, keys are
	 * ignored and entries are not drawn.
	 */
	private boolean inputLocked, timerActive = true, blinkVisible = false;
	/**
	 * update consumes pendingKey only when it is negative; stateValue adds to the line spacing of
	 * column layouts and is -1 unless initState sets it.
	 */
	private int state, blinkTimer, pendingKey, stateValue;
	private BitmapFont font;
	private Image backgroundImage;
	private Animation overlaySprite;
	private int imageX, imageY;
	private TextFlow textPanel;
	public GameManager game;
	public static int[][] iconOffsets;
	public static int[][] modeFlags;
	public static int[][] itemIds;
	public static int[][] commandTable;
	public static int[][] layoutPositions;
	// Per state: background colour, overlay animation id
	public static int[][] stateSettings;

	/**
	 * state starts at 0, the splash screen, with 4000 ms on the countdown and the text panel using
	 * font 0.
	 */
	public MenuData(GameManager game) {
        this.game = game;
        selectedIndex = 0;
        savedStates = new int[10];
        savedIndices = new int[10];
        timeLeft = 4000;
        overlaySprite = new Animation(null);
        textPanel = new TextFlow();
        textPanel.font = game.engine.view.getFont(0);
    }

	public final void update(int elapsed) {
        // The overlay animation is chosen again each frame from the current state's row before it
        // is advanced.
        if (stateSettings[state][1] != 0) {
            overlaySprite.play(stateSettings[state][1], true);
            overlaySprite.tick(elapsed);
        }

        // A negative pending value runs once as a command, is then cleared, and takes the place of
        // the state timers for that frame.
        if (pendingKey < 0) {
            handleCommand(pendingKey);
            pendingKey = 0;
        } else if (state == 0) {
            timeLeft -= elapsed;
            // timeLeft / 2000 becomes zero once timeLeft drops below 2000. Starting from 4000, the
            // second splash image appears after about 2000 ms and state 5 opens at 0, about 4000
            // ms in.
            if (timerActive && timeLeft / 2000 == 0) {
                timerActive = false;
                setBackgroundImage(ResourceLoader.loadImage(0, 1));
            }

            if (timeLeft <= 0) {
                openState(5);
            }
        } else if (state == 4) {
            // blinkTimer starts at 0, so the prompt shows on the first frame of state 4 and then
            // toggles every 800 ms.
            blinkTimer -= elapsed;
            if (blinkTimer <= 0) {
                blinkVisible = !blinkVisible;
                blinkTimer = 800;
            }
        }
    }

	private void executeSelected() {
        handleCommand(commandTable[state][selectedIndex]);
    }

	// Negative values are commands, non-negative values open the menu state with that id
	private void handleCommand(int command) {
		switch (command) {
			case -17:
				game.pendingMap = 0;
				game.scene.lives = 4;
				game.setState(3);
				break;
			case -16:
				// Toggles run initState rather than enterState, so state 9 refreshes its labels
				// without pushing onto the stack.
				game.engine.vibrationOn = !game.engine.vibrationOn;
				initState();
				break;
			case -15:
				game.engine.setSound(!game.engine.soundOn);
				initState();
				break;
			case -14:
				game.story.startScript(3);
				break;
			case -13:
				game.story.startScript(2);
				break;
			case -12:
				// The target state is mode + 12, except that mode 7 opens state 11 and mode 6
				// opens state 19; for example, mode 2 opens state 14.
				int nextMode = game.mode;
				if (nextMode == 7) {
					nextMode = -1;
				} else if (nextMode == 6) {
					nextMode = 7;
				}
				openState((nextMode + 11) + 1);
				break;
			case -11:
				game.engine.setSound(true);
				openState(4);
				break;
			case -10:
				game.engine.setSound(false);
				openState(4);
				break;
			case -9:
				game.setMode(game.mode + 1);
				game.pendingMap = 0;
				game.setState(3);
				break;
			case -8:
				game.loadGame();
				break;
			case -7:
				returnToMainMenu();
				// The menu is left before saving, so the game is already in state 0 when saveGame
				// runs.
				game.saveGame();
				break;
			case -6:
				Player scene = game.scene;
				// Applies the inventory slot at selectedIndex to the nearest target. Every branch
				// leaves the menu, and state 28 opens only when both exist and collideWith returns
				// false.
				Actor target = scene.findNearestTarget();
				Actor slotItem = scene.getSlot(selectedIndex);

				if (slotItem != null && target != null) {
					returnToMainMenu();
					if (!slotItem.collideWith(target)) {
						returnToMainMenu();
						openState(28);
					}
					break;
				} else if (slotItem != null) {
					returnToMainMenu();
					break;
				}
				returnToMainMenu();
				break;
			case -5:
				returnToMainMenu();
				break;
			case -4:
				game.startNewGame();
				break;
			case -3:
				game.engine.shutdown();
				break;
			case -2:
				popState();
				break;
			default:
				// Non-negative ids push the current state and open the new one; -1 and values
				// below -17 do nothing.
				if (command > -1) {
					enterState(command);
				}
				break;
		}
	}

	private void selectNext() {
        // Moves only in column layouts, where modeFlags is non-zero. State 2 is a 3x2 grid, so
        // down adds a row and wraps within the column: index 4 becomes 7, then 1.
        if (modeFlags[state][0] != 0) {
            switch (state) {
                case 2:
                    selectedIndex += 3;
                    if (selectedIndex >= 6) {
                        selectedIndex %= 3;
                    }
                    break;
                default:
                    ++selectedIndex;
                    if (selectedIndex >= itemIds[state].length) {
                        selectedIndex = 0;
                    }
            }

            showPreview();
        }
    }

	private void selectLeft() {
        if (modeFlags[state][0] == 0) {
            selectPrevious();
        }

        // In state 2, left walks the six cells as one ring, so index 0 wraps to 5.
        if (state == 2) {
            --selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = 5;
            }
        }

        showPreview();
    }

	private void selectRight() {
        if (modeFlags[state][0] == 0) {
            selectNext();
        }

        // Right wraps index 5 back to 0 in the state 2 grid.
        if (state == 2) {
            ++selectedIndex;
            if (selectedIndex >= 6) {
                selectedIndex = 0;
            }
        }

        showPreview();
    }

	private void selectPrevious() {
        if (modeFlags[state][0] != 0) {
            switch (state) {
                case 2:
                    // Up subtracts a row and wraps within the column: index 1 gives -2, which
                    // becomes 4.
                    selectedIndex += -3;
                    if (selectedIndex < 0) {
                        selectedIndex = 6 + selectedIndex;
                    }
                    break;
                default:
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        // Wraps to the last entry of the current state's label list.
                        selectedIndex = itemIds[state].length - 1;
                    }
            }

            showPreview();
        }
    }

	private void resetSelection() {
        // Row layouts pick the first entry before executing; column layouts run the highlighted
        // entry.
        if (modeFlags[state][0] == 0) {
            selectedIndex = 0;
        }

        executeSelected();
    }

	private void showPreview() {
        // Only state 2 shows a description, taken from the text data for the item id in the
        // selected cell.
        if (state == 2) {
            byte[] text = game.engine.resources.getUiString(itemIds[state][selectedIndex]);
            textPanel.text = text;
            textPanel.reset();
        }

    }

	private void activate() {
        // Row layouts run their second entry. In column layouts, state 9 goes back one level,
        // states 2 and 3 leave the menu, and all other states ignore the key.
        if (modeFlags[state][0] == 0) {
            selectedIndex = 1;
            executeSelected();
        } else if (state == 9) {
            handleCommand(-2);
        } else if (state == 3 || state == 2) {
            returnToMainMenu();
        }

    }

	public final void handleKey(int key) {
        if (!inputLocked) {
            // In state 4, every key except 12 runs the selected entry, which is index 0 unless it
            // was changed; key 12 reaches the second switch, where no case matches it.
            switch (state) {
                case 4:
                    if (key != 12) {
                        executeSelected();
                        return;
                    }
                    break;
                default:
                    break;
            }

            switch (key) {
                case 1:
                    selectPrevious();
                    return;
                case 3:
                    selectLeft();
                    return;
                case 4:
                    if (modeFlags[state][0] == 0) {
                        resetSelection();
                    } else {
                        executeSelected();
                    }

                    return;
                case 5:
                    selectRight();
                    return;
                case 7:
                    selectNext();
                    return;
                case 10:
                    activate();
                    return;
                case 11:
                    resetSelection();
            }

        }
    }

    private void returnToMainMenu() {
        // Clears the whole stack, so a later back command starts from empty.
        stackDepth = 0;
        game.setState(0);
    }

	public final void render(GameView screen) {
        // Each frame repaints the full screen in the state's colour; anchor 20 is TOP|LEFT in MIDP
        // Graphics.
        screen.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight, stateSettings[state][0]);
        if (backgroundImage != null) {
            screen.graphics.drawImage(backgroundImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        }

        if (stateSettings[state][1] != 0) {
            overlaySprite.play(stateSettings[state][1], true);
            // The overlay is drawn at the horizontal centre of the bottom edge.
            overlaySprite.drawFlipped(screen, GameView.screenWidth / 2, GameView.screenHeight);
        }

        switch (state) {
            case 2:
                int gridX = layoutPositions[state][0];
                int gridY = layoutPositions[state][1];

                for (int slot = 0; slot < 6; ++slot) {
                    Item item = game.scene.getSlot(slot);
                    // Cells sit 33 pixels apart in three columns, so slot 4 is at column 1, row 1,
                    // which is (gridX + 33, gridY + 33); region 100 marks the selected cell and 99
                    // the others.
                    screen.drawImageRegion(selectedIndex == slot ? 100 : 99, gridX + slot % 3 * 33, gridY + slot / 3 * 33, 0);
                    if (item != null) {
                        item.drawItem(screen, gridX + slot % 3 * 33, gridY + slot / 3 * 33, 33, 33);
                    }
                }

                if (state == 2) {
                    textPanel.draw(screen);
                }
                break;
            case 4:
                if (blinkVisible) {
                    byte[] prompt = game.engine.resources.getUiString(31);
                    int promptWidth = font.measureText(prompt);
                    // The prompt from text id 31 is centred horizontally, 12 pixels plus one line
                    // above the bottom edge.
                    screen.drawBytes(0, prompt, (GameView.screenWidth - promptWidth) / 2, GameView.screenHeight - 12 - font.lineSpacing);
                }
                break;
        }

        if (iconOffsets[state] != null) {
            byte[] title = game.engine.resources.getUiString(iconOffsets[state][0]);
            // Row layouts use font index 0 for the title and column layouts use index 1; the title
            // is centred, then moved by the row's x offset and drawn at the row's y.
            int titleFont = modeFlags[state][0] == 0 ? 0 : 1;
            int titleWidth = screen.getFont(titleFont).measureText(title);
            int titleX = (GameView.screenWidth - titleWidth) / 2 + iconOffsets[state][1];
            screen.drawBytes(titleFont, title, titleX, iconOffsets[state][2]);
        }

        if (!inputLocked) {
            switch (modeFlags[state][0]) {
                case 0:
                    // Entries laid out in a row
                    if (itemIds[state] != null) {
                        int x = layoutPositions[state][0];
                        for (int index = 0; index < itemIds[state].length; ++index) {
                            int y = layoutPositions[state][1];
                            byte[] label = game.engine.resources.getUiString(itemIds[state][index]);
                            int labelWidth = font.measureText(label);
                            screen.drawBytes(font.fontHeight, label, x, y);
                            // Each label starts after the previous label's width plus the gap in
                            // layoutPositions[state][2].
                            x += labelWidth + layoutPositions[state][2];
                        }
                    }
                    break;
                case 1:
                case 2:
                    // Centered entries laid out in a column
                    if (itemIds[state] != null && state != 2) {
                        for (int index = 0; index < itemIds[state].length; ++index) {
                            // Rows are lineSpacing + stateValue apart; with lineSpacing 10 and the
                            // default stateValue of -1, entry 2 sits 18 pixels below the base y.
                            int y = (font.lineSpacing + stateValue) * index + layoutPositions[state][1];
                            byte[] label = game.engine.resources.getUiString(itemIds[state][index]);
                            int labelWidth = font.measureText(label);
                            int x = (GameView.screenWidth - labelWidth) / 2 + layoutPositions[state][0];
                            // The selected entry gets side markers 23 pixels to its left and 4
                            // pixels past its right end, except in layout 2.
                            if (selectedIndex == index && modeFlags[state][0] != 2) {
                                screen.drawImageRegion(88, x - 23, y + 1, 0);
                                screen.drawImageRegion(89, x + labelWidth + 4, y + 1, 0);
                            }

                            screen.drawBytes(font.fontHeight, label, x, y);
                        }
                    }
            }
        }

    }

	public final void openState(int newState) {
        // Puts the game into menu mode and resets the stack, so the state that was current goes
        // into slot 0 and a later back command returns there.
        inputLocked = false;
        game.setState(1);
        stackDepth = 0;
        enterState(newState);
    }

	private void enterState(int newState) {
        // State 1 starts the begin.mid music each time it is entered.
        if (newState == 1) {
            game.engine.playMusic("begin.mid");
        }

        setBackgroundImage((Image) null);
        stateValue = -1;
        font = game.engine.view.getFont(0);
        // Saves the current selection and state before replacing them; font and stateValue are
        // reset first, so anything initState sets for the state takes their place.
        savedIndices[stackDepth] = selectedIndex;
        selectedIndex = 0;
        savedStates[stackDepth] = state;
        ++stackDepth;
        state = newState;
        initState();
    }

	private void initState() {
        if (stateSettings[state][1] != 0) {
            overlaySprite.play(stateSettings[state][1], true);
        }

        switch (state) {
            case 0:
                setBackgroundImage(ResourceLoader.loadImage(0, 0));
                break;
            case 2:
                stateValue = 2;
                selectedIndex = 0;

                // Copies each inventory slot's textId into the label list as its text id, or 11
                // for an empty slot, so selection and preview follow the current inventory.
                for (int slot = 0; slot < 6; ++slot) {
                    Actor slotItem = game.scene.getSlot(slot);
                    if (slotItem != null) {
                        itemIds[state][slot] = slotItem.textId;
                    } else {
                        itemIds[state][slot] = 11;
                    }
                }
                textPanel.setOffset(layoutPositions[state][2], layoutPositions[state][3]);
                textPanel.setBox(layoutPositions[state][4], layoutPositions[state][5]);
                break;
            case 4:
                setBackgroundImage(ResourceLoader.loadImage(3, 0));
                // This image stays centred horizontally but is pinned to the top.
                imageY = 0;
                break;
            case 8:
                // State 8 goes straight to a mode-dependent state, and state 8 itself is pushed as
                // well.
                handleCommand(-12);
                break;
            case 9:
                // Labels reflect the current sound and vibration settings; commands -15 and -16
                // run this again to refresh them.
                itemIds[state][0] = game.engine.soundOn ? 35 : 36;
                itemIds[state][1] = game.engine.vibrationOn ? 37 : 10;
        }

        showPreview();
    }

	private void popState() {
        // Restores the state and selection saved by the matching enterState, without running
        // initState again.
        --stackDepth;
        selectedIndex = savedIndices[stackDepth];
        state = savedStates[stackDepth];
    }

	private void setBackgroundImage(Image image) {
        // Null clears the image but leaves the old coordinates. Otherwise the image is centred: a
        // 100x80 image on the 128x160 screen lands at (14, 40), and images larger than the screen
        // get negative offsets.
        backgroundImage = null;
        if (image != null) {
            backgroundImage = image;
            imageX = (GameView.screenWidth - image.getWidth()) / 2;
            imageY = (GameView.screenHeight - image.getHeight()) / 2;
        }
    }
}
