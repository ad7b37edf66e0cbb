/*
 * Checks HomePageController's statistics and AuditSettingsController against the default domain.
 * Most tests read a figure, insert short-lived rows through the repositories, read the figure
 * again and assert only the difference, so data already present does not matter. The finally
 * blocks delete the inserted engines, payment and storage so later tests see the earlier totals.
 * Two tests compare against the live cluster: node capacities from the Kubernetes API, and
 * monitoring series for a node. The audit test changes a stored setting and writes its original
 * value back at the end.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.RechargeRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.entity.Payment;
import com.lannetra.server.entity.Recharge;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.request.EditAuditSettingsRequest;
import com.lannetra.server.model.request.ResourceMonitoringRequest;
import com.lannetra.server.model.response.FinanceStatisticsResponse;
import com.lannetra.server.model.response.GetAuditSettingsResponse;
import com.lannetra.server.model.response.GpuStatisticsResponse;
import com.lannetra.server.model.response.GpuTypeStatisticsVO;
import com.lannetra.server.model.response.ResourceMonitoringResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.TotalResourcesResponse;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Node;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Home page statistics and the audit settings of the management server. */
class HomePageTest extends ManagementTestBase {

    @Autowired
    private HomePageController homePageController;
    @Autowired
    private AuditSettingsController auditSettingsController;
    @Autowired
    private K8sEngineRepository k8sEngineRepository;
    @Autowired
    private RechargeRepository rechargeRepository;
    @Autowired
    private PaymentRepository paymentRepository;
    @Autowired
    private StorageRepository storageRepository;
    @Autowired
    private SystemConfigRepository systemConfigRepository;

