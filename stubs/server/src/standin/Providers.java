/*
 * Answers OAuth and FHIR requests for each provider folder. handle takes the provider from the
 * fixed name or the first path segment, loads its provider.json, and routes by the last segment.
 * authorize stores a Grant under a one-time code, token turns a code or a refresh token into an
 * access token, and bearer looks that token up on each userinfo and FHIR call. The three grant
 * maps are the only state shared between requests.
 */
package standin;

// STAND-IN, not a real provider: each provider's OAuth (authorize, token, user info) and FHIR
// read/search, from stubs/server/data/<provider>/provider.json and
// stubs/server/data/<provider>/<patient>/<Type>.json (a JSON array of resources, in the FHIR
// version that provider's client parses). A sign-in signs in the provider's one patient: there is
// no login page. Tokens are issued here, kept in memory and checked on every FHIR call.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Providers {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** What a code, access token or refresh token stands for. */
    private record Grant(String provider, String clientId, String patient, String scope, String redirectUri,
                         String challenge, String challengeMethod, long expiresAt) { }

    private final StandInServer server;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

    Providers(StandInServer server) { this.server = server; }

    void handle(StandInServer.Req req, String fixedProvider) throws Exception {
        List<String> seg = new ArrayList<>(req.segments());
        String provider = fixedProvider;
        if (provider.isEmpty()) {
            if (seg.isEmpty()) { req.send(404, outcome("not-found", "no provider named in the path")); return; }
            provider = seg.remove(0);
        }
        Map<String, Object> config = provider.matches("[a-z0-9-]+") ? Json.obj(server.read(provider + "/provider.json")) : null;
        if (config == null) { req.send(404, outcome("not-found", "unknown provider " + provider)); return; }
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        if (last.equals("authorize") || last.equals("authorization")) authorize(req, provider, config);
        else if (last.equals("token")) token(req, provider, config);
        else if (last.equals("userinfo")) userInfo(req, provider);
        else fhir(req, provider, config, seg);
    }

    // ---- OAuth ----

    private void authorize(StandInServer.Req req, String provider, Map<String, Object> config) throws IOException {
        Map<String, String> q = req.query;
        String clientId = q.get("client_id");
        String redirectUri = q.get("redirect_uri");
        if (clientId == null || !clients(config).containsKey(clientId)) {
            req.send(400, oauthError("invalid_client", "unknown client_id"));
            return;
        }
        if (redirectUri == null || redirectUri.isEmpty()) {
            req.send(400, oauthError("invalid_request", "redirect_uri missing"));
            return;
        }
        String state = q.get("state");
        String sep = redirectUri.contains("?") ? "&" : "?";
        String stateParam = state == null ? "" : "&state=" + StandInServer.encode(state);
        if (!"code".equals(q.get("response_type"))) {
            req.redirect(redirectUri + sep + "error=unsupported_response_type" + stateParam);
            return;
        }
        String code = newSecret();
        // Any non-empty redirect_uri is accepted here, while real OAuth servers check it against
        // the URIs registered for the client.
        codes.put(code, new Grant(provider, clientId, Json.str(config.get("patient")), q.getOrDefault("scope", ""),
                redirectUri, q.get("code_challenge"), q.getOrDefault("code_challenge_method", "plain"),
                java.time.Instant.now().toEpochMilli() + 10 * 60_000L));
        req.redirect(redirectUri + sep + "code=" + StandInServer.encode(code) + stateParam);
    }

    private void token(StandInServer.Req req, String provider, Map<String, Object> config) throws Exception {
        if (!req.method.equals("POST")) { req.send(405, oauthError("invalid_request", "POST only")); return; }
        // parameters as each client sends them: query string, form body or JSON body
        Map<String, String> p = new LinkedHashMap<>(req.query);
        String body = req.bodyText().trim();
        if (body.startsWith("{")) {
            Json.obj(Json.parse(body)).forEach((k, v) -> p.put(k, Json.str(v)));
        } else {
            p.putAll(StandInServer.parseForm(body));
        }
        // client authentication: Basic header, or client_id (+ client_secret) in the parameters
        String clientId = p.get("client_id");
        String secret = p.get("client_secret");
        String authz = req.header("Authorization");
        if (authz != null && authz.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getMimeDecoder().decode(authz.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            String basicId = colon < 0 ? pair : pair.substring(0, colon);
            if (clientId != null && !clientId.equals(basicId)) {
                req.send(400, oauthError("invalid_request", "client_id differs from the Basic credentials"));
                return;
            }
            clientId = basicId;
            secret = colon < 0 ? "" : pair.substring(colon + 1);
        }
        Map<String, Object> clients = clients(config);
        if (clientId == null || !clients.containsKey(clientId)) {
            req.send(401, oauthError("invalid_client", "unknown client"));
            return;
        }
        String registered = Json.str(clients.get(clientId));
        boolean secretGiven = secret != null && !secret.isEmpty();
        if (secretGiven && !secret.equals(registered)) {
            req.send(401, oauthError("invalid_client", "wrong client secret"));
            return;
        }
        String grantType = p.get("grant_type");
        Grant grant;
        if ("authorization_code".equals(grantType)) {
            grant = p.get("code") == null ? null : codes.remove(p.get("code"));
            if (grant == null || !grant.provider.equals(provider) || !grant.clientId.equals(clientId)
                    || grant.expiresAt < java.time.Instant.now().toEpochMilli()) {
                req.send(400, oauthError("invalid_grant", "unknown, used or expired code"));
                return;
            }
            String redirect = p.get("redirect_uri");
            // The OAuth 2.0 spec requires redirect_uri at the code exchange when the authorize
            // request had one, and requires the two values to be identical. This stub accepts a
            // missing redirect_uri and compares only after decoding and dropping the query.
            if (redirect != null && !sameRedirect(redirect, grant.redirectUri)) {
                req.send(400, oauthError("invalid_grant", "redirect_uri does not match the authorize request"));
                return;
            }
            if (grant.challenge != null && !pkceMatches(grant, p.get("code_verifier"))) {
                req.send(400, oauthError("invalid_grant", "code_verifier does not match code_challenge"));
                return;
            }
            // a client that shows no secret must be a public one or have proved itself with PKCE
            if (!secretGiven && !registered.isEmpty() && grant.challenge == null) {
                req.send(401, oauthError("invalid_client", "client authentication required"));
                return;
            }
        } else if ("refresh_token".equals(grantType)) {
            // A scope parameter on the refresh request is ignored, and the original scope is
            // always returned, whereas OAuth 2.0 lets the client ask for a narrower one.
            grant = p.get("refresh_token") == null ? null : refreshTokens.get(p.get("refresh_token"));
            if (grant == null || !grant.provider.equals(provider) || !grant.clientId.equals(clientId)) {
                req.send(400, oauthError("invalid_grant", "unknown refresh_token"));
                return;
            }
            if (!secretGiven && !registered.isEmpty()) {
                req.send(401, oauthError("invalid_client", "client authentication required"));
                return;
            }
        } else {
            req.send(400, oauthError("unsupported_grant_type", "grant_type " + grantType + " is not supported"));
            return;
        }
        long seconds = config.get("tokenSeconds") instanceof Number n ? n.longValue() : 3600;
        // JWT-shaped (header.payload.signature) with the patient in the payload, which some clients read
        String access = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"patient\":\"" + grant.patient + "\"}").getBytes(StandardCharsets.UTF_8)) + "." + newSecret();
        accessTokens.put(access, new Grant(provider, clientId, grant.patient, grant.scope, null, null, null,
                java.time.Instant.now().toEpochMilli() + seconds * 1000));
        String refresh = "refresh_token".equals(grantType) ? p.get("refresh_token") : newSecret();
        refreshTokens.put(refresh, new Grant(provider, clientId, grant.patient, grant.scope, null, null, null, Long.MAX_VALUE));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", access);
        answer.put("token_type", "Bearer");
        answer.put("expires_in", seconds);
        answer.put("refresh_token", refresh);
        answer.put("scope", grant.scope);
        answer.put("patient", grant.patient);
        // a client that provider.json lists in "refuseCode" has its code exchange answered 401, with
        // only the refresh token (which works) in the message of an error body
        List<Object> refused = Json.arr(config.get("refuseCode"));
        if ("authorization_code".equals(grantType) && refused != null && refused.contains(clientId)) {
            req.send(401, Map.of("message", Json.write(Map.of("refresh_token", refresh)), "trace", "standin"));
            return;
        }
        req.send(200, answer);
    }

    private static boolean sameRedirect(String given, String registered) {
        return plainRedirect(given).equals(plainRedirect(registered));
    }

    /** The redirect URI decoded until stable and without its query (VA sends it encoded twice). */
    private static String plainRedirect(String uri) {
        String u = uri;
        for (int k = 0; k < 3; k++) u = StandInServer.decode(u);
        int q = u.indexOf('?');
        return q < 0 ? u : u.substring(0, q);
    }

    private static boolean pkceMatches(Grant grant, String verifier) throws Exception {
        if (verifier == null) return false;
        if ("S256".equals(grant.challengeMethod)) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).equals(grant.challenge);
        }
        return verifier.equals(grant.challenge);
    }

    /** The grant of the request's Bearer token, or null after answering 401. */
    private Grant bearer(StandInServer.Req req, String provider) throws IOException {
        String authz = req.header("Authorization");
        Grant g = null;
        if (authz != null && authz.regionMatches(true, 0, "Bearer ", 0, 7)) {
            g = accessTokens.get(authz.substring(7).trim());
        }
        if (g == null || !g.provider.equals(provider) || g.expiresAt < java.time.Instant.now().toEpochMilli()) {
            req.ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            req.send(401, outcome("login", "invalid or expired access token"));
            return null;
        }
        return g;
    }

    private void userInfo(StandInServer.Req req, String provider) throws IOException {
        Grant g = bearer(req, provider);
        if (g == null) return;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("sub", g.patient);
        answer.put("patient", g.patient);
        List<Object> patients = Json.arr(server.read(provider + "/" + g.patient + "/Patient.json"));
        if (patients != null && !patients.isEmpty()) {
            List<Object> names = Json.arr(Json.obj(patients.get(0)).get("name"));
            if (names != null && !names.isEmpty()) {
                Map<String, Object> name = Json.obj(names.get(0));
                Object family = name.get("family");
                answer.put("family_name", family instanceof List<?> l ? (l.isEmpty() ? null : l.get(0)) : family);
                List<Object> given = Json.arr(name.get("given"));
                answer.put("given_name", given == null || given.isEmpty() ? null : given.get(0));
                answer.put("name", (answer.get("given_name") + " " + answer.get("family_name")).trim());
            }
        }
        req.send(200, answer);
    }

    // ---- FHIR ----

    private void fhir(StandInServer.Req req, String provider, Map<String, Object> config, List<String> seg) throws Exception {
        int k = 0;
        while (k < seg.size() && !seg.get(k).matches("[A-Z][a-z][A-Za-z]*")) k++;
        if (k == seg.size()) { req.send(404, outcome("not-found", "no resource type in " + req.path)); return; }
        if (!req.method.equals("GET")) { req.send(405, outcome("not-supported", "read and search only")); return; }
        // The token's scope is never compared with the resource type, unlike SMART on FHIR
        // servers, which refuse types outside the granted scopes.
        Grant g = bearer(req, provider);
        if (g == null) return;
        String type = seg.get(k);
        String id = k + 1 < seg.size() ? seg.get(k + 1) : null;
        String asked = firstOf(req.query, "patient", "patient_id", "beneficiary");
        if (asked != null && !asked.isEmpty() && !asked.equals(g.patient)) {
            req.send(403, outcome("forbidden", "token not granted access to patient " + asked));
            return;
        }
        List<Object> all = Json.arr(server.read(provider + "/" + g.patient + "/" + type + ".json"));
        if (all == null) all = new ArrayList<>();
        if (id != null) {
            for (Object r : all) {
                if (id.equals(Json.str(Json.obj(r).get("id")))) { req.send(200, r); return; }
            }
            req.send(404, outcome("not-found", type + "/" + id + " not found"));
            return;
        }
        List<Object> hits = new ArrayList<>();
        String category = req.query.get("category");
        for (Object r : all) {
            if (category == null || hasCode(Json.obj(r).get("category"), category)) hits.add(r);
        }
        // page size: as asked, at most the provider's maxCount (servers cap the page size)
        int max = config.get("maxCount") instanceof Number n ? n.intValue() : 10;
        int count = max;
        if (req.query.containsKey("_count")) count = Math.max(1, Math.min(max, Integer.parseInt(req.query.get("_count"))));
        String offsetKey = req.query.containsKey("page") ? "page"
                : req.query.containsKey("startIndex") ? "startIndex" : "start_index";
        int offset = 0;
        if (req.query.containsKey(offsetKey)) {
            int v = Integer.parseInt(req.query.get(offsetKey));
            offset = offsetKey.equals("page") ? Math.max(0, v - 1) * count : v;
        }
        String base = "https://" + req.host + req.path;
        List<Object> links = new ArrayList<>();
        links.add(link("self", base + (req.rawQuery == null ? "" : "?" + req.rawQuery)));
        if (offset + count < hits.size()) {
            Map<String, String> next = new LinkedHashMap<>(req.query);
            next.put("_count", String.valueOf(count));
            next.put(offsetKey, String.valueOf(offsetKey.equals("page") ? offset / count + 2 : offset + count));
            StringBuilder url = new StringBuilder(base);
            char sep = '?';
            for (Map.Entry<String, String> e : next.entrySet()) {
                url.append(sep).append(StandInServer.encode(e.getKey())).append('=').append(StandInServer.encode(e.getValue()));
                sep = '&';
            }
            links.add(link("next", url.toString()));
        }
        int at = req.path.indexOf("/" + type);
        String fullBase = "https://" + req.host + (at < 0 ? "" : req.path.substring(0, at).replaceAll("/+$", ""));
        List<Object> entries = new ArrayList<>();
        for (Object r : hits.subList(Math.min(offset, hits.size()), Math.min(offset + count, hits.size()))) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("fullUrl", fullBase + "/" + type + "/" + Json.str(Json.obj(r).get("id")));
            e.put("resource", r);
            entries.add(e);
        }
        Map<String, Object> bundle = new LinkedHashMap<>();
        bundle.put("resourceType", "Bundle");
        bundle.put("id", newSecret().substring(0, 16));
        bundle.put("type", "searchset");
        bundle.put("total", hits.size());
        bundle.put("link", links);
        bundle.put("entry", entries);
        req.send(200, bundle);
    }

    /** True when a CodeableConcept (or a list of them) has the code or the text given. */
    private static boolean hasCode(Object concept, String code) {
        if (concept instanceof List<?> l) {
            for (Object c : l) if (hasCode(c, code)) return true;
            return false;
        }
        Map<String, Object> c = Json.obj(concept);
        if (c == null) return false;
        // A plain token search in FHIR matches codes only, and matching on text needs the :text
        // modifier. This stub also accepts a case-insensitive text match, and it compares codes
        // without any system.
        if (code.equalsIgnoreCase(Json.str(c.get("text")))) return true;
        List<Object> codings = Json.arr(c.get("coding"));
        if (codings != null) {
            for (Object o : codings) if (code.equals(Json.str(Json.obj(o).get("code")))) return true;
        }
        return false;
    }

    private static String firstOf(Map<String, String> q, String... keys) {
        for (String k : keys) if (q.containsKey(k)) return q.get(k);
        return null;
    }

    private static Map<String, Object> link(String relation, String url) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("relation", relation);
        m.put("url", url);
        return m;
    }

    private static Map<String, Object> clients(Map<String, Object> config) {
        Map<String, Object> c = Json.obj(config.get("clients"));
        return c == null ? Map.of() : c;
    }

    static Map<String, Object> outcome(String code, String text) {
        Map<String, Object> issue = new LinkedHashMap<>();
        issue.put("severity", "error");
        issue.put("code", code);
        issue.put("details", Map.of("text", text));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("resourceType", "OperationOutcome");
        m.put("issue", List.of(issue));
        return m;
    }

    private static Map<String, Object> oauthError(String error, String description) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", error);
        m.put("error_description", description);
        return m;
    }

    static String newSecret() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
