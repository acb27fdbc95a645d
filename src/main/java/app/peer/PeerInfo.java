package app.peer;

import java.util.UUID;

/** A peer as a transport finds it. */
public class PeerInfo {

    /**
     * There is no equals or hashCode override, so two PeerInfo objects for one id are distinct in
     * sets.
     */
    private final UUID uuid;

    public PeerInfo(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
