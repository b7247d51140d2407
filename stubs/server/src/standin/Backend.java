package standin;

// STAND-IN, not the company backend: care-service list, code and NPI resolution from small
// tables, and chunked upload transactions, on the paths of stubs/server/ENDPOINTS.md. Every call
// must carry the HMAC headers the SDK makes (Authorization.createHeaderInfo); the secret of each
// client id is in data/backend/clients.json. The server-side parsing of uploaded records is the
// company's and is not reproduced: the transaction-data answer says so.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Backend {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private static final class Tx {
        final String txid = Providers.newSecret().substring(0, 24);
        final String createdDate = java.time.Instant.now().toString();
        final String clientId;
        final TreeMap<Integer, String[]> chunks = new TreeMap<>(); // number -> {type, raw body}
        String state = "open";

        Tx(String clientId) { this.clientId = clientId; }
    }

    private final StandInServer server;
    private final Map<String, Tx> transactions = new ConcurrentHashMap<>();

    Backend(StandInServer server) { this.server = server; }

    void handle(StandInServer.Req req) throws Exception {
        // the first path segment is the stage of the base URL (/prod, /dev, /support)
        String path = req.path.replaceFirst("^/+[^/]+", "");
        String clientId = checkSignature(req, path);
        if (clientId == null) return;
        List<String> all = req.segments();
        List<String> seg = all.isEmpty() ? all : all.subList(1, all.size());
        String op = seg.isEmpty() ? "" : seg.get(0);
        if (op.equals("care-services") && req.method.equals("GET")) {
            req.send(200, server.read("backend/care-services.json"));
        } else if (op.equals("codings") && req.method.equals("POST")) {
            req.send(200, codings(Json.obj(Json.parse(req.bodyText()))));
        } else if (op.equals("transactions")) {
            transactions(req, seg, clientId);
        } else {
            req.send(404, error("no such endpoint: " + req.method + " " + path));
        }
    }

    /** The client id when the HMAC header is right, or null after answering 401. */
    private String checkSignature(StandInServer.Req req, String endpoint) throws Exception {
        String clientId = req.header("X-Client-Id");
        String date = req.header("X-Date");
        String authz = req.header("Authorization");
        Map<String, Object> clients = Json.obj(server.read("backend/clients.json"));
        String secret = clients == null || clientId == null ? null : Json.str(clients.get(clientId));
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        boolean dateOk = date != null && (date.equals(DAY.format(today)) || date.equals(DAY.format(today.minusDays(1)))
                || date.equals(DAY.format(today.plusDays(1))));
        if (secret == null || !dateOk || authz == null || !authz.startsWith("Hmac ")) {
            req.send(401, error("missing or unknown X-Client-Id, X-Date or Authorization"));
            return null;
        }
        String given = authz.substring(5).trim();
        for (String e : new String[]{endpoint, req.rawQuery == null ? endpoint : endpoint + "?" + req.rawQuery}) {
            if (given.equals(hmac(secret, clientId + ":" + req.method + ":" + e + ":" + date))) return clientId;
        }
        req.send(401, error("signature does not match"));
        return null;
    }

    static String hmac(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- code and NPI resolution ----

    private Map<String, Object> codings(Map<String, Object> request) throws IOException {
        Map<String, Object> table = Json.obj(server.read("backend/codes.json"));
        Map<String, Object> npiTable = Json.obj(server.read("backend/npi.json"));
        Map<String, Object> codesOut = new LinkedHashMap<>();
        Map<String, Object> codesIn = Json.obj(request.get("codes"));
        if (codesIn != null) {
            for (Map.Entry<String, Object> e : codesIn.entrySet()) {
                Map<String, Object> item = Json.obj(e.getValue());
                Map<String, Object> coding = pickCoding(item, table);
                if (coding == null) continue;
                String key = Json.str(coding.get("system")) + "|" + Json.str(coding.get("code"));
                Map<String, Object> known = Json.obj(table.get(key));
                Map<String, Object> decoded = new LinkedHashMap<>();
                if (known != null) decoded.putAll(known);
                decoded.putIfAbsent("text", coding.get("display"));
                decoded.putIfAbsent("shortText", decoded.get("text"));
                decoded.putIfAbsent("warnings", List.of());
                decoded.put("deduplicationKey", key);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("id", e.getKey());
                out.put("type", item.containsKey("type_hint") ? item.get("type_hint") : typeOf(item));
                out.put("coding", coding);
                if (item.containsKey("sequence")) out.put("sequence", item.get("sequence"));
                out.put("decodedObject", decoded);
                codesOut.put(e.getKey(), out);
            }
        }
        Map<String, Object> npis = new LinkedHashMap<>();
        Map<String, Object> resolved = new LinkedHashMap<>();
        List<Object> asked = new ArrayList<>();
        if (Json.arr(request.get("npis")) != null) asked.addAll(Json.arr(request.get("npis")));
        if (codesIn != null) {
            for (Object item : codesIn.values()) {
                List<Object> arr = Json.arr(Json.obj(item).get("npiArray"));
                if (arr != null) for (Object n : arr) asked.add(n instanceof Map ? Json.obj(n).get("npi") : n);
            }
        }
        for (Object n : asked) {
            Map<String, Object> row = npiTable == null ? null : Json.obj(npiTable.get(Json.str(n)));
            if (row != null) npis.put(Json.str(n), sdkProvider(row));
            if (row != null) resolved.put(Json.str(n), resolvedProvider(row));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("codes", codesOut);
        answer.put("npis", npis);
        answer.put("resolved_providers", resolved);
        return answer;
    }

    /** The health-object type of an item sent without a type_hint: by its resource type (as FhirR2Utils.applyType names them), else its own type. */
    private static Object typeOf(Map<String, Object> item) {
        switch (String.valueOf(item.get("resourceType"))) {
            case "Condition": return "condition";
            case "AllergyIntolerance": return "allergy";
            case "MedicationStatement": case "MedicationOrder": case "MedicationRequest": return "medication";
            case "Immunization": return "immunization";
            case "Observation": return "observation";
            case "Procedure": return "procedure";
            default: return item.get("type");
        }
    }

    /** The coding of a request item that the code table knows, else its first coding. */
    private static Map<String, Object> pickCoding(Map<String, Object> item, Map<String, Object> table) {
        List<Object> codings = new ArrayList<>();
        Object code = item.get("code");
        if (code instanceof Map) {
            List<Object> l = Json.arr(Json.obj(code).get("coding"));
            if (l != null) codings.addAll(l);
        } else if (code instanceof String) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("system", item.get("system"));
            c.put("code", code);
            c.put("display", item.get("display"));
            codings.add(c);
        }
        if (Json.arr(item.get("coding")) != null) codings.addAll(Json.arr(item.get("coding")));
        for (Object o : codings) {
            Map<String, Object> c = Json.obj(o);
            if (c != null && table.containsKey(Json.str(c.get("system")) + "|" + Json.str(c.get("code")))) return slim(c);
        }
        return codings.isEmpty() ? null : slim(Json.obj(codings.get(0)));
    }

    private static Map<String, Object> slim(Map<String, Object> c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", c.get("code"));
        m.put("system", c.get("system"));
        m.put("display", c.get("display"));
        return m;
    }

    /** One NPI row (NPPES names, as the app's /npi answer has them) in the SDK's shape (HpApi.buildNpis). */
    private static Map<String, Object> sdkProvider(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", row.get("NPI"));
        m.put("LegalProviderLastName", row.get("LegalProviderLastName"));
        m.put("LegalProviderFirstName", row.get("LegalProviderFirstName"));
        m.put("businessName", row.get("LegalBusinessName"));
        m.put("licenseNumber", row.get("ProviderLicenceNumber1"));
        m.put("legalCredential", row.get("LegalProviderCredential"));
        m.put("city", row.get("ProviderPracticeCity"));
        m.put("fax", row.get("ProviderBusinessFAX"));
        m.put("addressLine1", row.get("ProviderPracticeFirstLocationAddress"));
        m.put("addressLine2", row.get("ProviderPracticeSecondLocationAddress"));
        m.put("classification", row.get("classification"));
        m.put("phone", row.get("ProviderBusinessPhone"));
        m.put("state", row.get("ProviderPracticeState"));
        m.put("postalCode", row.get("ProviderPostCode"));
        m.put("taxonomyCode", row.get("TaxonomyCode"));
        m.put("enumerationType", row.get("EnumerationType"));
        m.values().removeIf(v -> v == null); // absent, not JSON null: clients test has(key) before getString
        return m;
    }

    /** One NPI row as the Epic and Humana ProviderFactory read a resolved provider (an organisation's name as its last name). */
    private static Map<String, Object> resolvedProvider(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", row.get("NPI"));
        m.put("type", "provider");
        m.put("lastName", row.get("LegalProviderLastName") != null ? row.get("LegalProviderLastName") : row.get("LegalBusinessName"));
        m.put("firstName", row.get("LegalProviderFirstName"));
        m.put("addressLine1", row.get("ProviderPracticeFirstLocationAddress"));
        m.put("addressLine2", row.get("ProviderPracticeSecondLocationAddress"));
        m.put("classification", row.get("classification"));
        m.put("legalCredential", row.get("LegalProviderCredential"));
        m.put("city", row.get("ProviderPracticeCity"));
        m.put("phone", row.get("ProviderBusinessPhone"));
        m.put("postalCode", row.get("ProviderPostCode"));
        m.put("state", row.get("ProviderPracticeState"));
        m.values().removeIf(v -> v == null);
        return m;
    }

    // ---- transactions ----

    private void transactions(StandInServer.Req req, List<String> seg, String clientId) throws IOException {
        if (seg.size() == 1 && req.method.equals("POST")) {
            Tx tx = new Tx(clientId);
            transactions.put(tx.txid, tx);
            req.send(200, json(tx));
            return;
        }
        Tx tx = seg.size() > 1 ? transactions.get(seg.get(1)) : null;
        if (tx == null || !tx.clientId.equals(clientId)) {
            req.send(404, error("no such transaction"));
            return;
        }
        String sub = seg.size() > 2 ? seg.get(2) : "";
        synchronized (tx) {
            if (sub.isEmpty() && req.method.equals("GET")) {
                req.send(200, json(tx));
            } else if (sub.equals("chunks") && seg.size() == 4 && req.method.equals("PUT")) {
                String type = req.query.get("chunk_type");
                int n;
                try { n = Integer.parseInt(seg.get(3)); } catch (NumberFormatException e) { n = 0; }
                if (!tx.state.equals("open")) { req.send(409, error("transaction is " + tx.state)); return; }
                if (n < 1 || type == null || type.isEmpty()) { req.send(400, error("chunk number >= 1 and chunk_type needed")); return; }
                String body = req.bodyText();
                try {
                    Json.parse(body);
                } catch (IllegalArgumentException e) {
                    req.send(400, error("chunk is not JSON: " + e.getMessage()));
                    return;
                }
                tx.chunks.put(n, new String[]{type, body});
                req.send(200, json(tx));
            } else if (sub.equals("end") && req.method.equals("POST")) {
                int count;
                try { count = Integer.parseInt(req.query.getOrDefault("count", "")); } catch (NumberFormatException e) { count = -1; }
                for (int k = 1; k <= count; k++) {
                    if (!tx.chunks.containsKey(k)) { req.send(409, error("chunk " + k + " of " + count + " missing")); return; }
                }
                if (count != tx.chunks.size()) { req.send(409, error("count " + count + " but " + tx.chunks.size() + " chunks received")); return; }
                tx.state = "complete";
                req.send(200, json(tx));
            } else if (sub.equals("data") && req.method.equals("GET")) {
                if (!tx.state.equals("complete")) { req.send(409, error("transaction is " + tx.state)); return; }
                req.send(200, healthData(tx));
            } else {
                req.send(404, error("no such endpoint: " + req.method + " " + req.path));
            }
        }
    }

    private static Map<String, Object> json(Tx tx) {
        List<Object> received = new ArrayList<>();
        tx.chunks.forEach((n, c) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("chunk_number", n);
            m.put("chunk_type", c[0]);
            received.add(m);
        });
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("txid", tx.txid);
        m.put("state", tx.state);
        m.put("createdDate", tx.createdDate);
        m.put("chunksReceived", received);
        return m;
    }

    /** HxHealthData with empty lists: the parsing of the chunks is the company's and is not done here. */
    private static Map<String, Object> healthData(Tx tx) {
        Map<String, Object> resources = new LinkedHashMap<>();
        for (String k : new String[]{"providers", "medications", "conditions", "immunizations", "allergies", "erVisits",
                "diagnosticTests", "imagingStudies", "hospitalAndRehab", "outpatientVisits", "deduplicatedMedications",
                "deduplicatedConditions", "procedures", "labData"}) {
            resources.put(k, List.of());
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("standIn", "stand-in backend: " + tx.chunks.size() + " chunks kept; the company's parsing of them is not reproduced");
        m.put("resources", resources);
        m.put("annotated", resources);
        m.put("selfEntered", Map.of());
        return m;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", message);
        m.put("trace", "standin");
        return m;
    }
}
