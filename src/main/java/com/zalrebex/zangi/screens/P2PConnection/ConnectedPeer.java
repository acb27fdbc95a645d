package com.zalrebex.zangi.screens.P2PConnection;

import app.connection.Endpoint;

/** A phone found for the chat transfer, with the number it announced. */
public class ConnectedPeer {

    /**
     * Both fields are fixed at construction. The number is kept as announced, without any check.
     */
    private final Endpoint endpoint;
    private final String number;

    public ConnectedPeer(Endpoint endpoint, String number) {
        this.endpoint = endpoint;
        this.number = number;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public String getNumber() {
        return number;
    }
}
