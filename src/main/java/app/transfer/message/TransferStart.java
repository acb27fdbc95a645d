/*
 * Encodes a transfer's id and byte length as a 20-byte body: the id's two longs, then the length
 * int.
 */
package app.transfer.message;

import app.connection.message.MessageType;
import java.nio.ByteBuffer;
import java.util.UUID;

/** Opens a transfer of {@code length} bytes; its DataChunks follow. */
public class TransferStart extends Message {

    public final UUID transferId;
    public final int length;

    public TransferStart(UUID transferId, int length) {
        super(MessageType.TRANSFER_START);
        this.transferId = transferId;
        this.length = length;
    }

    public static TransferStart fromByteBuffer(ByteBuffer b) {
        // Arguments are evaluated left to right, so the two longs are read before the int,
        // matching body().
        return new TransferStart(new UUID(b.getLong(), b.getLong()), b.getInt());
    }

    @Override
    ByteBuffer body() {
        ByteBuffer b = ByteBuffer.allocate(20);
        b.putLong(transferId.getMostSignificantBits()).putLong(transferId.getLeastSignificantBits()).putInt(length).flip();
        return b;
    }
}
