package app.transfer;

import app.connection.Connection.DataSource;
import app.transfer.message.DataChunk;
import java.nio.ByteBuffer;
import java.util.UUID;

/** Lazily reads Chunks from some DataSource */
public class ChunkTransfer extends Transfer {

    private DataSource dataSource;

    public ChunkTransfer(TransferHost host, int length, DataSource dataSource, UUID uuid) {
        super(host, length, uuid);
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        return this.dataSource;
    }

    /**
     * The 4 bytes subtracted leave room in maxLength for framing around the payload; maxLength
     * must exceed 4.
     */
    DataChunk readChunk(int maxLength) {
        // Calculate how many bytes to read in this chunk, and read them
        int amountToRead = Math.min(this.getLength() - this.getProgress(), maxLength - 4);
        ByteBuffer data = this.getDataSource().getData(this.getProgress(), amountToRead);

        // Package bytes into a DataChunk
        DataChunk chunk = new DataChunk(data);

        // Increment progress variable
        this.addProgress(amountToRead);

        return chunk;
    }
}
