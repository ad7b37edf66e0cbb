// Elasticsearch stand-in (the log queries, in memory) on 127.0.0.1:9200.
package com.lannetra.hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.BasicAuthenticator;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Elasticsearch stand-in for the log queries of ElasticsearchUtils (high-level REST client 7.17): keeps
 * indices and documents in memory. Answers GET/HEAD / (info, ping), HEAD/PUT /{index}, PUT/POST
 * /{index}/_doc[/{id}] (how logs get in) and /_search, /{indices}/_search with bool must/filter/should/
 * must_not, term, terms, wildcard, range, match_all, exists queries, sort, search_after, size and _source
 * includes. A ".keyword" suffix reads the plain field; dotted names read nested objects. As a secured cluster,
 * it answers 401 to every request without the basic authentication of its one user.
 * Usage: EsHost [port, default 9200] [user, default elastic] [password, default changeme].
 */
public final class EsHost {
    private static final Map<String, Map<String, ObjectNode>> INDICES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Http.Router r = new Http.Router()
                .on("GET", "/", q -> es(info()))
                .on("HEAD", "/{}", q -> es(Http.Res.text(INDICES.containsKey(q.p(0)) ? 200 : 404, null, "")))
                .on("GET", "/{}", q -> es(INDICES.containsKey(q.p(0)) ? Http.obj().set(q.p(0), Http.obj()) : missing(q.p(0))))
                .on("PUT", "/{}", q -> es(create(q.p(0))))
                .on("POST", "/{}/_doc", q -> es(index(q.p(0), UUID.randomUUID().toString(), q)))
                .on("PUT", "/{}/_doc/{}", q -> es(index(q.p(0), q.p(1), q)))
                .on("POST", "/{}/_doc/{}", q -> es(index(q.p(0), q.p(1), q)))
                .on("GET", "/_search", q -> es(search(null, q.json())))
                .on("POST", "/_search", q -> es(search(null, q.json())))
                .on("GET", "/{}/_search", q -> es(search(q.p(0), q.json())))
                .on("POST", "/{}/_search", q -> es(search(q.p(0), q.json())));
        String user = args.length > 1 ? args[1] : "elastic";
        String password = args.length > 2 ? args[2] : "changeme";
        Http.serve(Http.port(args, 9200), r, new BasicAuthenticator("security") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return user.equals(u) && password.equals(p);
            }
        });
    }

    /** Every answer carries the product header the 7.14+ client checks. */
    private static Http.Res es(Object o) throws Exception {
        Http.Res res = o instanceof Http.Res ? (Http.Res) o : Http.Res.json(200, o);
        return res.header("X-Elastic-Product", "Elasticsearch");
    }

    private static ObjectNode info() {
        ObjectNode v = Http.obj().put("number", "7.17.15").put("build_flavor", "default").put("build_type", "tar").put("build_hash", "stand-in")
                .put("build_date", "2023-11-10T22:03:46.987399016Z").put("build_snapshot", false)
                .put("lucene_version", "8.11.1").put("minimum_wire_compatibility_version", "6.8.0")
                .put("minimum_index_compatibility_version", "6.0.0-beta1");
        ObjectNode o = Http.obj().put("name", "stand-in").put("cluster_name", "stand-in").put("cluster_uuid", "stand-in");
        o.set("version", v);
        return o.put("tagline", "You Know, for Search");
    }

    private static Http.Res missing(String index) throws Exception {
        ObjectNode err = Http.obj().put("type", "index_not_found_exception").put("reason", "no such index [" + index + "]").put("index", index);
        ObjectNode o = Http.obj().put("status", 404);
        o.set("error", err);
        return Http.Res.json(404, o);
    }

    private static Object create(String index) throws Exception {
        if (INDICES.putIfAbsent(index, new ConcurrentHashMap<>()) != null) {
            ObjectNode err = Http.obj().put("type", "resource_already_exists_exception").put("reason", "index [" + index + "] already exists");
            return Http.Res.json(400, Http.obj().put("status", 400).set("error", err));
        }
        return Http.obj().put("acknowledged", true).put("shards_acknowledged", true).put("index", index);
    }

    private static Object index(String index, String id, Http.Req q) throws Exception {
        Map<String, ObjectNode> docs = INDICES.computeIfAbsent(index, k -> new ConcurrentHashMap<>());
        boolean created = docs.put(id, (ObjectNode) q.json()) == null;
        ObjectNode o = Http.obj().put("_index", index).put("_type", "_doc").put("_id", id).put("_version", 1)
                .put("result", created ? "created" : "updated").put("_seq_no", docs.size()).put("_primary_term", 1);
        return Http.Res.json(created ? 201 : 200, o);
    }

    private static Object search(String indices, JsonNode body) throws Exception {
        List<Object[]> hits = new ArrayList<>();
        for (String index : indices == null ? INDICES.keySet() : List.of(indices.split(","))) {
            if (!INDICES.containsKey(index)) {
                return missing(index);
            }
            INDICES.get(index).forEach((id, doc) -> {
                if (matches(body.path("query"), doc)) {
                    hits.add(new Object[]{index, id, doc});
                }
            });
        }
        List<String> sortFields = new ArrayList<>();
        Comparator<Object[]> order = null;
        for (JsonNode s : body.path("sort")) {
            String field = s.isTextual() ? s.asText() : s.fieldNames().next();
            boolean desc = "desc".equals(s.path(field).path("order").asText());
            sortFields.add(field);
            Comparator<Object[]> c = (a, b) -> compare(value((JsonNode) a[2], field), value((JsonNode) b[2], field));
            c = desc ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            hits.sort(order);
        }
        int total = hits.size();
        List<Object[]> page = new ArrayList<>(hits);
        JsonNode after = body.path("search_after");
        if (after.isArray() && after.size() > 0 && !sortFields.isEmpty()) {
            boolean desc = "desc".equals(body.path("sort").path(0).path(sortFields.get(0)).path("order").asText());
            page.removeIf(h -> {
                int c = compare(value((JsonNode) h[2], sortFields.get(0)), after.get(0));
                return desc ? c >= 0 : c <= 0;
            });
        }
        int from = body.path("from").asInt(0);
        int size = body.path("size").asInt(10);
        page = page.subList(Math.min(from, page.size()), Math.min(from + size, page.size()));

        ArrayNode out = Http.arr();
        JsonNode includes = body.path("_source").path("includes");
        for (Object[] h : page) {
            ObjectNode doc = (ObjectNode) h[2];
            ObjectNode hit = Http.obj().put("_index", (String) h[0]).put("_type", "_doc").put("_id", (String) h[1]).putNull("_score");
            ObjectNode source = doc;
            if (includes.isArray() && includes.size() > 0) {
                source = Http.obj();
                for (JsonNode f : includes) {
                    JsonNode v = value(doc, f.asText());
                    if (v != null) {
                        source.set(f.asText(), v);
                    }
                }
            }
            hit.set("_source", source);
            ArrayNode sort = hit.putArray("sort");
            sortFields.forEach(f -> sort.add(value(doc, f)));
            out.add(hit);
        }
        ObjectNode res = Http.obj().put("took", 1).put("timed_out", false);
        res.set("_shards", Http.obj().put("total", 1).put("successful", 1).put("skipped", 0).put("failed", 0));
        ObjectNode hitsNode = res.putObject("hits");
        hitsNode.set("total", Http.obj().put("value", total).put("relation", "eq"));
        hitsNode.putNull("max_score");
        hitsNode.set("hits", out);
        return res;
    }

    private static boolean matches(JsonNode query, ObjectNode doc) {
        if (query.isMissingNode() || query.isEmpty()) {
            return true;
        }
        String type = query.fieldNames().next();
        JsonNode q = query.get(type);
        switch (type) {
            case "match_all":
                return true;
            case "bool":
                for (String clause : new String[]{"must", "filter"}) {
                    for (JsonNode c : list(q.path(clause))) {
                        if (!matches(c, doc)) {
                            return false;
                        }
                    }
                }
                for (JsonNode c : list(q.path("must_not"))) {
                    if (matches(c, doc)) {
                        return false;
                    }
                }
                List<JsonNode> should = list(q.path("should"));
                int min = q.path("minimum_should_match").asInt(q.has("must") || q.has("filter") ? 0 : 1);
                return should.isEmpty() || should.stream().filter(c -> matches(c, doc)).count() >= min;
            case "exists":
                return value(doc, q.path("field").asText()) != null;
            default:
                String field = q.fieldNames().next();
                JsonNode v = value(doc, field);
                JsonNode arg = q.get(field);
                return v != null && test(type, arg, v);
        }
    }

    private static boolean test(String type, JsonNode arg, JsonNode v) {
        switch (type) {
            case "term":
                return v.asText().equals(arg.has("value") ? arg.get("value").asText() : arg.asText());
            case "terms":
                for (JsonNode t : arg) {
                    if (v.asText().equals(t.asText())) {
                        return true;
                    }
                }
                return false;
            case "wildcard":
                String w = arg.has("wildcard") ? arg.get("wildcard").asText() : arg.has("value") ? arg.get("value").asText() : arg.asText();
                String re = ("\\Q" + w.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E");
                return Pattern.compile(re, Pattern.DOTALL).matcher(v.asText()).matches();
            case "range":
                double x = number(v);
                JsonNode lo = arg.has("gte") ? arg.get("gte") : arg.has("gt") ? arg.get("gt") : arg.get("from");
                JsonNode hi = arg.has("lte") ? arg.get("lte") : arg.has("lt") ? arg.get("lt") : arg.get("to");
                boolean incLo = !arg.has("gt") && arg.path("include_lower").asBoolean(true);
                boolean incHi = !arg.has("lt") && arg.path("include_upper").asBoolean(true);
                return (lo == null || lo.isNull() || (incLo ? x >= number(lo) : x > number(lo)))
                        && (hi == null || hi.isNull() || (incHi ? x <= number(hi) : x < number(hi)));
            default:
                throw new Http.Fail(400, "query type [" + type + "] is not supported by this stand-in");
        }
    }

    private static List<JsonNode> list(JsonNode n) {
        List<JsonNode> l = new ArrayList<>();
        if (n.isArray()) {
            n.forEach(l::add);
        } else if (!n.isMissingNode()) {
            l.add(n);
        }
        return l;
    }

    /** Field value: "a.b.keyword" reads a.b, as a flat "a.b" key or nested objects. */
    private static JsonNode value(JsonNode doc, String field) {
        String f = field.endsWith(".keyword") ? field.substring(0, field.length() - 8) : field;
        if (doc.has(f)) {
            return doc.get(f);
        }
        int dot = f.indexOf('.');
        while (dot > 0) {
            JsonNode inner = doc.get(f.substring(0, dot));
            if (inner != null && inner.isObject()) {
                JsonNode v = value(inner, f.substring(dot + 1));
                if (v != null) {
                    return v;
                }
            }
            dot = f.indexOf('.', dot + 1);
        }
        return null;
    }

    /** Numbers as numbers, ISO dates as epoch milliseconds. */
    private static double number(JsonNode v) {
        if (v.isNumber()) {
            return v.asDouble();
        }
        try {
            return Double.parseDouble(v.asText());
        } catch (NumberFormatException e) {
            return Instant.parse(v.asText()).toEpochMilli();
        }
    }

    /** Numerically where both are numbers, else as text; a missing value sorts last. */
    private static int compare(JsonNode a, JsonNode b) {
        if (a == null || a.isNull() || b == null || b.isNull()) {
            return (a == null || a.isNull() ? 1 : 0) - (b == null || b.isNull() ? 1 : 0);
        }
        try {
            return Double.compare(Double.parseDouble(a.asText()), Double.parseDouble(b.asText()));
        } catch (NumberFormatException e) {
            return a.asText().compareTo(b.asText());
        }
    }
}
