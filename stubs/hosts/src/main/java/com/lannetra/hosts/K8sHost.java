// Kubernetes API server stand-in (fabric8 kubernetes-server-mock, CRUD mode, TLS) on 127.0.0.1:6443.
package com.lannetra.hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Kubernetes API server stand-in: fabric8's kubernetes-server-mock in CRUD mode, so every object the
 * servers create (namespaces, pods, services, deployments, PVCs, custom resources) is stored, read, listed
 * with label selectors, patched and deleted. Served over TLS with the certificates in certs/ (server
 * certificate for 127.0.0.1 signed by certs/ca.pem; a client certificate signed by the same CA is
 * required). Starts holding the namespaces default, kube-system and higress-system, one node labelled
 * kubernetes.io/role=master whose InternalIP is 127.0.0.1, the schedulable x86 worker worker-1 (same IP, one GPU), the
 * installed services istio-system/istio-ingressgateway and prometheus/grafana, and a default storage class. Like a real
 * API server it takes objects posted without kind/apiVersion (as client-java's typed calls send them), taking both from
 * the URL, gives NodePort services node ports from 30000 up, answers 404 with a Status for paths it does not serve,
 * and forwards the service proxy path of Prometheus (prometheus/prom-prometheus-server) to the Prometheus on
 * 127.0.0.1:9090. K8sApi serves pod log and exec, plain HTTP watches and the selectors the mock lacks; K8sControllers
 * makes the pods, volumes and statuses a cluster's controllers make; K8sMetrics answers /metrics with the node, pod,
 * container and GPU series Prometheus scrapes. Usage: K8sHost [port, default 6443] [certs dir].
 */
public final class K8sHost {
    private static final String[][] CRDS = {
            {"kubeflow.org", "v1", "tfjobs", "TFJob"}, {"kubeflow.org", "v1", "pytorchjobs", "PyTorchJob"},
            {"kubeflow.org", "v1", "mxjobs", "MXJob"}, {"kubeflow.org", "v1", "mpijobs", "MPIJob"},
            {"kubeflow.org", "v1beta1", "experiments", "Experiment"}, {"kubeflow.org", "v1beta1", "trials", "Trial"},
            {"kubeflow.org", "v1beta1", "suggestions", "Suggestion"},
            {"serving.kserve.io", "v1beta1", "inferenceservices", "InferenceService"},
            {"networking.istio.io", "v1beta1", "virtualservices", "VirtualService"},
            {"security.istio.io", "v1beta1", "requestauthentications", "RequestAuthentication"},
            {"security.istio.io", "v1beta1", "authorizationpolicies", "AuthorizationPolicy"},
            {"scheduling.volcano.sh", "v1beta1", "podgroups", "PodGroup"},
            {"extensions.higress.io", "v1alpha1", "wasmplugins", "WasmPlugin"},
            {"networking.higress.io", "v1", "mcpbridges", "McpBridge"},
    };

    private static final Map<String, String> KINDS = new HashMap<>(Map.ofEntries(
            Map.entry("namespaces", "Namespace"), Map.entry("pods", "Pod"), Map.entry("services", "Service"),
            Map.entry("endpoints", "Endpoints"), Map.entry("configmaps", "ConfigMap"), Map.entry("secrets", "Secret"),
            Map.entry("persistentvolumeclaims", "PersistentVolumeClaim"), Map.entry("persistentvolumes", "PersistentVolume"),
            Map.entry("nodes", "Node"), Map.entry("events", "Event"), Map.entry("serviceaccounts", "ServiceAccount"),
            Map.entry("resourcequotas", "ResourceQuota"), Map.entry("limitranges", "LimitRange"),
            Map.entry("deployments", "Deployment"), Map.entry("statefulsets", "StatefulSet"), Map.entry("daemonsets", "DaemonSet"),
            Map.entry("replicasets", "ReplicaSet"), Map.entry("jobs", "Job"), Map.entry("cronjobs", "CronJob"),
            Map.entry("ingresses", "Ingress"), Map.entry("networkpolicies", "NetworkPolicy"), Map.entry("storageclasses", "StorageClass"),
            Map.entry("horizontalpodautoscalers", "HorizontalPodAutoscaler"), Map.entry("roles", "Role"),
            Map.entry("rolebindings", "RoleBinding"), Map.entry("clusterroles", "ClusterRole"),
            Map.entry("clusterrolebindings", "ClusterRoleBinding")));

    /** The mock server's logger, kept here so that its level holds: the controllers' polling would log a line per call. */
    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());
    private static final AtomicInteger NODE_PORTS = new AtomicInteger(30000);

    /** The services whose proxy path (services/{name}[:port]/proxy/...) the API server forwards, to hosts on this machine. */
    private static final Map<String, String> PROXIED = Map.of("prometheus/prom-prometheus-server", "http://127.0.0.1:9090");
    private static final Pattern PROXY = Pattern.compile("/api/v1/namespaces/([^/]+)/services/([^/:]+)(?::[^/]*)?/proxy/*(.*)");
    private static final Pattern POD_CALL = Pattern.compile("/api/v1/namespaces/([^/]+)/pods/([^/]+)/(log|exec)");
    /** A resource path: group 1 the plural, group 2 what follows it (name, subresource). */
    private static final Pattern RESOURCE = Pattern.compile("/apis?(?:/[^/]+)?/v[^/]*(?:/namespaces/[^/]+)?/([^/]+)(/.*)?");
    private static final OkHttpClient PROXY_CLIENT = new OkHttpClient();

    private static MockResponse proxy(String url) {
        // Every request is forwarded as a GET, without its body or headers, and only Content-Type
        // comes back. The API server's service proxy passes the method, body and headers through.
        try (Response r = PROXY_CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            return new MockResponse().setResponseCode(r.code()).setHeader("Content-Type", r.header("Content-Type", "text/plain"))
                    .setBody(r.body().string());
        } catch (IOException e) {
            return new MockResponse().setResponseCode(503).setBody(e.toString());
        }
    }

    /** A Kubernetes Status body, as the API server answers a failed call. */
    static MockResponse status(int code, String reason, String message) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(Http.obj()
                .put("kind", "Status").put("apiVersion", "v1").put("status", "Failure").put("message", message)
                .put("reason", reason).put("code", code).toString());
    }

    /** CRUD dispatcher that first fills in a missing kind/apiVersion (and a service's node ports) of a posted or replaced object. */
    static final class Dispatcher extends KubernetesCrudDispatcher {
        Dispatcher(List<CustomResourceDefinitionContext> crds) {
            super(crds);
        }

        /** As from the API server, a 404 carries a Status with reason NotFound (callers look for that word). */
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            Matcher proxy = PROXY.matcher(request.getPath());
            if (proxy.matches() && PROXIED.containsKey(proxy.group(1) + "/" + proxy.group(2))) {
                return proxy(PROXIED.get(proxy.group(1) + "/" + proxy.group(2)) + "/" + proxy.group(3));
            }
            String path = request.getRequestUrl().encodedPath();
            if ("/metrics".equals(path)) {
                return K8sMetrics.scrape(this, request);
            }
            Matcher pod = POD_CALL.matcher(path);
            if (pod.matches()) {
                return "log".equals(pod.group(3)) ? K8sApi.log(this, request, pod.group(1), pod.group(2)) : K8sApi.exec(request);
            }
            Matcher resource = RESOURCE.matcher(path);
            // Subresources other than status and scale, such as eviction or binding, get 404 here;
            // the API server serves them. Log and exec are handled above.
            if (resource.matches() && (!KINDS.containsKey(resource.group(1)) || !(resource.group(2) == null
                    || resource.group(2).matches("/[^/]+(/status|/scale)?")))) {
                return status(404, "NotFound", "the server could not find the requested resource");
            }
            boolean watch = "true".equals(request.getRequestUrl().queryParameter("watch"));
            if ("GET".equals(request.getMethod()) && watch && request.getHeader("Upgrade") == null) {
                return K8sApi.watch(this, request);
            }
            if ("GET".equals(request.getMethod()) && !watch && (request.getRequestUrl().queryParameter("labelSelector") != null
                    || request.getRequestUrl().queryParameter("fieldSelector") != null)) {
                return K8sApi.list(this, request, request.getRequestUrl());
            }
            MockResponse response = super.dispatch(request);
            if (response.getStatus().contains(" 404 ") && (response.getBody() == null || response.getBody().size() == 0)) {
                String[] s = path.split("/");
                return status(404, "NotFound", s[s.length - 2] + " \"" + s[s.length - 1] + "\" not found");
            }
            return response;
        }

        /** The store's own answer to a GET of the given URL, made as for the given request. */
        MockResponse get(RecordedRequest request, HttpUrl url) {
            String line = "GET " + url.encodedPath() + (url.encodedQuery() == null ? "" : "?" + url.encodedQuery()) + " HTTP/1.1";
            return super.dispatch(copy(request, line, new Buffer()));
        }

        @Override
        public MockResponse handleCreate(RecordedRequest request) {
            return super.handleCreate(typed(request));
        }

        /**
         * A replace whose resourceVersion is stale only by status writes (same generation) is taken: the controllers
         * here write statuses right after each change, where a caller's read and replace may fall.
         */
        @Override
        public MockResponse handleUpdate(RecordedRequest request) {
            RecordedRequest typed = typed(request);
            try {
                ObjectNode body = (ObjectNode) Http.JSON.readTree(typed.getBody().clone().readUtf8());
                JsonNode stored = K8sApi.json(get(request, request.getRequestUrl()));
                // A real API server answers 409 Conflict to a replace with a stale
                // resourceVersion, whatever its generation.
                if (!request.getRequestUrl().encodedPath().endsWith("/status") && stored != null
                        && stored.path("metadata").path("generation").equals(body.path("metadata").path("generation"))) {
                    ((ObjectNode) body.path("metadata")).set("resourceVersion", stored.path("metadata").path("resourceVersion"));
                    typed = copy(request, request.getRequestLine(), new Buffer().writeUtf8(body.toString()));
                }
            } catch (Exception e) {
                // not a JSON object: as sent
            }
            return super.handleUpdate(typed);
        }

        private static RecordedRequest typed(RecordedRequest request) {
            try {
                ObjectNode body = (ObjectNode) Http.JSON.readTree(request.getBody().clone().readUtf8());
                String[] s = request.getRequestUrl().encodedPath().substring(1).split("/");
                int v = "api".equals(s[0]) ? 1 : 2;
                if (s.length <= v + 1) {
                    return request;
                }
                String plural = "namespaces".equals(s[v + 1]) && s.length > v + 3 ? s[v + 3] : s[v + 1];
                // as the API server does, a NodePort or LoadBalancer service gets a node port for each port lacking one
                if ("services".equals(plural) && body.path("spec").path("type").asText().matches("NodePort|LoadBalancer")) {
                    body.path("spec").path("ports").forEach(port -> {
                        // Ports count up from 30000 with no upper bound and no check against ports
                        // already taken. The API server allocates only within its node port range
                        // (30000-32767 by default) and rejects a port in use.
                        if (!port.hasNonNull("nodePort")) {
                            ((ObjectNode) port).put("nodePort", NODE_PORTS.getAndIncrement());
                        }
                    });
                }
                String kind = KINDS.getOrDefault(plural, Character.toUpperCase(plural.charAt(0)) + plural.substring(1, plural.length() - 1));
                body.put("kind", body.path("kind").asText(kind));
                body.put("apiVersion", body.path("apiVersion").asText(v == 1 ? s[1] : s[1] + "/" + s[2]));
                return copy(request, request.getRequestLine(), new Buffer().writeUtf8(body.toString()));
            } catch (Exception e) {
                return request;
            }
        }

        private static RecordedRequest copy(RecordedRequest request, String line, Buffer body) {
            return new RecordedRequest(line, request.getHeaders(), request.getChunkSizes(), body.size(), body,
                    request.getSequenceNumber(), new Socket() {
                        @Override
                        public InetAddress getLocalAddress() {
                            return InetAddress.getLoopbackAddress();
                        }

                        @Override
                        public int getLocalPort() {
                            return request.getRequestUrl().port();
                        }
                    });
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Http.port(args, 6443);
        Path certs = Path.of(args.length > 1 ? args[1] : "stubs/hosts/certs");
        List<CustomResourceDefinitionContext> crds = new ArrayList<>();
        for (String[] c : CRDS) {
            KINDS.put(c[2], c[3]);
            crds.add(new CustomResourceDefinitionContext.Builder().withGroup(c[0]).withVersion(c[1]).withPlural(c[2])
                    .withKind(c[3]).withScope("Namespaced").build());
        }
        QUIET.setLevel(Level.WARNING);
        MockWebServer web = new MockWebServer();
        web.useHttps(tls(certs, "server").getSocketFactory(), false);
        web.requireClientAuth();
        KubernetesMockServer server = new KubernetesMockServer(new Context(), web, new HashMap<>(),
                new Dispatcher(crds), false);
        server.init(InetAddress.getLoopbackAddress(), port);

        // The starting objects are created through the API itself, as the client certificate's user.
        HttpClient client = HttpClient.newBuilder().sslContext(tls(certs, "client")).build();
        String base = "https://127.0.0.1:" + port;
        for (String ns : new String[]{"default", "kube-system", "higress-system"}) {
            post(client, base + "/api/v1/namespaces", "{\"apiVersion\":\"v1\",\"kind\":\"Namespace\",\"metadata\":{\"name\":\"" + ns + "\"}}");
        }
        post(client, base + "/api/v1/nodes", "{\"apiVersion\":\"v1\",\"kind\":\"Node\",\"metadata\":{\"name\":\"master\","
                + "\"labels\":{\"kubernetes.io/role\":\"master\",\"kubernetes.io/hostname\":\"master\",\"node-role.kubernetes.io/master\":\"\"}},"
                + "\"status\":{\"addresses\":[{\"type\":\"InternalIP\",\"address\":\"127.0.0.1\"},{\"type\":\"Hostname\",\"address\":\"master\"}],"
                + "\"capacity\":{\"cpu\":\"8\",\"memory\":\"32Gi\",\"pods\":\"110\"},\"allocatable\":{\"cpu\":\"8\",\"memory\":\"32Gi\",\"pods\":\"110\"},"
                + "\"conditions\":[{\"type\":\"Ready\",\"status\":\"True\"}]}}");
        // the worker jobs run on: x86, schedulable, one whole (unshared) GPU
        post(client, base + "/api/v1/nodes", "{\"apiVersion\":\"v1\",\"kind\":\"Node\",\"metadata\":{\"name\":\"" + K8sControllers.NODE + "\","
                + "\"labels\":{\"kubernetes.io/hostname\":\"" + K8sControllers.NODE + "\",\"kubernetes.io/arch\":\"amd64\",\"kubernetes.io/os\":\"linux\","
                + "\"schedulable\":\"true\",\"machine\":\"x86\",\"gpu\":\"T4\",\"gpushare\":\"false\"}},"
                + "\"status\":{\"addresses\":[{\"type\":\"InternalIP\",\"address\":\"127.0.0.1\"},{\"type\":\"Hostname\",\"address\":\"" + K8sControllers.NODE + "\"}],"
                + "\"capacity\":{\"cpu\":\"128\",\"memory\":\"512Gi\",\"pods\":\"110\",\"nvidia.com/gpu\":\"1\"},"
                + "\"allocatable\":{\"cpu\":\"128\",\"memory\":\"512Gi\",\"pods\":\"110\",\"nvidia.com/gpu\":\"1\"},"
                + "\"nodeInfo\":{\"architecture\":\"amd64\",\"operatingSystem\":\"linux\",\"kubeletVersion\":\"v1.24.17\"},"
                + "\"conditions\":[{\"type\":\"Ready\",\"status\":\"True\"}]}}");
        // the installed services the code reads: the Istio ingress gateway and Grafana, with node ports
        for (String[] svc : new String[][]{{"istio-system", "istio-ingressgateway", "{\"name\":\"http2\",\"port\":80,\"targetPort\":8080},"
                + "{\"name\":\"https\",\"port\":443,\"targetPort\":8443}"}, {"prometheus", "grafana", "{\"name\":\"service\",\"port\":80,\"targetPort\":3000}"}}) {
            post(client, base + "/api/v1/namespaces", "{\"apiVersion\":\"v1\",\"kind\":\"Namespace\",\"metadata\":{\"name\":\"" + svc[0] + "\"}}");
            post(client, base + "/api/v1/namespaces/" + svc[0] + "/services", "{\"apiVersion\":\"v1\",\"kind\":\"Service\",\"metadata\":{\"name\":\""
                    + svc[1] + "\",\"namespace\":\"" + svc[0] + "\"},\"spec\":{\"type\":\"NodePort\",\"selector\":{\"app\":\"" + svc[1] + "\"},\"ports\":[" + svc[2] + "]}}");
        }
        // the cluster's default storage class (local disks), which the storage jobs read
        post(client, base + "/apis/storage.k8s.io/v1/storageclasses", "{\"apiVersion\":\"storage.k8s.io/v1\",\"kind\":\"StorageClass\","
                + "\"metadata\":{\"name\":\"local-path\",\"annotations\":{\"storageclass.kubernetes.io/is-default-class\":\"true\"}},"
                + "\"provisioner\":\"rancher.io/local-path\"}");
        new Thread(new K8sControllers(client, base), "controllers").start();
        System.out.println("listening on 127.0.0.1:" + port);
    }

    private static void post(HttpClient client, String url, String json) throws Exception {
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() >= 300) {
            throw new IllegalStateException(url + " -> " + r.statusCode() + " " + r.body());
        }
    }

    /** TLS context with name.pem / name-key.pem as own identity, trusting ca.pem. */
    static SSLContext tls(Path dir, String name) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate ca = cf.generateCertificate(Files.newInputStream(dir.resolve("ca.pem")));
        Certificate own = cf.generateCertificate(Files.newInputStream(dir.resolve(name + ".pem")));
        String pem = Files.readString(dir.resolve(name + "-key.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("own", key, new char[0], new Certificate[]{own, ca});
        ks.setCertificateEntry("ca", ca);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }
}
