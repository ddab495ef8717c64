package com.bridarex.standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The setting that points the app at the stand-in: an https URL stream handler that sends every
 * https://HOST/PATH?QUERY to http://127.0.0.1:PORT/HOST/PATH?QUERY. Installed once per JVM; each
 * Robolectric sandbox (e.g. another graphics mode) loads this class anew, so the port is a system property.
 */
public final class HostNetwork {
    private static final String PORT = "bridarex.standin.port";

    private HostNetwork() {}

    public static synchronized void pointAt(StandInServer server) {
        if (System.getProperty(PORT) == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String file = "/" + url.getHost() + url.getFile();
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), file).openConnection();
                }
            } : null);
        }
        System.setProperty(PORT, String.valueOf(server.port()));
    }
}
