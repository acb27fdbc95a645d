package app.transfer.message;

import app.connection.message.MessageType;
import java.nio.ByteBuffer;

/** A message on a channel: the 4-byte code of its MessageType, then its body. */
public abstract class Message {

    private final MessageType type;

    Message(MessageType type) {
        this.type = type;
    }

    /** The bytes after the type code; none unless a message carries data. */
    ByteBuffer body() {
        return ByteBuffer.allocate(0);
    }

    public ByteBuffer toByteBuffer() {
        ByteBuffer body = body();
        // Example: a 20-byte TransferStart body gives a 24-byte message.
        ByteBuffer message = ByteBuffer.allocate(4 + body.remaining());
        // Flipped so the result reads from the type code.
        message.putInt(type.ordinal()).put(body).flip();
        return message;
    }
}
