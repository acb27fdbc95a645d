/*
 * Receives a transfer's bytes and either streams each piece to a partial listener or gathers them
 * into one buffer of the transfer's full length, which goes to the complete listener when progress
 * reaches the length.
 */
package app.transfer;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IncomingTransfer extends Transfer {

    /** Callback for when a (partial) ByteBuffer is received */
    public interface PartialDataListener {
        void onPartialData(IncomingTransfer transfer, ByteBuffer data);
    }

    /** Callback for when an entire ByteBuffer has been received */
    public interface CompleteDataListener {
        void onData(IncomingTransfer transfer, ByteBuffer data);
    }

    private PartialDataListener partialDataListener;

    private CompleteDataListener completeDataListener;

    private FixedBuffer accumulator;

    public IncomingTransfer(TransferHost host, int length, UUID uuid) {
        super(host, length, uuid);
    }

    void receiveData(ByteBuffer data) {
        // Read before delivery, since appending drains the buffer and would leave remaining at
        // zero.
        int dataLength = data.remaining();
        // A partial listener takes precedence; while it is set, nothing is accumulated.
        if (this.partialDataListener != null)
        {
            this.partialDataListener.onPartialData(this, data);
        }
        else if (this.completeDataListener != null)
        {
            // Allocated on the first data only and sized to the whole transfer; more data than
            // that makes FixedBuffer throw.
            if (accumulator == null) {
                accumulator = new FixedBuffer(this.getLength());
            }
            accumulator.append(data);
        }
        else
        {
            System.err.println("You need to set either onCompleteData or onPartialData on " +
                    "incoming transfers (affected instance: " + this);
        }
        this.addProgress(dataLength);
    }

    @Override
    void notifyFinished() {
        this.accumulator = null; // Remove all references to buffers for GC
        super.notifyFinished();
    }

    @Override
    void notifyComplete() {
        if (this.completeDataListener != null) {
            // Must run before super.notifyComplete, whose call into the notifyFinished override
            // clears the accumulator.
            this.completeDataListener.onData(this, this.accumulator.getBuffer());
        }
        super.notifyComplete();
    }

    public void setCompleteDataListener(CompleteDataListener listener) {
        this.completeDataListener = listener;
    }
}
