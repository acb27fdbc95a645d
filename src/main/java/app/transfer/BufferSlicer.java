package app.transfer;

import java.nio.ByteBuffer;

/** Cuts ranges out of a buffer's remaining bytes without copying them. */
public class BufferSlicer {

    private final ByteBuffer buffer;
    private final int length;

    public BufferSlicer(ByteBuffer buffer) {
        this.buffer = buffer;
        // Fixed at construction; later moves of the buffer's position do not change it.
        this.length = buffer.remaining();
    }

    public int getLength() {
        return length;
    }

    /** A view of {@code length} bytes from {@code offset}, counted from the buffer's position. */
    public ByteBuffer slice(int offset, int length) {
        // A duplicate, so the source buffer's position and limit stay untouched; offset plus
        // length past the limit throws.
        ByteBuffer view = buffer.duplicate();
        view.position(view.position() + offset);
        view.limit(view.position() + length);
        return view.slice();
    }
}
