/*
 * Serves the platform overview dashboard through a set of GET endpoints. Each endpoint reads a
 * numeric domain from the request attribute "domain". The figures come from three sources: JPA
 * repositories supply record counts and reserved CPU, memory and GPU sums; PromQL queries sent
 * through the domain's K8sFactory supply live node metrics; and the Kubernetes CoreV1Api lists the
 * pods currently placed on each host. Each endpoint fills its own response object and sets code 0
 * on success. When its main try block catches a failure, it logs the error and returns code 1 with
 * a localized message. The methods share no mutable state, since each call builds its own
 * factories, maps and JSON objects.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.ModelRepository;
import com.lannetra.server.dao.OrganizationRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.RechargeRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.GpuConfig;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.SystemInfo;
import com.lannetra.server.model.request.ResourceMonitoringRequest;
import com.lannetra.server.model.response.BusinessDataResponse;
import com.lannetra.server.model.response.BusinessDataVO;
import com.lannetra.server.model.response.FinanceStatisticsResponse;
import com.lannetra.server.model.response.GpuStatisticsResponse;
import com.lannetra.server.model.response.GpuStatisticsVO;
import com.lannetra.server.model.response.GpuTypeStatisticsVO;
import com.lannetra.server.model.response.PricePackageStatisticsResponse;
import com.lannetra.server.model.response.PricePackageStatisticsVO;
import com.lannetra.server.model.response.ResourceAllocationResponse;
import com.lannetra.server.model.response.ResourceMonitoringResponse;
import com.lannetra.server.model.response.TotalResourcesResponse;
import com.lannetra.server.prometheus.model.KubeNodeResult;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.common.SizeConverter;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1Secret;
import io.kubernetes.client.openapi.models.V1StorageClass;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller behind the overview page. All seven endpoints share BASE_PATH, require the
 * user:selecthomepage permission, and run in a transaction on transactionManager that rolls back
 * on any Exception. Cross-origin requests with credentials are accepted from any origin pattern.
 */
