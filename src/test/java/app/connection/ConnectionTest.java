/*
 * Drives two Connection objects against each other over a pair of in-memory channel ends. Frames
 * and closes wait in Loop and run only when a test drains it on its own thread, so each exchange
 * finishes in a known order before the assertions. Pair is also the session's connect-attempt
 * listener: it counts attempts and links the ends when reachable. FastTimer records retry waits
 * instead of sleeping through them.
 */
package app.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.peer.PeerInfo;
import app.transfer.ChunkTransfer;
import app.transfer.TransferSession;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ConnectionTest {

    @Test(timeout = 5000)
    public void sentPayloadArrivesWholeAndInOrderInChunks() {
        Pair pair = new Pair(true, null);
        byte[] payload = new byte[3000];
        // A repeating byte pattern, so a misordered or shifted chunk fails the array comparison.
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 7);
        List<Integer> progress = new ArrayList<>();
        // A one-slot array lets the lambda hand the buffer out.
        ByteBuffer[] received = new ByteBuffer[1];
        pair.second.setTransferListener((connection, transfer) -> {
            transfer.setProgressListener(t -> progress.add(t.getProgress()));
            transfer.setCompleteDataListener((t, data) -> received[0] = data);
        });

        pair.first.connect();
        ChunkTransfer sent = pair.first.send(ByteBuffer.wrap(payload));
        // drain also runs frames queued while it is running, so the whole transfer completes here.
        pair.loop.drain();

        assertTrue(pair.first.isConnected() && pair.second.isConnected());
        // 1024-byte messages less the 4-byte type code
        assertEquals(Arrays.asList(1020, 2040, 3000), progress);
        // Chunks of 1020, 1020 and 960 bytes give progress of 1020, 2040 and 3000.
        byte[] bytes = new byte[received[0].remaining()];
        received[0].get(bytes);
        assertArrayEquals(payload, bytes);
        assertTrue(sent.isCompleted());
    }

    @Test(timeout = 5000)
    public void closeHandshakeClosesBothSides() {
        Pair pair = new Pair(true, null);
        List<Connection> closed = new ArrayList<>();
        pair.first.setCloseListener(closed::add);
        pair.second.setCloseListener(closed::add);
        pair.first.connect();
        pair.loop.drain();

        // The accepting side asks: request, announce and acknowledge all cross the link.
        pair.second.disconnect();
        pair.loop.drain();

        // Each side's close listener fires once, and the session's onClosed counts both sides.
        assertEquals(2, closed.size());
        assertEquals(new HashSet<>(Arrays.asList(pair.first, pair.second)), new HashSet<>(closed));
        assertFalse(pair.first.isConnected() || pair.second.isConnected());
        assertEquals(2, pair.closed);
        // the side that set the connection up ends the link
        assertTrue(pair.firstEnd.closeCalled && !pair.secondEnd.closeCalled);
    }

    @Test(timeout = 10000)
    public void connectRetriesWithBackoffThenReportsFailure() throws Exception {
        FastTimer timer = new FastTimer();
        Pair pair = new Pair(false, timer);
        CountDownLatch failed = new CountDownLatch(1);
        // The error listener runs on the timer thread; the latch lets the test thread wait for it
        // and then see the attempt count left by that thread.
        pair.first.setErrorListener((connection, message) -> failed.countDown());

        // connect runs on the timer thread, which is also the executor of both connections here.
        timer.execute(pair.first::connect);

        assertTrue(failed.await(5, TimeUnit.SECONDS));
        assertEquals(8, pair.attempts);
        // Each wait doubles the last: 1000 ms doubled seven times is 128000 ms, eight waits in
        // all, though none of them is actually waited.
        assertEquals(Arrays.asList(1000L, 2000L, 4000L, 8000L, 16000L, 32000L, 64000L, 128000L), timer.delays);
        assertFalse(pair.first.isConnected());
        timer.shutdown();
    }

    /** Two connections over an in-memory link; the first one's connect attempts link it when reachable. */
    static class Pair implements TransferSession.ConnectAttemptListener {
        final Loop loop = new Loop();
        final MemoryChannel firstEnd;
        final MemoryChannel secondEnd;
        final Connection first;
        final Connection second;
        final boolean reachable;
        int attempts;
        int closed;

        Pair(boolean reachable, Executor executor) {
            UUID firstId = UUID.randomUUID();
            UUID secondId = UUID.randomUUID();
            firstEnd = new MemoryChannel(loop, secondId);
            secondEnd = new MemoryChannel(loop, firstId);
            // Both connections share one executor. first gets true and is the side connect is
            // called on, and each channel end names the other side's id as its peer.
            first = new Connection(firstEnd, firstId, executor != null ? executor : loop, true, this);
            second = new Connection(secondEnd, secondId, executor != null ? executor : loop, false, this);
            this.reachable = reachable;
        }

        @Override
        public void onConnectAttempt(app.transfer.Connection channel) {
            attempts++;
            // In the reachable case the first attempt links the ends, so no retry follows.
            if (reachable) firstEnd.linkTo(secondEnd);
        }

        @Override
        public void onClosed(app.transfer.Connection channel) {
            closed++;
        }
    }

    /** One end of an in-memory link; frames and the close travel through the loop, in order. */
    static class MemoryChannel extends app.transfer.Connection {
        private final Loop loop;
        private MemoryChannel other;
        private boolean up;
        boolean closeCalled;

        MemoryChannel(Loop loop, UUID peer) {
            super(Collections.singleton(new PeerInfo(peer)));
            this.loop = loop;
        }

        void linkTo(MemoryChannel end) {
            other = end;
            end.other = this;
            up = end.up = true;
            // Both ends are marked up before either is told, so each sees the other as connected.
            linkUp();
            end.linkUp();
        }

        @Override
        public boolean isConnected() {
            return up;
        }

        @Override
        public void close() {
            // Recorded at the call, but both ends go down only when the loop runs the queued task.
            closeCalled = true;
            loop.execute(() -> {
                up = other.up = false;
                linkDown();
                other.linkDown();
            });
        }

        @Override
        protected void write(ByteBuffer frame) {
            // Delivery is deferred to the loop, which keeps frames in the order they were sent.
            loop.execute(() -> other.receive(frame));
        }
    }

    /** Runs queued tasks on the test thread. */
    static class Loop implements Executor {
        private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

        @Override
        public void execute(Runnable task) {
            tasks.add(task);
        }

        void drain() {
            // Polls until the queue is empty, so tasks added by a running task run in the same
            // drain.
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        }
    }

    /** Notes each requested delay and runs the task at once. */
    static class FastTimer extends ScheduledThreadPoolExecutor {
        final List<Long> delays = new ArrayList<>();

        FastTimer() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
            // ScheduledThreadPoolExecutor.execute schedules with zero delay, so skipping zero
            // keeps the initial connect out of the list.
            if (delay > 0) delays.add(unit.toMillis(delay));
            // Every task runs at once on the single pool thread, whatever delay was asked for.
            return super.schedule(task, 0, unit);
        }
    }
}
