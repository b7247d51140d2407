package standin;

// Stand-in support (not part of any real service): starts the stand-in server once per JVM, in
// process, for tests and the example run, and makes this JVM's HTTPS clients trust it. Call
// StandIn.start() before anything opens a connection. The JVM must have been started with
// -Djdk.net.hosts.file=stubs/hosts, so the code's host names reach 127.0.0.1.

import java.io.File;
import java.net.BindException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class StandIn {
    private static final String STARTED = "standin.started";

    private StandIn() { }

    /**
     * Starts the server on 127.0.0.1:443 (port from -Dstandin.port) with the data folder
     * stubs/server/data (or -Dstandin.data), unless this JVM started it already: the flag is a
     * system property, so class loaders of their own (Robolectric's) see it too.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("jdk.net.hosts.file") == null) {
            throw new IllegalStateException("start the JVM with -Djdk.net.hosts.file=stubs/hosts");
        }
        Certificates certs = Certificates.make(new File("target/standin"), StandInServer.HOSTS.keySet());
        System.setProperty("javax.net.ssl.trustStore", certs.trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", Certificates.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext client = certs.clientContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        if (System.getProperty(STARTED) != null) return;
        int port = Integer.getInteger("standin.port", 443);
        File data = new File(System.getProperty("standin.data", "stubs/server/data"));
        try {
            new StandInServer(data).start(port, certs.serverContext());
            System.setProperty(STARTED, "127.0.0.1:" + port);
        } catch (BindException e) {
            // another JVM of this checkout (same data, same certificate) already serves the port;
            // the next start() tries again, in case that JVM has ended by then
            System.err.println("stand-in: 127.0.0.1:" + port + " is taken; using the stand-in already listening there");
        }
    }
}
