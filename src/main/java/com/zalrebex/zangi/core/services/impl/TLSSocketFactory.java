/*
 * Wraps a TLS socket factory so that every socket it creates is limited to TLS protocol versions,
 * with TLSv1.1 and TLSv1.2 added to the enabled list. The constructor builds an SSLContext from
 * default providers and takes its socket factory as the delegate. Each createSocket overload calls
 * the delegate and then passes the new socket through enableTLSOnSocket. Cipher suite queries go
 * straight to the delegate unchanged.
 */
package com.zalrebex.zangi.core.services.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and SecureRandom make init use the installed
        // providers' defaults, so certificate checking is the platform's standard behaviour.
        context.init(null, null, null);
        HttpsURLConnection.getDefaultSSLSocketFactory();
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The no-argument form can return an unconnected socket; it still gets the protocol list
        // before it connects.
        return this.enableTLSOnSocket(this.delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return this.enableTLSOnSocket(this.delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return this.enableTLSOnSocket(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return this.enableTLSOnSocket(this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return this.enableTLSOnSocket(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return this.enableTLSOnSocket(this.delegate.createSocket(address, port, localAddress, localPort));
    }

    // Keeps only TLS protocols and makes sure TLSv1.1 and TLSv1.2 are enabled.
    private Socket enableTLSOnSocket(Socket socket) {
        // Non-SSL sockets and null pass through unchanged.
        if (socket != null && (socket instanceof SSLSocket)) {
            List<String> modifiedProtocolList = new ArrayList();

            SSLSocket sslSocket = (SSLSocket) socket;
            for (String protocol : sslSocket.getEnabledProtocols()) {
                // A case-insensitive substring test: "TLSv1" and "TLSv1.3" are kept, and "SSLv3"
                // is dropped.
                if (protocol.toUpperCase().contains("TLS")) {
                    modifiedProtocolList.add(protocol);
                }
            }

            // setEnabledProtocols throws IllegalArgumentException for a protocol the socket does
            // not support, so both added versions must be available on the platform.
            if (!modifiedProtocolList.contains("TLSv1.1")) {
                modifiedProtocolList.add("TLSv1.1");
            }

            if (!modifiedProtocolList.contains("TLSv1.2")) {
                modifiedProtocolList.add("TLSv1.2");
            }

            // Example: an enabled list of {SSLv3, TLSv1} becomes {TLSv1, TLSv1.1, TLSv1.2}, in
            // that order.
            String[] modifiedProtocolArray = new String[modifiedProtocolList.size()];
            modifiedProtocolArray = modifiedProtocolList.toArray(modifiedProtocolArray);
            sslSocket.setEnabledProtocols(modifiedProtocolArray);
        }

        return socket;
    }
}
