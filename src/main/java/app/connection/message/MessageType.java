package app.connection.message;

/** The type of a message on a channel; its ordinal is the 4-byte code that starts the message. */
public enum MessageType {
    /**
     * The wire code is the ordinal, so reordering or inserting a constant changes the codes.
     */
    CLOSE_REQUEST,
    CLOSE_ANNOUNCE,
    CLOSE_ACKNOWLEDGE,
    TRANSFER_START,
    DATA_CHUNK
}
