package com.bridarex.standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The setting that points the app at the stand-in: an https URL stream handler that sends every
 * https://HOST/PATH?QUERY to http://127.0.0.1:PORT/HOST/PATH?QUERY. Installed once per JVM.
 */
public final class HostNetwork {
    private static volatile int port;

    private HostNetwork() {}

    public static synchronized void pointAt(StandInServer server) {
        if (port == 0) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String file = "/" + url.getHost() + url.getFile();
                    return new URL("http", "127.0.0.1", port, file).openConnection();
                }
            } : null);
        }
        port = server.port();
    }
}
