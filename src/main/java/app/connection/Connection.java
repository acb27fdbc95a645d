/*
 * Turns a transfer channel into a peer connection with listener callbacks. The constructor builds
 * a ConnectionTracker and a TransferSession on the same channel and subscribes to both. Session
 * callbacks update the connected flag and forward to the user's connect, close and error
 * listeners. Tracker callbacks pass each incoming transfer to a transfer listener, or else to a
 * data listener once the whole buffer has arrived. Outgoing data goes through the tracker as
 * ChunkTransfers, which read their chunks on demand from a DataSource.
 */
package app.connection;

import app.peer.PeerInfo;
import app.transfer.BufferSlicer;
import app.transfer.ChunkTransfer;
import app.transfer.ConnectionTracker;
import app.transfer.IncomingTransfer;
import app.transfer.TransferSession;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

public class Connection {

    private TransferSession transferSession;
    private ConnectionTracker tracker;

    private ConnectListener connectListener;
    private CloseListener closeListener;
    private ErrorListener errorListener;
    private TransferListener transferListener;
    private DataListener dataListener;
    /**
     * Set true only by the session's connection-established callback and cleared by disconnect, by
     * close completion and when retries run out.
     */
    private boolean connected = false;

    private ConnectionTracker.TrackerListener trackerListener = new ConnectionTracker.TrackerListener() {
        @Override
        public void onTransfer(IncomingTransfer transfer) {
            dispatchTransfer(transfer);
        }
    };

    private TransferSession.CloseCallback transferSessionListener = new TransferSession.CloseCallback() {

        @Override
        public void onRetriesExhausted() {
            onError();
        }

        @Override
        public void onCloseComplete() {
            onClosed();
        }

        @Override
        public void onConnectionEstablished() {
            onConnected();
        }
    };

    /**
     * Peer UUIDs are copied from the channel's peer list into a set for the session; both
     * listeners are attached only after the tracker and session exist.
     */
    Connection(app.transfer.Connection channel, UUID localUid, Executor executor, boolean outgoing, TransferSession.ConnectAttemptListener attemptListener) {
        this.tracker = new ConnectionTracker(channel);

        Set<UUID> peerUids = new HashSet<>();
        for (PeerInfo p : channel.getPeers()) {
            peerUids.add(p.getUuid());
        }

        this.transferSession = new TransferSession(channel, attemptListener, localUid, peerUids, outgoing, executor);
        tracker.setListener(trackerListener);
        transferSession.setCallback(transferSessionListener);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The flag is cleared at once rather than in onCloseComplete, so isConnected reports false
     * while the session is still closing.
     */
    public void disconnect() {
        this.connected = false;
        transferSession.close();
    }

    public void connect() {
        transferSession.attemptConnect();
    }

    /**
     * The transfer length comes from the slicer, and each chunk the tracker asks for by offset and
     * length is sliced from this same source buffer when it is requested.
     */
    public ChunkTransfer send(ByteBuffer source) {
        final BufferSlicer slicer = new BufferSlicer(source);
        return receive(slicer.getLength(),
                (offset, length) -> slicer.slice(offset, length));
    }

    public ChunkTransfer receive(int length, DataSource source) {
       return tracker.createTransfer(length, source);
    }

    /**
     * A transfer listener takes priority, and the data listener is used only when none is set; it
     * is then called once with the complete buffer rather than per chunk. With neither listener
     * set, the transfer gets no listener and only a message is printed.
     */
    private void dispatchTransfer(IncomingTransfer transfer) {
        if (transferListener != null) {
            transferListener.onTransfer(this, transfer);
        } else {
            if (dataListener != null) {
                transfer.setCompleteDataListener((t, b) -> Connection.this.handleData(t, b));
            } else {
                System.err.println("You need to set either onTransfer or onData on connection " + Connection.this);
            }
        }
    }

    private void handleData(IncomingTransfer transfer, ByteBuffer buffer) {
        dataListener.onData(Connection.this, buffer);
    }

    // Notify user of being connected
    private void onConnected() {
        this.connected = true;
        if (connectListener != null) {
            connectListener.onConnected(this);
        }
    }

    private void onClosed() {
        connected = false;
        if (closeListener != null) {
            closeListener.onClosed(this);
        }
    }

    /**
     * Reached when the session has given up reconnecting; the listener gets a fixed message, not
     * the underlying cause.
     */
    private void onError() {
        connected = false;
        if (errorListener != null) {
            errorListener.onError(this, "The connection was closed unexpectedly and could not be reestablished.");
        }
    }

    public void setTransferListener(TransferListener listener) {
        this.transferListener = listener;
    }

    public void setCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    public interface ConnectListener {
        void onConnected(Connection connection);
    }

    public interface TransferListener {
        void onTransfer(Connection connection, IncomingTransfer transfer);
    }

    public interface DataListener {
        void onData(Connection connection, ByteBuffer data);
    }

    public interface DataSource {
        ByteBuffer getData(int offset, int length);
    }

    public interface CloseListener {
        void onClosed(Connection connection);
    }

    public interface ErrorListener {
        void onError(Connection connection, String message);
    }
}