@RestController
@Api(description = "平台总览页面接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class HomePageController extends BaseController {
    /**
     * Common prefix for every mapping in this controller; each endpoint appends its own segment,
     * such as /totalresources or /gpuStatistics.
     */
    public final static String BASE_PATH = "/v1.1/mgr/homepage";
    private static final Logger logger = Logger.getLogger(HomePageController.class);
    @Autowired
    private K8sEngineRepository k8sEngineRepository;
    @Autowired
    private ResourceRepository resourceRepository;
    @Autowired
    private JobRepository jobRepository;
    @Autowired
    private ServiceRepository serviceRepository;
    @Autowired
    private StorageRepository storageRepository;
    @Autowired
    private ExperimentRepository experimentRepository;
    @Autowired
    private MessageUtil messageUtil;
    /**
     * Value of the prometheus.server property, injected by Spring at startup.
     */
    @Value("${prometheus.server}")
    private String server;
    @Autowired
    private ModelRepository modelRepository;
    @Autowired
    private JobVersionRepository jobVersionRepository;
    @Autowired
    private PaymentRepository paymentRepository;
    @Autowired
    private RechargeRepository rechargeRepository;
    @Autowired
    private OrganizationRepository organizationRepository;
    @Autowired
    private AnnotationRepository annotationRepository;
    /**
     * Computes cluster storage capacity from a K8sFactory. totalResource asks it for total and
     * remaining capacity and formats both with GBTrim.
     */
    @Autowired
    private StorageServiceFactory storageServiceFactory;

    /**
     * Builds the resource-total card: host counts by role and state, CPU and memory split into
     * allocatable, reserved and used, cluster storage, and registry volume usage. Host names from
     * the repository seed both the PromQL node filter and a per-node map of allocatable fractions,
     * so the host loop must run before the two Prometheus loops. The repository-sum block and each
     * Prometheus block swallow their own exceptions and keep the partial sums. Failures in the
     * storage or harborApi steps reach the outer catch and give code 1.
     */
    @RequiresPermissions("user:selecthomepage")
    @RequestMapping(value = BASE_PATH + "/totalresources", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "总览-资源总量", notes = "v3.3重构")
    public TotalResourcesResponse totalResource(HttpServletRequest request) {
        // A missing or non-numeric "domain" attribute is swallowed here. The domain then stays -1,
        // so every query below runs for id -1 instead of the request failing.
        Domain d = new Domain();
        Integer domain = -1;
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());
        } catch (Exception e) {
        }
        d.setId(Long.valueOf(domain + ""));
        TotalResourcesResponse res = new TotalResourcesResponse();
        // Instant-query path. The PromQL expression is appended raw, so any character with meaning
        // in a URL must already be encoded inside the expression.
        String url = "/api/v1/query?query=";
        try {
            // One factory per domain supplies both the Prometheus helper methods and the
            // Kubernetes clients used below.
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.longValue());
            Integer totalEngs = 0;
            Integer normalEngs = 0;
            Integer abnormalEngs = 0;
            Integer masterEngs = 0;
            Integer nodeEngs = 0;
            Integer storageEngs = 0;
            String nodes = "";
            //计算资源数据缓存
            List<K8sEngine> engineList = k8sEngineRepository.findByDomainAndStateNot(d, 2);
            Map<String, Map<String, Double>> engineResourcePercentMap = new HashMap<>();
            totalEngs = engineList.size();
            for (K8sEngine engine : engineList) {
                Map<String, Double> engineResourcePercentValueMap = new HashMap<>();
                // Type is matched by substring. A host whose type contains both "master" and
                // "node" is counted in both role totals, so the role counts need not add up to
                // engTotal.
                if (engine.getType().contains("master")) {
                    masterEngs += 1;
                }
                if (engine.getType().contains("node")) {
                    nodeEngs += 1;
                }
                if (engine.getType().contains("longhorn") || engine.getType().contains("glusterfs")) {
                    storageEngs += 1;
                }
                if (engine.getState() == 0) {
                    abnormalEngs += 1;
                } else if (engine.getState() == 1) {
                    normalEngs += 1;
                }
                // Node names are joined as "a|b|" for a PromQL regex match. The trailing separator
                // adds an empty alternative, which only an empty label could match.
                nodes += engine.getNode() + "|";
                // Stores the per-node allocatable fractions for CPU and memory, keyed by node name
                // so the Prometheus loops can find them by each series' node label. A later host
                // with the same node name replaces the earlier entry.
                engineResourcePercentValueMap.put("cpu", engine.getResourceCpuPercent());
                engineResourcePercentValueMap.put("mem", engine.getResourceMemPercent());
                engineResourcePercentMap.put(engine.getNode(), engineResourcePercentValueMap);
            }
            res.setEngTotal(totalEngs);
            res.setEngAbnormal(abnormalEngs);
            res.setEngMaster(masterEngs);
            res.setEngNode(nodeEngs);
            res.setEngNormal(normalEngs);
            res.setEngStorage(storageEngs);
            Double totalCpus = 0.0;
            Double usedCpus = 0.0;  // 已使用
            Double reservedCpus = 0.0;
            Double realTotalCpus = 0.0;
            Double totalMenorys = 0.0;  // 总量
            Double usedMenorys = 0.0;  // 已使用
            Double reservedMenorys = 0.0;
            Double realtotalMenorys = 0.0;
            try {
                // Each repository returns one row of [cpuSum, memorySum] for the domain, and the
                // five rows are added into usedCpus and usedMenorys. Values go through
                // Integer.valueOf, so a null sum or a non-integer string throws. The empty catch
                // then keeps whatever was added before that point.
                List<Object[]> resourceObjects = resourceRepository.sumCpuMemoryByDomain(domain.longValue());
                List<Object[]> serviceObjects = serviceRepository.sumCpuMemoryByDomain(domain.longValue());
                List<Object[]> jobObjects = jobRepository.sumCpuMemoryByDomain(domain.longValue());
                List<Object[]> experimentObjects = experimentRepository.sumCpuMemoryByDomain(domain.longValue());
                List<Object[]> annotationObjects = annotationRepository.sumCpuMemoryByDomain(domain.longValue());
                usedCpus += Integer.valueOf(resourceObjects.get(0)[0].toString());
                usedCpus += Integer.valueOf(serviceObjects.get(0)[0].toString());
                usedCpus += Integer.valueOf(jobObjects.get(0)[0].toString());
                usedCpus += Integer.valueOf(experimentObjects.get(0)[0].toString());
                usedCpus += Integer.valueOf(annotationObjects.get(0)[0].toString());
                usedMenorys += Integer.valueOf(resourceObjects.get(0)[1].toString());
                usedMenorys += Integer.valueOf(serviceObjects.get(0)[1].toString());
                usedMenorys += Integer.valueOf(jobObjects.get(0)[1].toString());
                usedMenorys += Integer.valueOf(experimentObjects.get(0)[1].toString());
                usedMenorys += Integer.valueOf(annotationObjects.get(0)[1].toString());
            } catch (Exception e) {
            }
            res.setCpuUsed(usedCpus + "");
            try {
                // Capacity in cores per node. Each node's capacity is split using its stored CPU
                // fraction, or 0.7 when that fraction is null. Example: 16 cores at 0.7 gives
                // round(11.2)=11 allocatable and round(4.8)=5 reserved, and all 16 are added to
                // the real total.
                String param = "kube_node_status_capacity_cpu_cores{node=~'" + nodes + "'}";
                logger.info("paramTotalCpus -->" + param);
                JSONArray returnParam = k8sFactory.parsePromResult(url + param);
                for (int i = 0; i < returnParam.size(); i++) {
                    KubeNodeResult kubeNodeResult = JSON.toJavaObject(returnParam.getJSONObject(i), KubeNodeResult.class);
                    Double value = Double.valueOf((String) kubeNodeResult.getValue().get(1));
                    // The lookup uses the series' node label. If a series names a node missing
                    // from engineResourcePercentMap, the outer get returns null, the exception
                    // ends this loop, and the sums built so far stand.
                    Double percent = engineResourcePercentMap.get(kubeNodeResult.getMetric().getNode()).get("cpu") == null ? 0.7 : engineResourcePercentMap.get(kubeNodeResult.getMetric().getNode()).get("cpu");
                    totalCpus += Math.round(value * percent);
                    reservedCpus += Math.round(value * (1 - percent));
                    realTotalCpus += value;
                }
            } catch (Exception e) {
            }
            res.setCpuTotal(Math.round(totalCpus) + "");
            res.setCpuReserved(Math.round(reservedCpus) + "");
            // The percent is usedCpus over allocatable, not over real capacity. Example: 4 used of
            // 11 allocatable gives "36.36%".
            res.setCpuPercent(String.format("%.2f", usedCpus / totalCpus * 100) + "%");
            res.setRealCpuTotal(Math.round(realTotalCpus) + "");
            // Remaining is allocatable minus used, rounded, and it is not clamped here. Example:
            // 11 allocatable and 4 used gives "7".
            res.setCpuRemained(Math.round(totalCpus - usedCpus) + "");
            try {
                // Memory series carry the node name in the kubernetes_node label rather than in
                // node, so this loop looks up fractions through getKubernetes_node. Memory values
                // are bytes and the split is not rounded.
                String param = "node_memory_MemTotal_bytes{kubernetes_node=~'" + nodes + "'}";
                logger.info("paramTotalMemory -->" + param);
                JSONArray returnParam = k8sFactory.parsePromResult(url + param);
                for (int i = 0; i < returnParam.size(); i++) {
                    KubeNodeResult kubeNodeResult = JSON.toJavaObject(returnParam.getJSONObject(i), KubeNodeResult.class);
                    Double value = Double.valueOf((String) kubeNodeResult.getValue().get(1));
                    Double percent = engineResourcePercentMap.get(kubeNodeResult.getMetric().getKubernetes_node()).get("mem") == null ? 0.7 : engineResourcePercentMap.get(kubeNodeResult.getMetric().getKubernetes_node()).get("mem");
                    // Logs the fraction found for each node, evaluating the same map lookup again,
                    // to help trace which nodes fell back to 0.7.
                    logger.info("engineResourcePercentMap:" + kubeNodeResult.getMetric().getKubernetes_node() + "," + engineResourcePercentMap.get(kubeNodeResult.getMetric().getKubernetes_node()).get("mem"));
                    totalMenorys += value * percent;
                    reservedMenorys += value * (1 - percent);
                    realtotalMenorys += value;
                }
            } catch (Exception e) {
            }
            // Allocatable and reserved memory are byte sums, so BTrim formats them. Used memory
            // from the repositories is handled as GB, which is why GBTrim formats it and why
            // totalMenorys is converted to GB before the percent.
            res.setMemoryTotal(SizeConverter.BTrim.convert(totalMenorys.floatValue()));
            res.setMemoryReserved(SizeConverter.BTrim.convert(reservedMenorys.floatValue()));
            /*已用内存特殊处理*/
            res.setMemoryUsed(SizeConverter.GBTrim.convert(usedMenorys.longValue()));
            // Example: 64 GiB allocatable is 68719476736 bytes, which becomes 64.0 here; with 16
            // used, the memory percent is "25.00%".
            Double totalMenorysGB = totalMenorys / 1024 / 1024 / 1024;
            res.setMemoryPercent(String.format("%.2f", usedMenorys / totalMenorysGB * 100) + "%");
            /*真实值*/
            res.setRealMemoryTotal(SizeConverter.BTrim.convert(realtotalMenorys.longValue()));
            // Remaining memory in GB is clamped at zero when used exceeds allocatable. Example: 64
            // allocatable and 70 used gives 0.00 rather than -6.
            float memoryRemained = totalMenorysGB.floatValue() - usedMenorys.floatValue() < 0 ? 0.00f : totalMenorysGB.floatValue() - usedMenorys.floatValue();
            res.setMemoryRemained(SizeConverter.GBTrim.convert(memoryRemained));
            Long storageTotal = 0l;
            Long storageRemained = 0l;
            k8sFactory.defaultStorageClass();
            // Total and remaining capacity come back as longs formatted with GBTrim, and used is
            // derived as total minus remaining. Example: 1000 total and 250 remaining gives 750
            // used and "75.00%".
            storageTotal = storageServiceFactory.getSysCapacityTotal(k8sFactory);
            storageRemained = storageServiceFactory.getSysCapacityRemained(k8sFactory);
            res.setStorageTotal(SizeConverter.GBTrim.convert(storageTotal));
            res.setStorageUsed(SizeConverter.GBTrim.convert(storageTotal - storageRemained));
            res.setStorageRemained(SizeConverter.GBTrim.convert(storageRemained));
            res.setStoragePercentage(String.format("%.2f", (storageTotal - storageRemained) / Double.valueOf(storageTotal) * 100) + "%");
            /*Harbor空间利用率*/
            ProductsApi harborApi = FactoryCollection.harborApi(domain.longValue());
            // Registry volume figures are byte counts, and the percent is 1 minus free over total.
            // Example: 200 free of 800 total gives "75.00%". A failure here, including a null
            // storage block in the reply, reaches the outer catch, so the whole response turns
            // into code 1.
            SystemInfo info = harborApi.systeminfoVolumesGet();
            Long harborFree = info.getStorage().getFree();
            Long harborTotal = info.getStorage().getTotal();
            res.setHarborStorageFree(SizeConverter.BTrim.convert(harborFree));
            res.setHarborStorageTotal(SizeConverter.BTrim.convert(harborTotal));
            res.setHarborStorageUsed(SizeConverter.BTrim.convert(harborTotal - harborFree));
            res.setHarborStoragePercentage(String.format("%.2f", (1 - harborFree / Double.valueOf(harborTotal)) * 100) + "%");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            // The response object keeps any fields already set before the failure, but code 1
            // signals the client to show the message instead.
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(this.messageUtil.getMessage("msg.homepage.totalresources.error"));
            return res;
        }
    }

    /**
     * Reports GPU totals and usage for the domain as a whole and for each sharing mode: exclusive
     * (share 0), shared (share 1), vGPU (share 2) and MIG (share 3). Totals come from host records
     * grouped by GPU type. The overall used count comes from Prometheus, while per-mode usage is
     * summed from container limits on live pods of each host. Unlike the other endpoints, the
     * domain parse sits inside the main try, so a missing attribute yields code 1.
     */
    @RequiresPermissions("user:selecthomepage")
    @RequestMapping(value = BASE_PATH + "/gpuStatistics", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "总览-GPU用量统计", notes = "v3.3新增")
    public GpuStatisticsResponse gpuStatistics(HttpServletRequest request) {
        Domain d = new Domain();
        Integer domain = -1;
        GpuStatisticsResponse res = new GpuStatisticsResponse();
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());
            d.setId(Long.valueOf(domain + ""));
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.longValue());
            String url = "/api/v1/query?query=";
            //gpu总量
            Integer gpuTotal = this.k8sEngineRepository.sumGpu(d);
            if (gpuTotal == null) {
                gpuTotal = 0;
            }
            GpuStatisticsVO gpuTotalStatistics = new GpuStatisticsVO();
            gpuTotalStatistics.setGpuTotal(gpuTotal);
            //gpu用量
            String parm = "count (count by (UUID,gpu) (DCGM_FI_DEV_GPU_UTIL > 0))";
            String allocatable_gpu = k8sFactory.parsePromResultReturnString(url + parm);
            if (allocatable_gpu == null) {
                allocatable_gpu = "0";
            }
            Integer gpuUsed = Integer.valueOf(allocatable_gpu);
            gpuTotalStatistics.setGpuUsed(gpuUsed);
            // Rows are [gpuType, gpuSum], and each becomes one per-type entry under the overall
            // figure. No used value is set on these entries.
            List<Object[]> gpuTypeStatisticses = this.k8sEngineRepository.sumGpuGroupByGpuType(d);
            if (gpuTypeStatisticses != null) {
                for (Object[] gpuTypeStatistics : gpuTypeStatisticses) {
                    GpuTypeStatisticsVO gpuTypeStatisticsVO = new GpuTypeStatisticsVO();
                    gpuTypeStatisticsVO.setName(String.valueOf(gpuTypeStatistics[0]));
                    gpuTypeStatisticsVO.setGpuTotal(Integer.parseInt(gpuTypeStatistics[1] + ""));
                    gpuTotalStatistics.getGpuTypeStatisticses().add(gpuTypeStatisticsVO);
                }
            }
            res.setGpuTotalStatistics(gpuTotalStatistics);
            // One map per sharing mode, each holding usage per GPU type and filled from pod
            // limits. The keys are host GPU types and must match the names returned by the grouped
            // repository queries, because only matching keys are copied into the per-type entries
            // below.
            Map<String, Integer> exclusiveGpuUsedMap = new HashMap<>();
            Map<String, Integer> vgpuUsedMap = new HashMap<>();
            Map<String, Integer> shareGpuUsedMap = new HashMap<>();
            CoreV1Api coreV1Api = k8sFactory.coreV1Api;
            List<K8sEngine> k8sEngines = k8sEngineRepository.findByDomain(d);
            GpuConfig gpuConfig = FactoryCollection.gpuConfig(domain.longValue());
            for (K8sEngine k8sEngine : k8sEngines) {
                // Lists pods on this host across all namespaces whose phase is neither Succeeded
                // nor Failed, so both pending and running pods count. The loop makes one API call
                // per host.
                List<V1Pod> pods = coreV1Api.listPodForAllNamespaces(null, null, "status.phase!=Succeeded,status.phase!=Failed,spec.nodeName=" + k8sEngine.getNode(), null, null, null, null, null, null, null).getItems();
                for (V1Pod pod : pods) {
                    // Skips pods in namespaces whose name is not exactly 32 characters long, so
                    // they add nothing to any usage map.
                    if (pod.getMetadata().getNamespace().length() != 32) {
                        continue;
                    }
                    List<V1Container> containers = pod.getSpec().getContainers();
                    for (V1Container container : containers) {
                        // Containers without limits are ignored. The host's share value decides
                        // which limit key counts, and the keys are read from the domain's
                        // GpuConfig.
                        Map<String, Quantity> limits = container.getResources().getLimits();
                        if (limits != null) {
                            // Exclusive hosts add the integer value of the GPU limit, and intValue
                            // truncates any fraction. Example: two containers limited to 2 and 1
                            // on a host of type T leave T=3. A container that has limits but no
                            // GPU key still adds 0 and so creates the entry.
                            if (k8sEngine.getShare() == 0) {
                                int setValue = 0;
                                if (limits.get(gpuConfig.getGpuKey()) != null) {
                                    setValue = limits.get(gpuConfig.getGpuKey()).getNumber().intValue();
                                }
                                if (exclusiveGpuUsedMap.containsKey(k8sEngine.getGpuType())) {
                                    setValue = exclusiveGpuUsedMap.get(k8sEngine.getGpuType()) + setValue;
                                    exclusiveGpuUsedMap.put(k8sEngine.getGpuType(), setValue);
                                } else {
                                    exclusiveGpuUsedMap.put(k8sEngine.getGpuType(), setValue);
                                }
                            } else if (k8sEngine.getShare() == 1) {
                                // Shared hosts count containers rather than amounts. Any container
                                // whose limits carry the shared-memory key adds exactly 1,
                                // whatever the key's value.
                                int setValue = 0;
                                if (limits.get(gpuConfig.getGpuShareKeyMem()) != null) {
                                    setValue = 1;
                                }
                                if (shareGpuUsedMap.containsKey(k8sEngine.getGpuType())) {
                                    setValue = shareGpuUsedMap.get(k8sEngine.getGpuType()) + setValue;
                                    shareGpuUsedMap.put(k8sEngine.getGpuType(), setValue);
                                } else {
                                    shareGpuUsedMap.put(k8sEngine.getGpuType(), setValue);
                                }
                            } else if (k8sEngine.getShare() == 2) {
                                // vGPU hosts add the integer value of the vGPU limit key, the same
                                // way exclusive hosts do. Hosts with share 3 or any other value
                                // match no branch and contribute no usage.
                                int setValue = 0;
                                if (limits.get(gpuConfig.getGpuKeyVgpu()) != null) {
                                    setValue = limits.get(gpuConfig.getGpuKeyVgpu()).getNumber().intValue();
                                }
                                if (vgpuUsedMap.containsKey(k8sEngine.getGpuType())) {
                                    setValue = vgpuUsedMap.get(k8sEngine.getGpuType()) + setValue;
                                    vgpuUsedMap.put(k8sEngine.getGpuType(), setValue);
                                } else {
                                    vgpuUsedMap.put(k8sEngine.getGpuType(), setValue);
                                }
                            }
                        }
                    }
                }
            }
            //独占卡
            GpuStatisticsVO exclusiveGpuStatistics = new GpuStatisticsVO();
            // Exclusive totals, both overall and per type, come from physical GPU sums for share
            // 0. The overall used figure starts at 0 and grows only by types that appear in the
            // grouped rows, so usage under a type with no row is left out.
            Integer exclusiveGpuTotal = this.k8sEngineRepository.sumGpuByShare(d, 0);
            if (exclusiveGpuTotal == null) {
                exclusiveGpuTotal = 0;
            }
            exclusiveGpuStatistics.setGpuTotal(exclusiveGpuTotal);
            //独占卡已使用
            exclusiveGpuStatistics.setGpuUsed(0);
            List<Object[]> exclusiveGpuTypeStatisticses = this.k8sEngineRepository.sumGpuByShareGroupByGpuType(d, 0);
            if (exclusiveGpuTypeStatisticses != null) {
                for (Object[] exclusiveGpuTypeStatistics : exclusiveGpuTypeStatisticses) {
                    GpuTypeStatisticsVO exclusiveGpuTypeStatisticsVO = new GpuTypeStatisticsVO();
                    exclusiveGpuTypeStatisticsVO.setName(String.valueOf(exclusiveGpuTypeStatistics[0]));
                    // A null per-type sum is read as "0" before parsing, so a type with no counted
                    // GPUs still gets an entry.
                    String gpuNum = exclusiveGpuTypeStatistics[1] == null ? "0" : (exclusiveGpuTypeStatistics[1] + "");
                    exclusiveGpuTypeStatisticsVO.setGpuTotal(Integer.parseInt(gpuNum));
                    //已使用
                    if (exclusiveGpuUsedMap.containsKey(exclusiveGpuTypeStatisticsVO.getName())) {
                        exclusiveGpuTypeStatisticsVO.setGpuUsed(exclusiveGpuUsedMap.get(exclusiveGpuTypeStatisticsVO.getName()));
                        // The overall used figure accumulates the same per-type values that are
                        // set on the entries, so it equals their sum.
                        exclusiveGpuStatistics.setGpuUsed(exclusiveGpuStatistics.getGpuUsed() + exclusiveGpuUsedMap.get(exclusiveGpuTypeStatisticsVO.getName()));
                    } else {
                        exclusiveGpuTypeStatisticsVO.setGpuUsed(0);
                    }
                    exclusiveGpuStatistics.getGpuTypeStatisticses().add(exclusiveGpuTypeStatisticsVO);
                }
            }
            res.setExclusiveGpuStatistics(exclusiveGpuStatistics);
            //共享卡
            GpuStatisticsVO shareGpuStatistics = new GpuStatisticsVO();
            // Shared cards take their totals from sumVGpuByShare for share 1, while exclusive and
            // MIG use sumGpuByShare. Their usage is the container count gathered in
            // shareGpuUsedMap.
            Integer shareGpuTotal = this.k8sEngineRepository.sumVGpuByShare(d, 1);
            if (shareGpuTotal == null) {
                shareGpuTotal = 0;
            }
            shareGpuStatistics.setGpuTotal(shareGpuTotal);
            //共享卡已使用
            shareGpuStatistics.setGpuUsed(0);
            List<Object[]> shareGpuTypeStatisticses = this.k8sEngineRepository.sumVGpuByShareGroupByGpuType(d, 1);
            if (shareGpuTypeStatisticses != null) {
                for (Object[] shareGpuTypeStatistics : shareGpuTypeStatisticses) {
                    GpuTypeStatisticsVO shareGpuTypeStatisticsVO = new GpuTypeStatisticsVO();
                    shareGpuTypeStatisticsVO.setName(String.valueOf(shareGpuTypeStatistics[0]));
                    String gpuNum = shareGpuTypeStatistics[1] == null ? "0" : (shareGpuTypeStatistics[1] + "");
                    shareGpuTypeStatisticsVO.setGpuTotal(Integer.parseInt(gpuNum));
                    //已使用
                    if (shareGpuUsedMap.containsKey(shareGpuTypeStatisticsVO.getName())) {
                        shareGpuTypeStatisticsVO.setGpuUsed(shareGpuUsedMap.get(shareGpuTypeStatisticsVO.getName()));
                        shareGpuStatistics.setGpuUsed(shareGpuStatistics.getGpuUsed() + shareGpuUsedMap.get(shareGpuTypeStatisticsVO.getName()));
                    } else {
                        shareGpuTypeStatisticsVO.setGpuUsed(0);
                    }
                    shareGpuStatistics.getGpuTypeStatisticses().add(shareGpuTypeStatisticsVO);
                }
            }
            res.setShareGpuStatistics(shareGpuStatistics);
            //vgpu卡
            GpuStatisticsVO vgpuStatistics = new GpuStatisticsVO();
            // vGPU totals use the same vGPU sums with share 2. Per-type used values come from
            // vgpuUsedMap and are also added into the overall used figure.
            Integer vgpuTotal = this.k8sEngineRepository.sumVGpuByShare(d, 2);
            if (vgpuTotal == null) {
                vgpuTotal = 0;
            }
            vgpuStatistics.setGpuTotal(vgpuTotal);
            //vgpu卡已使用
            vgpuStatistics.setGpuUsed(0);
            List<Object[]> vgpuTypeStatisticses = this.k8sEngineRepository.sumVGpuByShareGroupByGpuType(d, 2);
            if (vgpuTypeStatisticses != null) {
                for (Object[] vgpuTypeStatistics : vgpuTypeStatisticses) {
                    GpuTypeStatisticsVO vgpuTypeStatisticsVO = new GpuTypeStatisticsVO();
                    vgpuTypeStatisticsVO.setName(String.valueOf(vgpuTypeStatistics[0]));
                    String gpuNum = vgpuTypeStatistics[1] == null ? "0" : (vgpuTypeStatistics[1] + "");
                    vgpuTypeStatisticsVO.setGpuTotal(Integer.parseInt(gpuNum));
                    //已使用
                    vgpuTypeStatisticsVO.setGpuUsed(0);
                    if (vgpuUsedMap.containsKey(vgpuTypeStatisticsVO.getName())) {
                        vgpuTypeStatisticsVO.setGpuUsed(vgpuUsedMap.get(vgpuTypeStatisticsVO.getName()));
                        vgpuStatistics.setGpuUsed(vgpuStatistics.getGpuUsed() + vgpuUsedMap.get(vgpuTypeStatisticsVO.getName()));
                    } else {
                        vgpuTypeStatisticsVO.setGpuUsed(0);
                    }
                    vgpuStatistics.getGpuTypeStatisticses().add(vgpuTypeStatisticsVO);
                }
            }
            res.setVgpuStatistics(vgpuStatistics);
            //MIG物理卡
            GpuStatisticsVO migGpuStatistics = new GpuStatisticsVO();
            // MIG hosts (share 3) report totals only. Used is fixed at 0 both overall and per
            // type, because the pod loop above collects nothing for share 3.
            Integer migGpuTotal = this.k8sEngineRepository.sumGpuByShare(d, 3);
            if (migGpuTotal == null) {
                migGpuTotal = 0;
            }
            List<Object[]> migGpuTypeStatisticses = this.k8sEngineRepository.sumGpuByShareGroupByGpuType(d, 3);
            if (migGpuTypeStatisticses != null) {
                for (Object[] migGpuTypeStatistics : migGpuTypeStatisticses) {
                    GpuTypeStatisticsVO migGpuTypeStatisticsVO = new GpuTypeStatisticsVO();
                    migGpuTypeStatisticsVO.setName(String.valueOf(migGpuTypeStatistics[0]));
                    String gpuNum = migGpuTypeStatistics[1] == null ? "0" : (migGpuTypeStatistics[1] + "");
                    migGpuTypeStatisticsVO.setGpuTotal(Integer.parseInt(gpuNum));
                    //已使用
                    migGpuTypeStatisticsVO.setGpuUsed(0);
                    migGpuStatistics.getGpuTypeStatisticses().add(migGpuTypeStatisticsVO);
                }
            }
            migGpuStatistics.setGpuTotal(migGpuTotal);
            migGpuStatistics.setGpuUsed(0);
            res.setMigGpuStatistics(migGpuStatistics);
            // Code 0 is set only after all five statistic blocks are filled. Any failure along the
            // way jumps to the catch, which returns code 1.
            res.setCode(0);
            return res;
        } catch (Exception e) {
            // Every endpoint here, this one included, reports failure with the totalresources
            // error message key.
            logger.error(e.getMessage(), e);
            res.setCode(1);
            res.setMessage(this.messageUtil.getMessage("msg.homepage.totalresources.error"));
            return res;
        }
    }

    /**
     * Counts non-deleted records per business entity in three buckets: normal, error and other.
     * Each bucket is a fixed set of status codes chosen per entity. Entities filter on status or
     * currentStatus, and their codes differ; services, for example, treat 2 as normal. A null
     * count becomes 0. A status outside all three of an entity's sets is counted nowhere, so the
     * buckets need not sum to that entity's total.
     */
    @RequiresPermissions("user:selecthomepage")
    @RequestMapping(value = BASE_PATH + "/businessdata", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "总览-业务数据", notes = "v3.3新增")
    public BusinessDataResponse businessData(HttpServletRequest request) {
        Domain d = new Domain();
        int domain = -1;
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());
        } catch (Exception e) {
        }
        d.setId(Long.valueOf(domain + ""));
        BusinessDataResponse res = new BusinessDataResponse();
        try {
            BusinessDataVO resourceBusinessData = new BusinessDataVO();
            // For resources, status 1 is normal; -9, -6, -4, -3, -2 and -1 are errors; 0 and 2
            // through 6 are other. Deleted is fixed at 0 in every query in this method.
            Integer normalCountOfResource = this.resourceRepository.countByDomainAndDeletedAndStatus(d, 0, 1);
            Integer errorCountOfResource = this.resourceRepository.countByDomainAndDeletedAndStatusIn(d, 0, new Integer[]{-9, -6, -4, -3, -2, -1});
            Integer otherCountOfResource = this.resourceRepository.countByDomainAndDeletedAndStatusIn(d, 0, new Integer[]{0, 2, 3, 4, 5, 6});
            resourceBusinessData.setNormalCount(normalCountOfResource == null ? 0 : normalCountOfResource);
            resourceBusinessData.setErrorCount(errorCountOfResource == null ? 0 : errorCountOfResource);
            resourceBusinessData.setOtherCount(otherCountOfResource == null ? 0 : otherCountOfResource);
            res.setResourceBusinessData(resourceBusinessData);

            BusinessDataVO jobBusinessData = new BusinessDataVO();
            // Jobs are bucketed on currentStatus: 1 is normal; -9, -3, -2 and -1 are errors; 0, 2
            // and 3 are other.
            Integer normalCountOfJob = this.jobRepository.countByDomainAndDeletedAndCurrentStatus(d, 0, 1);
            Integer errorCountOfJob = this.jobRepository.countByDomainAndDeletedAndCurrentStatusIn(d, 0, new Integer[]{-9, -3, -2, -1});
            Integer otherCountOfJob = this.jobRepository.countByDomainAndDeletedAndCurrentStatusIn(d, 0, new Integer[]{0, 2, 3});
            jobBusinessData.setNormalCount(normalCountOfJob == null ? 0 : normalCountOfJob);
            jobBusinessData.setErrorCount(errorCountOfJob == null ? 0 : errorCountOfJob);
            jobBusinessData.setOtherCount(otherCountOfJob == null ? 0 : otherCountOfJob);
            res.setJobBusinessData(jobBusinessData);

            BusinessDataVO automlBusinessData = new BusinessDataVO();
            // Experiments feed the automl card. Their "other" bucket takes every status except -1
            // and 1, so each experiment lands in exactly one bucket.
            Integer normalCountOfExperiment = this.experimentRepository.countByDomainAndDeletedAndStatus(d, 0, 1);
            Integer errorCountOfExperiment = this.experimentRepository.countByDomainAndDeletedAndStatus(d, 0, -1);
            Integer otherCountOfExperiment = this.experimentRepository.countByDomainAndDeletedAndStatusNotIn(d, 0, new Integer[]{-1, 1});
            automlBusinessData.setNormalCount(normalCountOfExperiment == null ? 0 : normalCountOfExperiment);
            automlBusinessData.setErrorCount(errorCountOfExperiment == null ? 0 : errorCountOfExperiment);
            automlBusinessData.setOtherCount(otherCountOfExperiment == null ? 0 : otherCountOfExperiment);
            res.setAutomlBusinessData(automlBusinessData);

            BusinessDataVO modelBusinessData = new BusinessDataVO();
            // Models use single codes on currentStatus: 1 is normal, -1 is error, and 0 is other.
            Integer normalCountOfModel = this.modelRepository.countByDomainAndDeletedAndCurrentStatus(d, 0, 1);
            Integer errorCountOfModel = this.modelRepository.countByDomainAndDeletedAndCurrentStatus(d, 0, -1);
            Integer otherCountOfModel = this.modelRepository.countByDomainAndDeletedAndCurrentStatus(d, 0, 0);
            modelBusinessData.setNormalCount(normalCountOfModel == null ? 0 : normalCountOfModel);
            modelBusinessData.setErrorCount(errorCountOfModel == null ? 0 : errorCountOfModel);
            modelBusinessData.setOtherCount(otherCountOfModel == null ? 0 : otherCountOfModel);
            res.setModelBusinessData(modelBusinessData);

            BusinessDataVO serviceBusinessData = new BusinessDataVO();
            // Services treat 2 as normal; -5, -4, -3 and -1 are errors; -2, 0, 1, 3, 4 and 5 are
            // other. Status 1 therefore counts as other for services, not as normal.
            Integer normalCountOfService = this.serviceRepository.countByDomainAndDeletedAndCurrentStatus(d, 0, 2);
            Integer errorCountOfService = this.serviceRepository.countByDomainAndDeletedAndCurrentStatusIn(d, 0, new Integer[]{-5, -4, -3, -1});
            Integer otherCountOfService = this.serviceRepository.countByDomainAndDeletedAndCurrentStatusIn(d, 0, new Integer[]{-2, 0, 1, 3, 4, 5});
            serviceBusinessData.setNormalCount(normalCountOfService == null ? 0 : normalCountOfService);
            serviceBusinessData.setErrorCount(errorCountOfService == null ? 0 : errorCountOfService);
            serviceBusinessData.setOtherCount(otherCountOfService == null ? 0 : otherCountOfService);
            res.setServiceBusinessData(serviceBusinessData);

            BusinessDataVO storageBusinessData = new BusinessDataVO();
            // Storage uses single codes: 1 is normal, -1 is error, and 0 is other.
            Integer normalCountOfStorage = this.storageRepository.countByDomainAndDeletedAndStatus(d, 0, 1);
            Integer errorCountOfStorage = this.storageRepository.countByDomainAndDeletedAndStatus(d, 0, -1);
            Integer otherCountOfStorage = this.storageRepository.countByDomainAndDeletedAndStatus(d, 0, 0);
            storageBusinessData.setNormalCount(normalCountOfStorage == null ? 0 : normalCountOfStorage);
            storageBusinessData.setErrorCount(errorCountOfStorage == null ? 0 : errorCountOfStorage);
            storageBusinessData.setOtherCount(otherCountOfStorage == null ? 0 : otherCountOfStorage);
            res.setStorageBusinessData(storageBusinessData);

            BusinessDataVO annotationBusinessData = new BusinessDataVO();
            // For annotations, 1 is normal, -9 and -1 are errors, and 0 is other.
            Integer normalCountOfAnnotation = this.annotationRepository.countByDomainAndDeletedAndStatus(d, 0, 1);
            Integer errorCountOfAnnotation = this.annotationRepository.countByDomainAndDeletedAndStatusIn(d, 0, new Integer[]{-9, -1});
            Integer otherCountOfAnnotation = this.annotationRepository.countByDomainAndDeletedAndStatus(d, 0, 0);
            annotationBusinessData.setNormalCount(normalCountOfAnnotation == null ? 0 : normalCountOfAnnotation);
            annotationBusinessData.setErrorCount(errorCountOfAnnotation == null ? 0 : errorCountOfAnnotation);
            annotationBusinessData.setOtherCount(otherCountOfAnnotation == null ? 0 : otherCountOfAnnotation);
            res.setAnnotationBusinessData(annotationBusinessData);

            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(this.messageUtil.getMessage("msg.homepage.totalresources.error"));
            return res;
        }
    }

    /**
     * Shows how non-deleted resources, job versions, services and annotations are spread across
     * price packages. Each section follows one recipe: take the entity total, take [PricePackage,
     * count] rows grouped by package, describe the package's GPU, CPU and memory in a localized
     * config string, compute the share, and sort by share in descending order.
     */
    @RequiresPermissions("user:selecthomepage")
    @RequestMapping(value = BASE_PATH + "/pricePackageStatistics", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "总览-套餐使用占比", notes = "v3.3新增")
    public PricePackageStatisticsResponse pricePackageStatistics(HttpServletRequest request) {
        Domain d = new Domain();
        int domain = -1;
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());
        } catch (Exception e) {
        }
        d.setId(Long.valueOf(domain + ""));
        PricePackageStatisticsResponse res = new PricePackageStatisticsResponse();
        try {
            //resource
            Integer resourceTotalQuantity = this.resourceRepository.countByDomainAndDeleted(d, 0);
            List<Object[]> resourcePricePackageStatisticsList = this.resourceRepository.countByDomainAndDeletedGroupByPricePackage(d, 0);
            List<PricePackageStatisticsVO> listResource = new ArrayList<>();
            for (Object[] resourcePricePackageStatisticsArr : resourcePricePackageStatisticsList) {
                PricePackageStatisticsVO resourcePricePackageStatistics = new PricePackageStatisticsVO();
                // Each row is [PricePackage entity, count]. The cast needs the grouped query to
                // return the entity itself in column 0, and the count is parsed from its string
                // form.
                PricePackage pricePackage = (PricePackage) resourcePricePackageStatisticsArr[0];
                Integer quantity = Integer.parseInt(resourcePricePackageStatisticsArr[1] + "");
                resourcePricePackageStatistics.setName(pricePackage.getName());
                String config = "";
                // The config string is built only from parts with a positive amount. Example: a
                // package with 2 GPUs, 8 CPUs and 32 memory yields "GPU:<chargeItem>*2<unit>,<cpu
                // label>:8<unit>,<memory label>:32GB", with labels and units taken from the
                // message bundle.
                if (!StringUtils.isEmpty(pricePackage.getGpu() + "") && pricePackage.getGpuNum() != null && pricePackage.getGpuNum() > 0) {
                    config += "GPU:" + pricePackage.getGpu().getChargeItem() + "*" + pricePackage.getGpuNum() + this.messageUtil.getMessage("msg.pricepackage.kuai") + ",";
                }
                if (pricePackage.getCpuNum() != null && pricePackage.getCpuNum() > 0) {
                    config += this.messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + pricePackage.getCpuNum() + this.messageUtil.getMessage("msg.pricepackage.he") + ",";
                }
                if (pricePackage.getMemoryNum() != null && pricePackage.getMemoryNum() > 0) {
                    config += this.messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + pricePackage.getMemoryNum() + "GB";
                }
                resourcePricePackageStatistics.setConfig(config);
                resourcePricePackageStatistics.setQuantity(quantity);
                resourcePricePackageStatistics.setTotalQuantity(resourceTotalQuantity);
                // The share is a fraction, not a percent, formatted to two places. Example: 3 of 8
                // gives "0.38".
                resourcePricePackageStatistics.setPercent(String.format("%.2f", (double) quantity / resourceTotalQuantity));
                resourcePricePackageStatistics.setPackSlice(pricePackage.getSlice());
                listResource.add(resourcePricePackageStatistics);
            }
            // Sorting compares the formatted share strings. Every share lies between 0 and 1 with
            // two decimals, so comparing "0.38" with "0.05" gives the same order as comparing the
            // numbers. reversed puts the largest share first, and equal shares keep their query
            // order because the ordered-stream sort is stable.
            listResource = listResource.stream().sorted(Comparator.comparing(PricePackageStatisticsVO::getPercent).reversed()).collect(Collectors.toList());
            res.setResourcePricePackageStatisticses(listResource);

            //job
            Integer jobTotalQuantity = this.jobVersionRepository.countByJobDomainAndDeleted(d, 0);
            List<Object[]> jobPricePackageStatisticsList = this.jobVersionRepository.countByDomainAndDeletedGroupByPricePackage(d, 0);
            List<PricePackageStatisticsVO> listJob = new ArrayList<>();
            for (Object[] jobPricePackageStatisticsArr : jobPricePackageStatisticsList) {
                PricePackageStatisticsVO jobPricePackageStatistics = new PricePackageStatisticsVO();
                PricePackage pricePackage = (PricePackage) jobPricePackageStatisticsArr[0];
                Integer quantity = Integer.parseInt(jobPricePackageStatisticsArr[1] + "");
                jobPricePackageStatistics.setName(pricePackage.getName());
                String config = "";
                if (!StringUtils.isEmpty(pricePackage.getGpu() + "") && pricePackage.getGpuNum() != null && pricePackage.getGpuNum() > 0) {
                    config += "GPU:" + pricePackage.getGpu().getChargeItem() + "*" + pricePackage.getGpuNum() + this.messageUtil.getMessage("msg.pricepackage.kuai") + ",";
                }
                if (pricePackage.getCpuNum() != null && pricePackage.getCpuNum() > 0) {
                    config += this.messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + pricePackage.getCpuNum() + this.messageUtil.getMessage("msg.pricepackage.he") + ",";
                }
                if (pricePackage.getMemoryNum() != null && pricePackage.getMemoryNum() > 0) {
                    config += this.messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + pricePackage.getMemoryNum() + "GB";
                }
                jobPricePackageStatistics.setConfig(config);
                jobPricePackageStatistics.setQuantity(quantity);
                jobPricePackageStatistics.setTotalQuantity(jobTotalQuantity);
                // Uses the same fraction rule as resources: quantity over the job-version total,
                // with two decimals.
                jobPricePackageStatistics.setPercent(String.format("%.2f", (double) quantity / jobTotalQuantity));
                jobPricePackageStatistics.setPackSlice(pricePackage.getSlice());
                listJob.add(jobPricePackageStatistics);
            }
            listJob = listJob.stream().sorted(Comparator.comparing(PricePackageStatisticsVO::getPercent).reversed()).collect(Collectors.toList());
            res.setJobPricePackageStatisticses(listJob);

            //service
            Integer serviceTotalQuantity = this.serviceRepository.countByDomainAndDeleted(d, 0);
            List<Object[]> servicePricePackageStatisticsList = this.serviceRepository.countByDomainAndDeletedGroupByPricePackage(d, 0);
            List<PricePackageStatisticsVO> listService = new ArrayList<>();
            for (Object[] servicePricePackageStatisticsArr : servicePricePackageStatisticsList) {
                PricePackageStatisticsVO servicePricePackageStatistics = new PricePackageStatisticsVO();
                PricePackage pricePackage = (PricePackage) servicePricePackageStatisticsArr[0];
                Integer quantity = Integer.parseInt(servicePricePackageStatisticsArr[1] + "");
                servicePricePackageStatistics.setName(pricePackage.getName());
                String config = "";
                if (!StringUtils.isEmpty(pricePackage.getGpu() + "") && pricePackage.getGpuNum() != null && pricePackage.getGpuNum() > 0) {
                    config += "GPU:" + pricePackage.getGpu().getChargeItem() + "*" + pricePackage.getGpuNum() + this.messageUtil.getMessage("msg.pricepackage.kuai") + ",";
                }
                if (pricePackage.getCpuNum() != null && pricePackage.getCpuNum() > 0) {
                    config += this.messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + pricePackage.getCpuNum() + this.messageUtil.getMessage("msg.pricepackage.he") + ",";
                }
                if (pricePackage.getMemoryNum() != null && pricePackage.getMemoryNum() > 0) {
                    config += this.messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + pricePackage.getMemoryNum() + "GB";
                }
                servicePricePackageStatistics.setConfig(config);
                servicePricePackageStatistics.setQuantity(quantity);
                servicePricePackageStatistics.setTotalQuantity(serviceTotalQuantity);
                servicePricePackageStatistics.setPercent(String.format("%.2f", (double) quantity / serviceTotalQuantity));
                servicePricePackageStatistics.setPackSlice(pricePackage.getSlice());
                listService.add(servicePricePackageStatistics);
            }
            listService = listService.stream().sorted(Comparator.comparing(PricePackageStatisticsVO::getPercent).reversed()).collect(Collectors.toList());
            res.setServicePricePackageStatisticses(listService);

            //annotation
            Integer annotationTotalQuantity = this.annotationRepository.countByDomainAndDeleted(d, 0);
            List<Object[]> annotationPricePackageStatisticsList = this.annotationRepository.countByDomainAndDeletedGroupByPricePackage(d, 0);
            List<PricePackageStatisticsVO> listAnnotation = new ArrayList<>();
            for (Object[] annotationPricePackageStatisticsArr : annotationPricePackageStatisticsList) {
                PricePackageStatisticsVO annotationPricePackageStatistics = new PricePackageStatisticsVO();
                PricePackage pricePackage = (PricePackage) annotationPricePackageStatisticsArr[0];
                Integer quantity = Integer.parseInt(annotationPricePackageStatisticsArr[1] + "");
                annotationPricePackageStatistics.setName(pricePackage.getName());
                String config = "";
                if (!StringUtils.isEmpty(pricePackage.getGpu() + "") && pricePackage.getGpuNum() != null && pricePackage.getGpuNum() > 0) {
                    config += "GPU:" + pricePackage.getGpu().getChargeItem() + "*" + pricePackage.getGpuNum() + this.messageUtil.getMessage("msg.pricepackage.kuai") + ",";
                }
                if (pricePackage.getCpuNum() != null && pricePackage.getCpuNum() > 0) {
                    config += this.messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + pricePackage.getCpuNum() + this.messageUtil.getMessage("msg.pricepackage.he") + ",";
                }
                if (pricePackage.getMemoryNum() != null && pricePackage.getMemoryNum() > 0) {
                    config += this.messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + pricePackage.getMemoryNum() + "GB";
                }
                annotationPricePackageStatistics.setConfig(config);
                annotationPricePackageStatistics.setQuantity(quantity);
                annotationPricePackageStatistics.setTotalQuantity(annotationTotalQuantity);
                annotationPricePackageStatistics.setPercent(String.format("%.2f", (double) quantity / annotationTotalQuantity));
                annotationPricePackageStatistics.setPackSlice(pricePackage.getSlice());
                listAnnotation.add(annotationPricePackageStatistics);
            }
            listAnnotation = listAnnotation.stream().sorted(Comparator.comparing(PricePackageStatisticsVO::getPercent).reversed()).collect(Collectors.toList());
            res.setAnnotationPackageStatisticses(listAnnotation);

            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(this.messageUtil.getMessage("msg.homepage.totalresources.error"));
            return res;
        }
    }

    /**
     * Returns money totals and organization counts: the sum of payments, the sum of recharges, and
     * the number of non-deleted organizations with free set to 1 and with free set to 0.
     */
    @RequiresPermissions("user:selecthomepage")
    @RequestMapping(value = BASE_PATH + "/financeStatistics", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "总览-财务数据", notes = "v3.3新增")
    public FinanceStatisticsResponse financeStatistics(HttpServletRequest request) {
        Domain d = new Domain();
        int domain = -1;
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());
        } catch (Exception e) {
        }
        d.setId(Long.valueOf(domain + ""));
        FinanceStatisticsResponse res = new FinanceStatisticsResponse();
        try {
            // A SUM over no rows returns null, so each figure falls back to 0 before it is set on
            // the response.
            Double totalConsumption = this.paymentRepository.sumMoney();
            Double totalRecharge = this.rechargeRepository.sumMoney();
            Integer freeOrgCount = this.organizationRepository.countByFreeAndDeleted(1, 0);
            Integer paidOrgCount = this.organizationRepository.countByFreeAndDeleted(0, 0);
            res.setTotalConsumption(totalConsumption == null ? 0 : totalConsumption);
            res.setTotalRecharge(totalRecharge == null ? 0 : totalRecharge);
            res.setFreeOrgCount(freeOrgCount == null ? 0 : freeOrgCount);
            res.setPaidOrgCount(paidOrgCount == null ? 0 : paidOrgCount);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(this.messageUtil.getMessage("msg.homepage.totalresources.error"));
            return res;
        }
    }

    /**
     * Returns the host list for one server kind plus a current usage snapshot of the selected
     * host. engType null or 1 selects compute hosts and reports CPU, memory and GPU frame-buffer
     * figures. engType 2 selects storage hosts and reports disk figures, choosing its queries by
     * whether the default storage class is named "longhorn". Any other engType yields an empty
     * host list and no snapshot. Each metric query runs in its own try, so a failed query leaves
     * its value at 0.
     */
    @RequiresPermissions("user:selecthomepage")
    @RequestMapping(value = BASE_PATH + "/resourceAllocation", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "总览-资源分配", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "主机id", required = false, dataType = "Long"),
            @ApiImplicitParam(name = "engType", value = "1表示计算服务器,2表示存储服务器", required = true, dataType = "Integer")
    })
    public ResourceAllocationResponse resourceAllocation(@RequestParam(required = false) Long id, @RequestParam(required = false) Integer engType, HttpServletRequest request) throws ApiException {
        Domain d = new Domain();
        Integer domain = -1;
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());
        } catch (Exception e) {
        }
        d.setId(Long.valueOf(domain + ""));
        ResourceAllocationResponse res = new ResourceAllocationResponse();
        // These two calls sit outside the try, so a failure creating the factory or reading the
        // default storage class propagates out of the method instead of producing code 1.
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.longValue());
        V1StorageClass storageClass = k8sFactory.defaultStorageClass();
        try {
            //主机列表
            List<K8sEngine> engs = new ArrayList<>();
            if (engType == null || engType == 1) {
                // Compute hosts are those whose type contains "node" or "master". Storage hosts
                // are matched on "longhorn" or "glusterfs" depending on the default storage class
                // name, and a null storage class falls into the "glusterfs" branch.
                engs = this.k8sEngineRepository.findByDomainAndTypeLikeOrTypeLike(d, "%node%", "%master%");
            } else if (engType == 2) {
                if (null != storageClass && "longhorn".equals(storageClass.getMetadata().getName())) {
                    engs = this.k8sEngineRepository.findByDomainAndTypeLike(d, "%longhorn%");
                } else {
                    engs = this.k8sEngineRepository.findByDomainAndTypeLike(d, "%glusterfs%");
                }
            }
            net.sf.json.JSONArray engList = new net.sf.json.JSONArray();
            K8sEngine eng = null;
            // Each host becomes {id, name, type}, where type 0 marks the selected host and 1 marks
            // the rest. Without an id the first host is selected. With an id, only the host whose
            // id equals it is selected; if none matches, eng stays null and the snapshot is
            // skipped.
            for (int i = 0; i < engs.size(); i++) {
                JSONObject jsono = new JSONObject();
                jsono.put("id", engs.get(i).getId());
                jsono.put("name", engs.get(i).getNode());
                if (id == null) {
                    if (i == 0) {
                        jsono.put("type", 0);
                        eng = engs.get(i);
                    } else {
                        jsono.put("type", 1);
                    }
                } else {
                    if (id.equals(engs.get(i).getId())) {
                        jsono.put("type", 0);
                        eng = engs.get(i);
                    } else {
                        jsono.put("type", 1);
                    }
                }
                engList.add(jsono);
            }
            res.setEngList(engList);
            if (eng != null) {
                DecimalFormat df = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足
                String url = "/api/v1/query?query=";
                //主机监控
                JSONObject jsono = new JSONObject();
                // The same engType test as the host query above decides which snapshot is built,
                // so the metrics always match the kind of host that was listed.
                if (engType == null || engType == 1) {
                    //cpu
                    Double gpuUsed = 0.0;
                    Double gpuTotal = 0.0;
                    Double cpuTotal = 0.0;
                    Double memoryUsed = 0.0;
                    Double memoryTotal = 0.0;
                    Double cpuUsed = 0.0;
                    try {
                        // Sums the used frame buffer over all of the node's GPUs; an empty result
                        // is read as 0.
                        String parmTotal = "sum(DCGM_FI_DEV_FB_USED{kubernetes_node='" + eng.getNode() + "'})";
                        String allocatable_gpu = k8sFactory.parsePromResultReturnString(url + parmTotal);
                        gpuUsed = Double.valueOf(StringUtils.isEmpty(allocatable_gpu) ? "0" : allocatable_gpu);
                    } catch (Exception e) {
                    }
                    try {
                        // %2B is the URL-encoded plus sign, so Prometheus receives FB_USED +
                        // FB_FREE, the total frame buffer, summed over the node's GPUs.
                        String parmTotal = "sum(DCGM_FI_DEV_FB_USED %2B DCGM_FI_DEV_FB_FREE{kubernetes_node='" + eng.getNode() + "'})";
                        String allocatable_gpu = k8sFactory.parsePromResultReturnString(url + parmTotal);
                        gpuTotal += Double.valueOf(allocatable_gpu);
                    } catch (Exception e) {
                    }
                    try {
                        String param = "kube_node_status_capacity_cpu_cores{node='" + eng.getNode() + "'}";
                        String capacity_cpu = k8sFactory.parsePromResultReturnString(url + param);
                        // Core capacity of the node. If the query fails or returns nothing
                        // parsable, cpuTotal stays 0.0.
                        cpuTotal = Double.valueOf(capacity_cpu);
                    } catch (Exception e) {
                    }
                    try {
                        // CPU busy percent is 100 minus the 5-minute average idle rate times 100.
                        // Example: an idle rate of 0.75 gives 25.
                        String param = "100-(avg by (instance) (irate(node_cpu_seconds_total{mode='idle',kubernetes_node='" + eng.getNode() + "'}[5m])) * 100)";
                        String allocatable_cpu = k8sFactory.parsePromResultReturnString(url + param);
                        cpuUsed = Double.valueOf(allocatable_cpu);
                    } catch (Exception e) {
                    }
                    // memory
                    try {
                        // Used memory is total minus free, cached, buffers and slab for the same
                        // node, all in bytes.
                        String parmTotal = "node_memory_MemTotal_bytes{kubernetes_node='" + eng.getNode() + "'} - node_memory_MemFree_bytes{kubernetes_node='" + eng.getNode() + "'} - node_memory_Cached_bytes{kubernetes_node='" + eng.getNode() + "'} - node_memory_Buffers_bytes{kubernetes_node='" + eng.getNode() + "'} - node_memory_Slab_bytes{kubernetes_node='" + eng.getNode() + "'}";
                        String allocatable_memory = k8sFactory.parsePromResultReturnString(url + parmTotal);
                        memoryUsed = Double.valueOf(allocatable_memory);
                    } catch (Exception e) {
                    }
                    try {
                        String param = "kube_node_status_capacity_memory_bytes{node='" + eng.getNode() + "'}";
                        String capacity_memory = k8sFactory.parsePromResultReturnString(url + param);
                        // Memory capacity comes from the kube node status metric in bytes and
                        // becomes the denominator for memoryPercentage.
                        memoryTotal = Double.valueOf(capacity_memory);
                    } catch (Exception e) {
                    }
                    jsono.put("memoryTotal", SizeConverter.BTrim.convert(memoryTotal.floatValue()));
                    jsono.put("cpuTotal", cpuTotal);
                    // Hosts without a GPU type report gpuTotal as "0B" and leave out gpuUsed and
                    // gpuPercentage.
                    if (eng.getGpuType() != null) {
                        // Frame-buffer values are formatted with MBTrim, so they are handled as
                        // megabytes.
                        jsono.put("gpuTotal", SizeConverter.MBTrim.convert(gpuTotal.floatValue()));
                        jsono.put("gpuUsed", SizeConverter.MBTrim.convert(gpuUsed.floatValue()));
                        try {
                            if (gpuTotal <= 0) {
                                jsono.put("gpuPercentage", 0.0);
                            } else {
                                // Both operands are rounded to two decimals through df first, then
                                // divided and formatted again. Example: 4096 used of 16384 gives
                                // "0.25". This ratio is a fraction, while cpuPercentage is already
                                // a figure from 0 to 100.
                                jsono.put("gpuPercentage", df.format(Double.valueOf(df.format(gpuUsed)) / Double.valueOf(df.format(gpuTotal))));
                            }
                        } catch (Exception e) {
                            jsono.put("gpuPercentage", 0.0);
                        }
                    } else {
                        jsono.put("gpuTotal", "0B");
                    }
                    jsono.put("memoryUsed", SizeConverter.BTrim.convert(memoryUsed.floatValue()));
                    jsono.put("cpuPercentage", df.format(cpuUsed));
                    try {
                        // A non-positive total gives 0.0 instead of dividing; otherwise the ratio
                        // is computed with the same rounding as the GPU figure. Example: 8 GB used
                        // of 32 GB gives "0.25".
                        if (memoryTotal <= 0) {
                            jsono.put("memoryPercentage", 0.0);
                        } else {
                            jsono.put("memoryPercentage", df.format(Double.valueOf(df.format(memoryUsed)) / Double.valueOf(df.format(memoryTotal))));
                        }
                    } catch (Exception e) {
                        jsono.put("memoryPercentage", 0.0);
                    }
                    res.setRes(jsono);
                } else if (engType == 2) {
                    //存量
                    Double storageTotal = 0.0;
                    Double storageUsed = 0.0;
                    // Longhorn hosts: used is the summed disk usage and total is capacity minus
                    // reservation, both for this node.
                    if (null != storageClass && "longhorn".equals(storageClass.getMetadata().getName())) {
                        try {
                            String param = "sum(longhorn_disk_usage_bytes{node='" + eng.getNode() + "'})";
                            String used_heketi = k8sFactory.parsePromResultReturnString(url + param);
                            storageUsed += Double.valueOf(used_heketi);
                        } catch (Exception e) {
                        }
                        try {
                            String param = "sum(longhorn_disk_capacity_bytes{node='" + eng.getNode() + "'}-longhorn_disk_reservation_bytes)";
                            String size_heketi = k8sFactory.parsePromResultReturnString(url + param);
                            storageTotal += Double.valueOf(size_heketi);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            // Other storage hosts read the root filesystem (xfs or ext4 mounted at
                            // /), and max keeps a single value when several series match.
                            String param = "max(node_filesystem_size_bytes{fstype=~\"xfs|ext4\",kubernetes_node='" + eng.getNode() + "',mountpoint='/'})";
                            String capacity_memory = k8sFactory.parsePromResultReturnString(url + param);
                            storageTotal = Double.valueOf(StringUtils.isEmpty(capacity_memory) ? "0" : capacity_memory);
                        } catch (Exception e) {
                            LogUtil.exception(logger, e);
                        }
                        try {
                            String param = "(node_filesystem_size_bytes{fstype=~\"xfs|ext4\",kubernetes_node='" + eng.getNode() + "',mountpoint='/'} - node_filesystem_free_bytes{fstype=~\"xfs|ext4\",kubernetes_node='" + eng.getNode() + "',mountpoint='/'})";
                            String allocatable_memory = k8sFactory.parsePromResultReturnString(url + param);
                            storageUsed = Double.valueOf(StringUtils.isEmpty(allocatable_memory) ? "0" : allocatable_memory);
                        } catch (Exception e) {
                        }
                    }
                    jsono.put("storageTotal", SizeConverter.BTrim.convert(storageTotal.floatValue()));
                    try {
                        if (storageTotal <= 0) {
                            jsono.put("storagePercentage", 0.0);
                        } else {
                            // storagePercentage here is 1 minus used over total. Example: 30 used
                            // of 120 total gives "0.75". storageUsed is set only when the total is
                            // positive.
                            jsono.put("storagePercentage", df.format(1 - Double.valueOf(df.format(storageUsed)) / Double.valueOf(df.format(storageTotal))));
                            jsono.put("storageUsed", SizeConverter.BTrim.convert(storageUsed.floatValue()));
                        }
                    } catch (Exception e) {
                        jsono.put("storagePercentage", 0.0);
                    }
                    res.setRes(jsono);
                }
            }
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(this.messageUtil.getMessage("msg.homepage.totalresources.error"));
            return res;
        }
    }

    /**
     * Returns the host list for one server kind and, for the selected host, range series for CPU,
     * GPU, memory, root filesystem and storage over a chosen window. The window comes from req:
     * type 1 is the last day, 2 the last week and 3 the last month; otherwise explicit start and
     * end dates are used. Each series comes from a query_range call, and only the first returned
     * series is kept. A failed or empty query yields an empty list for its key.
     */
    @RequiresPermissions("user:selecthomepage")
    @RequestMapping(value = BASE_PATH + "/resourceMonitoring", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "总览-资源监控", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "start", value = "开始时间", required = false, dataType = "Date"),
            @ApiImplicitParam(name = "end", value = "结束时间", required = false, dataType = "Date"),
            @ApiImplicitParam(name = "type", value = "1表示今天，2表示近7天，3表示近30天", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "id", value = "主机id", required = false, dataType = "Long"),
            @ApiImplicitParam(name = "engType", value = "0表示master，1表示node,2表示存储服务器", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "start", value = "开始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "end", value = "结束时间", required = false, dataType = "String")
    })
    public ResourceMonitoringResponse resourceMonitoring(ResourceMonitoringRequest req, HttpServletRequest request) throws ApiException {
        Domain d = new Domain();
        Integer domain = -1;
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());
        } catch (Exception e) {
        }
        d.setId(Long.valueOf(domain + ""));
        ResourceMonitoringResponse res = new ResourceMonitoringResponse();
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.longValue());
        // As in resourceAllocation, these calls run before the try, so their failures propagate
        // out of the method instead of producing code 1.
        V1StorageClass storageClass = k8sFactory.defaultStorageClass();
        try {
            List<String> time = new ArrayList<>();
            // Explicit dates are "yyyy-MM-dd" strings. Start is taken at 00:00:00 and end at
            // 23:59:59 of their days, in the server's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Long start = 0L;
            Calendar date = Calendar.getInstance();
            date.setTime(new Date());
            // end defaults to now in epoch seconds. The relative windows move the same Calendar
            // back from now to get start, so start and end share one reference instant.
            Long end = date.getTimeInMillis() / 1000;
            if (StringUtils.isEmpty(req.getType() + "") && StringUtils.isEmpty(req.getStart() + "") && StringUtils.isEmpty(req.getEnd() + "")) {
                date.add(Calendar.DAY_OF_MONTH, -1);
                start = date.getTimeInMillis() / 1000;
            } else if (!StringUtils.isEmpty(req.getType() + "") && req.getType() == 1) {
                date.add(Calendar.DAY_OF_MONTH, -1);
                start = date.getTimeInMillis() / 1000;
            } else if (!StringUtils.isEmpty(req.getType() + "") && req.getType() == 2) {
                // WEEK_OF_MONTH -1 moves the date back seven days, and MONTH -1 in the next branch
                // moves it back one calendar month.
                date.add(Calendar.WEEK_OF_MONTH, -1);
                start = date.getTimeInMillis() / 1000;
            } else if (!StringUtils.isEmpty(req.getType() + "") && req.getType() == 3) {
                date.add(Calendar.MONTH, -1);
                start = date.getTimeInMillis() / 1000;
            } else if (!StringUtils.isEmpty(req.getStart() + "") && !StringUtils.isEmpty(req.getEnd() + "")) {
                start = sdf.parse(req.getStart() + " 00:00:00").getTime() / 1000;
                end = sdf.parse(req.getEnd() + " 23:59:59").getTime() / 1000;
            }
            res.setTime(time);
            //主机列表
            List<K8sEngine> engs = new ArrayList<>();
            // engType null or 0 selects hosts whose type contains "master", 1 selects "node"
            // hosts, 2 selects storage hosts by default storage class, and any other value leaves
            // the list empty.
            if (req.getEngType() == null || req.getEngType() == 0) {
                engs = this.k8sEngineRepository.findByDomainAndTypeLike(d, "%master%");
            } else if (req.getEngType() == 1) {
                engs = this.k8sEngineRepository.findByDomainAndTypeLike(d, "%node%");
            } else if (req.getEngType() == 2) {
                if (null != storageClass && "longhorn".equals(storageClass.getMetadata().getName())) {
                    engs = this.k8sEngineRepository.findByDomainAndTypeLike(d, "%longhorn%");
                } else {
                    engs = this.k8sEngineRepository.findByDomainAndTypeLike(d, "%glusterfs%");
                }
            }
            net.sf.json.JSONArray engList = new net.sf.json.JSONArray();
            K8sEngine eng = null;
            // Uses the same selection rule as resourceAllocation: the first host by default, or
            // the host matching req.getId(). If nothing is selected, eng stays null, every metric
            // block below throws inside its own try, and each key is set to an empty list.
            for (int i = 0; i < engs.size(); i++) {
                JSONObject jsono = new JSONObject();
                jsono.put("id", engs.get(i).getId());
                jsono.put("name", engs.get(i).getNode());
                if (req.getId() == null) {
                    if (i == 0) {
                        jsono.put("type", 0);
                        eng = engs.get(i);
                    } else {
                        jsono.put("type", 1);
                    }
                } else {
                    if (req.getId().equals(engs.get(i).getId())) {
                        jsono.put("type", 0);
                        eng = engs.get(i);
                    } else {
                        jsono.put("type", 1);
                    }
                }
                engList.add(jsono);
            }
            res.setEngList(engList);
            long step = 345;
            // The step in seconds grows by 60 for each 660000 seconds of range, which keeps each
            // series at about 11000 points or fewer. Example: one day is 86400 s, so (86399 /
            // 660000 + 1) * 60 = 60 s, giving 1440 points. 30 days is 2592000 s, giving (3 + 1) *
            // 60 = 240 s and 10800 points.
            step = ((end - start - 1) / 660000 + 1) * 60;
            String url = "/api/v1/query_range?start=" + start + "&end=" + end + "&step=" + step + "&query=";
            //主机监控
            JSONObject monitor = new JSONObject();
            //cpu
            try {
                // The >=0 filter drops negative samples on the Prometheus side, and the loop below
                // still clamps any negative value to 0. Only the first series is parsed into
                // KubeNodeResult.
                String param = "(100-(avg by (instance) (irate(node_cpu_seconds_total{mode='idle',kubernetes_node='" + eng.getNode() + "'}[5m])) * 100))>=0";
                JSONArray capacity_cpu = k8sFactory.parsePromResult(url + param);
                KubeNodeResult result = JSON.toJavaObject(capacity_cpu.getJSONObject(0), KubeNodeResult.class);
                if (result != null) {
                    //监控数据字段保留2位小数,负值置0
                    for (List<String> l : result.getValues()) {
                        // Each entry is [timestamp, value], and only index 1 is rewritten in
                        // place, to two decimals. Example: "37.456" becomes "37.46".
                        l.set(1, new DecimalFormat("0.00").format(Double.valueOf(l.get(1)) < 0 ? 0 : Double.valueOf(l.get(1))));
                    }
                    monitor.put("cpuPercentage", result.getValues());
                } else {
                    monitor.put("cpuPercentage", new ArrayList<>());
                }
            } catch (Exception e) {
                monitor.put("cpuPercentage", new ArrayList<>());
            }
            //gpu
            try {
                // GPU utilisation for the node. When the node has several GPUs, only the first
                // series is kept.
                String param = "DCGM_FI_DEV_GPU_UTIL{kubernetes_node='" + eng.getNode() + "'}";
                JSONArray allocatable_cpu = k8sFactory.parsePromResult(url + param);
                KubeNodeResult result = JSON.toJavaObject(allocatable_cpu.getJSONObject(0), KubeNodeResult.class);
                if (result != null) {
                    monitor.put("gpuUsed", result.getValues());
                } else {
                    monitor.put("gpuUsed", new ArrayList<>());
                }
            } catch (Exception e) {
                monitor.put("gpuUsed", new ArrayList<>());
            }
            //gpu
            try {
                // Total frame buffer per sample; %2B encodes the plus sign in the URL, as in the
                // snapshot query.
                String param = "DCGM_FI_DEV_FB_USED %2B DCGM_FI_DEV_FB_FREE{kubernetes_node='" + eng.getNode() + "'}";
                JSONArray allocatable_cpu = k8sFactory.parsePromResult(url + param);
                KubeNodeResult result = JSON.toJavaObject(allocatable_cpu.getJSONObject(0), KubeNodeResult.class);
                if (result != null) {
                    monitor.put("gpuTotal", result.getValues());
                } else {
                    monitor.put("gpuTotal", new ArrayList<>());
                }
            } catch (Exception e) {
                monitor.put("gpuTotal", new ArrayList<>());
            }
            //memory
            try {
                // Used-memory series with the same formula as the snapshot, wrapped in max so that
                // matching series collapse into one.
                String param = "max(node_memory_MemTotal_bytes{kubernetes_node='" + eng.getNode() + "'} - node_memory_MemFree_bytes{kubernetes_node='" + eng.getNode() + "'} - node_memory_Cached_bytes{kubernetes_node='" + eng.getNode() + "'} - node_memory_Buffers_bytes{kubernetes_node='" + eng.getNode() + "'} - node_memory_Slab_bytes{kubernetes_node='" + eng.getNode() + "'})";
                JSONArray allocatable_memory = k8sFactory.parsePromResult(url + param);
                KubeNodeResult result = JSON.toJavaObject(allocatable_memory.getJSONObject(0), KubeNodeResult.class);
                if (result != null) {
                    monitor.put("memoryUsed", result.getValues());
                } else {
                    monitor.put("memoryUsed", new ArrayList<>());
                }
            } catch (Exception e) {
                monitor.put("memoryUsed", new ArrayList<>());
            }
            try {
                // Raw memory capacity series in bytes, so the client can plot used against total
                // on the same scale.
                String param = "node_memory_MemTotal_bytes{kubernetes_node='" + eng.getNode() + "'}";
                JSONArray capacity_memory = k8sFactory.parsePromResult(url + param);
                KubeNodeResult result = JSON.toJavaObject(capacity_memory.getJSONObject(0), KubeNodeResult.class);
                if (result != null) {
                    monitor.put("memoryTotal", result.getValues());
                } else {
                    monitor.put("memoryTotal", new ArrayList<>());
                }
            } catch (Exception e) {
                monitor.put("memoryTotal", new ArrayList<>());
            }
            try {
                // Root filesystem used bytes, computed as size minus free, for xfs or ext4 mounted
                // at /.
                String param = "(node_filesystem_size_bytes{fstype=~\"xfs|ext4\",kubernetes_node='" + eng.getNode() + "',mountpoint='/'} - node_filesystem_free_bytes{fstype=~\"xfs|ext4\",kubernetes_node='" + eng.getNode() + "',mountpoint='/'})";
                JSONArray allocatable_memory = k8sFactory.parsePromResult(url + param);
                KubeNodeResult result = JSON.toJavaObject(allocatable_memory.getJSONObject(0), KubeNodeResult.class);
                if (result != null) {
                    monitor.put("filesystemUsed", result.getValues());
                } else {
                    monitor.put("filesystemUsed", new ArrayList<>());
                }
            } catch (Exception e) {
                monitor.put("filesystemUsed", new ArrayList<>());
            }
            try {
                // Root filesystem size with max over matching series, so a single series comes
                // back when the label filter matches several.
                String param = "max(node_filesystem_size_bytes{fstype=~\"xfs|ext4\",kubernetes_node='" + eng.getNode() + "',mountpoint='/'})";
                JSONArray capacity_memory = k8sFactory.parsePromResult(url + param);
                KubeNodeResult result = JSON.toJavaObject(capacity_memory.getJSONObject(0), KubeNodeResult.class);
                if (result != null) {
                    monitor.put("filesystemTotal", result.getValues());
                } else {
                    monitor.put("filesystemTotal", new ArrayList<>());
                }
            } catch (Exception e) {
                monitor.put("filesystemTotal", new ArrayList<>());
            }
            // Storage series depend on the default storage class. "longhorn" uses the longhorn
            // disk metrics per node, and anything else uses heketi device metrics matched on
            // hostname.
            if (null != storageClass && "longhorn".equals(storageClass.getMetadata().getName())) {
                //longhorn: free = capacity - reservation - usage
                try {
                    String param = "sum(longhorn_disk_capacity_bytes{node='" + eng.getNode() + "'}-longhorn_disk_reservation_bytes-longhorn_disk_usage_bytes)";
                    // The outer sum folds every disk of the node into one series, so the
                    // getJSONObject(0) pick covers all of them.
                    JSONArray free_heketi = k8sFactory.parsePromResult(url + param);
                    KubeNodeResult result = JSON.toJavaObject(free_heketi.getJSONObject(0), KubeNodeResult.class);
                    if (result != null) {
                        monitor.put("storageFree", result.getValues());
                    } else {
                        monitor.put("storageFree", new ArrayList<>());
                    }
                } catch (Exception e) {
                    monitor.put("storageFree", new ArrayList<>());
                }
                try {
                    String param = "sum(longhorn_disk_capacity_bytes{node='" + eng.getNode() + "'}-longhorn_disk_reservation_bytes)";
                    JSONArray size_heketi = k8sFactory.parsePromResult(url + param);
                    KubeNodeResult result = JSON.toJavaObject(size_heketi.getJSONObject(0), KubeNodeResult.class);
                    if (result != null) {
                        monitor.put("storageTotal", result.getValues());
                    } else {
                        monitor.put("storageTotal", new ArrayList<>());
                    }
                } catch (Exception e) {
                    monitor.put("storageTotal", new ArrayList<>());
                }
            } else {
                //glusterfs free storage
                try {
                    // heketi_device_free and heketi_device_size are matched by hostname, so data
                    // comes back only when the host's node name equals that label.
                    String param = "heketi_device_free{hostname='" + eng.getNode() + "'}";
                    JSONArray free_heketi = k8sFactory.parsePromResult(url + param);
                    KubeNodeResult result = JSON.toJavaObject(free_heketi.getJSONObject(0), KubeNodeResult.class);
                    if (result != null) {
                        monitor.put("storageFree", result.getValues());
                    } else {
                        monitor.put("storageFree", new ArrayList<>());
                    }
                } catch (Exception e) {
                    monitor.put("storageFree", new ArrayList<>());
                }
                //glusterfs total storage
                try {
                    String param = "heketi_device_size{hostname='" + eng.getNode() + "'}";
                    JSONArray size_heketi = k8sFactory.parsePromResult(url + param);
                    KubeNodeResult result = JSON.toJavaObject(size_heketi.getJSONObject(0), KubeNodeResult.class);
                    if (result != null) {
                        monitor.put("storageTotal", result.getValues());
                    } else {
                        monitor.put("storageTotal", new ArrayList<>());
                    }
                } catch (Exception e) {
                    monitor.put("storageTotal", new ArrayList<>());
                }
            }
            // The monitor object always carries every key set above, either with series values or
            // with an empty list, so the client can read them without checking for missing keys.
            res.setMonitor(monitor);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(this.messageUtil.getMessage("msg.homepage.totalresources.error"));
            return res;
        }
    }

    /**
     * Fetches capacity figures from a management service whose address and credentials are stored
     * in a kube-system secret, returning its "result" object or null.
     */
    public com.alibaba.fastjson.JSONObject getSugonSysCapacityInfo(K8sFactory k8sFactory) throws Exception {
        //读取 kube-system 下的 sugon-backend secret 获取sugon服务地址、账号、密码、端口等配置
        V1Secret secret = k8sFactory.coreV1Api.readNamespacedSecret("sugon-backend", "kube-system", null);
        Map<String, byte[]> configs = secret.getData();
        // The client delivers secret data as raw bytes. The "secret" entry must itself hold Base64
        // text, which is decoded once more before "account:password" is encoded for Basic
        // authentication. All byte values become strings with the platform default charset.
        String basic = Base64.getEncoder().encodeToString(String.format("%s:%s", new String(configs.get("account")), new String(Base64.getDecoder().decode(configs.get("secret")))).getBytes());
        // 获取sugon系统总容量和剩余容量等
        String url = String.format("https://%s:%s/cluster/capacity", new String(configs.get("MngtServer")), new String(configs.get("MngtPort")));
        Request request = new Request.Builder().url(url).addHeader("Authorization", "Basic " + basic).addHeader("Content-Type", "application/json").get().build();
        // The result is returned only when the HTTP status is successful and err_no in the body is
        // 0; any other reply falls through to null. An IOException is rethrown as
        // RuntimeException, and try-with-resources closes the response in every case.
        try (Response response = getHttpClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                String string = response.body().string();
                com.alibaba.fastjson.JSONObject body = JSON.parseObject(string);
                if (body.getIntValue("err_no") == 0) {
                    return body.getJSONObject("result");
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Builds a new OkHttpClient with default settings on every call; no client is kept between
     * calls.
     */
    public OkHttpClient getHttpClient() throws Exception {
        return new OkHttpClient.Builder()
                .build();
    }
}
