// Kubernetes API server stand-in, the calls the CRUD mock of K8sHost lacks: pod log, exec, plain HTTP watch, empty-value label selectors.
package com.lannetra.hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

/**
 * What the API server and the kubelet answer where fabric8's CRUD mock has no answer of its own:
 * <ul>
 * <li>GET pods/{name}/log: the lines of the pod's container (its image, command and start, and its end once
 * terminated), honouring container, tailLines and follow (a follow ends with the lines there are);</li>
 * <li>pods/{name}/exec: the v4.channel.k8s.io WebSocket protocol, no output and a Success status on
 * channel 3 once the caller's input has stopped;</li>
 * <li>GET with watch=true without a WebSocket upgrade (client-java's Watch): a chunked stream of ADDED events for
 * what is there, then the MODIFIED/ADDED/DELETED events polled from the store until a change is seen, a few
 * quiet seconds have passed after the first events, or timeoutSeconds is up; the stream then ends;</li>
 * <li>label selectors: a term {@code key=} matches only objects carrying that label with an empty value; field
 * selectors on other fields than the name and namespace (spec.nodeName, status.phase) are applied.</li>
 * </ul>
 */
final class K8sApi {
    private static final Pattern TERM = Pattern.compile("([^!=]+?)\\s*(!=|==|=)\\s*(.*)");
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor();

    private K8sApi() {
    }

    static MockResponse log(K8sHost.Dispatcher store, RecordedRequest request, String namespace, String name) {
        HttpUrl url = request.getRequestUrl();
        JsonNode pod = json(store.get(request, url.newBuilder().encodedPath("/api/v1/namespaces/" + namespace + "/pods/" + name)
                .query(null).build()));
        if (pod == null) {
            return K8sHost.status(404, "NotFound", "pods \"" + name + "\" not found");
        }
        String container = url.queryParameter("container");
        List<String> lines = new ArrayList<>();
        for (JsonNode c : pod.path("spec").path("containers")) {
            if (container != null && !container.equals(c.path("name").asText())) {
                continue;
            }
            String started = pod.path("status").path("startTime").asText(pod.path("metadata").path("creationTimestamp").asText());
            lines.add(started + " container " + c.path("name").asText() + " started from image " + c.path("image").asText());
            List<String> command = new ArrayList<>();
            c.path("command").forEach(a -> command.add(a.asText()));
            c.path("args").forEach(a -> command.add(a.asText()));
            lines.add(started + " $ " + String.join(" ", command));
            for (JsonNode s : pod.path("status").path("containerStatuses")) {
                JsonNode end = s.path("state").path("terminated");
                if (s.path("name").asText().equals(c.path("name").asText()) && end.isObject()) {
                    lines.add(end.path("finishedAt").asText() + " exited with code " + end.path("exitCode").asInt()
                            + " (" + end.path("reason").asText() + ")");
                }
            }
        }
        String tail = url.queryParameter("tailLines");
        if (tail != null) {
            lines = lines.subList(Math.max(0, lines.size() - Integer.parseInt(tail)), lines.size());
        }
        StringBuilder body = new StringBuilder();
        lines.forEach(l -> body.append(l).append('\n'));
        MockResponse response = new MockResponse().setHeader("Content-Type", "text/plain");
        return "true".equals(url.queryParameter("follow")) ? stream(request, response, body.toString()) : response.setBody(body.toString());
    }

