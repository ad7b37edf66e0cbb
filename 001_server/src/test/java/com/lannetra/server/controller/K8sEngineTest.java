/*
 * Integration tests of the engine and GPU controllers, and one price package call, against the
 * test domain's cluster and repository rows. newEngine and newGpuPrice save a host and a GPU price
 * in the default domain. The price is linked to the host only by its GPU type, which the price
 * uses as both guid and charge item. Tests that depend on EngineTask's background work poll for up
 * to 60 times 500 ms, 30 seconds in all. The engine test and the GPU-slice test make cluster
 * objects (a node, a daemon set, a pod) and rows, and remove them in finally blocks. For example,
 * the engine test makes a node whose name and labels match a new engine row, so controller calls
 * on the row act on that node.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.K8sEngineGpuRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.entity.K8sEngineGpu;
import com.lannetra.server.entity.Price;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.request.EditGpuNumOfCutRequest;
import com.lannetra.server.model.request.SetResourcePercentRequest;
import com.lannetra.server.model.request.ShareEngineRequest;
import com.lannetra.server.model.response.GetGrafanaUrlResponse;
import com.lannetra.server.model.response.GetK8sEngineResponse;
import com.lannetra.server.model.response.ListK8sEngineGpuResponse;
import com.lannetra.server.model.response.ListK8sEngineGpuTypeResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1DaemonSet;
import io.kubernetes.client.openapi.models.V1DaemonSetSpec;
import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeAddress;
import io.kubernetes.client.openapi.models.V1NodeCondition;
import io.kubernetes.client.openapi.models.V1NodeStatus;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;

/** Computing hosts (engines, kept in step with the cluster's nodes by EngineTask) and GPU management. */
class K8sEngineTest extends ManagementTestBase {

    @Autowired
    private K8sEngineController k8sEngineController;
    @Autowired
    private GPUManagementController gpuManagementController;
    @Autowired
    private K8sEngineRepository k8sEngineRepository;
    @Autowired
    private K8sEngineGpuRepository k8sEngineGpuRepository;
    @Autowired
    private PriceRepository priceRepository;
    @Autowired
    private PricePackageController pricePackageController;

