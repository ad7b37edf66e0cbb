/*
 * work() starts one daemon scheduler that runs syncAll at once and then again a minute after each
 * run ends; the executor field is the only state, and synchronized guards its creation. syncAll
 * walks the domains found with deleted 0 and status 1 and calls sync on each, catching errors per
 * domain. sync runs three passes in order: it saves a K8sEngine for every listed node, sets hosts
 * of vanished nodes to 0, then queries Prometheus per saved host for its cards and marks
 * unreported live cards deleted. The GPU pass needs the hosts saved first, because each card row
 * points at its host entity.
 */
package com.lannetra.server.scheduler;

import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.K8sEngineGpuRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.entity.K8sEngineGpu;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.GpuConfig;
import com.lannetra.server.factory.K8sFactory;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeAddress;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the computing hosts (K8sEngine) of every enabled domain in step with the nodes of its
 * cluster: a node gets a host the first time it is seen; name, addresses, state, roles, CPU,
 * memory, pods, GPU type/count and share mode follow the node; a host whose node is gone is
 * abnormal (state 0). Each card that the domain's Prometheus reports for a node (the DCGM series
 * by UUID and modelName) is kept as one K8sEngineGpu on that node's host, its type the card's
 * model; a card no longer reported is deleted (1), one reported again is live (0).
 */
@Component
public class EngineTask {

    private static final Logger logger = Logger.getLogger(EngineTask.class);

    /**
     * Because scheduleWithFixedDelay is used, this is the gap between the end of one sync and the
     * start of the next; a slow sync pushes the next run later instead of overlapping it.
     */
    private static final long PERIOD_SECONDS = 60;

    @Autowired
    private DomainRepository domainRepository;
    @Autowired
    private K8sEngineRepository k8sEngineRepository;
    @Autowired
    private K8sEngineGpuRepository k8sEngineGpuRepository;

    /**
     * This is null until work() first runs, and is set only once; nothing in this class shuts it
     * down.
     */
    private ScheduledExecutorService executor;

