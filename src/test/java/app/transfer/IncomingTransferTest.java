/*
 * Checks that an IncomingTransfer made for 4 bytes rejects data that would overrun that length
 * with IllegalArgumentException, and leaves its state as it was.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.UUID;
import org.junit.Test;

public class IncomingTransferTest {

    /** Bytes beyond the announced length are refused before anything counts, kept or not. */
    @Test
    public void refusesBytesBeyondItsLength() {
        IncomingTransfer kept = new IncomingTransfer(null, 4, UUID.randomUUID());
        kept.setCompleteDataListener((t, data) -> fail("completed"));
        kept.receiveData(ByteBuffer.allocate(3));
        ByteBuffer extra = ByteBuffer.allocate(2);
        try {
            kept.receiveData(extra);
            fail("FixedBuffer took more than its capacity");
        } catch (IllegalArgumentException expected) {
            // 3 bytes already taken plus 2 more would make 5 of 4: the extra buffer is left unread
            // and progress stays at 3.
            assertEquals(2, extra.remaining());
            assertEquals(3, kept.getProgress());
        }

        IncomingTransfer dropped = new IncomingTransfer(null, 4, UUID.randomUUID());
        try {
            dropped.receiveData(ByteBuffer.allocate(5));
            fail("progress went past the length");
        } catch (IllegalArgumentException expected) {
            // 5 bytes sent into an empty transfer of 4 are refused whole, and none of them count.
            assertEquals(0, dropped.getProgress());
            assertFalse(dropped.isCompleted());
        }
    }
}
