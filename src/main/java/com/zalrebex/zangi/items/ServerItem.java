package com.zalrebex.zangi.items;

/**
 * A server the user can connect to from the servers list: its host name or address.
 */
public class ServerItem {
    /**
     * Null until setHost is called; it holds a host name or address.
     */
    private String host;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
