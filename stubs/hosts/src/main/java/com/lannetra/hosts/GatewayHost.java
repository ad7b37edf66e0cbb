// Higress AI gateway stand-in (data plane, the model behind its AI routes, its Loki) on 127.0.0.1:8080 and 3100.
package com.lannetra.hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the Higress gateway's data plane, the LLM behind its AI routes and the Loki its access log
 * goes to. It reads, at each call, the gateway config the Higress admin SDK stand-in keeps as ConfigMaps in
 * the Kubernetes stand-in (namespace higress-system): consumers with their Bearer keys, AI routes, the
 * ai-quota and transformer plugin instances, MCP servers and service sources.
 * - POST /{route}/v1/chat/completions: for a key of a consumer the route allows, an OpenAI chat completion
 *   (stream: SSE chunks) whose text is made from the last message; tokens are words, CJK characters and
 *   punctuation marks, counted. With the ai-quota plugin on the route, a consumer without quota left is
 *   refused and the tokens used are taken from its quota.
 * - GET /{route}/v1/chat/completions/quota?consumer=, POST .../quota/refresh (form consumer, quota): the
 *   ai-quota admin API, for the plugin's admin consumer only.
 * - GET /metrics: the tokens counted per route, upstream, model and consumer, for Prometheus.
 * - /mcp-servers/{name}[/...]: for an allowed consumer, forwarded to the server's service source and path,
 *   with the headers or query parameters of the route's transformer plugin.
 * - Each of these calls is kept as a JSON access log line labelled route_name and method; the second port
 *   answers Loki's /loki/api/v1/query_range for label matchers (=, !=, =~, !~).
 * Usage: GatewayHost [port, default 8080] [Loki port, default 3100] [certs dir of the Kubernetes stand-in].
 */