    /**
     * This returns "t3-" plus 12 lowercase hex digits, e.g. "t3-0f3c9a127b4d". The value contains
     * only lowercase letters, digits and a dash, so it works as a node name, a GPU type label and
     * a daemon set name.
     */
    private static String unique() {
        return "t3-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** The binding result of a request body that passed validation. */
    private static BindingResult valid(Object body) {
        // A fresh binding result holds no errors, so the controller treats the body as valid;
        // "req" is only the object name that errors would carry.
        return new BeanPropertyBindingResult(body, "req");
    }

    private K8sFactory k8s() throws ApiException {
        return FactoryCollection.k8sFactory(domainId());
    }


    /**
     * This is the first page of 10 engines, filtered only by search text and search type.
     */
    private ResultListResponse<GetK8sEngineResponse> engines(String search, Integer searchType) {
        return k8sEngineController.listEngines(search, searchType, null, null, null, 1, 10, request);
    }

    /** A host of the default domain as EngineTask records a node (schedulable, with a GPU type). */
    private K8sEngine newEngine(String node, String gpuType) {
        // The row is marked schedulable with state 1, type "[node]", 4 CPUs, 8 of memory, 1 GPU
        // and share 0. The caller may change share before listing, as the vGPU test does with 2.
        K8sEngine engine = new K8sEngine();
        engine.setGuid(UUID.randomUUID().toString().replace("-", ""));
        engine.setNode(node);
        engine.setName(node);
        engine.setDomain(domainRepository.findOne(domainId()));
        engine.setState(1);
        engine.setType("[node]");
        engine.setCpu(4);
        engine.setMemory(8);
        engine.setGpuType(gpuType);
        engine.setGpu(1);
        engine.setShare(0);
        engine.setCreatedAt(new Date());
        return k8sEngineRepository.save(engine);
    }

    /** Worker-1's one card, once EngineTask has taken it in from the GPU exporter's series. */
    private K8sEngineGpu workerCard() throws InterruptedException {
        // This looks the card up by type, the default domain and deleted 0. It polls every 500 ms,
        // up to 60 times, and returns null if the card has not appeared by then.
        K8sEngineGpu card = k8sEngineGpuRepository.findTopByGpuTypeAndK8sEngineDomainAndDeleted("Tesla T4", domainRepository.findOne(domainId()), 0);
        for (int i = 0; i < 60 && card == null; i++) {
            Thread.sleep(500);
            card = k8sEngineGpuRepository.findTopByGpuTypeAndK8sEngineDomainAndDeleted("Tesla T4", domainRepository.findOne(domainId()), 0);
        }
        return card;
    }

    private Price newGpuPrice(String gpuType) {
        Price price = new Price();
        // A guid and charge item equal to the GPU type tie this price to hosts of that type.
        // Sharing such a host sets the price's share flags.
        price.setGuid(gpuType);
        price.setChargeItem(gpuType);
        price.setType(1);
        price.setPrice(0.0);
        price.setDeleted(0);
        // Slice counts 4 and 2 are what the GPU type list later reports as share and MGPU cuts.
        price.setShareSlice(4);
        price.setMgpuSlice(2);
        price.setDomain(domainRepository.findOne(domainId()));
        return priceRepository.save(price);
    }

    @Test
    void theClusterNodesAreListedAsEngines() throws Exception {
        // EngineTask takes the cluster's nodes in at start, in the background
        ResultListResponse<GetK8sEngineResponse> res = engines("master", null);
        // The loop stops early on a non-zero code, so the assertion below shows that error message
        // instead of waiting out 30 seconds.
        for (int i = 0; i < 60 && res.getCode() == 0 && res.getList().isEmpty(); i++) {
            Thread.sleep(500);
            nextRequest();
            res = engines("master", null);
        }
        assertEquals(0, res.getCode(), res.getMessage());
        GetK8sEngineResponse master = res.getList().get(0);
        assertEquals("master", master.getNode());
        // The internal address is listed with an "(internal)" suffix.
        assertEquals("127.0.0.1(internal)", master.getIntranetIp());
        assertEquals(8, master.getTotalCpu());
        assertEquals(32, master.getTotalMemory());
        assertEquals(Collections.singletonList("master"), master.getType());
        assertEquals("x86", master.getEngType());
        assertEquals("Normal", master.getStateValue());
        // master nodes are listed under searchType 1, not under 2 (schedulable nodes)
        assertEquals(1L, engines("master", 1).getTotal());
        assertEquals(0L, engines("master", 2).getTotal());
    }

    @Test
    void aVgpuHostWhoseGpuTypeHasNoPriceIsListed() {
        K8sEngine engine = newEngine(unique(), unique());
        // Share 2 is set on a GPU type that has no price row; the engine must still be listed.
        engine.setShare(2);
        engine = k8sEngineRepository.save(engine);
        try {
            ResultListResponse<GetK8sEngineResponse> res = engines(engine.getNode(), null);
            assertEquals(0, res.getCode(), res.getMessage());
            assertEquals(1, res.getList().size());
        } finally {
            // The row is removed even when an assertion fails.
            k8sEngineRepository.delete(engine);
        }
    }

    @Test
    void grafanaIsReachedAtTheNodePortOfItsService() throws Exception {
        GetGrafanaUrlResponse res = k8sEngineController.getGrafana(request);
        assertEquals(0, res.getCode(), res.getMessage());
        int port = k8s().coreV1Api.readNamespacedService("grafana", "prometheus", null).getSpec().getPorts().get(0).getNodePort();
        assertEquals("127.0.0.1:" + port, res.getUrl());
    }

    @Test
    void engineIsSharedReservedDrainedAndRemovedWithItsNode() throws Exception {
        String node = unique();
        String gpuType = unique();
        K8sEngine engine = newEngine(node, gpuType);
        Price price = newGpuPrice(gpuType);
        // These labels mark the node schedulable and give it the engine's GPU type. Its capacity
        // of 4 CPUs and 8Gi matches the row made by newEngine.
        Map<String, String> labels = new HashMap<>();
        labels.put("schedulable", "true");
        labels.put("gpu", gpuType);
        Map<String, Quantity> capacity = new HashMap<>();
        capacity.put("cpu", new Quantity("4"));
        capacity.put("memory", new Quantity("8Gi"));
        k8s().coreV1Api.createNode(new V1Node().metadata(new V1ObjectMeta().name(node).labels(labels))
                .status(new V1NodeStatus().capacity(capacity)
                        .addresses(Collections.singletonList(new V1NodeAddress().type("InternalIP").address("10.0.0.9")))
                        .conditions(Collections.singletonList(new V1NodeCondition().type("Ready").status("True")))),
                null, null, null, null);
        try {
            ShareEngineRequest share = new ShareEngineRequest();
            share.setId(engine.getId());
            share.setShare(1);
            // Sharing with share 1 labels the node gpushare=true. It also sets the engine's share
            // to 1 and marks the type's price as having share resources but no exclusive ones.
            assertEquals(0, k8sEngineController.shareEng(share, valid(share), request).getCode());
            assertEquals("true", k8s().coreV1Api.readNode(node, null).getMetadata().getLabels().get("gpushare"));
            nextRequest();
            assertEquals(1, k8sEngineRepository.findOne(engine.getId()).getShare());
            Price shared = priceRepository.findOne(price.getId());
            assertEquals(1, shared.getIsExistShareResource());
            assertEquals(0, shared.getIsExistExclusiveResource());

            SetResourcePercentRequest percent = new SetResourcePercentRequest();
            percent.setId(engine.getId());
            percent.setResourceCpuPercent(30.0);
            percent.setResourceMemPercent(40.0);
            // The listing reads back the same 30 and 40 percent. This node is listed as
            // "Heterogeneous", while the master node is "x86".
            assertEquals(0, k8sEngineController.setResourcePercent(percent, valid(percent), request).getCode());
            nextRequest();
            GetK8sEngineResponse listed = engines(node, null).getList().get(0);
            assertEquals(30.0, listed.getResourceCpuPercent(), 1e-9);
            assertEquals(40.0, listed.getResourceMemPercent(), 1e-9);
            assertEquals("Heterogeneous", listed.getEngType());

            // Draining marks the node unschedulable.
            assertEquals(0, k8sEngineController.drainEngine(engine.getId(), request).getCode());
            assertTrue(k8s().coreV1Api.readNode(node, null).getSpec().getUnschedulable());

            K8sEngineGpu card = new K8sEngineGpu(); // a card of the node, as EngineTask keeps it
            card.setGpuUUID("GPU-" + UUID.randomUUID());
            card.setK8sEngine(engine);
            card.setDeleted(0);
            // With a card row still attached, deleting the engine removes both the cluster node
            // (reading it then gives 404) and the engine row.
            k8sEngineGpuRepository.save(card);
            assertEquals(0, k8sEngineController.delK8sEng(engine.getId(), request).getCode());
            ApiException gone = assertThrows(ApiException.class, () -> k8s().coreV1Api.readNode(node, null));
            assertEquals(404, gone.getCode());
            nextRequest();
            assertNull(k8sEngineRepository.findOne(engine.getId()));
        } finally {
            // The node is deleted here as well, in case an assertion failed before delK8sEng ran.
            try {
                k8s().coreV1Api.deleteNode(node, null, null, null, null, null, null);
            } catch (ApiException e) {
                // removed by the test
            }
            // The engine row is removed only if the test did not reach its deletion; the price is
            // always removed.
            if (k8sEngineRepository.findOne(engine.getId()) != null) {
                k8sEngineRepository.delete(k8sEngineRepository.findOne(engine.getId()));
            }
            priceRepository.delete(price);
        }
    }

    @Test
    void masterAndMissingEnginesAreRefused() throws Exception {
        // the master node's engine, once EngineTask has taken it in
        K8sEngine master = k8sEngineRepository.findByNodeAndDomain("master", domainRepository.findOne(domainId()));
        // The master's row exists only after EngineTask has run, so this polls for up to 30
        // seconds.
        for (int i = 0; i < 60 && master == null; i++) {
            Thread.sleep(500);
            master = k8sEngineRepository.findByNodeAndDomain("master", domainRepository.findOne(domainId()));
        }
        // Both delete and drain of the master return code 3 with the same message.
        ResultResponse res = k8sEngineController.delK8sEng(master.getId(), request);
        assertEquals(3, res.getCode());
        assertEquals("A master node cannot be deleted.", res.getMessage());
        res = k8sEngineController.drainEngine(master.getId(), request);
        assertEquals(3, res.getCode());
        assertEquals("A master node cannot be deleted.", res.getMessage());

        // -1 serves as an id that no engine has; delete, share and set-percent all report the same
        // message for it.
        assertEquals("The node does not exist.", k8sEngineController.delK8sEng(-1L, request).getMessage());
        ShareEngineRequest share = new ShareEngineRequest();
        share.setId(-1L);
        share.setShare(1);
        assertEquals("The node does not exist.", k8sEngineController.shareEng(share, valid(share), request).getMessage());
        SetResourcePercentRequest percent = new SetResourcePercentRequest();
        percent.setId(-1L);
        // Only the id is set; the missing engine is reported before the percentages matter.
        assertEquals("The node does not exist.", k8sEngineController.setResourcePercent(percent, valid(percent), request).getMessage());
    }

    @Test
    void gpuTypeSlicesAreSetOnThePricesAndOnTheDevicePlugin() throws Exception {
        K8sEngineGpu card = workerCard();
        // the host keeps its node's GPU label as its type, while the card found by its model is kept on it
        assertEquals("T4", card.getK8sEngine().getGpuType());
        // the slices are kept on the prices of the host's GPU type, edited by the card's type
        String gpuType = card.getK8sEngine().getGpuType();
        // One name is used for both the daemon set and the pod made from it.
        String name = unique();
        Price price = newGpuPrice(gpuType);
        // the device plugin of that GPU type, as the cluster runs it
        Map<String, String> pluginLabels = new HashMap<>();
        pluginLabels.put("app.kubernetes.io/component", "4pd-device-plugin");
        pluginLabels.put("gpu", gpuType);
        // The selector and template use the same labels as the daemon set, and the container
        // command holds a split count of 2. Editing the MGPU cut count to 3 rewrites it to
        // "--device-split-count=3".
        V1DaemonSet plugin = new V1DaemonSet().metadata(new V1ObjectMeta().name(name).labels(pluginLabels))
                .spec(new V1DaemonSetSpec().selector(new V1LabelSelector().matchLabels(pluginLabels))
                        .template(new V1PodTemplateSpec().metadata(new V1ObjectMeta().labels(pluginLabels))
                                .spec(new V1PodSpec().containers(Collections.singletonList(new V1Container().name("device-plugin")
                                        .image("plugin").command(Arrays.asList("plugin", "--device-split-count=2")))))));
        k8s().appsV1Api.createNamespacedDaemonSet("kube-system", plugin, null, null, null, null);
        try {
            List<ListK8sEngineGpuTypeResponse> types = gpuManagementController.listGPUType(1, 10, request).getList();
            // The type row is found by the card's type, not the host's "T4"; get() throws if no
            // row matches.
            ListK8sEngineGpuTypeResponse type = types.stream().filter(t -> card.getGpuType().equals(t.getGpuType())).findFirst().get();
            // These values are the price's slices from newGpuPrice: share 4 and MGPU 2.
            assertEquals(4, type.getShareNumOfCut());
            assertEquals(2, type.getMGPUNumOfCut());

            EditGpuNumOfCutRequest edit = new EditGpuNumOfCutRequest();
            edit.setGpuType(card.getGpuType());
            edit.setShareNumOfCut(6);
            edit.setMGPUNumOfCut(3);
            // The edit names the card's type, but the new counts 6 and 3 land on the price of the
            // host's type.
            assertEquals(0, gpuManagementController.editGpuNumOfCut(edit, valid(edit), request).getCode());
            // a type that no card has changes nothing
            edit.setGpuType(unique());
            edit.setShareNumOfCut(8);
            // The share count is still 6 below, which shows that this edit with an unused type
            // left the price alone.
            assertEquals(0, gpuManagementController.editGpuNumOfCut(edit, valid(edit), request).getCode());
            nextRequest();
            assertEquals(6, priceRepository.findOne(price.getId()).getShareSlice());
            assertEquals(3, priceRepository.findOne(price.getId()).getMgpuSlice());
            assertEquals(Arrays.asList("plugin", "--device-split-count=3"), k8s().appsV1Api.readNamespacedDaemonSet(name,
                    "kube-system", null).getSpec().getTemplate().getSpec().getContainers().get(0).getCommand());

            // the share count offered to price packages is read from the plugin's pod, as the cluster restarts it
            k8s().coreV1Api.createNamespacedPod("kube-system", new V1Pod().metadata(new V1ObjectMeta().name(name)
                    .labels(pluginLabels)).spec(k8s().appsV1Api.readNamespacedDaemonSet(name, "kube-system", null)
                    .getSpec().getTemplate().getSpec()), null, null, null, null);
            assertEquals("3", pricePackageController.countGpuShart(gpuType, request).getResourceCount());

            // the card list reads each card's use from the GPU exporter's metrics
            ListK8sEngineGpuResponse listed = gpuManagementController.listGPU(null, null, null, 1, 10, request).getList().stream()
                    .filter(g -> card.getGpuUUID().equals(g.getGpuUUID())).findFirst().get();
            // A usage rate looks like "12.5%", and memory use looks like "512MB/15360MB".
            assertEquals("worker-1", listed.getNodeName());
            assertTrue(listed.getUsageRate().matches("[0-9.]+%"), listed.getUsageRate());
            assertTrue(listed.getMemoryUsageRate().matches("[0-9]+MB/[0-9]+MB"), listed.getMemoryUsageRate());
        } finally {
            // The daemon set is removed first; the pod delete tolerates ApiException because the
            // pod exists only if the test got that far.
            k8s().appsV1Api.deleteNamespacedDaemonSet(name, "kube-system", null, null, null, null, null, null);
            try {
                k8s().coreV1Api.deleteNamespacedPod(name, "kube-system", null, null, null, null, null, null);
            } catch (ApiException e) {
                // not made
            }
            priceRepository.delete(price);
        }
    }
}
