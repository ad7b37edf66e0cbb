// Kubernetes stand-in's metrics: what Prometheus gathers from a cluster (kube-state-metrics, the kubelets' cAdvisor, the DCGM exporter); GPU and container usage values are plain.
package com.lannetra.hosts;

import com.fasterxml.jackson.databind.JsonNode;

import io.fabric8.kubernetes.api.model.Quantity;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * GET /metrics of K8sHost, in Prometheus's text format, computed from the store at each scrape; only the series and
 * labels the platform's queries read:
 * <ul>
 * <li>kube-state-metrics: kube_node_status_capacity_cpu_cores and kube_node_status_capacity_memory_bytes from each
 * node's capacity (label node); kube_pod_info for each pod (node, namespace, pod);</li>
 * <li>cAdvisor, for each running container of a Running pod (labels namespace, pod, container, and id, the pod's cgroup
 * /kubepods/burstable/pod{uid}): container_spec_memory_limit_bytes from the container's memory limit (0 without one),
 * container_cpu_usage_seconds_total, container_memory_usage_bytes, container_fs_usage_bytes, container_fs_limit_bytes,
 * and for a container asking for nvidia.com/gpu container_accelerator_memory_total_bytes for each card it holds
 * (acc_id); a container asking for n cards holds its node's first n;</li>
 * <li>the DCGM exporter, for each GPU of a node (as many as its nvidia.com/gpu capacity; labels gpu (the index), UUID
 * (fixed, from the node name and index), modelName ("Tesla " and the node's gpu label) and kubernetes_node):
 * DCGM_FI_DEV_GPU_UTIL, DCGM_FI_DEV_FB_USED, DCGM_FI_DEV_FB_FREE (MiB), DCGM_FI_DEV_GPU_TEMP, DCGM_FI_DEV_FAN_SPEED;
 * and nvidia_smi_process (GPU_UUID, PID, PROCESS_NAME, USED_GPU_MEMORY) for each container holding the card, named by
 * the container.</li>
 * </ul>
 * The GPUs and the containers' usage stand for devices and running processes this stand-in does not have, so their
 * values are plain: a container uses a quarter core (its CPU counter grows by 0.25 s a second from its start), a quarter
 * of its memory limit (256 MiB without one), 1 GiB of a 100 GiB disk and 1024 MiB of each card it holds; a card of
 * 15360 MiB is at 35% while a container holds it, else at 0%, at 45 degrees and 30% fan speed.
 */
final class K8sMetrics {
    private static final long MIB = 1024L * 1024;
    private static final long CARD_MIB = 15360;
    private static final long PROCESS_MIB = 1024;

    private K8sMetrics() {
    }

    static MockResponse scrape(K8sHost.Dispatcher store, RecordedRequest request) {
        Map<String, StringBuilder> series = new LinkedHashMap<>();
        Map<String, Integer> gpus = new LinkedHashMap<>();
        Map<String, String> models = new LinkedHashMap<>();
        for (JsonNode node : items(store, request, "/api/v1/nodes")) {
            String name = node.path("metadata").path("name").asText();
            JsonNode capacity = node.path("status").path("capacity");
            sample(series, "kube_node_status_capacity_cpu_cores", amount(capacity.path("cpu")), "node", name);
            sample(series, "kube_node_status_capacity_memory_bytes", amount(capacity.path("memory")), "node", name);
            gpus.put(name, (int) amount(capacity.path("nvidia.com/gpu")));
            models.put(name, "Tesla " + node.path("metadata").path("labels").path("gpu").asText());
        }
        // the containers holding each card, by its UUID
        Map<String, List<String>> holders = new LinkedHashMap<>();
        for (JsonNode pod : items(store, request, "/api/v1/pods")) {
            String ns = pod.path("metadata").path("namespace").asText();
            String name = pod.path("metadata").path("name").asText();
            String uid = pod.path("metadata").path("uid").asText();
            String node = pod.path("spec").path("nodeName").asText();
            // Real kube-state-metrics gives kube_pod_info more labels, such as uid, pod_ip and
            // host_ip; only these three are made here.
            sample(series, "kube_pod_info", 1, "node", node, "namespace", ns, "pod", name);
            if (!"Running".equals(pod.path("status").path("phase").asText())) {
                continue;
            }
            for (JsonNode c : pod.path("spec").path("containers")) {
                String container = c.path("name").asText();
                JsonNode started = null;
                for (JsonNode s : pod.path("status").path("containerStatuses")) {
                    if (container.equals(s.path("name").asText())) {
                        started = s.path("state").path("running").get("startedAt");
                    }
                }
                if (started == null) {
                    continue;
                }
                String[] labels = {"namespace", ns, "pod", name, "container", container, "id", "/kubepods/burstable/pod" + uid};
                double limit = amount(c.path("resources").path("limits").path("memory"));
                double seconds = (System.currentTimeMillis() - Instant.parse(started.asText()).toEpochMilli()) / 1000.0;
                sample(series, "container_cpu_usage_seconds_total", 0.25 * Math.max(0, seconds), labels);
                sample(series, "container_memory_usage_bytes", limit > 0 ? limit / 4 : 256 * MIB, labels);
                sample(series, "container_spec_memory_limit_bytes", limit, labels);
                sample(series, "container_fs_usage_bytes", 1024 * MIB, labels);
                sample(series, "container_fs_limit_bytes", 100 * 1024 * MIB, labels);
                // Every pod on a node gets that node's first cards, so two pods can hold one card.
                // The NVIDIA device plugin gives each container cards that no other container
                // holds.
                int cards = Math.min(gpus.getOrDefault(node, 0), (int) amount(c.path("resources").path("limits").path("nvidia.com/gpu")));
                for (int i = 0; i < cards; i++) {
                    String card = uuid(node, i);
                    holders.computeIfAbsent(card, k -> new ArrayList<>()).add(container);
                    sample(series, "container_accelerator_memory_total_bytes", CARD_MIB * MIB, concat(labels, "acc_id", card));
                }
            }
        }
        // PIDs are renumbered at each scrape, so a process's PID can change between scrapes,
        // unlike nvidia-smi's.
        int pid = 1000;
        for (Map.Entry<String, Integer> node : gpus.entrySet()) {
            for (int i = 0; i < node.getValue(); i++) {
                String card = uuid(node.getKey(), i);
                List<String> held = holders.getOrDefault(card, List.of());
                String[] labels = {"gpu", String.valueOf(i), "UUID", card, "modelName", models.get(node.getKey()),
                        "kubernetes_node", node.getKey()};
                sample(series, "DCGM_FI_DEV_GPU_UTIL", held.isEmpty() ? 0 : 35, labels);
                sample(series, "DCGM_FI_DEV_FB_USED", PROCESS_MIB * held.size(), labels);
                sample(series, "DCGM_FI_DEV_FB_FREE", CARD_MIB - PROCESS_MIB * held.size(), labels);
                sample(series, "DCGM_FI_DEV_GPU_TEMP", 45, labels);
                sample(series, "DCGM_FI_DEV_FAN_SPEED", 30, labels);
                for (String container : held) {
                    sample(series, "nvidia_smi_process", PROCESS_MIB, "GPU_UUID", card, "PID", String.valueOf(pid++),
                            "PROCESS_NAME", container, "USED_GPU_MEMORY", String.valueOf(PROCESS_MIB));
                }
            }
        }
        StringBuilder body = new StringBuilder();
        series.forEach((name, lines) -> body.append("# TYPE ").append(name).append(name.endsWith("_total") ? " counter\n" : " gauge\n")
                .append(lines));
        return new MockResponse().setHeader("Content-Type", "text/plain; version=0.0.4").setBody(body.toString());
    }

    /** A card's UUID, the same at every scrape and start. */
    private static String uuid(String node, int index) {
        return "GPU-" + UUID.nameUUIDFromBytes((node + "/" + index).getBytes(StandardCharsets.UTF_8));
    }

    /** The number a quantity stands for (cores, bytes, cards), 0 where there is none. */
    private static double amount(JsonNode quantity) {
        return quantity.isTextual() ? Quantity.getAmountInBytes(new Quantity(quantity.asText())).doubleValue() : 0;
    }

    private static void sample(Map<String, StringBuilder> series, String name, double value, String... labels) {
        StringBuilder line = series.computeIfAbsent(name, k -> new StringBuilder()).append(name).append('{');
        for (int i = 0; i < labels.length; i += 2) {
            line.append(i == 0 ? "" : ",").append(labels[i]).append("=\"").append(labels[i + 1]).append('"');
        }
        line.append("} ").append(value).append('\n');
    }

    private static String[] concat(String[] a, String... b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static Iterable<JsonNode> items(K8sHost.Dispatcher store, RecordedRequest request, String path) {
        JsonNode list = K8sApi.json(store.get(request, request.getRequestUrl().newBuilder().encodedPath(path).query(null).build()));
        return list == null ? List.of() : list.path("items");
    }
}
