/*
 * Tracks the peers each transport discovers and turns the channels they carry into Connection
 * objects. start registers one listener per transport. A found peer records the transport that
 * reaches it and gets one shared Endpoint per UUID; a lost peer drops both and notifies the
 * disconnect listener. Incoming channels, and those made by createConnection, pass through track,
 * which keys both the owning transport and the Connection by channel. Sessions call back through
 * attemptListener to connect via that transport, or to drop both entries on close.
 */
package app.connection;

import app.peer.PeerInfo;
import app.transfer.TransferSession;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Finds endpoints through its transports, connects to them, and takes the connections they open. */
public class ConnectionManager {

    public interface EndpointConnectedListener {
        void onEndpointConnected(Endpoint endpoint);
    }

    public interface EndpointDisconnectedListener {
        void onEndpointDisconnected(Endpoint endpoint);
    }

    public interface ConnectionCallback {
        void onConnectionCreated(Endpoint endpoint, Connection connection);
    }

    private final List<? extends Transport> transports;
    private final Executor executor;
    /**
     * Random per instance; the same id is handed to every transport and every Connection this
     * manager creates.
     */
    private final UUID localUid = UUID.randomUUID();
    private final Map<UUID, Endpoint> endpoints = new ConcurrentHashMap<>();
    /**
     * Peer UUID to the transport that last reported it; createConnection reads it to pick a
     * transport.
     */
    private final Map<UUID, Transport> routes = new ConcurrentHashMap<>();
    /**
     * Both keyed by the raw channel, filled together in track and emptied together in onClosed.
     */
    private final Map<app.transfer.Connection, Transport> channels = new ConcurrentHashMap<>();
    private final Map<app.transfer.Connection, Connection> connections = new ConcurrentHashMap<>();

    /**
     * Given to each Connection; a connect attempt is routed back to the transport that created or
     * delivered that channel.
     */
    private final TransferSession.ConnectAttemptListener attemptListener = new TransferSession.ConnectAttemptListener() {
        @Override
        public void onConnectAttempt(app.transfer.Connection channel) {
            channels.get(channel).connect(channel);
        }

        @Override
        public void onClosed(app.transfer.Connection channel) {
            channels.remove(channel);
            connections.remove(channel);
        }
    };

    public ConnectionManager(List<? extends Transport> transports, Executor executor) {
        this.transports = transports;
        this.executor = executor;
    }

    public void start(final EndpointConnectedListener connectedListener,
                      final EndpointDisconnectedListener disconnectedListener,
                      final ConnectionCallback callback) {
        for (final Transport transport : transports) {
            transport.start(localUid, new Transport.Listener() {
                @Override
                public void onPeerFound(PeerInfo peer) {
                    // Recorded before the Endpoint is handed out, so a connection requested from
                    // the listener already finds a route.
                    routes.put(peer.getUuid(), transport);
                    connectedListener.onEndpointConnected(endpointFor(peer));
                }

                @Override
                public void onPeerLost(PeerInfo peer) {
                    routes.remove(peer.getUuid());
                    // The disconnect listener fires only for a peer that had an Endpoint, so a
                    // repeated loss is reported once.
                    Endpoint endpoint = endpoints.remove(peer.getUuid());
                    if (endpoint != null) disconnectedListener.onEndpointDisconnected(endpoint);
                }

                @Override
                public void onChannel(PeerInfo peer, app.transfer.Connection channel) {
                    // Channels opened by the remote side are tracked as not outgoing.
                    callback.onConnectionCreated(endpointFor(peer), track(transport, channel, false));
                }
            });
        }
    }

    public void stop() {
        for (Transport transport : transports) {
            transport.stop();
        }
    }

    public Collection<Connection> getConnections() {
        return connections.values();
    }

    /** A connection to the endpoints, over the transport that found the first of them. */
    Connection createConnection(Set<Endpoint> targets) {
        Set<PeerInfo> peers = new HashSet<>();
        for (Endpoint endpoint : targets) {
            peers.add(endpoint.getInfo());
        }
        // Requires a non-empty set: the first endpoint in iteration order picks the transport for
        // the whole group.
        Transport transport = routes.get(targets.iterator().next().getUuid());
        Connection connection = track(transport, transport.createChannel(peers), true);
        connection.connect();
        return connection;
    }

    private Connection track(Transport transport, app.transfer.Connection channel, boolean outgoing) {
        channels.put(channel, transport);
        Connection connection = new Connection(channel, localUid, executor, outgoing, attemptListener);
        connections.put(channel, connection);
        return connection;
    }

    private Endpoint endpointFor(PeerInfo peer) {
        return endpoints.computeIfAbsent(peer.getUuid(), uuid -> new Endpoint(this, peer));
    }
}
