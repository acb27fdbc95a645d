/*
 * Sends queued outgoing transfers over one Connection and rebuilds incoming ones from
 * TRANSFER_START and DATA_CHUNK messages, which the constructor registers it to receive.
 * createTransfer() queues a ChunkTransfer and triggers a flush; each onClosing(), raised when the
 * channel's queue has drained, sends either the next chunk of the current transfer or the
 * TransferStart of the next waiting one. Incoming data goes to one IncomingTransfer at a time,
 * handed to the TrackerListener before its first chunk.
 */
package app.transfer;

import app.connection.Connection.DataSource;
import app.connection.message.MessageType;
import app.transfer.message.TransferStart;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Carries a channel's transfers, one at a time each way: a TransferStart, then DataChunks of at
 * most CHUNK_SIZE bytes each (type code included), read from the source as the channel drains.
 */
public class ConnectionTracker implements Connection.ConnectionListener, TransferHost {

    public interface TrackerListener {
        void onTransfer(IncomingTransfer transfer);
    }

    static final int CHUNK_SIZE = 1024;

    private final Connection channel;
    private final Queue<ChunkTransfer> waiting = new ConcurrentLinkedQueue<>();
    private ChunkTransfer outgoing;
    private IncomingTransfer incoming;
    private TrackerListener listener;

    public ConnectionTracker(Connection channel) {
        this.channel = channel;
        channel.addListener(this);
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public ChunkTransfer createTransfer(int length, DataSource source) {
        ChunkTransfer transfer = new ChunkTransfer(this, length, source, UUID.randomUUID());
        waiting.add(transfer);
        // If the link is up and idle, the flush calls onClosing and the transfer starts now;
        // otherwise it waits for linkUp().
        channel.flush();
        return transfer;
    }

    @Override
    public Set<MessageType> getCloseTypes() {
        return EnumSet.of(MessageType.TRANSFER_START, MessageType.DATA_CHUNK);
    }

    @Override
    public void onMessage(ByteBuffer b, MessageType t) {
        if (t == MessageType.TRANSFER_START) {
            TransferStart start = TransferStart.fromByteBuffer(b);
            // A new TRANSFER_START replaces whatever incoming transfer was in progress.
            incoming = new IncomingTransfer(this, start.length, start.transferId);
            listener.onTransfer(incoming);
            incoming.notifyStarted();
        } else {
            incoming.receiveData(b);
            if (incoming.isCompleted()) incoming = null;
        }
    }

    @Override
    public void onClosing(Connection c) {
        // One message per call: flush() loops, calling onClosing again after each write, so a
        // transfer drains chunk by chunk while the link stays up.
        if (outgoing != null) {
            channel.send(outgoing.readChunk(CHUNK_SIZE));
            if (outgoing.isCompleted()) outgoing = null;
        } else {
            // After the last chunk clears outgoing, the next call starts the next waiting
            // transfer.
            outgoing = waiting.poll();
            if (outgoing != null) {
                outgoing.notifyStarted();
                channel.send(new TransferStart(outgoing.getUuid(), outgoing.getLength()));
            }
        }
    }

    @Override
    public void onConnecting(Connection c) {}

    @Override
    public void onConnected(Connection c) {}

    @Override
    public void onConnectionFailed(Connection c) {}
}
