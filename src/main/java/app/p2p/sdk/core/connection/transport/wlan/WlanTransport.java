/*
 * Lets peers on the loopback interface find each other and open framed byte channels to each other
 * over TCP. start() opens a server socket and two daemon threads: discoverLoop dials each
 * configured host:port every half second with a presence handshake, and acceptLoop answers
 * incoming sockets, telling presence from channel by their first int. found() keeps one presence
 * socket per peer id in presences and the peer's listening address in addresses; connect() looks
 * that address up to dial a channel socket, which SocketChannel then reads and writes as
 * int-length frames. A presence socket reaching end of stream or an error removes the peer and
 * reports it lost.
 */
package app.p2p.sdk.core.connection.transport.wlan;

import app.connection.Transport;
import app.peer.PeerInfo;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local-network transport. Wi-Fi multicast discovery is a device: here peers are found over
 * TCP on this machine. Settings (system properties): {@code p2p.wlan.port} is the port this
 * transport listens on (0: any free port), {@code p2p.wlan.peers} the comma-separated host:port
 * list it looks for peers at; both are read when the transport starts. Each found peer keeps one presence socket open; its close is the
 * peer's loss. A channel is a socket of its own carrying length-prefixed frames.
 */
public class WlanTransport implements Transport {

    /**
     * The first int a dialing side writes; acceptLoop treats PRESENCE as a keep-alive socket and
     * any other value, CHANNEL here, as a channel.
     */
    private static final int PRESENCE = 1;
    private static final int CHANNEL = 2;

