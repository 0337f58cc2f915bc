/*
 * An SSLSocketFactory that delegates all socket creation to the factory of a default TLS context
 * and then tries to enable TLS 1.0, 1.1 and 1.2 on each SSL socket it returns. Cipher suite
 * queries pass straight through. The createSocket overloads differ only in the arguments they
 * forward; protocol enabling is shared in enableTLSOnSocket.
 */
package com.dalrelor.bdi.helpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory internalSSLSocketFactory;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
    {
        final SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make init use the installed
        // defaults.
        context.init(null, null, null);
        internalSSLSocketFactory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException
    {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException
    {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException
    {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException
    {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException
    {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Starts with TLSv1, TLSv1.1, TLSv1.2; if the socket rejects TLSv1.2, the retry sets TLSv1 and
     * TLSv1.1. If even TLSv1 alone is rejected, the socket is returned with the protocols it
     * already had. Null and non-SSL sockets come back unchanged.
     */
    private Socket enableTLSOnSocket(final Socket socket)
    {
        if(socket != null && (socket instanceof SSLSocket))
        {
            final List<String> protocols = new ArrayList<String>();
            protocols.add("TLSv1");
            protocols.add("TLSv1.1");
            protocols.add("TLSv1.2");

            // Drop the newest protocol until the socket accepts the list
            while(true)
            {
                try
                {
                    ((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
                    return socket;
                }
                catch(final Exception ignored)
                {
                    // Each failure shrinks the list by one, so the loop ends after at most three
                    // attempts.
                    protocols.remove(protocols.size() - 1);

                    if(protocols.size() == 0)
                    {
                        return socket;
                    }
                }
            }
        }

        return socket;
    }
}
