// Kubernetes controllers stand-in: the controller manager, scheduler, kubelet, volume provisioner, Kubeflow training operator, KServe and Katib, acting on what K8sHost stores.
package com.lannetra.hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A loop that, once a second, reads the store through the API and does what a cluster's controllers do, plainly:
 * each replica of a Deployment, StatefulSet or ReplicaSet, each Job and each replica of a PyTorchJob or TFJob gets a
 * Pod (the template's labels and spec, owner reference, node worker-1, phase Running, containers ready, a pod IP);
 * pods no longer wanted (scaled down, owner or namespace gone) are deleted; batch pods end Succeeded after a few
 * seconds and their Job/PyTorchJob/TFJob gets the status conditions its controller sets. Each InferenceService gets
 * the predictor Deployment and Service KServe makes ({name}-predictor-default) and a Ready status with its URL; each
 * Katib Experiment the Created and Running conditions; each volume claim a volume of its requested size, Bound.
 */
final class K8sControllers implements Runnable {
    /**
     * Every pod is put on this one node with no scheduling; a real scheduler picks a node for each
     * pod by its resources, selectors, affinity and taints.
     */
    static final String NODE = "worker-1";
    private static final long BATCH_MILLIS = 5000;
    private static final String[][] WORKLOADS = {{"/apis/apps/v1/deployments", "Deployment"},
            {"/apis/apps/v1/statefulsets", "StatefulSet"}, {"/apis/apps/v1/replicasets", "ReplicaSet"}};
    private static final String[][] TRAINING = {{"/apis/kubeflow.org/v1/pytorchjobs", "pytorchReplicaSpecs"},
            {"/apis/kubeflow.org/v1/tfjobs", "tfReplicaSpecs"}};
    private static final Set<String> OWNERS = Set.of("Deployment", "StatefulSet", "ReplicaSet", "Job", "PyTorchJob", "TFJob");
    private static final List<String> POD_SPEC = List.of("containers", "initContainers", "volumes", "serviceAccountName",
            "nodeSelector", "affinity", "tolerations", "imagePullSecrets", "securityContext", "schedulerName", "priorityClassName");

    private final HttpClient client;
    private final String base;
    private final AtomicInteger ips = new AtomicInteger();
    /** The pods wanted in this pass, by namespace/name. */
    private final Map<String, ObjectNode> wanted = new LinkedHashMap<>();
    private Map<String, JsonNode> pods = new HashMap<>();

    K8sControllers(HttpClient client, String base) {
        this.client = client;
        this.base = base;
    }

    @Override
    public void run() {
        for (;;) {
            try {
                pass();
            } catch (Exception e) {
                System.err.println("controllers: " + e);
            }
            K8sApi.sleep(1000);
        }
    }

    private void pass() throws Exception {
        Set<String> namespaces = new HashSet<>();
        items("/api/v1/namespaces").forEach(n -> namespaces.add(name(n)));
        pods = new HashMap<>();
        items("/api/v1/pods").forEach(p -> pods.put(key(p), p));
        wanted.clear();
        Set<String> services = new HashSet<>();
        for (JsonNode isvc : items("/apis/serving.kserve.io/v1beta1/inferenceservices")) {
            if (namespaces.contains(ns(isvc))) {
                services.add(key(isvc));
                predictor(isvc);
            }
        }
        for (String[] w : WORKLOADS) {
            for (JsonNode o : items(w[0])) {
                JsonNode owner = o.path("metadata").path("ownerReferences").path(0);
                if ("InferenceService".equals(owner.path("kind").asText()) && !services.contains(ns(o) + "/" + owner.path("name").asText())) {
                    call("DELETE", self(w[0], o), null);
                    call("DELETE", "/api/v1/namespaces/" + ns(o) + "/services/" + name(o), null);
                } else if (namespaces.contains(ns(o))) {
                    int replicas = o.path("spec").path("replicas").asInt(1);
                    int ready = 0;
                    for (int i = 0; i < replicas; i++) {
                        // A real Deployment owns a ReplicaSet, and that ReplicaSet owns pods named
                        // {name}-{hash}-{random}. Here the Deployment owns its pods directly,
                        // named with the last five uid characters and an index. Pods that already
                        // exist are kept when the template changes, so no rollout happens.
                        String pod = "StatefulSet".equals(w[1]) ? name(o) + "-" + i : name(o) + "-" + uid(o) + "-" + i;
                        ready += want(o, w[1], pod, o.path("spec").path("template"), Http.obj(), false);
                    }
                    status(self(w[0], o), o, Http.obj().put("replicas", replicas).put("readyReplicas", ready)
                            .put("availableReplicas", ready).put("updatedReplicas", replicas));
                }
            }
        }
        for (JsonNode job : items("/apis/batch/v1/jobs")) {
            if (namespaces.contains(ns(job))) {
                // Each Job gets exactly one pod here. spec.completions, parallelism and
                // backoffLimit are ignored, while the real Job controller follows them.
                int done = want(job, "Job", name(job) + "-" + uid(job), job.path("spec").path("template"),
                        Http.obj().put("job-name", name(job)).put("controller-uid", job.path("metadata").path("uid").asText()), true);
                ObjectNode s = Http.obj().put("startTime", job.path("metadata").path("creationTimestamp").asText());
                if (done > 0) {
                    s.put("succeeded", 1).put("completionTime", Instant.now().toString()).set("conditions", Http.arr()
                            .add(condition("Complete", "True", "Completed", "Job completed")));
                } else {
                    s.put("active", 1);
                }
                if (!job.path("status").has(done > 0 ? "succeeded" : "active")) {
                    status("/apis/batch/v1/namespaces/" + ns(job) + "/jobs/" + name(job), job, s);
                }
            }
        }
        for (String[] t : TRAINING) {
            for (JsonNode job : items(t[0])) {
                if (namespaces.contains(ns(job))) {
                    training(t[0], t[1], job);
                }
            }
        }
        // An Experiment only gets its Created and Running conditions once. No trials or
        // suggestions are made, and it never completes, unlike with Katib.
        for (JsonNode exp : items("/apis/kubeflow.org/v1beta1/experiments")) {
            if (namespaces.contains(ns(exp)) && exp.path("status").path("conditions").isMissingNode()) {
                status(self("/apis/kubeflow.org/v1beta1/experiments", exp), exp, (ObjectNode) Http.obj()
                        .put("startTime", Instant.now().toString()).set("conditions", Http.arr()
                                .add(condition("Created", "True", "ExperimentCreated", "Experiment is created"))
                                .add(condition("Running", "True", "ExperimentRunning", "Experiment is running"))));
            }
        }
        for (Map.Entry<String, ObjectNode> pod : wanted.entrySet()) {
            if (!pods.containsKey(pod.getKey())) {
                call("POST", "/api/v1/namespaces/" + ns(pod.getValue()) + "/pods", pod.getValue());
            }
        }
        for (JsonNode pod : pods.values()) {
            if (OWNERS.contains(pod.path("metadata").path("ownerReferences").path(0).path("kind").asText()) && !wanted.containsKey(key(pod))) {
                call("DELETE", "/api/v1/namespaces/" + ns(pod) + "/pods/" + name(pod), null);
            }
        }
        for (JsonNode claim : items("/api/v1/persistentvolumeclaims")) {
            if (namespaces.contains(ns(claim))) {
                bind(claim);
            }
        }
    }

    /**
     * Wants the pod of an owner; answers 1 if it is there and ready (a batch pod: Succeeded), else 0. A batch pod that
     * has run its few seconds is set Succeeded.
     */
    private int want(JsonNode owner, String kind, String name, JsonNode template, ObjectNode labels, boolean batch) throws Exception {
        JsonNode pod = pods.get(ns(owner) + "/" + name);
        ObjectNode meta = Http.obj().put("name", name).put("namespace", ns(owner));
        ObjectNode all = template.path("metadata").path("labels").isObject() ? ((ObjectNode) template.path("metadata").path("labels")).deepCopy() : Http.obj();
        meta.set("labels", all.setAll(labels));
        meta.set("annotations", template.path("metadata").path("annotations"));
        meta.set("ownerReferences", Http.arr().add(Http.obj().put("apiVersion", owner.path("apiVersion").asText()).put("kind", kind)
                .put("name", name(owner)).put("uid", owner.path("metadata").path("uid").asText()).put("controller", true)));
        ObjectNode spec = template.path("spec").isObject() ? ((ObjectNode) template.path("spec")).deepCopy() : Http.obj();
        // as the API server defaults them, each container has its resources (if only {})
        spec.path("containers").forEach(c -> ((ObjectNode) c).set("resources", c.path("resources").isObject() ? c.get("resources") : Http.obj()));
        ObjectNode desired = (ObjectNode) Http.obj().put("apiVersion", "v1").put("kind", "Pod").set("metadata", meta);
        desired.set("spec", spec.put("nodeName", NODE));
        wanted.put(ns(owner) + "/" + name, desired);
        if (pod == null) {
            // A new pod is written as Running with every condition True at once. A real kubelet
            // starts it Pending and pulls images before it reports any container running or ready.
            desired.set("status", running(spec));
            return 0;
        }
        String phase = pod.path("status").path("phase").asText();
        // A batch pod ends Succeeded with exit code 0 once BATCH_MILLIS has passed, whatever its
        // containers run. A real pod ends only when its containers exit, and may fail.
        if (batch && "Running".equals(phase) && Instant.parse(pod.path("status").path("startTime").asText())
                .plusMillis(BATCH_MILLIS).isBefore(Instant.now())) {
            status("/api/v1/namespaces/" + ns(pod) + "/pods/" + name, pod, succeeded(pod));
            return 1;
        }
        return (batch ? "Succeeded" : "Running").equals(phase) ? 1 : 0;
    }

    private ObjectNode running(JsonNode spec) {
        String now = Instant.now().toString();
        int ip = ips.incrementAndGet();
        // qosClass is always Burstable here. Kubernetes derives it from the containers' requests
        // and limits, giving Guaranteed, Burstable or BestEffort.
        ObjectNode status = Http.obj().put("phase", "Running").put("hostIP", "127.0.0.1")
                .put("podIP", "10.244." + (ip / 250 % 250) + "." + (ip % 250 + 1)).put("startTime", now).put("qosClass", "Burstable");
        status.set("conditions", Http.arr().add(condition("PodScheduled", "True", null, null)).add(condition("Initialized", "True", null, null))
                .add(condition("ContainersReady", "True", null, null)).add(condition("Ready", "True", null, null)));
        status.set("containerStatuses", Http.arr());
        for (JsonNode c : spec.path("containers")) {
            ObjectNode s = Http.obj().put("name", c.path("name").asText()).put("image", c.path("image").asText())
                    .put("imageID", c.path("image").asText()).put("containerID", "containerd://" + Integer.toHexString(c.hashCode() ^ ip))
                    .put("ready", true).put("started", true).put("restartCount", 0);
            s.set("state", Http.obj().set("running", Http.obj().put("startedAt", now)));
            ((ArrayNode) status.get("containerStatuses")).add(s);
        }
        return status;
    }

    private static ObjectNode succeeded(JsonNode pod) {
        ObjectNode status = ((ObjectNode) pod.path("status")).deepCopy().put("phase", "Succeeded");
        status.set("conditions", Http.arr().add(condition("PodScheduled", "True", null, null))
                .add(condition("Ready", "False", "PodCompleted", null)));
        for (JsonNode s : status.path("containerStatuses")) {
            ObjectNode end = Http.obj().put("exitCode", 0).put("reason", "Completed")
                    .put("startedAt", s.path("state").path("running").path("startedAt").asText()).put("finishedAt", Instant.now().toString());
            ((ObjectNode) s).put("ready", false).put("started", false).set("state", Http.obj().set("terminated", end));
        }
        return status;
    }

    /** The training operator: a pod per replica ({job}-{type}-{index}); Created, Running, then Succeeded. */
    private void training(String list, String specs, JsonNode job) throws Exception {
        ObjectNode replicas = Http.obj();
        boolean done = true;
        for (Iterator<Map.Entry<String, JsonNode>> it = job.path("spec").path(specs).fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> type = it.next();
            int n = type.getValue().path("replicas").asInt(1);
            int succeeded = 0;
            for (int i = 0; i < n; i++) {
                succeeded += want(job, job.path("kind").asText(), name(job) + "-" + type.getKey().toLowerCase() + "-" + i,
                        type.getValue().path("template"), Http.obj().put("job-name", name(job)).put("group-name", "kubeflow.org")
                                .put("replica-type", type.getKey().toLowerCase()).put("replica-index", String.valueOf(i)), true);
            }
            replicas.set(type.getKey(), succeeded == n ? Http.obj().put("succeeded", n) : Http.obj().put("active", n));
            done &= succeeded == n;
        }
        String kind = job.path("kind").asText();
        ObjectNode status = Http.obj().put("startTime", job.path("metadata").path("creationTimestamp").asText());
        status.set("replicaStatuses", replicas);
        status.set("conditions", Http.arr().add(condition("Created", "True", kind + "Created", kind + " " + name(job) + " is created."))
                .add(condition("Running", done ? "False" : "True", kind + "Running", kind + " " + name(job) + " is running.")));
        if (done) {
            status.put("completionTime", Instant.now().toString());
            ((ArrayNode) status.get("conditions"))
                    .add(condition("Succeeded", "True", kind + "Succeeded", kind + " " + name(job) + " successfully completed."));
        }
        if (!replicas.equals(job.path("status").path("replicaStatuses"))) {
            status(self(list, job), job, status);
        }
    }

    /** KServe (raw deployment): the predictor Deployment and Service, and the InferenceService Ready with its URL. */
    private void predictor(JsonNode isvc) throws Exception {
        String ns = ns(isvc);
        String name = name(isvc) + "-predictor-default";
        ObjectNode labels = Http.obj().put("app", name).put("component", "predictor").put("serving.kserve.io/inferenceservice", name(isvc));
        ObjectNode owner = Http.obj().put("apiVersion", isvc.path("apiVersion").asText()).put("kind", "InferenceService")
                .put("name", name(isvc)).put("uid", isvc.path("metadata").path("uid").asText()).put("controller", true);
        ObjectNode meta = (ObjectNode) Http.obj().put("name", name).put("namespace", ns).set("labels", labels);
        meta.set("ownerReferences", Http.arr().add(owner));
        JsonNode deployment = call("GET", "/apis/apps/v1/namespaces/" + ns + "/deployments/" + name, null);
        // The predictor Deployment and Service are made only when the Deployment is missing. Later
        // changes to the InferenceService's predictor or minReplicas are never applied, while
        // KServe keeps them in step.
        if (deployment == null) {
            ObjectNode spec = Http.obj();
            POD_SPEC.forEach(f -> spec.set(f, isvc.path("spec").path("predictor").get(f)));
            ObjectNode template = (ObjectNode) Http.obj().set("metadata", Http.obj().set("labels", labels));
            template.set("spec", spec);
            ObjectNode dspec = (ObjectNode) Http.obj().put("replicas", Math.max(1, isvc.path("spec").path("predictor").path("minReplicas").asInt(1)))
                    .set("selector", Http.obj().set("matchLabels", Http.obj().put("app", name)));
            dspec.set("template", template);
            call("POST", "/apis/apps/v1/namespaces/" + ns + "/deployments", Http.obj().put("apiVersion", "apps/v1")
                    .put("kind", "Deployment").setAll(Map.of("metadata", meta, "spec", dspec)));
            ObjectNode sspec = (ObjectNode) Http.obj().put("type", "ClusterIP").set("selector", Http.obj().put("app", name));
            sspec.set("ports", Http.arr().add(Http.obj().put("name", "http").put("port", 80).put("targetPort", 8080).put("protocol", "TCP")));
            call("POST", "/api/v1/namespaces/" + ns + "/services", Http.obj().put("apiVersion", "v1").put("kind", "Service")
                    .setAll(Map.of("metadata", meta, "spec", sspec)));
        }
        String ready = deployment != null && deployment.path("status").path("readyReplicas").asInt() > 0 ? "True" : "False";
        String url = "http://" + name(isvc) + "." + ns + ".example.com";
        ObjectNode status = (ObjectNode) Http.obj().put("url", url).set("address", Http.obj().put("url", "http://" + name + "." + ns + ".svc.cluster.local"));
        status.set("conditions", Http.arr().add(condition("IngressReady", "True", null, null))
                .add(condition("PredictorReady", ready, null, null)).add(condition("Ready", ready, null, null)));
        if (!ready.equals(readyOf(isvc))) {
            status("/apis/serving.kserve.io/v1beta1/namespaces/" + ns + "/inferenceservices/" + name(isvc), isvc, status);
        }
    }

    private static String readyOf(JsonNode o) {
        for (JsonNode c : o.path("status").path("conditions")) {
            if ("Ready".equals(c.path("type").asText())) {
                return c.path("status").asText();
            }
        }
        return null;
    }

    /** The volume provisioner: a volume of the claim's requested size, the claim Bound to it at that size. */
    private void bind(JsonNode claim) throws Exception {
        JsonNode size = claim.path("spec").path("resources").path("requests").path("storage");
        // Every claim in a live namespace is bound, whatever its storage class. A real cluster
        // leaves a claim Pending when no provisioner serves its class. When the requested size
        // changes, this code just rewrites the capacity. Real expansion needs a class that allows
        // it and goes through a resize.
        if ("Bound".equals(claim.path("status").path("phase").asText()) && size.equals(claim.path("status").path("capacity").path("storage"))) {
            return;
        }
        String volume = "pvc-" + claim.path("metadata").path("uid").asText();
        ObjectNode capacity = (ObjectNode) Http.obj().set("storage", size);
        if (call("GET", "/api/v1/persistentvolumes/" + volume, null) == null) {
            ObjectNode spec = (ObjectNode) Http.obj().put("persistentVolumeReclaimPolicy", "Delete")
                    .put("storageClassName", claim.path("spec").path("storageClassName").asText("local-path")).set("capacity", capacity);
            spec.set("accessModes", claim.path("spec").path("accessModes"));
            spec.set("claimRef", Http.obj().put("kind", "PersistentVolumeClaim").put("namespace", ns(claim)).put("name", name(claim))
                    .put("uid", claim.path("metadata").path("uid").asText()));
            spec.set("hostPath", Http.obj().put("path", "/var/lib/local-path/" + volume));
            ObjectNode pv = (ObjectNode) Http.obj().put("apiVersion", "v1").put("kind", "PersistentVolume")
                    .set("metadata", Http.obj().put("name", volume));
            pv.set("spec", spec);
            pv.set("status", Http.obj().put("phase", "Bound"));
            call("POST", "/api/v1/persistentvolumes", pv);
        }
        String path = "/api/v1/namespaces/" + ns(claim) + "/persistentvolumeclaims/" + name(claim);
        JsonNode updated = claim;
        if (!volume.equals(claim.path("spec").path("volumeName").asText())) {
            ObjectNode c = ((ObjectNode) claim).deepCopy();
            ((ObjectNode) c.path("spec")).put("volumeName", volume);
            updated = call("PUT", path, c);
        }
        if (updated != null) {
            ObjectNode status = (ObjectNode) Http.obj().put("phase", "Bound").set("capacity", capacity);
            status.set("accessModes", claim.path("spec").path("accessModes"));
            status(path, updated, status);
        }
    }

    /** Sets the status of an object (through its status subresource) where it differs. */
    private void status(String path, JsonNode o, ObjectNode status) throws Exception {
        if (!status.equals(o.path("status"))) {
            ObjectNode copy = ((ObjectNode) o).deepCopy();
            copy.set("status", status);
            call("PUT", path + "/status", copy);
        }
    }

    private static ObjectNode condition(String type, String status, String reason, String message) {
        String now = Instant.now().toString();
        ObjectNode c = Http.obj().put("type", type).put("status", status).put("lastTransitionTime", now);
        if (reason != null) {
            c.put("reason", reason).put("lastUpdateTime", now);
        }
        return message == null ? c : c.put("message", message);
    }

    private JsonNode items(String path) throws Exception {
        JsonNode list = call("GET", path, null);
        return list == null ? Http.arr() : list.path("items");
    }

    private JsonNode call(String method, String path, JsonNode body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> r = client.send(request, HttpResponse.BodyHandlers.ofString());
        return r.statusCode() < 300 ? Http.JSON.readTree(r.body()) : null;
    }

    /** The path of a namespaced object listed at the given cluster-wide path. */
    private static String self(String list, JsonNode o) {
        int i = list.lastIndexOf('/');
        return list.substring(0, i) + "/namespaces/" + ns(o) + list.substring(i) + "/" + name(o);
    }

    private static String uid(JsonNode o) {
        String uid = o.path("metadata").path("uid").asText().replace("-", "");
        return uid.substring(Math.max(0, uid.length() - 5));
    }

    private static String key(JsonNode o) {
        return ns(o) + "/" + name(o);
    }

    private static String ns(JsonNode o) {
        return o.path("metadata").path("namespace").asText();
    }

    private static String name(JsonNode o) {
        return o.path("metadata").path("name").asText();
    }
}