    private final String name;
    /**
     * Peer id to the address its server listens on (remote host plus the port from its hello);
     * connect() dials this, and discoverLoop skips entries already here.
     */
    private final Map<UUID, InetSocketAddress> addresses = new ConcurrentHashMap<>();
    /**
     * One kept presence socket per peer; the presence thread's remove(peer, presence) reports a
     * loss only while its own socket is still the kept one.
     */
    private final Map<UUID, Socket> presences = new ConcurrentHashMap<>();
    /**
     * Every socket opened or accepted, so stop() can close them all; close() removes each one it
     * closes.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private volatile boolean running;
    private String[] peerAddresses;
    private UUID localUid;
    private Listener listener;

    public WlanTransport(String name) {
        this.name = name;
    }

    /**
     * -1 before start(); with port 0 this is the port the system picked, which hellos advertise
     * and discoverLoop uses to skip this transport's own entry.
     */
    private int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    @Override
    public void start(UUID localUid, Listener listener) {
        this.localUid = localUid;
        this.listener = listener;
        // An unset property gives a single entry with no colon, which discoverLoop skips.
        peerAddresses = System.getProperty("p2p.wlan.peers", "").split(",");
        try {
            // Bound to loopback with a backlog of 50; a bind failure becomes an unchecked
            // exception so start() fails at once.
            server = new ServerSocket(Integer.getInteger("p2p.wlan.port", 0), 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException(name + ": cannot listen", e);
        }
        // Set before the threads start, since both loops exit as soon as they see it false.
        running = true;
        thread("accept", this::acceptLoop);
        thread("discover", this::discoverLoop);
    }

    @Override
    public void stop() {
        // Cleared first so that acceptLoop, when the closed server makes accept() throw, returns
        // instead of accepting again.
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        // Closing the sockets ends the presence and channel read threads, which then report lost
        // peers and links down.
        for (Socket socket : sockets) close(socket);
    }

    @Override
    public app.transfer.Connection createChannel(Set<PeerInfo> peers) {
        return new SocketChannel(peers);
    }

    @Override
    public void connect(app.transfer.Connection channel) {
        SocketChannel socketChannel = (SocketChannel) channel;
        if (socketChannel.isConnected()) return;
        // Only the first peer in the channel's set is dialled; with no known address (not yet
        // found, or lost) the attempt does nothing and the caller must try again.
        InetSocketAddress address = addresses.get(channel.getPeers().iterator().next().getUuid());
        if (address == null) return;
        Socket socket = null;
        try {
            socket = open(address, CHANNEL);
            // Blocks for the acceptor's 8-byte reply, so a socket that connects but is never
            // answered as a channel throws here and is closed instead of attached.
            new DataInputStream(socket.getInputStream()).readLong();
            socketChannel.attach(socket);
        } catch (IOException ignored) {
            // the session's backoff tries again
            if (socket != null) close(socket);
        }
    }

    private void discoverLoop() {
        while (running) {
            for (String entry : peerAddresses) {
                // lastIndexOf keeps any colons in the host part; colon <= 0 skips entries with no
                // colon or an empty host. E.g. "localhost:7000" gives host "localhost", port 7000.
                int colon = entry.lastIndexOf(':');
                if (colon <= 0) continue;
                InetSocketAddress address = new InetSocketAddress(entry.substring(0, colon).trim(), Integer.parseInt(entry.substring(colon + 1).trim()));
                // Skips any entry with this transport's own port whatever its host, and addresses
                // already recorded from earlier hellos.
                if (address.getPort() == getPort() || addresses.containsValue(address)) continue;
                Socket socket = null;
                try {
                    socket = open(address, PRESENCE);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // The answer is the peer's hello without a kind: its id, then its port, which
                    // is read and dropped.
                    UUID peer = new UUID(in.readLong(), in.readLong());
                    in.readInt();
                    found(peer, address, socket, true);
                } catch (IOException ignored) {
                    // not there yet
                    if (socket != null) close(socket);
                }
            }
            try {
                // Half-second poll; an interrupt ends discovery.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            Socket socket = null;
            try {
                socket = server.accept();
                sockets.add(socket);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // Same order open() writes: kind, id as two longs, then the dialer's listening
                // port.
                int kind = in.readInt();
                UUID peer = new UUID(in.readLong(), in.readLong());
                int port = in.readInt();
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                if (kind == PRESENCE) {
                    writeHello(out);
                    // The address pairs the remote host with the advertised port, not the socket's
                    // own source port, so connect() can dial the peer's server.
                    found(peer, new InetSocketAddress(socket.getInetAddress(), port), socket, false);
                } else {
                    // The 8-byte reply releases the dialer's connect(); the channel reaches the
                    // listener before attach() reports its link up, as Transport requires.
                    out.writeLong(0);
                    SocketChannel channel = new SocketChannel(java.util.Collections.singleton(new PeerInfo(peer)));
                    listener.onChannel(new PeerInfo(peer), channel);
                    channel.attach(socket);
                }
            } catch (IOException e) {
                // A failed accept or handshake drops that socket; the loop only ends when stop()
                // caused the failure.
                if (socket != null) close(socket);
                if (!running) return;
            }
        }
    }

    /**
     * Two peers may find each other at once; both keep the presence socket that the peer with the
     * smaller id opened, so neither sees the other lost.
     */
    private synchronized void found(UUID peer, InetSocketAddress address, Socket presence, boolean mine) {
        Socket existing = presences.get(peer);
        if (existing != null) {
            // Compares the id of the side that opened the new socket with the other side's id; if
            // the opener's is larger the new socket is closed. E.g. mine=true and localUid < peer:
            // compareTo is negative, so the new socket replaces the existing one.
            if ((mine ? localUid : peer).compareTo(mine ? peer : localUid) > 0) {
                close(presence);
                return;
            }
            // Replaced before the old socket closes, so the old presence thread's remove(peer,
            // existing) fails and no loss is reported.
            presences.put(peer, presence);
            close(existing);
        } else {
            // Address stored before onPeerFound so the listener can call connect() at once.
            presences.put(peer, presence);
            addresses.put(peer, address);
            listener.onPeerFound(new PeerInfo(peer));
        }
        // Reads until end of stream or error; closing the socket afterwards also ends the other
        // side's reader.
        thread("presence", () -> {
            try {
                while (presence.getInputStream().read() >= 0) {
                    // presence carries no data
                }
            } catch (IOException ignored) {
            }
            close(presence);
            if (presences.remove(peer, presence)) {
                addresses.remove(peer);
                listener.onPeerLost(new PeerInfo(peer));
            }
        });
    }

    private Socket open(InetSocketAddress address, int kind) throws IOException {
        Socket socket = new Socket();
        // One-second connect timeout per attempt.
        socket.connect(address, 1000);
        sockets.add(socket);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // Kind first, then the hello; the answering side replies with a hello alone.
        out.writeInt(kind);
        writeHello(out);
        return socket;
    }

    private void writeHello(DataOutputStream out) throws IOException {
        out.writeLong(localUid.getMostSignificantBits());
        out.writeLong(localUid.getLeastSignificantBits());
        // This transport's own server port, so the other side can dial back.
        out.writeInt(getPort());
        out.flush();
    }

    private void close(Socket socket) {
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Daemon threads named after the transport and role, so they never keep the JVM alive.
     */
    private void thread(String role, Runnable body) {
        Thread thread = new Thread(body, name + "-" + role);
        thread.setDaemon(true);
        thread.start();
    }

    /** A channel over one socket; frames are an int length and the frame's bytes. */
    private class SocketChannel extends app.transfer.Connection {
        /**
         * Volatile because the read thread clears it while other threads read it through
         * isConnected().
         */
        private volatile Socket socket;
        private DataOutputStream out;

        SocketChannel(Set<PeerInfo> peers) {
            super(peers);
        }

        void attach(Socket socket) throws IOException {
            this.socket = socket;
            // Set before linkUp() so the flush it triggers has a stream to write to.
            out = new DataOutputStream(socket.getOutputStream());
            thread("read", () -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        // Each frame is an int length then exactly that many bytes; readFully
                        // waits for all of them, and receive() gets the bytes without the length.
                        byte[] frame = new byte[in.readInt()];
                        in.readFully(frame);
                        receive(ByteBuffer.wrap(frame));
                    }
                } catch (IOException ignored) {
                }
                WlanTransport.this.close(socket);
                // Cleared before linkDown() so listeners already see isConnected() false.
                this.socket = null;
                linkDown();
            });
            // Called after the read thread starts; Connection.linkUp() flushes messages queued
            // while the link was down.
            linkUp();
        }

        @Override
        public boolean isConnected() {
            return socket != null;
        }

        @Override
        public void close() {
            Socket current = socket;
            // Does not report the link down itself: the read thread fails on the closed socket and
            // calls linkDown().
            if (current != null) WlanTransport.this.close(current);
        }

        @Override
        protected void write(ByteBuffer frame) {
            try {
                // Takes the frame's remaining bytes, moving its position to the limit.
                byte[] bytes = new byte[frame.remaining()];
                frame.get(bytes);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // A failed write closes the socket, and the read thread then reports the link
                // down.
                close();
            }
        }
    }
}
