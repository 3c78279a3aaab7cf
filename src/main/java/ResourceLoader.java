/*
 * Reads the game's binary resources from the classpath into static tables used by Animation,
 * GameView, StoryController and MenuData, plus per-instance string tables, and rebuilds images
 * from stored data by wrapping it in the header and footer arrays. Each loader opens one resource
 * into the shared input stream, reads it through helpers that route every byte through readByte,
 * and closes it. Read failures are caught and ignored, leaving tables partly filled. loadFrames
 * must run before any Animation is built, and loadStrings before getUiString or getDialog.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	
	private byte[][] dialogs;
	private byte[][] uiStrings;
	/**
	 * Shared by every loader, so only one resource is read at a time.
	 */
	private DataInputStream input;
	// image resources are stored without the PNG signature/IHDR prefix and the IEND trailer
	public static final byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
	public static final byte[] pngFooter = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
	/**
	 * Counts each byte passed through readByte, across all files; nothing in this class resets it.
	 */
	public static int bytesRead;
	public static int loadVersion = 1;
	/**
	 * loadImage appends the variant and .cut to the chosen prefix: index 2 with variant 3 opens
	 * /sprite3.cut.
	 */
	private static final String[] folderNames = new String[]{"/logo", "/tileset", "/sprite", "/splash"};
	/**
	 * Set by the constructor; the static loadImage needs a ResourceLoader to have been built
	 * first.
	 */
	private static Class resourceClass;

	public ResourceLoader(GameEngine engine) {
		resourceClass = this.getClass();
	}

	private void openResource(String path) {
		// A missing resource gives a null stream here; the first read then throws and the caller's
		// catch swallows it.
		InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
		this.input = new DataInputStream(resourceAsStream);
	}

	private void closeResource() {
		// Close errors are ignored; the stream is dropped either way.
		try {
			this.input.close();
		} catch (Exception ex) {
		}
		this.input = null;
		System.gc();
	}

	/**
	 * Reads /<mode>/actions.bin: a script count, then per script a block count, then per block an
	 * unsigned actor id, a signed delay, a code length and that many code bytes. On a read failure
	 * the partly filled array is returned, or null if the count was never read.
	 */
	public final Script[] loadActions(GameManager game) {
		Script[] scripts = null;
		try {
			this.openResource(new StringBuffer().append("/").append(game.mode).append("/actions.bin").toString());
			int count = this.readUnsignedByte();
			scripts = new Script[count];
			for (int i = 0; i < scripts.length; i++) {
				scripts[i] = new Script(game);
				int blockCount = this.readUnsignedByte();
				ScriptBlock[] blocks = new ScriptBlock[blockCount];
				scripts[i].blocks = blocks;
				for (int i1 = 0; i1 < blockCount; i1++) {
					blocks[i1] = new ScriptBlock();
					blocks[i1].actorId = this.readUnsignedByte();
					blocks[i1].delay = this.readByte();
					int codeLength = this.readUnsignedByte();
					blocks[i1].code = new byte[codeLength];
					for (int i2 = 0; i2 < codeLength; i2++) {
						blocks[i1].code[i2] = this.readByte();
					}
				}
			}
		} catch (Exception ex) {
		}
		this.input = null;
		return scripts;
	}

	public final void loadFrames() {
		try {
			this.openResource("/frames.bin");
			// The file holds a leading short that is skipped, then the imageSources rows of 4
			// bytes, the imageRegions rows of 5 bytes, and the animations.
			this.readUnsignedShort();
			GameView.imageSources = new int[this.readUnsignedShort()][4];
			for (int i = 0; i < GameView.imageSources.length; i++) {
				for (int i1 = 0; i1 < GameView.imageSources[i].length; i1++) {
					GameView.imageSources[i][i1] = this.readUnsignedByte();
				}
			}
			GameView.imageRegions = new int[this.readUnsignedShort()][5];
			for (int i = 0; i < GameView.imageRegions.length; i++) {
				for (int i1 = 0; i1 < GameView.imageRegions[i].length; i1++) {
					GameView.imageRegions[i][i1] = this.readUnsignedByte();
				}
			}
			Animation.frameDelays = new int[this.readUnsignedShort()];
			Animation.allFrames = new int[Animation.frameDelays.length][][];
			for (int i = 0; i < Animation.frameDelays.length; i++) {
				// Flag 0 stores part offsets as signed bytes, and any other flag uses
				// readSignedShort. Delays are stored in tens, so a stored 12 becomes 120.
				byte flag = this.readByte();
				Animation.frameDelays[i] = this.readUnsignedByte() * 10;
				int frameCount = this.readUnsignedByte();
				Animation.allFrames[i] = new int[frameCount][];
				for (int i1 = 0; i1 < frameCount; i1++) {
					int partCount = this.readUnsignedByte();
					// Laid out as the tile, x, y triples that Animation.draw walks.
					Animation.allFrames[i][i1] = new int[3 * partCount];
					for (int i2 = 0; i2 < partCount; i2++) {
						Animation.allFrames[i][i1][0 + i2 * 3] = this.readUnsignedShort();
						if (flag == 0) {
							Animation.allFrames[i][i1][1 + i2 * 3] = this.readByte();
							Animation.allFrames[i][i1][2 + i2 * 3] = this.readByte();
							continue;
						}
						Animation.allFrames[i][i1][1 + i2 * 3] = this.readSignedShort();
						Animation.allFrames[i][i1][2 + i2 * 3] = this.readSignedShort();
					}
				}
			}
			// Reached only on success; a failed read leaves the stream open.
			this.closeResource();
		} catch (Exception ex) {
		}
	}

	/**
	 * Loads three files in turn; each is closed after its own try, so a failure in one does not
	 * stop the others.
	 */
	public final void loadStrings() {
		try {
			this.openResource("/ru-ui.mo");
			int count = this.readUnsignedShort();
			this.uiStrings = new byte[count][];
			for (int i = 0; i < count; i++) {
				int length = this.readUnsignedShort();
				uiStrings[i] = new byte[length];
				for (int i1 = 0; i1 < length; i1++) {
					uiStrings[i][i1] = this.readByte();
				}
			}
		} catch (Exception ex) {
		}
		this.closeResource();
		try {
			this.openResource("/ru-dialogs.bin");
			// The dialog file starts with the StoryController.scripts table of unsigned shorts,
			// followed by length-prefixed dialog texts.
			StoryController.scripts = this.readIntTable(true, true);
			int count = this.readUnsignedShort();
			this.dialogs = new byte[count][];
			for (int i = 0; i < count; i++) {
				int length = this.readUnsignedShort();
				dialogs[i] = new byte[length];
				for (int i1 = 0; i1 < length; i1++) {
					dialogs[i][i1] = this.readByte();
				}
			}
		} catch (Exception ex) {
		}
		this.closeResource();
		try {
			this.openResource("/menu.bin");
			MenuData.iconOffsets = this.readIntTable(true, true);
			MenuData.modeFlags = this.readIntTable(false);
			MenuData.itemIds = this.readIntTable(false);
			MenuData.commandTable = this.readIntTable(false);
			MenuData.layoutPositions = this.readIntTable(true, true);
			int count = this.readUnsignedShort();
			MenuData.stateSettings = new int[count][2];
			for (int i = 0; i < count; ++i) {
				// Two 24-bit values are built from three bytes each, low byte first: bytes 1, 2, 3
				// give 3 * 65536 + 2 * 256 + 1 = 197121.
				int lo0 = this.readUnsignedByte();
				int mid0 = this.readUnsignedByte() << 8;
				int hi0 = this.readUnsignedByte() << 16;
				MenuData.stateSettings[i][0] = hi0 + mid0 + lo0;
				int lo1 = this.readUnsignedByte();
				int mid1 = this.readUnsignedByte() << 8;
				int hi1 = this.readUnsignedByte() << 16;
				MenuData.stateSettings[i][1] = hi1 + mid1 + lo1;
			}
		} catch (Exception ex) {
		}
		this.closeResource();
	}

	private int[][] readIntTable(boolean unsignedByte) {
		return this.readIntTable(unsignedByte, false);
	}

	/**
	 * Reads a count, then per row a length and that many values: unsigned shorts when
	 * unsignedShort is set, else unsigned bytes when unsignedByte is set, else signed bytes. Rows
	 * of length 0 stay null, and a read failure returns the table as filled so far.
	 */
	private int[][] readIntTable(boolean unsignedByte, boolean unsignedShort) {
		int[][] table = null;
		try {
			int count = this.readUnsignedShort();
			table = new int[count][];
			for (int i = 0; i < count; ++i) {
				int length = this.readUnsignedShort();
				if (length > 0) {
					table[i] = new int[length];
				}
				for (int i1 = 0; i1 < length; i1++) {
					if (unsignedShort) {
						table[i][i1] = this.readUnsignedShort();
					} else if (unsignedByte) {
						table[i][i1] = this.readUnsignedByte();
					} else {
						table[i][i1] = this.readByte();
					}
				}
			}
		} catch (Exception ex) {
		}
		return table;
	}

	private byte readByte() throws IOException {
		++ResourceLoader.bytesRead;
		return this.input.readByte();
	}

	private int readUnsignedByte() throws IOException {
		return GameEngine.toUnsigned(this.readByte());
	}

	private int readUnsignedShort() throws IOException {
		// Both bytes go through readByte, so both count in bytesRead.
		return GameEngine.toUnsignedShort(this.readByte(), this.readByte());
	}

	// sign-and-magnitude 16-bit value: the top bit marks a negative number
	private int readSignedShort() throws IOException {
		int value = GameEngine.toUnsignedShort(this.readByte(), this.readByte());
		// For example 32773 becomes -5, and 32768 becomes 0.
		if (value >= 32768) {
			value = -(value - 32768);
		}
		return value;
	}

	public final byte[] getUiString(int index) {
		// Out-of-range indices, negative ones included, fall back to entry 0; loadStrings must
		// have run first.
		if (index >= 0 && index < this.uiStrings.length) {
			return this.uiStrings[index];
		}
		return this.uiStrings[0];
	}

	public final byte[] getDialog(int index) {
		if (index >= 0 && index < this.dialogs.length) {
			return this.dialogs[index];
		}
		return this.dialogs[0];
	}

	public static Image loadImage(int index, int variant) {
		String name = new StringBuffer().append(ResourceLoader.folderNames[index]).append(variant).toString();
		return ResourceLoader.createImageFromStream(resourceClass.getResourceAsStream(new StringBuffer().append(name).append(".cut").toString()));
	}

	public static Image createImage(byte[] data) {
		// Wraps the whole array; returns null when decoding fails.
		return ResourceLoader.createImageRange(data, 0, data.length);
	}

	private static Image createImageRange(byte[] data, int offset, int length) {
		Image image = null;
		try {
			byte[] full = new byte[length + pngHeader.length + pngFooter.length];
			System.arraycopy(pngHeader, 0, full, 0, pngHeader.length);
			System.arraycopy(data, offset, full, pngHeader.length, length);
			System.arraycopy(pngFooter, 0, full, pngHeader.length + length, pngFooter.length);
			image = Image.createImage(full, 0, full.length);
		} catch (Exception ex) {
		}
		return image;
	}

	private static Image createImageFromStream(InputStream stream) {
		Image image = null;
		try {
			DataInputStream data = new DataInputStream(stream);
			// A .cut file is a two-byte length followed by that many bytes of image data.
			int length = GameEngine.toUnsignedShort(data.readByte(), data.readByte());
			byte[] bytes = new byte[length + pngHeader.length + pngFooter.length];
			System.arraycopy(pngHeader, 0, bytes, 0, pngHeader.length);
			int index;
			for (index = 0; index < length; ++index) {
				bytes[pngHeader.length + index] = data.readByte();
			}
			data.close();
			// After the loop index equals length, so the footer lands directly after the data.
			System.arraycopy(pngFooter, 0, bytes, pngHeader.length + index, pngFooter.length);
			image = Image.createImage(bytes, 0, bytes.length);
		} catch (Exception ex) {
		}
		return image;
	}
}
