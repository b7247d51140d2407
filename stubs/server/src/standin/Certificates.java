package standin;

// Stand-in support (not part of any real service): makes, with keytool at run time, the
// self-signed certificate the stand-in server presents (one SAN entry for every host name it
// plays) and a truststore that holds it, for the clients' -Djavax.net.ssl.trustStore.

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Certificates {
    public static final String PASSWORD = "standin";

    public final File keyStore;
    public final File trustStore;

    private Certificates(File dir) {
        this.keyStore = new File(dir, "keystore.p12");
        this.trustStore = new File(dir, "truststore.p12");
    }

    /** Makes keystore and truststore in dir, unless ones for the same host names are there already. */
    public static synchronized Certificates make(File dir, Collection<String> hosts) throws IOException, InterruptedException {
        Certificates c = new Certificates(dir);
        StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
        for (String h : hosts) san.append(",dns:").append(h);
        File stamp = new File(dir, "san.txt");
        if (c.keyStore.isFile() && c.trustStore.isFile() && stamp.isFile()
                && new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8).equals(san.toString())) {
            return c;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File cert = new File(dir, "standin.crt");
        Files.deleteIfExists(c.keyStore.toPath());
        Files.deleteIfExists(c.trustStore.toPath());
        Files.deleteIfExists(cert.toPath());
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in server", "-ext", san.toString(),
                "-keystore", c.keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "standin", "-keystore", c.keyStore.getPath(), "-storepass", PASSWORD,
                "-rfc", "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(),
                "-keystore", c.trustStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        Files.write(stamp.toPath(), san.toString().getBytes(StandardCharsets.UTF_8));
        return c;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    /** TLS context of the server side: the key and certificate from the keystore. */
    public SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStore), PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** TLS context of the client side: trusts only the stand-in's certificate. */
    public SSLContext clientContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustStore));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    private static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }
}
