package standin;

// STAND-IN, not the real services: the app's drug, condition, CVX, NPI, status and alert services
// (host of BuildConfig.IBBAPI_BASE_URL) and MedlinePlus Connect (/service), answered from the
// small tables in stubs/server/data/app and stubs/server/data/medlineplus.json.

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AppServices {
    private final StandInServer server;
    private static final Map<String, String> LOOKUP_NAMES = Map.of("icd10", "icd-10-cm", "icd9", "icd-9-cm");

    AppServices(StandInServer server) { this.server = server; }

    void handle(StandInServer.Req req) throws IOException {
        String route = req.method + " " + String.join("/", req.segments());
        Map<String, Object> drugTable = Json.obj(server.read("app/drugs.json"));
        switch (route) {
            case "POST drugs/lookup" -> {
                List<Object> found = new ArrayList<>();
                for (Object o : list(req)) {
                    Map<String, Object> ask = Json.obj(o);
                    Map<String, Object> hit = findDrug(Json.arr(drugTable.get("drugs")), Json.str(ask.get("standard")), Json.str(ask.get("code")));
                    Map<String, Object> drug = new LinkedHashMap<>();
                    if (hit != null) drug.putAll(hit);
                    else {
                        drug.put("standard", ask.get("standard"));
                        drug.put("code", ask.get("code"));
                        drug.put("name", ask.get("name"));
                        drug.put("found", false);
                    }
                    drug.put("hash", ask.get("hash"));
                    found.add(drug);
                }
                req.send(200, found);
            }
            case "GET drugs/search" -> {
                // a search answers the service's own (hx) record of each drug: the app reads a result as an HxDrug and keeps it by that standard
                List<Object> found = new ArrayList<>();
                for (Object o : search(Json.arr(drugTable.get("drugs")), req.query.get("q"), "us_drug_name", "name")) {
                    Map<String, Object> hx = asHx(Json.obj(o));
                    if (hx != null) found.add(hx);
                }
                req.send(200, found);
            }
            case "POST drugs/interactions" -> {
                // the asked drugs ({hash, code, standard}) that the table's interactions join, each with the other's hash
                List<Object> asked = list(req);
                List<Object> found = new ArrayList<>();
                for (Object pair : Json.arr(drugTable.get("interactions"))) {
                    List<Object> codes = Json.arr(Json.obj(pair).get("rxnorm_codes"));
                    for (Object a : asked) {
                        for (Object b : asked) {
                            if (a != b && codes.contains(rxnorm(drugTable, a)) && codes.contains(rxnorm(drugTable, b))
                                    && !rxnorm(drugTable, a).equals(rxnorm(drugTable, b))) {
                                found.add(Map.of("hash", Json.obj(a).get("hash"), "with", Json.obj(b).get("hash"),
                                        "description", Json.obj(pair).get("description")));
                            }
                        }
                    }
                }
                req.send(200, found);
            }
            case "GET drugs/metadata" -> req.send(200, Map.of("last_updated", drugTable.get("last_updated")));
            case "GET drugs/updates" -> req.send(200, since(Json.arr(drugTable.get("drugs")), req.query.get("since")));
            case "GET immunizations" -> req.send(200, server.read("app/cvx.json"));
            case "POST conditions/lookup" -> {
                List<Object> table = Json.arr(server.read("app/conditions.json"));
                List<Object> found = new ArrayList<>();
                for (Object ask : list(req)) {
                    // each asked entry is a ConditionsProcedures; it is matched by its code
                    Object code = ask instanceof Map ? Json.obj(ask).get("code") : ask;
                    Map<String, Object> hit = find(table, null, Json.str(code));
                    if (hit == null) {
                        hit = new LinkedHashMap<>();
                        hit.put("code", code);
                        hit.put("found", false);
                    } else if (LOOKUP_NAMES.containsKey(Json.str(hit.get("standard")))) {
                        // the look-up names ICD systems as the app's requests do (icd-10-cm, icd-9-cm); others keep the row's standard
                        hit = new LinkedHashMap<>(hit);
                        hit.put("standard", LOOKUP_NAMES.get(Json.str(hit.get("standard"))));
                    }
                    found.add(hit);
                }
                req.send(200, found);
            }
            case "GET conditions/search" -> req.send(200, search(Json.arr(server.read("app/conditions.json")), req.query.get("q"), "display_name", "display_short_name"));
            case "GET conditions/updates" -> req.send(200, since(Json.arr(server.read("app/conditions.json")), req.query.get("since")));
            case "POST npi" -> {
                Map<String, Object> table = Json.obj(server.read("backend/npi.json"));
                // the body is an NpiRequest {"NPI_ARRAY": [...]}; the answer is a list of NpiProvider rows
                Map<String, Object> body = Json.obj(Json.parse(req.bodyText()));
                List<Object> asked = body == null ? null : Json.arr(body.get("NPI_ARRAY"));
                List<Object> found = new ArrayList<>();
                for (Object npi : asked == null ? List.of() : asked) {
                    if (table.containsKey(Json.str(npi))) found.add(table.get(Json.str(npi)));
                }
                req.send(200, found);
            }
            case "GET status" -> req.send(200, server.read("app/status.json"));
            case "GET alerts" -> req.send(200, server.read("app/alerts.json"));
            default -> req.send(404, Map.of("message", "no such endpoint: " + route));
        }
    }

    private static List<Object> list(StandInServer.Req req) {
        List<Object> l = Json.arr(Json.parse(req.bodyText()));
        return l == null ? List.of() : l;
    }

    private static Map<String, Object> find(List<Object> table, String standard, String code) {
        for (Object o : table) {
            Map<String, Object> row = Json.obj(o);
            if (code != null && code.equals(Json.str(row.get("code")))
                    && (standard == null || standard.equals(Json.str(row.get("standard"))))) return row;
        }
        return null;
    }

    /** The drug's hx record: the row under standard hx with its hx code, or null when it has none. */
    private static Map<String, Object> asHx(Map<String, Object> row) {
        if (row.get("hx_drug_code") == null) return null;
        Map<String, Object> hx = new LinkedHashMap<>(row);
        hx.put("standard", "hx");
        hx.put("code", row.get("hx_drug_code"));
        return hx;
    }

    /** The drug row by standard and code; a drug asked by its hx code is answered as its hx record. */
    private static Map<String, Object> findDrug(List<Object> table, String standard, String code) {
        for (Object o : table) {
            Map<String, Object> hx = asHx(Json.obj(o));
            if ("hx".equals(standard) && hx != null && hx.get("code").equals(code)) return hx;
        }
        return find(table, standard, code);
    }

    /** The RxNorm code of the table's row for an asked drug ({code, standard}); "" when the table lacks it. */
    private static String rxnorm(Map<String, Object> drugTable, Object asked) {
        Map<String, Object> row = findDrug(Json.arr(drugTable.get("drugs")), Json.str(Json.obj(asked).get("standard")), Json.str(Json.obj(asked).get("code")));
        String code = row == null ? null : Json.str(row.get("rxnorm_code"));
        return code == null ? "" : code;
    }

    private static List<Object> search(List<Object> table, String q, String... fields) {
        List<Object> hits = new ArrayList<>();
        if (q == null || q.isBlank()) return hits;
        String needle = q.toLowerCase(Locale.ROOT).trim();
        for (Object o : table) {
            for (String f : fields) {
                String v = Json.str(Json.obj(o).get(f));
                if (v != null && v.toLowerCase(Locale.ROOT).contains(needle)) { hits.add(o); break; }
            }
        }
        return hits;
    }

    /** Rows whose last_updated (ISO date) is later than since; all rows when since is absent. */
    private static List<Object> since(List<Object> table, String since) {
        List<Object> hits = new ArrayList<>();
        for (Object o : table) {
            String updated = Json.str(Json.obj(o).get("last_updated"));
            if (since == null || since.isEmpty() || (updated != null && updated.compareTo(since) > 0)) hits.add(o);
        }
        return hits;
    }

    /** MedlinePlus Connect: entries by code (v.c, with v.cs when given) or by title in v.dn. */
    void medline(StandInServer.Req req) throws IOException {
        if (!req.segments().equals(List.of("service"))) {
            req.send(404, Map.of("message", "MedlinePlus Connect stand-in serves /service only"));
            return;
        }
        String cs = req.query.get("mainSearchCriteria.v.cs");
        String code = req.query.get("mainSearchCriteria.v.c");
        String dn = req.query.getOrDefault("mainSearchCriteria.v.dn", "").toLowerCase(Locale.ROOT);
        // This stub ignores the language asked in informationRecipient.languageCode.c, so a
        // Spanish request gets the same rows. MedlinePlus Connect answers it in Spanish.
        List<Object> entries = new ArrayList<>();
        for (Object o : Json.arr(server.read("medlineplus.json"))) {
            Map<String, Object> row = Json.obj(o);
            String title = Json.str(row.get("title"));
            // MedlinePlus Connect requires the code system in v.cs for a code search. This stub
            // matches on v.c alone when v.cs is absent.
            boolean byCode = code != null && code.equals(Json.str(row.get("code")))
                    && (cs == null || cs.equals(Json.str(row.get("cs"))));
            boolean byName = !dn.isEmpty() && dn.contains(title.toLowerCase(Locale.ROOT));
            if (!byCode && !byName) continue;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("title", Map.of("_value", title, "type", "text"));
            entry.put("link", List.of(Map.of("href", row.get("url"), "rel", "alternate")));
            entry.put("summary", Map.of("_value", Json.str(row.get("summary")), "type", "html"));
            entries.add(entry);
        }
        Map<String, Object> feed = new LinkedHashMap<>();
        feed.put("title", Map.of("_value", "MedlinePlus Connect (stand-in)", "type", "text"));
        feed.put("entry", entries);
        // MedlinePlus Connect answers XML unless knowledgeResponseType=application/json is given.
        // This stub ignores that parameter and always answers JSON.
        req.send(200, Map.of("feed", feed));
    }
}
