/*
 * Represents one remote peer known to a ConnectionManager and exposes its UUID. It opens a
 * connection to that peer alone by passing the manager a one-element set containing itself.
 */
package app.connection;

import app.peer.PeerInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

public class Endpoint {

    private PeerInfo info;
    private ConnectionManager.ConnectionCallback callback;
    private final ConnectionManager manager;

    Endpoint(ConnectionManager manager, PeerInfo info) {
        this.manager = manager;
        this.info = info;
    }

    public UUID getUuid() {
        return info.getUuid();
    }

    public Connection createConnection() {
        return manager.createConnection(new HashSet<>(Arrays.asList(this)));
    }

    public ConnectionManager.ConnectionCallback getCallback() {
        return callback;
    }

    PeerInfo getInfo() {
        return info;
    }
}