    static MockResponse exec(RecordedRequest request) {
        boolean stdin = "true".equals(request.getRequestUrl().queryParameter("stdin"));
        return new MockResponse().setHeader("Sec-WebSocket-Protocol", "v4.channel.k8s.io").withWebSocketUpgrade(new WebSocketListener() {
            private ScheduledFuture<?> end;

            /** The Success status goes out half a second after the last input (at once without stdin). */
            private synchronized void endSoon(WebSocket socket) {
                if (end != null) {
                    end.cancel(false);
                }
                end = TIMER.schedule(() -> {
                    byte[] status = "\u0003{\"metadata\":{},\"status\":\"Success\"}".getBytes();
                    socket.send(ByteString.of(status));
                    socket.close(1000, null);
                }, stdin ? 500 : 0, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onOpen(WebSocket socket, Response response) {
                endSoon(socket);
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                if (stdin) {
                    endSoon(socket);
                }
            }
        });
    }

    /**
     * A list through the store, with here the empty-value terms of the label selector and the field selector's terms
     * on fields other than metadata.name/namespace (as spec.nodeName=, status.phase!=), which the store does not apply.
     */
    static MockResponse list(K8sHost.Dispatcher store, RecordedRequest request, HttpUrl url) {
        HttpUrl.Builder asked = url.newBuilder();
        List<String[]> terms = new ArrayList<>();
        for (String selector : new String[]{"labelSelector", "fieldSelector"}) {
            if (url.queryParameter(selector) == null) {
                continue;
            }
            List<String> kept = new ArrayList<>();
            for (String term : url.queryParameter(selector).split(",")) {
                Matcher m = TERM.matcher(term.trim());
                if (m.matches() && (selector.startsWith("label") ? m.group(3).isEmpty() : !m.group(1).startsWith("metadata."))) {
                    terms.add(new String[]{selector.startsWith("label") ? "metadata.labels." + m.group(1) : m.group(1), m.group(2), m.group(3)});
                } else if (!term.isBlank()) {
                    kept.add(term);
                }
            }
            asked.removeAllQueryParameters(selector);
            if (!kept.isEmpty()) {
                asked.addQueryParameter(selector, String.join(",", kept));
            }
        }
        MockResponse response = store.get(request, asked.build());
        JsonNode list = json(response);
        if (terms.isEmpty() || list == null || !list.path("items").isArray()) {
            return response;
        }
        ArrayNode items = Http.arr();
        list.path("items").forEach(item -> {
            if (terms.stream().allMatch(t -> t[1].equals("!=") != t[2].equals(field(item, t[0])))) {
                items.add(item);
            }
        });
        ((ObjectNode) list).set("items", items);
        return response.setBody(list.toString());
    }

    /** The text at a dotted path (label keys may hold dots: metadata.labels.{key}), or null. */
    private static String field(JsonNode item, String path) {
        if (path.startsWith("metadata.labels.")) {
            return item.path("metadata").path("labels").path(path.substring(16)).asText(null);
        }
        for (String part : path.split("\\.")) {
            item = item.path(part);
        }
        return item.asText(null);
    }

    static MockResponse watch(K8sHost.Dispatcher store, RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        HttpUrl asked = url.newBuilder().removeAllQueryParameters("watch").removeAllQueryParameters("timeoutSeconds")
                .removeAllQueryParameters("resourceVersion").removeAllQueryParameters("allowWatchBookmarks").build();
        String timeout = url.queryParameter("timeoutSeconds");
        long now = System.currentTimeMillis();
        long end = now + 1000L * (timeout == null ? 1800 : Integer.parseInt(timeout));
        StringBuilder events = new StringBuilder();
        Map<String, JsonNode> seen = items(store, request, asked);
        seen.values().forEach(o -> event(events, "ADDED", o));
        long quiet = seen.isEmpty() ? end : Math.min(end, now + 3000);
        boolean changed = false;
        while (!changed && System.currentTimeMillis() < quiet) {
            sleep(500);
            Map<String, JsonNode> current = items(store, request, asked);
            for (Map.Entry<String, JsonNode> o : current.entrySet()) {
                JsonNode before = seen.remove(o.getKey());
                if (before == null || !version(before).equals(version(o.getValue()))) {
                    event(events, before == null ? "ADDED" : "MODIFIED", o.getValue());
                    changed = true;
                }
            }
            seen.values().forEach(o -> event(events, "DELETED", o));
            changed |= !seen.isEmpty();
            seen = current;
        }
        return stream(request, new MockResponse().setHeader("Content-Type", "application/json"), events.toString());
    }

    /** A streamed body: chunked over HTTP/1.1; over HTTP/2 (whose requests carry the :scheme header) streams are framed anyway. */
    private static MockResponse stream(RecordedRequest request, MockResponse response, String body) {
        return request.getHeader(":scheme") != null ? response.setBody(body) : response.setChunkedBody(body, 1024);
    }

    private static Map<String, JsonNode> items(K8sHost.Dispatcher store, RecordedRequest request, HttpUrl url) {
        JsonNode list = json(list(store, request, url));
        Map<String, JsonNode> items = new LinkedHashMap<>();
        if (list != null) {
            list.path("items").forEach(o -> items.put(o.path("metadata").path("namespace").asText() + "/"
                    + o.path("metadata").path("name").asText(), o));
        }
        return items;
    }

    private static String version(JsonNode o) {
        return o.path("metadata").path("resourceVersion").asText();
    }

    private static void event(StringBuilder events, String type, JsonNode o) {
        ObjectNode e = Http.obj().put("type", type);
        e.set("object", o);
        events.append(e).append('\n');
    }

    /** The JSON body of a successful store answer, else null. */
    static JsonNode json(MockResponse response) {
        try {
            return response.getStatus().contains(" 200 ") ? Http.JSON.readTree(response.getBody().clone().readUtf8()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
