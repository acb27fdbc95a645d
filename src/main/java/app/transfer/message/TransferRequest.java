package app.transfer.message;

import app.connection.message.MessageType;

/** Asks the peer that set up the connection to close it. */
public class TransferRequest extends Message {

    public TransferRequest() {
        // Goes out with the CLOSE_REQUEST code; the initiator answers by starting the close.
        super(MessageType.CLOSE_REQUEST);
    }
}
