/**
 * Holds one value that is saved and loaded as a single signed byte at an offset, under format
 * version 1.
 */
public final class ScriptBlock {
    public int delay;
    public int actorId;
    public byte[] code;

	public final void save(byte[] buffer, int offset) {
        buffer[offset] = (byte)delay;
    }

	public final void load(byte[] buffer, int offset) {
        delay = buffer[offset];
    }

	public static int byteSize() {
        return 1;
    }
}
