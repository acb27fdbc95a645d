/*
 * Carries one peer id as a 16-byte body, most significant long first; fromByteBuffer reads the two
 * longs back in that order from the bytes after the type code.
 */
package app.transfer.message;

import app.connection.message.MessageType;
import java.nio.ByteBuffer;
import java.util.UUID;

/** A peer's acknowledgement that the connection closes, naming that peer. */
public class CloseAnnounce extends Message {

    public final UUID peerId;

    public CloseAnnounce(UUID peerId) {
        super(MessageType.CLOSE_ACKNOWLEDGE);
        this.peerId = peerId;
    }

    public static CloseAnnounce fromByteBuffer(ByteBuffer b) {
        return new CloseAnnounce(new UUID(b.getLong(), b.getLong()));
    }

    @Override
    ByteBuffer body() {
        ByteBuffer b = ByteBuffer.allocate(16);
        b.putLong(peerId.getMostSignificantBits()).putLong(peerId.getLeastSignificantBits()).flip();
        return b;
    }
}
