import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes every resource the game reads into the build output, in the format its reader reads.
 * Run by the build before the JAR is packed: java MakeResources.java <output folder>.
 * The art is a blank placeholder (flat colour blocks), the glyphs come from a JDK font, the text is
 * plain English and the music tracks are silent.
 */
public final class MakeResources {

	private static File out;

	// Regions of the sprite atlas (/sprite0.cut): x, y, width, height, colour
	private static final int[] DEFAULT = {68, 112, 8, 8, 0x808080};
	private static final int[] PLAYER = {0, 0, 16, 40, 0xe08020};
	private static final int[] RIVAL = {16, 0, 16, 40, 0xa040e0};
	private static final int[] HUD = {0, 200, 128, 16, 0x303030};
	private static final int[] BOX = {156, 0, 100, 108, 0x102060};
	private static final int[] MARKER = {0, 112, 8, 8, 0xf0e040};
	private static final int[] LIFE = {8, 112, 8, 8, 0xe02020};
	private static final int[] NO_LIFE = {16, 112, 8, 8, 0x602020};
	private static final int[] ARROW = {24, 112, 8, 6, 0xffffff};
	private static final int[] HUD_ICON = {32, 112, 12, 12, 0x40c040};
	private static final int[] MESSAGE = {44, 112, 12, 8, 0x40e0e0};
	private static final int[] RACE_PLAYER = {56, 112, 6, 4, 0xe08020};
	private static final int[] RACE_RIVAL = {62, 112, 6, 4, 0xa040e0};
	private static final int[] CELL = {0, 124, 32, 32, 0x404858};
	private static final int[] CELL_SELECTED = {32, 124, 32, 32, 0x8890b0};
	private static final int[] PICTURE = {64, 124, 37, 32, 0x60a060};
	private static final int[] KEY = {0, 156, 16, 16, 0xf0c000};
	private static final int[] CRYSTAL = {16, 156, 16, 16, 0x40f0f0};
	private static final int[] GEM = {32, 156, 16, 16, 0x40e060};
	private static final int[] COIN = {48, 156, 16, 16, 0xd0d0d0};
	private static final int[] ENEMY = {64, 156, 16, 16, 0xf02040};
	private static final int[] ENEMY_TALL = {80, 156, 16, 32, 0xa01030};
	private static final int[] PLATFORM = {96, 156, 32, 8, 0x906030};
	private static final int[] GATE = {128, 156, 16, 32, 0x6080a0};
	private static final int[] DOOR = {144, 156, 16, 32, 0x704020};
	private static final int[] LEVER = {160, 156, 8, 16, 0xc0c0c0};
	private static final int[] FLAG = {168, 156, 16, 32, 0xffffff};
	private static final int[] HEART = {184, 156, 16, 16, 0xff6080};
	private static final int[] GATE_ICON = {200, 156, 16, 8, 0x3d5151};

