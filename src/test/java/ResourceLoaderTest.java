/*
 * Feeds hand-made bytes to ResourceLoader's private readers and checks what they build. read puts
 * the bytes into the loader's private input stream and calls a private method by name through
 * reflection. loadStrings and loadFrames read the build's own resources.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The loader's tables and values, read from given bytes, and its fallback for unknown ids. */
public class ResourceLoaderTest {
	private final ResourceLoader loader = new ResourceLoader(null);

	private Object read(String method, Class[] types, Object[] args, int[] bytes) throws Exception {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Each int is cut to its low byte, so 0xff becomes the byte -1.
			data[i] = (byte) bytes[i];
		}
		GameRun.set(loader, "input", new DataInputStream(new ByteArrayInputStream(data)));
		Method reader = ResourceLoader.class.getDeclaredMethod(method, types);
		reader.setAccessible(true);
		return reader.invoke(loader, args);
	}

	private int[][] table(boolean unsignedByte, boolean unsignedShort, int[] bytes) throws Exception {
		return (int[][]) read("readIntTable", new Class[] {boolean.class, boolean.class},
				new Object[] {Boolean.valueOf(unsignedByte), Boolean.valueOf(unsignedShort)}, bytes);
	}

	// two rows: [0xff, 0x01], then an empty one
	private static final int[] ROWS = {0, 2, 0, 2, 0xff, 0x01, 0, 0};

	@Test
	public void tablesReadSignedOrUnsignedBytesAndEmptyRowsStayNull() throws Exception {
		// ROWS holds the row count 2, then a row of length 2 holding 0xff and 0x01, then a row of
		// length 0. Read signed, 0xff gives -1; read unsigned, it gives 255. The empty row is left
		// null.
		assertArrayEquals(new int[] {-1, 1}, table(false, false, ROWS)[0]);
		assertArrayEquals(new int[] {255, 1}, table(true, false, ROWS)[0]);
		assertNull(table(false, false, ROWS)[1]);
	}

	@Test
	public void tablesOfUnsignedShortsTakePrecedence() throws Exception {
		// The bytes hold one row of two shorts. With both flags true, 0x80 0x01 reads as the
		// unsigned short 0x8001 and not as two bytes.
		int[][] table = table(true, true, new int[] {0, 1, 0, 2, 0x80, 0x01, 0x00, 0x05});
		assertArrayEquals(new int[] {0x8001, 5}, table[0]);
	}

	@Test
	public void signedShortsAreSignAndMagnitude() throws Exception {
		Class[] none = new Class[0];
		// The high bit is the sign and the other 15 bits are the magnitude: 0x8005 is -5, 0x8000
		// is 0 and 0x012c is 300.
		assertEquals(Integer.valueOf(-5), read("readSignedShort", none, new Object[0], new int[] {0x80, 0x05}));
		assertEquals(Integer.valueOf(0), read("readSignedShort", none, new Object[0], new int[] {0x80, 0x00}));
		assertEquals(Integer.valueOf(300), read("readSignedShort", none, new Object[0], new int[] {0x01, 0x2c}));
	}

	@Test
	public void unknownStringAndDialogIdsFallBackToEntryZero() {
		loader.loadStrings();
		// Ids past the end and below 0 both return the very same object as entry 0.
		assertSame(loader.getUiString(0), loader.getUiString(10000));
		assertSame(loader.getUiString(0), loader.getUiString(-1));
		assertSame(loader.getDialog(0), loader.getDialog(10000));
		// getUiString's result is turned into a String through new String, and entry 35 reads
		// "Sound: on".
		assertEquals("Sound: on", new String(loader.getUiString(35)));
	}

	@Test
	public void framesGiveEveryAnimationItsDelayInTensOfMilliseconds() {
		loader.loadFrames();
		// There are 51 animations, and the first delay reads 200.
		assertEquals(51, Animation.frameDelays.length);
		assertEquals(200, Animation.frameDelays[0]);
		// animation 24, the dialog box, has offsets past a byte: sign-and-magnitude shorts
		assertEquals(-134, Animation.allFrames[24][0][2]);
	}
}
