package app.transfer.message;

import app.connection.message.MessageType;
import java.nio.ByteBuffer;

/** The next bytes of the transfer in progress. */
public class DataChunk extends Message {

    private final ByteBuffer data;

    public DataChunk(ByteBuffer data) {
        super(MessageType.DATA_CHUNK);
        this.data = data;
    }

    @Override
    ByteBuffer body() {
        // A duplicate, so encoding leaves the data's position untouched and can be repeated.
        return data.duplicate();
    }
}
