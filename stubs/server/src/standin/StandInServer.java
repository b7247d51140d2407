package standin;

// STAND-IN, not a real service. One small HTTPS server (JDK only) that plays every outside server
// the app and its SDK call: the company backend, the app services, MedlinePlus Connect and each
// provider's OAuth and FHIR endpoints. It serves what its data folder holds (stubs/server/data).
// Routing is by the Host header, then the path; the contract is stubs/server/ENDPOINTS.md.
//
// Run alone: java -cp <classes> standin.StandInServer <dataDir> [port]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** Every host name the code calls, and what plays it. stubs/hosts maps the same names. */
    static final Map<String, String> HOSTS = new LinkedHashMap<>();
    static {
        HOSTS.put("backend-prod.example", "backend");
        HOSTS.put("backend-dev.example", "backend");
        HOSTS.put("support-api.example", "backend");
        HOSTS.put("mobile-api.example", "app");
        HOSTS.put("connect.medlineplus.gov", "medline");
        HOSTS.put("fhir.provider.example", "provider:");
        HOSTS.put("api.bluebutton.cms.gov", "provider:medicare");
        HOSTS.put("api.va.gov", "provider:va");
        HOSTS.put("fhir-proxy.example", "provider:va");
        HOSTS.put("sandbox.fhir.flex.optum.com", "provider:unitedhealthcare");
        HOSTS.put("epicproxy-pub.et0502.epichosted.com", "provider:epic");
        // named by the code but only opened in a browser or web view: answered 404 here
        for (String h : new String[]{"app-api.example", "notify.records-app.example", "info.records-app.example",
                "medlineplus.gov", "www.tricareonline.com", "www.myhealth.va.gov", "myaccess.dmdc.osd.mil",
                "www.dmdc.osd.mil", "www.1010ez.med.va.gov", "app.relayhealth.com", "media.example",
                "portal-scripts.example", "support.google.com"}) {
            HOSTS.put(h, "none");
        }
    }

    private final File dataDir;
    private final Backend backend;
    private final AppServices app;
    private final Providers providers;
    private HttpsServer server;

    public StandInServer(File dataDir) {
        this.dataDir = dataDir;
        this.backend = new Backend(this);
        this.app = new AppServices(this);
        this.providers = new Providers(this);
    }

    /** Starts listening on 127.0.0.1:port with the given TLS context. */
    public void start(int port, SSLContext tls) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req req = new Req(ex);
            // A host that HOSTS lacks is treated as a "none" host and gets a 404 with a JSON
            // message, not a refused connection.
            String role = HOSTS.getOrDefault(req.host, "none");
            if (role.equals("backend")) backend.handle(req);
            else if (role.equals("app")) app.handle(req);
            else if (role.equals("medline")) app.medline(req);
            else if (role.startsWith("provider:")) providers.handle(req, role.substring("provider:".length()));
            else req.send(404, Map.of("message", "stand-in: nothing is served on " + req.host));
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from a role handler becomes a 500 whose JSON body carries the
            // exception text.
            byte[] b = Json.write(Map.of("message", "stand-in error: " + e, "trace", "standin")).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } finally {
            ex.close();
        }
    }

    // ---- data folder ----

    File file(String relative) { return new File(dataDir, relative); }

    /** Parsed JSON of a data file, or null when the file does not exist. */
    Object read(String relative) throws IOException {
        File f = file(relative);
        if (!f.isFile()) return null;
        return Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    // ---- one request ----

    static final class Req {
        final HttpExchange ex;
        final String host;
        final String method;
        final String path;
        final String rawQuery;
        final Map<String, String> query;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String h = ex.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase(Locale.ROOT);
            this.host = h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            this.path = ex.getRequestURI().getRawPath();
            this.rawQuery = ex.getRequestURI().getRawQuery();
            this.query = parseForm(rawQuery);
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                this.body = out.toByteArray();
            }
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        String bodyText() { return new String(body, StandardCharsets.UTF_8); }

        /** Path segments, empty ones dropped ("//Condition" and "/Condition" are the same). */
        List<String> segments() {
            return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).map(StandInServer::decode).toList();
        }

        void send(int code, Object json) throws IOException {
            byte[] b = Json.write(json).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        }

        void redirect(String location) throws IOException {
            ex.getResponseHeaders().set("Location", location);
            ex.sendResponseHeaders(302, -1);
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            if (eq < 0) m.put(decode(pair), "");
            else m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A malformed percent escape leaves the text as it came, so the request goes on
            // instead of failing.
            return s;
        }
    }

    static String encode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    // ---- standalone start ----

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -cp <classes> standin.StandInServer <dataDir> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        File dir = new File("target/standin");
        Certificates certs = Certificates.make(dir, HOSTS.keySet());
        StandInServer s = new StandInServer(new File(args[0]));
        s.start(port, certs.serverContext());
        System.out.println("stand-in listening on 127.0.0.1:" + port + " with data " + new File(args[0]).getAbsolutePath());
        System.out.println("clients: -Djavax.net.ssl.trustStore=" + certs.trustStore.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + Certificates.PASSWORD
                + " -Djdk.net.hosts.file=stubs/hosts");
        Thread.currentThread().join();
    }
}
