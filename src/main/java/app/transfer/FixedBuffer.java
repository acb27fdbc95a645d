package app.transfer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Concatenates ByteBuffers without resizing. */
public class FixedBuffer {

    private final int capacity;
    private final ByteBuffer buffer;

    /** Creates a new FixedBuffer that holds {@code capacity} bytes. */
    public FixedBuffer(int capacity) {
        this.capacity = capacity;
        // Capacity is fixed here; appends past it are rejected rather than grown.
        this.buffer = ByteBuffer.allocate(capacity);
    }

    /** Appends all bytes from the ByteBuffer's position to its limit to this FixedBuffer. */
    public void append(ByteBuffer buffer) {
        // Checked up front so a too-large append throws without writing any bytes, leaving the
        // position unchanged.
        if (this.buffer.remaining() < buffer.remaining())
        {
            throw new IllegalArgumentException("data contains " + buffer.remaining() +
            " additional bytes, can consume " + this.buffer.remaining() + " bytes maximum.");
        }
        // Advances both buffers' positions; the source is left fully consumed.
        this.buffer.put(buffer);
    }

    /**
     * Get the ByteBuffer contained in this FixedBuffer.
     *
     * Rewinds the buffer, so that it can be accessed from the beginning.
     *
     * Multiple calls to getBuffer() will modify the position of the underlying buffer,
     * since no copy is made.
     * */
    public ByteBuffer getBuffer() {
        ((Buffer) this.buffer).rewind();
        // Returns the live buffer with position 0 and limit unchanged, not flipped to the written
        // length.
        return this.buffer;
    }
}
