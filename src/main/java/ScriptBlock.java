/**
 * Holds one value that is saved and loaded as a single signed byte at an offset, under format
 * version 1.
 */
public final class ScriptBlock {
    public int value;
    public int index;
    public byte[] data;

	public final void writeTo(byte[] buffer, int offset) {
        buffer[offset] = (byte)value;
    }

	public final void readFrom(byte[] buffer, int offset) {
        value = buffer[offset];
    }

	public static int getFormatVersion() {
        return 1;
    }
}
