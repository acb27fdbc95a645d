/*
 * Drives one Connection through connecting with retries and through a close handshake.
 * attemptConnect counts tries, asks the RetryScheduler to call it again, and passes each try to
 * the ConnectAttemptListener. onConnected stops the retries, and onConnectionFailed either
 * reschedules, for the initiator, or finishes a close. Close messages set the closing flag, and
 * once close-acknowledge messages have named every expected peer, the connection is closed. The
 * CloseCallback must be set before connection events arrive, since several handlers call it
 * without a null check.
 */
package app.transfer;

import app.connection.message.MessageType;
import app.connection.retry.RetryScheduler;
import app.transfer.message.CloseAnnounce;
import app.transfer.message.CloseRequest;
import app.transfer.message.TransferRequest;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

public class TransferSession implements Connection.ConnectionListener{
    /** 
     * Manages a single Connection with a peer
     * Implements the initial setup and termination sequence
     *
     * */

    private final RetryScheduler backoff;
    private final ConnectAttemptListener attemptListener;
    private final boolean initiator;
    private CloseCallback callback;
    private final UUID peerId;
    private final Set<UUID> expectedPeers;
    /**
     * Peers that have acknowledged the close so far; cleared when the set matches expectedPeers.
     */
    private final Set<UUID> closedPeers = new HashSet<UUID>();
    private boolean closing;
    /**
     * Tries in the current connect cycle; reset on success and on failure.
     */
    private int retries = 0;
    private final Connection connection;

    public interface ConnectAttemptListener {
        void onConnectAttempt(Connection connection);
        void onClosed(Connection connection);
    }

    public interface CloseCallback {
        void onCloseComplete();
        void onConnectionEstablished();
        void onRetriesExhausted();
    }

    public TransferSession(
            Connection connection,
            ConnectAttemptListener attemptListener,
            UUID peerId,
            Set<UUID> expectedPeers,
            boolean isInitiator,
            Executor executor) {
        this.connection = connection;
        this.attemptListener = attemptListener;
        this.peerId = peerId;
        this.expectedPeers = expectedPeers;
        closing = false;
        this.initiator = isInitiator;

        this.backoff = new RetryScheduler(new Runnable() {
            @Override
            public void run() {
                TransferSession.this.attemptConnect();
            }
        }, 2.0, 1.0, executor);

        // Registers this session so the Connection delivers the close message types and state
        // changes here.
        this.connection.addListener(this);
    }

    public void close() {
        if (initiator) {
            connection.send(new CloseRequest());
        } else {
            connection.send(new TransferRequest());
        }
    }

    private void sendCloseRequest() {
        closing = true;
        connection.send(new CloseRequest());
    }

    private void sendCloseAnnounce() {
        closing = true;
        connection.send(new CloseAnnounce(peerId));
    }

    private void handleCloseAcknowledge(CloseAnnounce m) {
        closing = true;
        // Set equality: duplicates count once, and a peer id outside expectedPeers keeps the two
        // sets from matching.
        closedPeers.add(m.peerId);
        // If we received a CA from all peers, it's safe to close the connection
        if (closedPeers.equals(expectedPeers)) {
            // Clean up for potential use again
            closedPeers.clear();
            connection.close();
        }
    }

    public void attemptConnect() {
        if (connection.isConnected()) return;
        this.retries += 1;
        // Tries 1 to 8 each schedule a retry and make an attempt; the ninth call cancels the
        // scheduler and reports exhaustion.
        if (this.retries > 8) {
            backoff.cancel();
            callback.onRetriesExhausted();
        } else {
            if (this.retries > 1) System.out.println("Attempting to connect (try " + retries + ")...");
            // The retry is scheduled before the attempt, so a connect that never reports back is
            // tried again.
            backoff.schedule();
            attemptListener.onConnectAttempt(connection);
        }
    }

    public void setCallback(CloseCallback c) {
        this.callback = c;
    }

    @Override
    public Set<MessageType> getCloseTypes() {
        // A new set each call; onMessage throws for any type outside these three.
        return new HashSet<MessageType>(Arrays.asList(
            MessageType.CLOSE_REQUEST,
            MessageType.CLOSE_ANNOUNCE,
            MessageType.CLOSE_ACKNOWLEDGE));
    }

    @Override
    public void onMessage(ByteBuffer b, MessageType t) {
        switch(t) {
            case CLOSE_REQUEST:
                sendCloseRequest();
                break;
            case CLOSE_ANNOUNCE:
                sendCloseAnnounce();
                break;
            case CLOSE_ACKNOWLEDGE:
                // Acknowledgements are read with the CloseAnnounce layout to get the peer id.
                CloseAnnounce m = CloseAnnounce.fromByteBuffer(b);
                handleCloseAcknowledge(m);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + t);
        }
    }

    @Override
    public void onConnecting(Connection c) {}

    @Override
    public void onConnectionFailed(Connection c) {
        this.retries = 0; // Reset this so it's ready for next time too
        // A lost link while closing ends the close sequence; the callback must be set.
        if (closing) {
            backoff.cancel();
            // Drops the channel and its Connection from the manager's maps before the close is
            // reported.
            attemptListener.onClosed(connection);
            callback.onCloseComplete();
        } else if (initiator) {
            backoff.schedule();
        }
    }

    @Override
    public void onClosing(Connection c) {
        return;
    }

    @Override
    public void onConnected(Connection c) {
        // Cancelled first so no pending retry fires after the connection is reported.
        this.backoff.cancel();  // Stop retries
        this.retries = 0; // Reset number of retries
        this.callback.onConnectionEstablished();
    }

}
