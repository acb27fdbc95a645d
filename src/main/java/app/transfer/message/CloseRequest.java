package app.transfer.message;

import app.connection.message.MessageType;

/** Tells the peers that the connection closes; each answers with a CloseAnnounce. */
public class CloseRequest extends Message {

    public CloseRequest() {
        // Goes out with the CLOSE_ANNOUNCE code, which each peer's session answers.
        super(MessageType.CLOSE_ANNOUNCE);
    }
}