	// Region ids the maps and animations use; the fixed ids the code draws are set in regions()
	public static final int R_PLAYER = 1, R_RIVAL = 2, R_HUD = 3, R_BOX = 4, R_ENEMY = 5,
			R_ENEMY_TALL = 6, R_PLATFORM = 7, R_KEY = 8, R_CRYSTAL = 9, R_GEM = 10, R_COIN = 11,
			R_DOOR = 12, R_LEVER = 13, R_GATE = 14, R_FLAG = 15, R_HEART = 16;

	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		out.mkdirs();
		writeImages();
		writeFont();
		writeFrames();
		writeStrings();
		writeDialogs();
		writeMenu();
		writeMusic();
		writeChapters();
	}

	// ---- images ----

	private static void writeImages() throws IOException {
		write("logo0.cut", cut(block(100, 60, 0x2040a0)));
		write("logo1.cut", cut(block(100, 60, 0xa02040)));
		write("splash0.cut", cut(block(128, 110, 0x205030)));
		BufferedImage atlas = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		// every area a region of /frames.bin shows, in its colour
		int[][] areas = regions();
		Graphics2D g = atlas.createGraphics();
		for (int i = 0; i < areas.length; i++) {
			g.setColor(new Color(areas[i][4]));
			g.fillRect(areas[i][0], areas[i][1], areas[i][2], areas[i][3]);
		}
		g.dispose();
		write("sprite0.cut", cut(atlas));
		write("tileset0.cut", cut(tileset()));
	}

	/** Tiles of 16 pixels: 1 ground, 2 sky, 3 brick, 4 pit, 5 ledge, 6 slope, 7 wall, 8 marker. */
	private static BufferedImage tileset() {
		int[] colours = {0x507030, 0x101838, 0x885544, 0xc02020, 0x90a050, 0x708040, 0x404050, 0x282858};
		BufferedImage image = new BufferedImage(16 * colours.length, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < colours.length; i++) {
			g.setColor(new Color(colours[i]));
			g.fillRect(i * 16, 0, 16, 16);
		}
		g.dispose();
		return image;
	}

	private static BufferedImage block(int width, int height, int colour) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(colour));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	/**
	 * A PNG as ResourceLoader stores it: u16 length, then the PNG without its signature, IHDR
	 * length and type (16 bytes) and without its IEND chunk (12 bytes).
	 */
	private static byte[] cut(BufferedImage image) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		byte[] full = png.toByteArray();
		int length = full.length - 16 - 12;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(length);
		data.write(full, 16, length);
		return bytes.toByteArray();
	}

	// ---- font ----

	/**
	 * /font0.fnt: the cut atlas, u8 glyph count, u8 line height, per glyph u8 code and u8 width, then
	 * u8 width of the space. Glyphs stand where BitmapFont's loop places them.
	 */
	private static void writeFont() throws IOException {
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D pg = probe.createGraphics();
		Font font = new Font("SansSerif", Font.PLAIN, 10);
		FontMetrics metrics = pg.getFontMetrics(font);
		pg.dispose();
		int count = 126 - 33 + 1;
		int lineHeight = metrics.getAscent() + metrics.getDescent();
		int atlasWidth = 128;
		int[] widths = new int[count + 1];
		for (int i = 0; i < count; i++) {
			widths[i] = metrics.charWidth((char) (33 + i));
		}
		// the same placement as BitmapFont's constructor
		int[] x = new int[count];
		int[] y = new int[count];
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < i; j++) {
				x[i] += widths[j];
				if (x[i] > atlasWidth - widths[j + 1]) {
					x[i] = 0;
					y[i] += lineHeight;
				}
			}
		}
		BufferedImage atlas = new BufferedImage(atlasWidth, y[count - 1] + lineHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = atlas.createGraphics();
		g.setFont(font);
		g.setColor(Color.WHITE);
		for (int i = 0; i < count; i++) {
			g.drawString(String.valueOf((char) (33 + i)), x[i], y[i] + metrics.getAscent());
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.write(cut(atlas));
		data.writeByte(count);
		data.writeByte(lineHeight);
		for (int i = 0; i < count; i++) {
			data.writeByte(33 + i);
			data.writeByte(widths[i]);
		}
		data.writeByte(metrics.charWidth(' '));
		write("font0.fnt", bytes.toByteArray());
	}

	// ---- regions and animations ----

	/** Region table of /frames.bin: image id, x, y, width, height; every id the code draws. */
	private static int[][] regions() {
		int[][] regions = new int[246][];
		for (int i = 0; i < regions.length; i++) {
			regions[i] = DEFAULT;
		}
		regions[R_PLAYER] = PLAYER;
		regions[R_RIVAL] = RIVAL;
		regions[R_HUD] = HUD;
		regions[R_BOX] = BOX;
		regions[R_ENEMY] = ENEMY;
		regions[R_ENEMY_TALL] = ENEMY_TALL;
		regions[R_PLATFORM] = PLATFORM;
		regions[R_KEY] = KEY;
		regions[R_CRYSTAL] = CRYSTAL;
		regions[R_GEM] = GEM;
		regions[R_COIN] = COIN;
		regions[R_DOOR] = DOOR;
		regions[R_LEVER] = LEVER;
		regions[R_GATE] = GATE;
		regions[R_FLAG] = FLAG;
		regions[R_HEART] = HEART;
		regions[76] = GATE_ICON;
		regions[108] = GATE_ICON;
		regions[81] = LIFE;
		regions[82] = LIFE;
		regions[83] = NO_LIFE;
		regions[84] = NO_LIFE;
		regions[85] = MESSAGE;
		regions[88] = MARKER;
		regions[89] = MARKER;
		regions[96] = RACE_PLAYER;
		regions[245] = RACE_RIVAL;
		regions[97] = ARROW;
		regions[98] = ARROW;
		regions[99] = CELL;
		regions[100] = CELL_SELECTED;
		regions[103] = HUD_ICON;
		regions[64] = PICTURE;
		for (int i = 182; i <= 192; i++) {
			regions[i] = PICTURE;
		}
		return regions;
	}

	/**
	 * Animations 0 to 50: delay (tens of ms) and one frame of parts {region, x, y}. One-shot
	 * animations end after their delay and tell their owner.
	 */
	private static int[][][] animations() {
		int[][][] animations = new int[51][][];
		for (int i = 0; i < animations.length; i++) {
			animations[i] = anim(10, R_ENEMY, -8, -16);
		}
		// the player: 0 lock-on, 1 idle, 2 after an interaction, 3 walk, 4 jump, 5 fall, 6 land,
		// 7 down, 14 knocked back, 15 rest
		int[] player = {0, 1, 2, 3, 4, 5, 6, 7, 14, 15};
		for (int i = 0; i < player.length; i++) {
			animations[player[i]] = anim(20, R_PLAYER, -8, -40);
		}
		animations[6] = anim(5, R_PLAYER, -8, -40);
		// tall enemies: kinds 8, 10, 14 and 15
		int[] tall = {16, 17, 18, 21, 29, 37};
		for (int i = 0; i < tall.length; i++) {
			animations[tall[i]] = anim(10, R_ENEMY_TALL, -8, -32);
		}
		animations[19] = anim(10, R_HEART, -8, -16);
		animations[33] = anim(10, R_COIN, -8, -16);
		animations[22] = anim(50, R_HUD, -64, -39);
		animations[24] = anim(50, R_BOX, -50, -134);
		// the race: the player 48 climb, 49 hit, 50 run; the rival 45, 46, 47
		animations[48] = anim(10, R_PLAYER, -8, -40);
		animations[49] = anim(60, R_PLAYER, -8, -40);
		animations[50] = anim(10, R_PLAYER, -8, -40);
		animations[45] = anim(10, R_RIVAL, -8, -40);
		animations[46] = anim(60, R_RIVAL, -8, -40);
		animations[47] = anim(10, R_RIVAL, -8, -40);
		return animations;
	}

	private static int[][] anim(int delay, int region, int x, int y) {
		return new int[][] {{delay}, {region, x, y}};
	}

	/**
	 * /frames.bin: u16 unused; images (transform, base image, 0, 0); regions (image, x, y, w, h);
	 * animations: s8 offset format, u8 delay, u8 frame count, per frame u8 part count and per part
	 * u16 region with its offsets (s8, or sign-and-magnitude u16 in format 1).
	 */
	private static void writeFrames() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(0);
		data.writeShort(1);
		data.write(new byte[] {0, 0, 0, 0});
		int[][] regions = regions();
		data.writeShort(regions.length);
		for (int i = 0; i < regions.length; i++) {
			data.writeByte(0);
			for (int j = 0; j < 4; j++) {
				data.writeByte(regions[i][j]);
			}
		}
		int[][][] animations = animations();
		data.writeShort(animations.length);
		for (int i = 0; i < animations.length; i++) {
			int[][] animation = animations[i];
			boolean wide = false;
			for (int f = 1; f < animation.length; f++) {
				for (int p = 1; p < animation[f].length; p++) {
					wide |= animation[f][p] < -128 || animation[f][p] > 127;
				}
			}
			data.writeByte(wide ? 1 : 0);
			data.writeByte(animation[0][0]);
			data.writeByte(animation.length - 1);
			for (int f = 1; f < animation.length; f++) {
				data.writeByte(animation[f].length / 3);
				for (int p = 0; p < animation[f].length; p += 3) {
					data.writeShort(animation[f][p]);
					for (int k = 1; k <= 2; k++) {
						int offset = animation[f][p + k];
						if (!wide) {
							data.writeByte(offset);
						} else {
							data.writeShort(offset < 0 ? 32768 - offset : offset);
						}
					}
				}
			}
		}
		write("frames.bin", bytes.toByteArray());
	}

	// ---- text ----

	/** UI strings by id (/ru-ui.mo): menu titles and labels, and the items' descriptions. */
	private static final String[] UI = {
		"-", "New game", "Continue", "Settings", "Help", "Loading...", "About", "Exit",
		"Enable sound?", "Yes", "Vibration: off", "Empty", "No", "Inventory", "Pause", "Save",
		"Load", "Game over", "Retry", "Main menu", "Chapter complete", "Next chapter", "A long way home",
		"Start", "Could not load", "Storage is full", "Could not save", "Game saved", "The rival won",
		"The end", "No save crystal", "Press any key", "Nothing happens", "OK", "Back",
		"Sound: on", "Sound: off", "Vibration: on", "Race paused", "Chapter",
		"A brass key. It opens a locked door.", "Save crystal. Use one to save the game.",
		"A green gem. It shines in the dark.", "An old coin.", "A red heart.", "The race begins.",
	};

	private static void writeStrings() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		writeStringList(data, UI);
		write("ru-ui.mo", bytes.toByteArray());
	}

	private static final char LINE = (char) 19;

	/** Dialogs by id; byte 19 breaks a line, '/' starts a tag: /a + 0 is the version label. */
	private static final String[] DIALOGS = {
		"You picked up a green gem." + LINE + "It shines in the dark.",
		"The door is locked. A key would open it.",
		"Walk with 4 and 6. Jump with 2, or to a side with 1 and 3. Press 5 by a thing to use it; "
				+ "with nothing near, 5 opens the inventory." + LINE
				+ "In the inventory, 5 uses the chosen item on what you stand by, such as a key on a door. "
				+ "# pauses the game.",
		"Save from the pause menu; each save uses one save crystal. Load brings back the last save. "
				+ "Mind the red pits and the creatures: each touch costs a life.",
		"Program" + LINE + "Version /a" + (char) 0 + LINE + "A MIDP 2.0 game." + LINE
				+ "Press 5 to go back.",
		"Somewhere a gate moves.",
		"The key turns. The door opens.",
		"The race begins. Steer with 4 and 6 and reach the top first.",
	};

	/** Scripts (lists of dialog ids) that StoryController plays: 2 is help, 3 is about. */
	private static final int[][] SCRIPTS = {{0}, {1}, {2, 3}, {4}, {5}, {6}, {7}};

	private static void writeDialogs() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		writeTable(data, SCRIPTS, true);
		writeStringList(data, DIALOGS);
		write("ru-dialogs.bin", bytes.toByteArray());
	}

	private static void writeStringList(DataOutputStream data, String[] strings) throws IOException {
		data.writeShort(strings.length);
		for (int i = 0; i < strings.length; i++) {
			byte[] text = strings[i].getBytes("ISO-8859-1");
			data.writeShort(text.length);
			data.write(text);
		}
	}

	/** A table as readIntTable reads it: u16 rows, per row u16 length and its values. */
	private static void writeTable(DataOutputStream data, int[][] table, boolean shorts) throws IOException {
		data.writeShort(table.length);
		for (int i = 0; i < table.length; i++) {
			int[] row = table[i] == null ? new int[0] : table[i];
			data.writeShort(row.length);
			for (int j = 0; j < row.length; j++) {
				if (shorts) {
					data.writeShort(row[j]);
				} else {
					data.writeByte(row[j]);
				}
			}
		}
	}

	// ---- menus ----

	/**
	 * /menu.bin, a row per menu state: title (text id, x offset, y), layout (0 row, 1 column, 2
	 * grid), labels, commands (negative) or states to open, positions; then colour and overlay.
	 */
	private static void writeMenu() throws IOException {
		int states = 29;
		int[][] titles = new int[states][];
		int[][] layouts = new int[states][];
		int[][] labels = new int[states][];
		int[][] commands = new int[states][];
		int[][] positions = new int[states][];
		int[] colours = new int[states];
		for (int i = 0; i < states; i++) {
			// a state with no entries: a row layout whose keys do nothing
			layouts[i] = new int[] {0};
			commands[i] = new int[] {-1, -1};
			colours[i] = 0x101828;
		}
		colours[0] = 0x000000;
		// 4: the title screen, any key opens the main menu
		commands[4] = new int[] {1};
		colours[4] = 0x205030;
		// 5: the sound question, fire or left soft = on, right soft = off
		titles[5] = new int[] {8, 0, 60};
		labels[5] = new int[] {9, 12};
		commands[5] = new int[] {-11, -10};
		positions[5] = new int[] {6, 144, 80};
		column(titles, layouts, labels, commands, positions, 1, 19,
				new int[] {1, 2, 3, 4, 6, 7}, new int[] {-4, -8, 9, -13, -14, -3});
		// 2: the inventory, a 3x2 grid of held items with the selected item's text below
		titles[2] = new int[] {13, 0, 2};
		layouts[2] = new int[] {2};
		labels[2] = new int[] {11, 11, 11, 11, 11, 11};
		commands[2] = new int[] {-6, -6, -6, -6, -6, -6};
		positions[2] = new int[] {14, 16, 6, 86, 116, 70};
		column(titles, layouts, labels, commands, positions, 3, 14,
				new int[] {2, 13, 15, 16, 3, 7}, new int[] {-5, 2, -7, -8, 9, -3});
		column(titles, layouts, labels, commands, positions, 9, 3,
				new int[] {35, 37, 34}, new int[] {-15, -16, -2});
		column(titles, layouts, labels, commands, positions, 10, 17,
				new int[] {16, 18, 19}, new int[] {-8, -17, 1});
		for (int i = 11; i <= 17; i++) {
			column(titles, layouts, labels, commands, positions, i, 20, new int[] {21}, new int[] {-9});
		}
		column(titles, layouts, labels, commands, positions, 19, 22, new int[] {23}, new int[] {-9});
		column(titles, layouts, labels, commands, positions, 20, 24, new int[] {19}, new int[] {1});
		column(titles, layouts, labels, commands, positions, 21, 25, new int[] {19}, new int[] {1});
		column(titles, layouts, labels, commands, positions, 22, 26, new int[] {33}, new int[] {-5});
		column(titles, layouts, labels, commands, positions, 23, 27, new int[] {33}, new int[] {-5});
		column(titles, layouts, labels, commands, positions, 24, 28,
				new int[] {18, 19}, new int[] {-17, 1});
		column(titles, layouts, labels, commands, positions, 25, 29, new int[] {19}, new int[] {1});
		column(titles, layouts, labels, commands, positions, 26, 38,
				new int[] {2, 18, 19}, new int[] {-5, -17, 1});
		column(titles, layouts, labels, commands, positions, 27, 30, new int[] {33}, new int[] {-5});
		column(titles, layouts, labels, commands, positions, 28, 32, new int[] {33}, new int[] {-5});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		writeTable(data, titles, true);
		writeTable(data, layouts, false);
		writeTable(data, labels, false);
		writeTable(data, commands, false);
		writeTable(data, positions, true);
		data.writeShort(states);
		for (int i = 0; i < states; i++) {
			// colour and overlay animation (none), each 24-bit little-endian
			data.writeByte(colours[i] & 255);
			data.writeByte(colours[i] >> 8 & 255);
			data.writeByte(colours[i] >> 16 & 255);
			data.write(new byte[] {0, 0, 0});
		}
		write("menu.bin", bytes.toByteArray());
	}

	/** A centred column of entries under a title. */
	private static void column(int[][] titles, int[][] layouts, int[][] labels, int[][] commands,
			int[][] positions, int state, int title, int[] entries, int[] entryCommands) {
		titles[state] = new int[] {title, 0, 20};
		layouts[state] = new int[] {1};
		labels[state] = entries;
		commands[state] = entryCommands;
		positions[state] = new int[] {0, 50};
	}

	// ---- music ----

	/** Silent standard MIDI files: one track with a tempo, two beats of rest and its end. */
	private static void writeMusic() throws IOException {
		byte[] track = {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20,
				(byte) 0x81, 0x40, (byte) 0xb0, 7, 0, 0, (byte) 0xff, 0x2f, 0};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeBytes("MThd");
		data.writeInt(6);
		data.writeShort(0);
		data.writeShort(1);
		data.writeShort(96);
		data.writeBytes("MTrk");
		data.writeInt(track.length);
		data.write(track);
		String[] names = {"begin", "sorceress", "city", "run", "castle", "epilog"};
		for (int i = 0; i < names.length; i++) {
			write(names[i] + ".mid", bytes.toByteArray());
		}
	}

	// ---- chapters ----

	/** Collision codes of the sprite layer (GameMap.meetsCondition) and the markers the actors read. */
	private static final int SOLID = 4, ONE_WAY = 1, SLOPE_UP = 2, SLOPE_DOWN = 3, PIT = 12,
			RANDOM_TURN = 13, TURN_LEFT = 14, TURN_RIGHT = 15, DOWN = 16, UP = 17;

	/** Sprite kinds (Actor.create). */
	private static final int PLATFORM_KIND = 1, ITEM_KIND = 2, RIVAL_KIND = 3, SWITCH_KIND = 4,
			PLATE_KIND = 9, CRYSTAL_KIND = 11, COIN_KIND = 13, FALLING_KIND = 16;

	/** The player's id (Player.id): script blocks for it run when the player interacts. */
	private static final int PLAYER_ID = 1;

	/**
	 * /<mode>/actions.bin and /<mode>/map<N>.bin for every mode: 7 is the first chapter after a new
	 * game, then 0, 1, 2, 3, 4 (the race), 5 and 6 (the ending).
	 */
	private static void writeChapters() throws IOException {
		writeFirstChapter();
		writeRace();
		int[][] enemies = {{6, 7}, {8, 10}, {12, 14}, {15, 5}, {}, {6, 12}, {10}};
		int[] itemKinds = {COIN_KIND, PLATE_KIND, FALLING_KIND, ITEM_KIND, 0, COIN_KIND, ITEM_KIND};
		for (int mode = 0; mode <= 6; mode++) {
			if (mode != 4) {
				writeChapter(mode, enemies[mode], itemKinds[mode]);
			}
		}
	}

	/**
	 * Mode 7. Map 0: a gem with a dialog, save crystals, a key, a hill, a locked door in a wall that
	 * the key opens from the inventory, a lever and the timed gate it moves, an enemy, a pit crossed
	 * on a moving platform and a jump, and a door to map 1, whose flag ends the chapter.
	 */
	private static void writeFirstChapter() throws IOException {
		int gem = 10, crystal = 11, key = 12, door = 13, lever = 14, gate = 15, enemy = 16,
				platform = 17, exitDoor = 18;
		byte[][] scripts = {
			// 0, map 0's script: while enabled (by the door), the wall behind the door stays open
			script(new int[][] {{0, -1, 31, 1, 15, 2, 6, 0, 0, 0, 0, 0, 0, 31, 0, 15, 2, 6, 2, 2, 2, 2, 2, 2}}),
			// 1, map 1's script
			script(new int[][] {}),
			// 2 the gem: pick up, dialog 0; 3 the crystal and 4 the key: pick up
			script(new int[][] {{PLAYER_ID, 0, 0, 2, 0}}),
			script(new int[][] {{PLAYER_ID, 0, 0}}),
			script(new int[][] {{PLAYER_ID, 0, 0}}),
			// 5 the door: locked for the player; the key is used up, the door goes, the wall opens
			script(new int[][] {{PLAYER_ID, 0, 2, 1}, {key, 0, 6, 19, door, 11, 0, 0, 0, 2, 5}}),
			// 6 the lever moves the gate; 7 the door to map 1; 8 the flag ends the chapter; 9 nothing
			script(new int[][] {{PLAYER_ID, 0, 27, gate, 2, 4}}),
			script(new int[][] {{PLAYER_ID, 0, 4, 1, 2, 7}}),
			script(new int[][] {{PLAYER_ID, 0, 33}}),
			script(new int[][] {}),
		};
		writeActions(7, scripts);

		Level map = new Level(40, 0, 2);
		map.ground(0, 39, 8);
		// a hill: up, top, down
		map.code(10, 7, SLOPE_UP, 6);
		map.code(11, 7, SOLID, 1);
		map.code(12, 7, SLOPE_DOWN, 6);
		// the wall behind the locked door
		for (int row = 2; row < 8; row++) {
			map.code(15, row, SOLID, 7);
		}
		// a one-way ledge above the lever
		map.code(17, 4, ONE_WAY, 5);
		map.code(18, 4, ONE_WAY, 5);
		map.code(21, 7, TURN_RIGHT, 0);
		map.code(25, 7, TURN_LEFT, 0);
		// the pit: nothing to stand on, and the bottom row kills
		for (int col = 27; col <= 33; col++) {
			map.code(col, 8, 0, 2);
			map.code(col, 9, PIT, 4);
		}
		map.item(ITEM_KIND, 4, 8, R_GEM, item(gem, 2, 42, 16, 16, 1));
		map.item(CRYSTAL_KIND, 6, 8, R_CRYSTAL, item(crystal, 3, 41, 16, 16, 2));
		map.item(ITEM_KIND, 8, 8, R_KEY, item(key, 4, 40, 16, 16, 1));
		map.item(ITEM_KIND, 14, 8, R_DOOR, item(door, 5, 0, 16, 32, 1));
		map.item(ITEM_KIND, 17, 8, R_LEVER, item(lever, 6, 0, 8, 16, 1));
		map.item(SWITCH_KIND, 19, 8, R_GATE, item(gate, 9, 0, 16, 32, 1));
		map.enemy(5, 23, 8, enemy);
		// the platform's top is level with the ground; it rides 3 tiles to the right and back, two
		// tiles short of the far side
		map.sprite(PLATFORM_KIND, 27 * 16 - 16, 8 * 16 - 8, 0, R_PLATFORM,
				new int[] {platform, 1, 0, 3, 30, 0});
		map.item(ITEM_KIND, 36, 8, R_DOOR, item(exitDoor, 7, 0, 16, 32, 1));
		write("7/map0.bin", map.bytes());

		Level second = new Level(16, 1, 2);
		second.ground(0, 15, 8);
		second.item(ITEM_KIND, 12, 8, R_FLAG, item(19, 8, 0, 16, 32, 1));
		write("7/map1.bin", second.bytes());
	}

	/**
	 * Mode 4, the race: a shaft 12 tiles high. The player (RacePlayer) climbs in the left lane, where
	 * tile 12 stuns; the rival climbs on the right and turns on the marker tiles 13, 14 and 15.
	 * Reaching the top first runs script 0, which ends the chapter.
	 */
	private static void writeRace() throws IOException {
		writeActions(4, new byte[][] {script(new int[][] {{PLAYER_ID, 0, 33}})});
		Level map = new Level(8, 0, 2);
		map.rows = 12;
		map.startRow = 11;
		map.clear();
		map.ground(1, 6, 11);
		for (int row = 0; row < 12; row++) {
			map.code(0, row, SOLID, 7);
			map.code(7, row, SOLID, 7);
		}
		map.code(2, 8, PIT, 4);
		map.code(2, 5, PIT, 4);
		map.code(2, 3, PIT, 4);
		map.code(5, 9, TURN_LEFT, 8);
		map.code(4, 7, TURN_RIGHT, 8);
		map.code(6, 4, TURN_LEFT, 8);
		map.code(5, 2, RANDOM_TURN, 8);
		// the rival: its animations (climb, run, hit) and its top speed
		map.sprite(RIVAL_KIND, 5 * 16, 11 * 16 - 1 - 40, 0, R_RIVAL, new int[] {45, 47, 46, 70});
		write("4/map0.bin", map.bytes());
	}

	/**
	 * A chapter of one map: enemies of the given kinds between turn markers, items and a flag. Sprite
	 * ids are game-wide (a held item's id is never spawned again): the chapter's two items are
	 * 20 + 10 * mode and the next, then its enemies, and its flag is 9 past the first.
	 */
	private static void writeChapter(int mode, int[] enemyKinds, int itemKind) throws IOException {
		int id = 20 + 10 * mode;
		writeActions(mode, new byte[][] {
			// 0 the map's script; 1 the flag ends the chapter; 2 pick up; 3 a plate that gives a life
			script(new int[][] {}),
			script(new int[][] {{PLAYER_ID, 0, 33}}),
			script(new int[][] {{PLAYER_ID, 0, 0}}),
			script(new int[][] {{PLAYER_ID, 0, 45, 0}}),
		});
		Level map = new Level(30, 0, 2);
		map.ground(0, 29, 8);
		int[] itemRegions = new int[17];
		itemRegions[ITEM_KIND] = R_GEM;
		itemRegions[PLATE_KIND] = R_HEART;
		itemRegions[COIN_KIND] = R_COIN;
		itemRegions[FALLING_KIND] = R_COIN;
		int itemScript = itemKind == PLATE_KIND ? 3 : 2;
		int[] data = item(id, itemScript, itemKind == ITEM_KIND ? 42 : 43, 16, 16, 1);
		if (itemKind == FALLING_KIND) {
			data[9] = 33;
		}
		map.item(itemKind, 5, 8, itemRegions[itemKind], data);
		data = (int[]) data.clone();
		data[0] = id + 1;
		map.item(itemKind, 7, 8, itemRegions[itemKind], data);
		for (int i = 0; i < enemyKinds.length; i++) {
			int left = 10 + i * 7;
			map.code(left, 7, TURN_RIGHT, 0);
			map.code(left + 5, 7, TURN_LEFT, 0);
			map.code(left + 2, 7, RANDOM_TURN, 0);
			map.code(left + 1, 7, DOWN, 0);
			map.code(left + 4, 7, UP, 0);
			map.enemy(enemyKinds[i], left + 3, 8, id + 2 + i);
		}
		map.item(ITEM_KIND, 26, 8, R_FLAG, item(id + 9, 1, 0, 16, 32, 1));
		write(mode + "/map0.bin", map.bytes());
	}

	/** Item init bytes: id, script, text, visible, width, height, priority, active, 0, animation, count. */
	private static int[] item(int id, int script, int text, int width, int height, int count) {
		return new int[] {id, script, text, 1, width, height, 0, 1, 0, 0, count};
	}

	/** A script: per block u8 actor id, s8 delay, u8 code length and the code. */
	private static byte[] script(int[][] blocks) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(blocks.length);
		for (int i = 0; i < blocks.length; i++) {
			bytes.write(blocks[i][0]);
			bytes.write(blocks[i][1]);
			bytes.write(blocks[i].length - 2);
			for (int j = 2; j < blocks[i].length; j++) {
				bytes.write(blocks[i][j]);
			}
		}
		return bytes.toByteArray();
	}

	private static void writeActions(int mode, byte[][] scripts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(scripts.length);
		for (int i = 0; i < scripts.length; i++) {
			bytes.write(scripts[i]);
		}
		write(mode + "/actions.bin", bytes.toByteArray());
	}

	/**
	 * A map of 16-pixel tiles as GameMap.loadMap reads it: a tile layer on /tileset0.cut and a
	 * sprite layer whose cells are the collision codes, then its sprites.
	 */
	private static final class Level {
		int cols;
		int rows = 10;
		int startCol;
		int startRow = 8;
		int script;
		int[][] tiles;
		int[][] codes;
		int spriteCount;
		ByteArrayOutputStream sprites = new ByteArrayOutputStream();

		Level(int cols, int script, int startCol) {
			this.cols = cols;
			this.script = script;
			this.startCol = startCol;
			clear();
		}

		/** Sky everywhere, nothing to collide with. */
		void clear() {
			tiles = new int[rows][cols];
			codes = new int[rows][cols];
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					tiles[row][col] = 2;
				}
			}
		}

		/** Solid ground from the given row down. */
		void ground(int from, int to, int top) {
			for (int row = top; row < rows; row++) {
				for (int col = from; col <= to; col++) {
					code(col, row, SOLID, 1);
				}
			}
		}

		/** A collision code and the tile shown there (0 keeps the tile). */
		void code(int col, int row, int code, int tile) {
			codes[row][col] = code;
			if (tile != 0) {
				tiles[row][col] = tile;
			}
		}

		/** An item standing on the given ground row; the file gives the top left corner. */
		void item(int kind, int col, int groundRow, int region, int[] data) {
			sprite(kind, col * 16, groundRow * 16 - 1 - data[5], 0, region, data);
		}

		/** An enemy: its feet on the row above the ground, where its marker tiles are. */
		void enemy(int kind, int col, int groundRow, int id) {
			boolean tall = kind == 8 || kind == 10 || kind == 14 || kind == 15;
			int height = tall ? 32 : 16;
			int y = groundRow * 16 - 1 - height + (kind == 5 ? 1 : 0);
			sprite(kind, col * 16, y, 0, tall ? R_ENEMY_TALL : R_ENEMY, new int[] {30, id, 1, 1});
		}

		void sprite(int kind, int x, int y, int facing, int frame, int[] data) {
			sprites.write(kind);
			sprites.write(x >> 8);
			sprites.write(x);
			sprites.write(y >> 8);
			sprites.write(y);
			sprites.write(facing);
			sprites.write(frame);
			sprites.write(data.length >> 8);
			sprites.write(data.length);
			for (int i = 0; i < data.length; i++) {
				sprites.write(data[i]);
			}
			spriteCount++;
		}

		byte[] bytes() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeShort(0);
			data.writeShort(cols);
			data.writeShort(rows);
			data.writeByte(16);
			data.writeByte(16);
			data.writeByte(2);
			data.writeByte(spriteCount);
			data.writeByte(startCol);
			data.writeByte(startRow);
			data.writeByte(0);
			data.writeByte(script);
			// the map's colour
			data.write(new byte[] {0x10, 0x18, 0x38});
			layer(data, 0, tiles);
			layer(data, 1, codes);
			data.writeByte(spriteCount);
			data.write(sprites.toByteArray());
			return bytes.toByteArray();
		}

		/** A layer: frozen (0 tiles, 1 sprites), tileset 0, size, no animated tiles, cells. */
		private void layer(DataOutputStream data, int frozen, int[][] cells) throws IOException {
			data.writeByte(frozen);
			data.writeByte(0);
			data.writeShort(cols);
			data.writeShort(rows);
			data.writeByte(0);
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					data.writeByte(cells[row][col]);
				}
			}
		}
	}

	private static void write(String name, byte[] bytes) throws IOException {
		File file = new File(out, name);
		file.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(bytes);
		stream.close();
	}
}
