package app.transfer;

import app.connection.message.MessageType;
import app.peer.PeerInfo;
import app.transfer.message.Message;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * A channel to a set of peers carrying typed messages (see Message). A subclass moves the bytes:
 * it writes frames, hands received ones to receive(), and reports its link with linkUp() and
 * linkDown(). Messages sent while the link is down wait for it.
 */
public abstract class Connection {

    /**
     * Takes the messages of the types it names and the channel's events.
     */
    public interface ConnectionListener {
        /** The message types this listener takes. */
        Set<MessageType> getCloseTypes();
        /** A message of one of those types; the buffer holds what follows the type code. */
        void onMessage(ByteBuffer b, MessageType t);
        /** A link is being set up; not reported by this class. */
        void onConnecting(Connection c);
        /** The link came up. */
        void onConnected(Connection c);
        /** Every queued message is written; a listener may send the next one. */
        void onClosing(Connection c);
        /** The link went down. */
        void onConnectionFailed(Connection c);
    }

    private final Set<PeerInfo> peers;
    private final List<ConnectionListener> listeners = new ArrayList<>();
    /**
     * One listener per type: a later listener naming the same type replaces the earlier one.
     */
    private final Map<MessageType, ConnectionListener> handlers = new EnumMap<>(MessageType.class);
    private final Queue<Message> queue = new ArrayDeque<>();
    /**
     * Guards against re-entry, because onClosing listeners call send(), which calls flush() again.
     */
    private boolean writing = false;

    protected Connection(Set<PeerInfo> peers) {
        this.peers = peers;
    }

    public Set<PeerInfo> getPeers() {
        return peers;
    }

    public synchronized void addListener(ConnectionListener listener) {
        listeners.add(listener);
        for (MessageType type : listener.getCloseTypes()) {
            handlers.put(type, listener);
        }
    }

    public synchronized void send(Message message) {
        queue.add(message);
        flush();
    }

    public abstract boolean isConnected();

    /** Closes the link; linkDown() follows. */
    public abstract void close();

    /** Writes one message, type code first, to the link. */
    protected abstract void write(ByteBuffer frame);

    /** Writes queued messages while the link is up; when none is left the listeners may add more. */
    synchronized void flush() {
        if (writing) return;
        writing = true;
        try {
            while (isConnected()) {
                if (queue.isEmpty()) {
                    // Asked only when the queue is empty; a listener that sends refills it, and
                    // the loop writes that message next.
                    for (ConnectionListener listener : listeners) listener.onClosing(this);
                }
                Message next = queue.poll();
                // If nothing was added, writing stops until the next send(), flush() or linkUp().
                if (next == null) break;
                write(next.toByteBuffer());
            }
        } finally {
            writing = false;
        }
    }

    protected synchronized void receive(ByteBuffer frame) {
        // The first int selects the type by ordinal and leaves the buffer at the body. A code
        // outside MessageType, or a type no listener took, throws.
        MessageType type = MessageType.values()[frame.getInt()];
        handlers.get(type).onMessage(frame, type);
    }

    /**
     * Listeners hear of the link before queued messages go out.
     */
    protected synchronized void linkUp() {
        for (ConnectionListener listener : listeners) listener.onConnected(this);
        flush();
    }

    protected synchronized void linkDown() {
        // Queued messages stay queued for the next linkUp().
        for (ConnectionListener listener : listeners) listener.onConnectionFailed(this);
    }
}
