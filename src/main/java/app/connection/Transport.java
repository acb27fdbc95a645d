package app.connection;

import app.peer.PeerInfo;
import java.util.Set;
import java.util.UUID;

/**
 * A way to reach peers (Wi-Fi, ...): it finds and loses peers, makes channels to them, and hands
 * over the channels peers open. A channel is handed over before its link is reported up.
 */
public interface Transport {

    /**
     * Callbacks for peers found and lost and for channels a peer opens; onChannel comes before
     * that channel's link is reported up.
     */
    interface Listener {
        void onPeerFound(PeerInfo peer);

        void onPeerLost(PeerInfo peer);

        void onChannel(PeerInfo peer, app.transfer.Connection channel);
    }

    /** Starts finding peers; other peers know this one by {@code localUid}. */
    void start(UUID localUid, Listener listener);

    void stop();

    /** A channel to these peers; connect() opens its link. */
    app.transfer.Connection createChannel(Set<PeerInfo> peers);

    /** One attempt to open, or reopen, the channel's link. */
    void connect(app.transfer.Connection channel);
}