    /**
     * The "t3-" prefix plus 12 hex digits of a random UUID gives node names, GPU types, trade
     * numbers and storage names that will not clash with existing rows.
     */
    private static String unique() {
        return "t3-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Kubernetes client factory of the default domain, used to list the cluster's nodes.
     */
    private K8sFactory k8s() throws ApiException {
        return FactoryCollection.k8sFactory(domainId());
    }

    /**
     * Saves an engine in the default domain with a unique node name. type is a bracketed role list
     * such as "[node, longhorn]". state, gpuType, gpu and share drive the figures under test.
     * numberOfCuts is fixed at 4, and the vGPU total depends on that value.
     */
    private K8sEngine engine(String type, int state, String gpuType, Integer gpu, int share) {
        K8sEngine engine = new K8sEngine();
        engine.setGuid(UUID.randomUUID().toString().replace("-", ""));
        engine.setNode(unique());
        engine.setDomain(domainRepository.findOne(domainId()));
        engine.setType(type);
        engine.setState(state);
        engine.setGpuType(gpuType);
        engine.setGpu(gpu);
        engine.setShare(share);
        engine.setNumberOfCuts(4);
        engine.setCreatedAt(new Date());
        return k8sEngineRepository.save(engine);
    }

    @Test
    void totalResourcesCountTheEnginesAndReadTheRegistryVolume() throws Exception {
        // Figures taken before the inserts, so that only the change is asserted.
        TotalResourcesResponse before = homePageController.totalResource(request);
        assertEquals(0, before.getCode(), before.getMessage());
        // A storage-capable node in state 0 and a master in state 1. Together they add 2 engines,
        // 1 each to node, master and storage, and, through their two different states, 1 to the
        // abnormal and 1 to the normal count.
        K8sEngine storageNode = engine("[node, longhorn]", 0, null, null, 0);
        K8sEngine master = engine("[master]", 1, null, null, 0);
        try {
            TotalResourcesResponse after = homePageController.totalResource(request);
            assertEquals(0, after.getCode(), after.getMessage());
            assertEquals(before.getEngTotal() + 2, after.getEngTotal());
            assertEquals(before.getEngNode() + 1, after.getEngNode());
            assertEquals(before.getEngMaster() + 1, after.getEngMaster());
            assertEquals(before.getEngStorage() + 1, after.getEngStorage());
            assertEquals(before.getEngAbnormal() + 1, after.getEngAbnormal());
            assertEquals(before.getEngNormal() + 1, after.getEngNormal());
            // The registry total is read from Harbor's volume info and formatted with
            // SizeConverter.BTrim to match the text the response carries.
            long harborTotal = FactoryCollection.harborApi(domainId()).systeminfoVolumesGet().getStorage().getTotal();
            assertEquals(SizeConverter.BTrim.convert(harborTotal), after.getHarborStorageTotal());
        } finally {
            k8sEngineRepository.delete(storageNode);
            k8sEngineRepository.delete(master);
        }
    }

    @Test
    void cpuAndMemoryTotalsAreTheClusterNodesCapacities() throws Exception {
        // EngineTask takes the cluster's nodes in at start, in the background
        for (int i = 0; i < 60 && engineOf("worker-1") == null; i++) {
            // Polls at most 60 times at 500 ms intervals, about 30 seconds, calling nextRequest()
            // before each new lookup.
            Thread.sleep(500);
            nextRequest();
        }
        // Keeps only the nodes already stored as engines, because resourceAllocation below needs
        // an engine id.
        List<V1Node> nodes = k8s().coreV1Api.listNode(null, null, null, null, null, null, null, null, null, null).getItems();
        nodes.removeIf(n -> engineOf(n.getMetadata().getName()) == null);
        TotalResourcesResponse total = homePageController.totalResource(request);
        // The real CPU total is the sum of each kept node's cpu capacity taken as an int; for
        // example, two 4-core nodes give "8".
        assertEquals(String.valueOf(nodes.stream().mapToInt(n -> n.getStatus().getCapacity().get("cpu").getNumber().intValue()).sum()),
                total.getRealCpuTotal());
        // The percentage must have one or more digits, a point, exactly two decimals and a percent
        // sign, such as 12.50%.
        assertTrue(total.getCpuPercent().matches("\\d+\\.\\d\\d%"), total.getCpuPercent());
        for (V1Node node : nodes) {
            // For each node, the host figures must report the node's cpu capacity and its memory
            // capacity formatted through BTrim.
            JSONObject host = homePageController.resourceAllocation(engineOf(node.getMetadata().getName()).getId(), 1, request).getRes();
            assertEquals(node.getStatus().getCapacity().get("cpu").getNumber().doubleValue(), host.getDouble("cpuTotal"));
            assertEquals(SizeConverter.BTrim.convert(node.getStatus().getCapacity().get("memory").getNumber().floatValue()),
                    host.getString("memoryTotal"));
        }
    }

    /**
     * Returns null until the node has been stored as an engine of the default domain, which is
     * what the polling loop above waits for.
     */
    private K8sEngine engineOf(String node) {
        return k8sEngineRepository.findByNodeAndDomain(node, domainRepository.findOne(domainId()));
    }

    @Test
    void resourceMonitoringReadsTheNodesCpuAndMemoryFromItsNodeExporter() throws Exception {
        // Saved once to get an id, then renamed and saved again.
        K8sEngine master = engine("[master]", 1, null, null, 0);
        master.setNode("master"); // the stand-in cluster's node, as Prometheus labels its node exporter
        master = k8sEngineRepository.save(master);
        try {
            ResourceMonitoringRequest req = new ResourceMonitoringRequest();
            req.setId(master.getId());
            req.setEngType(0);
            req.setType(1);
            ResourceMonitoringResponse res = homePageController.resourceMonitoring(req, request);
            assertEquals(0, res.getCode(), res.getMessage());
            for (String series : new String[]{"cpuPercentage", "memoryUsed", "memoryTotal"}) {
                // Each series is a list of [time, value] points. Index 1 holds the value, parsed
                // from its text, and the last point must be above zero.
                List<?> values = (List<?>) res.getMonitor().get(series);
                assertFalse(values.isEmpty(), series);
                double last = Double.parseDouble(((List<?>) values.get(values.size() - 1)).get(1).toString());
                assertTrue(last > 0, series + " " + last);
            }
        } finally {
            k8sEngineRepository.delete(master);
        }
    }

    @Test
    void gpuStatisticsSumTheCardsOfEachTypeBySharing() {
        String gpuType = unique();
        // Both engines share one unique GPU type: exclusive (share 0) with 2 cards and vGPU (share
        // 2) with 1 card. The total across sharing modes counts raw cards, 2 + 1 = 3, while the
        // vGPU figure below is 1 card × 4 cuts = 4.
        K8sEngine exclusive = engine("[node]", 1, gpuType, 2, 0);
        K8sEngine vgpu = engine("[node]", 1, gpuType, 1, 2);
        try {
            GpuStatisticsResponse res = homePageController.gpuStatistics(request);
            assertEquals(0, res.getCode(), res.getMessage());
            assertEquals(3, type(res.getGpuTotalStatistics().getGpuTypeStatisticses(), gpuType).getGpuTotal());
            GpuTypeStatisticsVO exclusiveType = type(res.getExclusiveGpuStatistics().getGpuTypeStatisticses(), gpuType);
            assertEquals(2, exclusiveType.getGpuTotal());
            assertEquals(0, exclusiveType.getGpuUsed());
            // a vGPU host counts its cards times its cuts
            assertEquals(4, type(res.getVgpuStatistics().getGpuTypeStatisticses(), gpuType).getGpuTotal());
        } finally {
            k8sEngineRepository.delete(exclusive);
            k8sEngineRepository.delete(vgpu);
        }
    }

    @Test
    void migCardsAreCountedInTheMigSummary() {
        int before = homePageController.gpuStatistics(request).getMigGpuStatistics().getGpuTotal();
        // share 3 places this engine in the MIG summary, which counts its 2 cards as 2 rather than
        // multiplying them by the cuts.
        K8sEngine mig = engine("[node]", 1, unique(), 2, 3);
        try {
            assertEquals(before + 2, homePageController.gpuStatistics(request).getMigGpuStatistics().getGpuTotal());
        } finally {
            k8sEngineRepository.delete(mig);
        }
    }

    /**
     * First entry with the given type name. Because the test's gpuType is unique, no other engine
     * contributes to the entry checked.
     */
    private static GpuTypeStatisticsVO type(List<GpuTypeStatisticsVO> types, String name) {
        return types.stream().filter(t -> name.equals(t.getName())).findFirst().get();
    }

    @Test
    void financeAndBusinessFiguresFollowTheRecords() {
        FinanceStatisticsResponse before = homePageController.financeStatistics(request);
        // Read before inserting, so only the increase of one is asserted.
        int storageErrors = homePageController.businessData(request).getStorageBusinessData().getErrorCount();
        User user = newPortalUser();
        Recharge recharge = new Recharge();
        recharge.setTradeNo(unique());
        // A recharge of 7.25 with status 1 for the new user's organisation. Total recharge grows
        // by 7.25 and the paid-organisation count by one.
        recharge.setMoney(7.25);
        recharge.setType(0);
        recharge.setStatus(1);
        recharge.setUser(user);
        recharge.setOrganization(user.getOrganization());
        rechargeRepository.save(recharge);
        Payment payment = new Payment();
        payment.setTradeNo(unique());
        // A payment of 1.5, which adds 1.5 to total consumption.
        payment.setMoney(1.5);
        payment.setPackageType(2);
        payment.setType(2);
        payment = paymentRepository.save(payment);
        Storage storage = new Storage();
        storage.setName(unique());
        storage.setDomain(domainRepository.findOne(domainId()));
        // Status -1 is expected to be counted as a storage error, raising the error count by one.
        storage.setStatus(-1);
        storage.setDeleted(0);
        storage = storageRepository.save(storage);
        try {
            FinanceStatisticsResponse after = homePageController.financeStatistics(request);
            assertEquals(0, after.getCode());
            // Money is held as double, so sums are compared within 1e-6 rather than exactly.
            assertEquals(before.getTotalRecharge() + 7.25, after.getTotalRecharge(), 1e-6);
            assertEquals(before.getTotalConsumption() + 1.5, after.getTotalConsumption(), 1e-6);
            assertEquals(before.getPaidOrgCount() + 1, after.getPaidOrgCount());
            assertEquals(storageErrors + 1, homePageController.businessData(request).getStorageBusinessData().getErrorCount());
        } finally {
            storageRepository.delete(storage);
            paymentRepository.delete(payment);
        }
    }

    @Test
    void resourceAuditSettingOfTheDomainIsReadAndSwitched() {
        GetAuditSettingsResponse audit = auditSettingsController.getAuditSettings(request).getList().get(0);
        SystemConfig stored = systemConfigRepository.findOne(audit.getResourceAuditId());
        assertEquals("RESOURCE_AUDIT_" + domainId(), stored.getConfigName());
        // The original value is kept so the finally block can write it back whatever the
        // assertions do.
        String original = audit.getResourceAudit();
        try {
            EditAuditSettingsRequest edit = new EditAuditSettingsRequest();
            edit.setResourceAuditId(audit.getResourceAuditId());
            edit.setResourceAudit("true");
            assertEquals(0, auditSettingsController.editAuditSettings(edit, request).getCode());
            assertEquals("true", auditSettingsController.getAuditSettings(request).getList().get(0).getResourceAudit());

            // another setting's id, or a value or id alone, is refused and changes nothing
            edit.setResourceAuditId(systemConfigRepository.findByConfigName("STORAGE_TYPE_CONFIG_" + domainId()).getId());
            ResultResponse res = auditSettingsController.editAuditSettings(edit, request);
            assertEquals(3, res.getCode());
            assertEquals("No resource audit setting found.", res.getMessage());
            edit.setResourceAuditId(null);
            assertEquals("Invalid resource audit setting ID.", auditSettingsController.editAuditSettings(edit, request).getMessage());
            edit.setResourceAuditId(audit.getResourceAuditId());
            edit.setResourceAudit("");
            assertEquals("Invalid resource audit setting.", auditSettingsController.editAuditSettings(edit, request).getMessage());
            // The refused edits leave the stored value at "true", as set above.
            assertEquals("true", auditSettingsController.getAuditSettings(request).getList().get(0).getResourceAudit());
        } finally {
            // Restores through the repository rather than the controller, because the controller
            // refuses some values, such as the empty one, and the original might be one of those.
            SystemConfig c = systemConfigRepository.findOne(audit.getResourceAuditId());
            c.setConfigValue(original);
            systemConfigRepository.save(c);
        }
    }
}
