// Shared HTTP plumbing of the stand-ins in this folder.
package com.lannetra.hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the HTTP stand-ins share: a JDK HTTP server on 127.0.0.1 only, a small router
 * ("/projects/{}/members" style patterns), JSON (Jackson) in and out, query and form parameters.
 */
final class Http {
    static final ObjectMapper JSON = new ObjectMapper();

    interface Fn {
        Object apply(Req r) throws Exception;
    }

    /** Thrown by a route to answer with an error status. */
    static final class Fail extends RuntimeException {
        final int status;
        final Object body;

        Fail(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    /** A response other than "200 with this object as JSON". */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(int status, Object o) throws IOException {
            return new Res(status, "application/json", JSON.writeValueAsBytes(o));
        }

        static Res text(int status, String type, String s) {
            return new Res(status, type, s.getBytes(StandardCharsets.UTF_8));
        }

        Res header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    static final class Req {
        final HttpExchange x;
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] body;
        List<String> p = new ArrayList<>();
        private Map<String, String> form;

        Req(HttpExchange x) throws IOException {
            this.x = x;
            method = x.getRequestMethod();
            path = x.getRequestURI().getRawPath();
            query = parse(x.getRequestURI().getRawQuery());
            body = x.getRequestBody().readAllBytes();
        }

        /** Path parameter i, URL-decoded. */
        String p(int i) {
            return URLDecoder.decode(p.get(i), StandardCharsets.UTF_8);
        }

        long id(int i) {
            return Long.parseLong(p(i));
        }

        Headers headers() {
            return x.getRequestHeaders();
        }

        String header(String name) {
            return x.getRequestHeaders().getFirst(name);
        }

        JsonNode json() throws IOException {
            return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
        }

        /** Form body (application/x-www-form-urlencoded), empty for other bodies. */
        Map<String, String> form() {
            if (form == null) {
                String type = String.valueOf(header("Content-Type"));
                form = type.startsWith("application/x-www-form-urlencoded") ? parse(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
            }
            return form;
        }

        /** A parameter from the query, the form body or a JSON object body, in that order. */
        String param(String name) {
            if (query.containsKey(name)) {
                return query.get(name);
            }
            if (form().containsKey(name)) {
                return form().get(name);
            }
            try {
                JsonNode n = String.valueOf(header("Content-Type")).startsWith("application/json") ? json().get(name) : null;
                return n == null || n.isNull() ? null : n.isValueNode() ? n.asText() : n.toString();
            } catch (IOException e) {
                return null;
            }
        }

        String param(String name, String dflt) {
            String v = param(name);
            return v == null ? dflt : v;
        }
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            // repeated keys such as scopes[] are joined with commas
            m.merge(k, v, (a, b) -> a + "," + b);
        }
        return m;
    }

    static final class Router {
        private final List<Object[]> routes = new ArrayList<>();

        /** pattern: a path where each {} matches one segment (or, at the end, "{*}" the rest). */
        Router on(String method, String pattern, Fn fn) {
            String re = Pattern.quote(pattern).replace("{*}", "\\E(.+)\\Q").replace("{}", "\\E([^/]+)\\Q");
            routes.add(new Object[]{method, Pattern.compile(re), fn});
            return this;
        }

        void handle(HttpExchange x) throws IOException {
            Res res;
            try {
                Req r = new Req(x);
                res = route(r);
            } catch (Fail f) {
                res = f.body instanceof Res ? (Res) f.body : Res.json(f.status, f.body instanceof String ? Map.of("message", f.body) : f.body);
            } catch (Exception e) {
                e.printStackTrace();
                res = Res.json(500, Map.of("message", String.valueOf(e)));
            }
            res.headers.forEach((k, v) -> x.getResponseHeaders().add(k, v));
            if (res.type != null) {
                x.getResponseHeaders().set("Content-Type", res.type);
            }
            boolean noBody = res.body.length == 0 || "HEAD".equals(x.getRequestMethod()) || res.status == 204;
            x.sendResponseHeaders(res.status, noBody ? -1 : res.body.length);
            if (!noBody) {
                x.getResponseBody().write(res.body);
            }
            x.close();
        }

        private Res route(Req r) throws Exception {
            boolean pathFound = false;
            for (Object[] route : routes) {
                Matcher m = ((Pattern) route[1]).matcher(r.path);
                if (!m.matches()) {
                    continue;
                }
                pathFound = true;
                if (!route[0].equals(r.method) && !("HEAD".equals(r.method) && "GET".equals(route[0]))) {
                    continue;
                }
                r.p = new ArrayList<>();
                for (int i = 1; i <= m.groupCount(); i++) {
                    r.p.add(m.group(i));
                }
                Object o = ((Fn) route[2]).apply(r);
                return o instanceof Res ? (Res) o : o == null ? new Res(204, null, new byte[0]) : Res.json(200, o);
            }
            throw new Fail(pathFound ? 405 : 404, (pathFound ? "405 Method Not Allowed " : "404 Not Found ") + r.path);
        }
    }

    static HttpServer serve(int port, Router router) throws IOException {
        return serve(port, router, null);
    }

    /** With an authenticator, a request that does not pass it is answered by it (401) before any route. */
    static HttpServer serve(int port, Router router, Authenticator auth) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", router::handle).setAuthenticator(auth);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("listening on 127.0.0.1:" + port);
        return server;
    }

    /** Port from the first argument, else the default. */
    static int port(String[] args, int dflt) {
        return args.length > 0 ? Integer.parseInt(args[0]) : dflt;
    }

    static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    static ArrayNode arr() {
        return JSON.createArrayNode();
    }

    /** Now as ISO-8601 in UTC with milliseconds, as REST APIs print it. */
    static String now() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
    }
}