public final class GatewayHost {
    private static final String NAMESPACE = "higress-system";
    private static final Pattern TOKEN = Pattern.compile("\\p{IsHan}|[\\p{L}\\p{N}]+|[^\\s\\p{L}\\p{N}]");
    private static final Pattern MATCHER = Pattern.compile("(\\w+)\\s*(=~|!~|!=|=)\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final ThreadLocal<ObjectNode> CALL = new ThreadLocal<>();
    /** Remaining tokens per "route consumer", as the ai-quota plugin keeps them in Redis. */
    private static final Map<String, Long> QUOTA = new ConcurrentHashMap<>();
    /** Input and output tokens per metric label set. */
    private static final Map<String, long[]> TOKENS = new ConcurrentHashMap<>();
    /** The access log: time in ns, labels, line. */
    private static final List<Object[]> LOG = new ArrayList<>();
    private static final HttpClient UPSTREAM = HttpClient.newHttpClient();
    private static HttpClient k8s;

    public static void main(String[] args) throws Exception {
        k8s = HttpClient.newBuilder().sslContext(K8sHost.tls(Path.of(args.length > 2 ? args[2] : "stubs/hosts/certs"), "client")).build();
        Http.Router r = new Http.Router()
                .on("POST", "/{}/v1/chat/completions", logged(GatewayHost::chat))
                .on("GET", "/{}/v1/chat/completions/quota", logged(q -> quota(q, false)))
                .on("POST", "/{}/v1/chat/completions/quota/refresh", logged(q -> quota(q, true)))
                .on("GET", "/metrics", q -> Http.Res.text(200, "text/plain; version=0.0.4", metrics()));
        for (String method : new String[]{"GET", "POST", "DELETE"}) {
            r.on(method, "/mcp-servers/{}", logged(GatewayHost::mcp)).on(method, "/mcp-servers/{}/{*}", logged(GatewayHost::mcp));
        }
        Http.serve(Http.port(args, 8080), r);
        // Loki takes selectors with raw braces and quotes in the URL, which the JDK server refuses.
        MockWebServer loki = new MockWebServer();
        loki.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                if (!"GET".equals(request.getMethod()) || !"/loki/api/v1/query_range".equals(url.encodedPath())) {
                    return new MockResponse().setResponseCode(404).setBody("404 page not found");
                }
                ObjectNode res = queryRange(url::queryParameter);
                return new MockResponse().setResponseCode(res.has("error") ? 400 : 200).setHeader("Content-Type", "application/json")
                        .setBody(res.toString());
            }
        });
        loki.start(InetAddress.getLoopbackAddress(), args.length > 1 ? Integer.parseInt(args[1]) : 3100);
    }

    /** The objects kept in a ConfigMap of the gateway namespace (none when it is missing). */
    private static List<JsonNode> objects(String configMap) throws Exception {
        HttpResponse<String> r = k8s.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:6443/api/v1/namespaces/" + NAMESPACE
                + "/configmaps/" + configMap)).build(), HttpResponse.BodyHandlers.ofString());
        List<JsonNode> objects = new ArrayList<>();
        if (r.statusCode() == 404) {
            return objects;
        }
        if (r.statusCode() != 200) {
            throw new IllegalStateException("Kubernetes answered " + r.statusCode() + " for " + configMap);
        }
        for (JsonNode json : Http.JSON.readTree(r.body()).path("data")) {
            objects.add(Http.JSON.readTree(json.asText()));
        }
        return objects;
    }

    private static JsonNode find(String configMap, String field, String value) throws Exception {
        return objects(configMap).stream().filter(o -> value.equals(o.path(field).asText())).findFirst().orElse(null);
    }

    /** The consumer holding the request's Bearer key; else 401, or 403 when the allowed list does not name it. */
    private static String consumer(Http.Req q, JsonNode allowed) throws Exception {
        String auth = String.valueOf(q.header("Authorization"));
        String key = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        for (JsonNode c : objects("higress-consumers")) {
            for (JsonNode credential : c.path("credentials")) {
                for (JsonNode v : credential.path("values")) {
                    if (!key.isEmpty() && key.equals(v.asText())) {
                        String name = c.path("name").asText();
                        CALL.get().put("consumer", name);
                        boolean enabled = allowed.path("enabled").asBoolean(allowed.path("enable").asBoolean());
                        for (JsonNode a : allowed.path("allowedConsumers")) {
                            enabled &= !name.equals(a.asText());
                        }
                        if (enabled) {
                            throw new Http.Fail(403, "Request denied by Key Auth check. Unauthorized consumer.");
                        }
                        return name;
                    }
                }
            }
        }
        throw new Http.Fail(401, "Request denied by Key Auth check. No valid API key found in request.");
    }

    private static JsonNode route(String name) throws Exception {
        JsonNode route = find("higress-ai-routes", "name", name);
        if (route == null) {
            throw new Http.Fail(404, "route_not_found");
        }
        CALL.get().put("route_name", "ai-route-" + name + ".internal");
        return route;
    }

    /** The route's ai-quota plugin instance when it is enabled, else null. */
    private static JsonNode quotaPlugin(String route) throws Exception {
        for (JsonNode p : objects("higress-wasm-plugin-instances")) {
            if ("ai-quota".equals(p.path("pluginName").asText()) && ("ai-route-" + route + ".internal").equals(p.path("target").asText())
                    && p.path("enabled").asBoolean()) {
                return p.path("configurations");
            }
        }
        return null;
    }

    private static int count(String text) {
        Matcher m = TOKEN.matcher(text);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    private static Object chat(Http.Req q) throws Exception {
        String name = q.p(0);
        JsonNode route = route(name);
        String consumer = consumer(q, route.path("authConfig"));
        JsonNode body = q.json();
        String model = body.path("model").asText();
        JsonNode quota = quotaPlugin(name);
        if (quota != null && QUOTA.getOrDefault(name + " " + consumer, 0L) <= 0) {
            throw new Http.Fail(403, "Request denied by ai quota check, No quota left");
        }
        int input = 0;
        String last = "";
        for (JsonNode m : body.path("messages")) {
            last = m.path("content").asText();
            input += count(last);
        }
        String answer = model + " heard " + count(last) + " tokens: " + last;
        int output = count(answer);
        if (quota != null) {
            QUOTA.merge(name + " " + consumer, (long) -(input + output), Long::sum);
        }
        String provider = route.path("upstreams").path(0).path("provider").asText();
        long[] t = TOKENS.computeIfAbsent("ai_route=\"ai-route-" + name + ".internal\",ai_cluster=\"outbound|443||llm-" + provider
                + ".internal.dns\",ai_model=\"" + model.replace("\\", "\\\\").replace("\"", "\\\"") + "\",ai_consumer=\"" + consumer + "\"", k -> new long[2]);
        synchronized (t) {
            t[0] += input;
            t[1] += output;
        }
        CALL.get().put("ai_log", Http.obj().put("consumer", consumer).put("model", model).put("input_token", input)
                .put("output_token", output).toString());
        ObjectNode usage = Http.obj().put("prompt_tokens", input).put("completion_tokens", output).put("total_tokens", input + output);
        String id = "chatcmpl-" + Long.toHexString(System.nanoTime());
        long created = Instant.now().getEpochSecond();
        if (!body.path("stream").asBoolean()) {
            ObjectNode res = Http.obj().put("id", id).put("object", "chat.completion").put("created", created).put("model", model);
            res.putArray("choices").addObject().put("index", 0).put("finish_reason", "stop")
                    .putObject("message").put("role", "assistant").put("content", answer);
            return res.set("usage", usage);
        }
        StringBuilder sse = new StringBuilder();
        Matcher m = TOKEN.matcher(answer);
        for (int from = 0; m.find(); from = m.end()) {
            sse.append(chunk(id, created, model, Http.obj().put("role", "assistant").put("content", answer.substring(from, m.end())), null));
        }
        sse.append(chunk(id, created, model, Http.obj(), usage)).append("data: [DONE]\n\n");
        return Http.Res.text(200, "text/event-stream", sse.toString());
    }

    private static String chunk(String id, long created, String model, ObjectNode delta, ObjectNode usage) {
        ObjectNode c = Http.obj().put("id", id).put("object", "chat.completion.chunk").put("created", created).put("model", model);
        ObjectNode choice = c.putArray("choices").addObject().put("index", 0);
        choice.set("delta", delta);
        choice.put("finish_reason", usage == null ? null : "stop");
        if (usage != null) {
            c.set("usage", usage);
        }
        return "data: " + c + "\n\n";
    }

    /** The ai-quota admin API: read or (refresh) set a consumer's remaining tokens on the route. */
    private static Object quota(Http.Req q, boolean refresh) throws Exception {
        String name = q.p(0);
        route(name);
        JsonNode plugin = quotaPlugin(name);
        if (plugin == null) {
            throw new Http.Fail(404, "no quota on route " + name);
        }
        String caller = consumer(q, Http.obj());
        if (!caller.equals(plugin.path("admin_consumer").asText())) {
            throw new Http.Fail(403, "Request denied by ai quota check. Unauthorized admin consumer.");
        }
        String consumer = q.param("consumer");
        if (consumer == null || consumer.isEmpty() || refresh && q.param("quota") == null) {
            throw new Http.Fail(400, "Request denied by ai quota check. consumer (and quota) required.");
        }
        if (refresh) {
            QUOTA.put(name + " " + consumer, Long.parseLong(q.param("quota")));
            return Http.Res.text(200, "text/plain", "refresh quota successful");
        }
        return Http.obj().put("consumer", consumer).put("quota", QUOTA.getOrDefault(name + " " + consumer, 0L));
    }

    private static String metrics() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            String metric = "route_upstream_model_consumer_metric_" + (i == 0 ? "input" : "output") + "_token";
            s.append("# TYPE ").append(metric).append(" counter\n");
            for (Map.Entry<String, long[]> e : TOKENS.entrySet()) {
                s.append(metric).append('{').append(e.getKey()).append("} ").append(e.getValue()[i]).append('\n');
            }
        }
        return s.toString();
    }

    /** Forwards a call of an MCP server to its upstream, with the transformer plugin's additions. */
    private static Object mcp(Http.Req q) throws Exception {
        String name = q.p(0);
        JsonNode server = find("higress-mcp-servers", "name", name);
        if (server == null) {
            throw new Http.Fail(404, "route_not_found");
        }
        String target = "mcp-server-" + name + ".internal";
        CALL.get().put("route_name", target);
        String consumer = consumer(q, server.path("consumerAuthInfo"));
        JsonNode source = find("higress-service-sources", "name", server.path("services").path(0).path("name").asText().replaceAll("\\.[^.]*$", ""));
        if (source == null) {
            throw new Http.Fail(503, "no healthy upstream");
        }
        StringBuilder query = new StringBuilder(q.x.getRequestURI().getRawQuery() == null ? "" : q.x.getRequestURI().getRawQuery());
        HttpRequest.Builder forward = HttpRequest.newBuilder();
        for (JsonNode p : objects("higress-wasm-plugin-instances")) {
            if (!"transformer".equals(p.path("pluginName").asText()) || !target.equals(p.path("target").asText()) || !p.path("enabled").asBoolean()) {
                continue;
            }
            for (JsonNode rule : p.path("configurations").path("reqRules")) {
                rule.path("headers").forEach(h -> forward.header(h.path("key").asText(), h.path("value").asText()));
                rule.path("querys").forEach(h -> query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(h.path("key").asText(),
                        StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(h.path("value").asText(), StandardCharsets.UTF_8)));
            }
        }
        String rest = q.p.size() > 1 ? "/" + q.p.get(1) : "";
        String url = source.path("protocol").asText("http") + "://" + source.path("domain").asText() + ":" + source.path("port").asInt()
                + server.path("directRouteConfig").path("path").asText() + rest + (query.length() == 0 ? "" : "?" + query);
        for (String h : new String[]{"Content-Type", "Accept"}) {
            if (q.header(h) != null) {
                forward.header(h, q.header(h));
            }
        }
        HttpResponse<byte[]> res;
        try {
            res = UPSTREAM.send(forward.uri(URI.create(url)).method(q.method, HttpRequest.BodyPublishers.ofByteArray(q.body)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new Http.Fail(503, "upstream connect error: " + e);
        }
        ObjectNode log = Http.obj().put("consumer", consumer);
        log.set("params", q.body.length == 0 ? Http.obj() : q.json().path("params").isObject() ? q.json().path("params") : Http.obj());
        JsonNode result;
        try {
            result = Http.JSON.readTree(res.body()).path("result");
        } catch (IOException e) {
            result = null;
        }
        log.set("results", result != null && result.isObject() ? result : Http.obj());
        CALL.get().put("ai_log", log.toString());
        return new Http.Res(res.statusCode(), res.headers().firstValue("Content-Type").orElse(null), res.body());
    }

    /** Keeps an access log line of each call the function answers. */
    private static Http.Fn logged(Http.Fn fn) {
        return q -> {
            ObjectNode line = Http.obj();
            CALL.set(line);
            long start = System.currentTimeMillis();
            int status = 500;
            try {
                Object o = fn.apply(q);
                status = o instanceof Http.Res ? ((Http.Res) o).status : 200;
                return o;
            } catch (Http.Fail f) {
                status = f.status;
                throw f;
            } finally {
                line.put("start_time", Instant.ofEpochMilli(start).toString()).put("method", q.method).put("path", q.x.getRequestURI().toString())
                        .put("response_code", status).put("duration", System.currentTimeMillis() - start)
                        .put("real_ip", q.x.getRemoteAddress().getAddress().getHostAddress());
                line.put("route_name", line.path("route_name").asText(""));
                Map<String, String> labels = new TreeMap<>(Map.of("route_name", line.path("route_name").asText(), "method", q.method,
                        "response_code", String.valueOf(status)));
                synchronized (LOG) {
                    LOG.add(new Object[]{start * 1_000_000L + LOG.size() % 1_000_000, labels, line.toString()});
                }
                CALL.remove();
            }
        };
    }

    /** Loki time: seconds (with a fraction, or up to 10 digits) or nanoseconds. */
    private static long nanos(String t, long dflt) {
        if (t == null || t.isEmpty()) {
            return dflt;
        }
        return t.contains(".") ? (long) (Double.parseDouble(t) * 1e9) : t.length() <= 10 ? Long.parseLong(t) * 1_000_000_000L : Long.parseLong(t);
    }

    private static ObjectNode queryRange(Function<String, String> param) {
        String query = String.valueOf(param.apply("query"));
        int open = query.indexOf('{');
        int close = query.indexOf('}', open);
        if (open < 0 || close < 0) {
            return Http.obj().put("status", "error").put("error", "parse error: no stream selector in " + query);
        }
        List<String[]> matchers = new ArrayList<>();
        Matcher m = MATCHER.matcher(query.substring(open, close + 1));
        while (m.find()) {
            matchers.add(new String[]{m.group(1), m.group(2), m.group(3).replace("\\\"", "\"").replace("\\\\", "\\")});
        }
        long now = System.currentTimeMillis() * 1_000_000L;
        long end = nanos(param.apply("end"), now);
        long start = nanos(param.apply("start"), end - 3_600_000_000_000L);
        int limit = param.apply("limit") == null ? 100 : Integer.parseInt(param.apply("limit"));
        boolean forward = "forward".equals(param.apply("direction"));
        List<Object[]> hits = new ArrayList<>();
        synchronized (LOG) {
            for (Object[] e : LOG) {
                if ((long) e[0] >= start && (long) e[0] < end && matches(matchers, (Map<?, ?>) e[1])) {
                    hits.add(e);
                }
            }
        }
        if (!forward) {
            Collections.reverse(hits);
        }
        Map<Object, ArrayNode> streams = new LinkedHashMap<>();
        for (Object[] e : hits.subList(0, Math.min(limit, hits.size()))) {
            streams.computeIfAbsent(e[1], k -> Http.arr()).addArray().add(String.valueOf(e[0])).add((String) e[2]);
        }
        ObjectNode data = Http.obj().put("resultType", "streams");
        ArrayNode result = data.putArray("result");
        streams.forEach((labels, values) -> {
            ObjectNode s = result.addObject();
            s.set("stream", Http.JSON.valueToTree(labels));
            s.set("values", values);
        });
        ObjectNode res = Http.obj().put("status", "success");
        res.set("data", data);
        return res;
    }

    private static boolean matches(List<String[]> matchers, Map<?, ?> labels) {
        for (String[] m : matchers) {
            String v = String.valueOf(labels.containsKey(m[0]) ? labels.get(m[0]) : "");
            boolean hit = m[1].contains("~") ? v.matches(m[2]) : v.equals(m[2]);
            if (hit == m[1].startsWith("!")) {
                return false;
            }
        }
        return true;
    }
}