    /**
     * Syncs now and then every PERIOD_SECONDS, on a daemon thread.
     */
    public synchronized void work() {
        // Only the first call creates a scheduler, so repeated calls are harmless; synchronized
        // keeps two concurrent first calls from creating two.
        if (null != executor) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "engine-task");
            // The thread is a daemon so it does not keep the JVM alive at shutdown.
            t.setDaemon(true);
            return t;
        });
        executor.scheduleWithFixedDelay(this::syncAll, 0, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    private void syncAll() {
        // This outer catch covers failures of the domain lookup itself. Any exception escaping a
        // scheduleWithFixedDelay task would cancel every later run, so none may leave syncAll.
        try {
            for (Domain domain : domainRepository.findByDeletedAndStatus(0, 1)) {
                // If one domain fails, for example because its cluster is unreachable, the error
                // is logged and the loop goes on to the next domain.
                try {
                    sync(domain);
                } catch (Exception e) {
                    logger.warn("engine sync of domain " + domain.getId() + " failed: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            logger.warn("engine sync failed: " + e.getMessage());
        }
    }

    private void sync(Domain domain) throws Exception {
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.getId());
        List<V1Node> nodes = k8sFactory.coreV1Api
                .listNode(null, null, null, null, null, null, null, null, null, null).getItems();
        GpuConfig gpuConfig = FactoryCollection.gpuConfig(domain.getId());
        // names holds every node name listed in this pass and is used afterwards to find hosts
        // whose node has gone; hosts keeps the saved entities for the GPU pass.
        List<String> names = new ArrayList<>();
        List<K8sEngine> hosts = new ArrayList<>();
        for (V1Node node : nodes) {
            String name = node.getMetadata().getName();
            names.add(name);
            // The lookup is by node name within this domain, so the same node name in two domains
            // maps to two separate hosts.
            K8sEngine engine = k8sEngineRepository.findByNodeAndDomain(name, domain);
            if (null == engine) {
                engine = new K8sEngine();
                // The guid is a random UUID with its four dashes removed, giving 32 hex
                // characters.
                engine.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
                engine.setDomain(domain);
                engine.setCreatedAt(new Date());
                engine.setCreator("system");
            }
            // Null labels become an empty map so the label checks below never need a null test.
            Map<String, String> labels = null == node.getMetadata().getLabels() ? new HashMap<>() : node.getMetadata().getLabels();
            engine.setNode(name);
            engine.setName(name);
            // A later address of the same type overwrites an earlier one; with no addresses, the
            // stored IPs keep their old values.
            for (V1NodeAddress address : null == node.getStatus().getAddresses() ? new ArrayList<V1NodeAddress>() : node.getStatus().getAddresses()) {
                if ("InternalIP".equals(address.getType())) {
                    engine.setIntranetIp(address.getAddress());
                } else if ("ExternalIP".equals(address.getType())) {
                    engine.setIp(address.getAddress());
                }
            }
            // The node counts as ready only if a Ready condition has status True; a node with no
            // conditions counts as not ready.
            boolean ready = null != node.getStatus().getConditions() && node.getStatus().getConditions().stream()
                    .anyMatch(c -> "Ready".equals(c.getType()) && "True".equals(c.getStatus()));
            // A host in state 2 keeps that state here; any other or unset state becomes 1 when
            // ready and 0 otherwise.
            if (null == engine.getState() || 2 != engine.getState()) {
                engine.setState(ready ? 1 : 0);
            }
            List<String> type = new ArrayList<>();
            if (labels.containsKey("node-role.kubernetes.io/master") || labels.containsKey("node-role.kubernetes.io/control-plane")
                    || "master".equals(labels.get("kubernetes.io/role"))) {
                type.add("master");
            }
            if ("true".equals(labels.get("schedulable"))) {
                type.add("node");
            }
            if (labels.containsKey("node.longhorn.io/create-default-disk")) {
                type.add("longhorn");
            }
            if ("glusterfs".equals(labels.get("storagenode"))) {
                type.add("glusterfs");
            }
            // The roles are stored via List.toString: master plus node gives "[master, node]", and
            // no matching label gives "[]".
            engine.setType(type.toString());
            Map<String, Quantity> capacity = node.getStatus().getCapacity();
            // Without capacity, the stored CPU, memory and pod counts stay as they were. Memory is
            // divided down to whole GiB, so 16Gi (17179869184 bytes) gives 16.
            if (null != capacity) {
                engine.setCpu(intOf(capacity.get("cpu"), 1));
                engine.setMemory(intOf(capacity.get("memory"), 1024L * 1024 * 1024));
                engine.setPods(intOf(capacity.get("pods"), 1));
            }
            // Without a gpu label, gpuType becomes null and the GPU count below is not refreshed,
            // so the previous count stays.
            engine.setGpuType(labels.get("gpu"));
            if (null != engine.getGpuType() && null != capacity) {
                Quantity gpu = capacity.get(gpuConfig.getGpuKey());
                // The whole-card key from the domain's GpuConfig is preferred, with the
                // share-count key as the fallback; if neither is in capacity, the count becomes
                // null.
                engine.setGpu(intOf(null == gpu ? capacity.get(gpuConfig.getGpuShareKeyNum()) : gpu, 1));
            }
            String share = labels.get("gpushare");
            // The gpushare label maps "true" to 1, "vgpu" to 2 and "mig" to 3; any other value or
            // no label maps to 0.
            engine.setShare("true".equals(share) ? 1 : "vgpu".equals(share) ? 2 : "mig".equals(share) ? 3 : 0);
            if (null != node.getStatus().getNodeInfo()) {
                engine.setSoftwareInfo(node.getStatus().getNodeInfo().getKubeletVersion());
            }
            engine.setUpdatedAt(new Date());
            // The returned entity is kept so that cards in the GPU pass link to the persisted
            // host.
            hosts.add(k8sEngineRepository.save(engine));
        }
        for (K8sEngine engine : k8sEngineRepository.findByDomain(domain)) {
            // Any host of the domain whose node was not listed goes to 0, including one in state 2
            // and one with a null state; hosts already at 0 are not saved again.
            if (!names.contains(engine.getNode()) && !Integer.valueOf(0).equals(engine.getState())) {
                engine.setState(0);
                k8sEngineRepository.save(engine);
            }
        }
        // This collects the UUIDs of every card seen across all hosts of the domain in this pass.
        List<String> cards = new ArrayList<>();
        for (K8sEngine host : hosts) {
            // This is one instant query per saved host, filtered on its node name; each returned
            // series is taken as one card.
            for (Object series : k8sFactory.parsePromResult("/api/v1/query?query=DCGM_FI_DEV_GPU_UTIL{kubernetes_node='" + host.getNode() + "'}")) {
                JSONObject metric = ((JSONObject) series).getJSONObject("metric");
                // The lookup is by UUID across the whole domain, so a card that moved to another
                // node keeps its row and is reassigned to the new host below.
                K8sEngineGpu gpu = k8sEngineGpuRepository.findTopByGpuUUIDAndK8sEngineDomain(metric.getString("UUID"), domain);
                if (null == gpu) {
                    gpu = new K8sEngineGpu();
                    gpu.setGpuUUID(metric.getString("UUID"));
                }
                gpu.setGpuType(metric.getString("modelName"));
                gpu.setK8sEngine(host);
                // A card reported again is set back to 0, even if an earlier pass had marked it
                // deleted.
                gpu.setDeleted(0);
                k8sEngineGpuRepository.save(gpu);
                cards.add(gpu.getGpuUUID());
            }
        }
        // This pass is reached only if every Prometheus query above succeeded, since an exception
        // ends sync first. Unreported live cards are marked 1, and rows are not removed.
        for (K8sEngineGpu gpu : k8sEngineGpuRepository.findByK8sEngineDomainAndDeleted(domain, 0)) {
            if (!cards.contains(gpu.getGpuUUID())) {
                gpu.setDeleted(1);
                k8sEngineGpuRepository.save(gpu);
            }
        }
    }

    /**
     * This converts a Quantity to a whole count of unit, truncating and casting to int, and
     * returns null for null. For example, cpu "8" with unit 1 gives 8, and memory 8Gi with unit
     * 1024^3 gives 8.
     */
    private static Integer intOf(Quantity quantity, long unit) {
        return null == quantity ? null : (int) (quantity.getNumber().longValue() / unit);
    }
}
