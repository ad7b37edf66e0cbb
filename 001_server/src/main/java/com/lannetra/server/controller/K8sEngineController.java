/*
 * Serves the REST endpoints for cluster hosts stored as K8sEngine rows, each tied to a domain
 * whose Kubernetes client and Prometheus access come from FactoryCollection.k8sFactory. Listing
 * and monitoring combine database rows with live Prometheus queries built from the host's node
 * name. Pod namespaces are compared with the guids of the domain's resources, jobs, services and
 * annotations to decide whether a host is in use. The endpoints that change state modify the JPA
 * entity, call the Kubernetes API or delegate to EngineService, and pass audit details back as
 * request attributes; their outer catch rethrows so the transaction rolls back. Pagination is done
 * in memory after the whole filtered list is built.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.K8sEngineGpuRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.DomainConfigValue;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Service;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.request.SetResourcePercentRequest;
import com.lannetra.server.model.request.ShareEngineRequest;
import com.lannetra.server.model.response.BaseResultListResponse;
import com.lannetra.server.model.response.EngineResourceResponse;
import com.lannetra.server.model.response.GetGrafanaUrlResponse;
import com.lannetra.server.model.response.GetK8sEngineResponse;
import com.lannetra.server.model.response.GetPodStatusResponse;
import com.lannetra.server.model.response.OperationResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.prometheus.model.KubeNodeResult;
import com.lannetra.server.service.EngineService;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;
import com.lannetra.server.common.SizeConverter;

import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1DaemonSet;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1StorageClass;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 功能说明：
 *      1.k8s主机管理
 */

@RestController
@Api(description = "k8s主机")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class K8sEngineController extends BaseController {
    
    private static final Logger logger = Logger.getLogger(K8sEngineController.class);

    /**
     * Root of every route in this controller; the other endpoints append /share, /resource, /{id},
     * /grafana, /resourcePercent/set, /drain/{id} or /podstatus.
     */
    public static final String BASE_PATH = "/v1.1/mgr/k8s/engine";
    
    /**
     * Path prefix for a Prometheus instant query. PromQL text is appended straight after query=
     * without encoding, so characters such as + must already be URL-encoded, as the %2B in the GPU
     * memory query shows.
     */
    private final static String PROM_PQL_QUERY = "/api/v1/query?query=";
    
    /**
     * Host rows: looked up by id in every single-host endpoint and queried through a Specification
     * in the listing.
     */
    @Autowired
    private K8sEngineRepository k8sEngineRepository;

    @Autowired
    private K8sEngineGpuRepository k8sEngineGpuRepository;
      
    @Autowired
    private ResourceRepository resourceRepository;
    
    @Autowired
    private JobRepository jobRepository;
    
    @Autowired
    private ServiceRepository serviceRepository;
    
    @Autowired
    private DomainRepository domainRepository;
    
    @Autowired
    private AnnotationRepository annotationRepository;
    
    /**
     * Receives the node-level work this controller delegates: listing workloads on a node,
     * deleting, draining and reading pod status.
     */
    @Autowired
    private EngineService engineService;
    
    @Value("${prometheus.server}")
    private String server;
    
    @Autowired
    private MessageUtil messageUtil;
    
    /**
     * Price rows keyed by domain and GPU charge item. They are read for vGPU slice counts and
     * updated when a host's share mode changes.
     */
    @Autowired
    private PriceRepository priceRepository;

    /**
     * Lists the hosts of the caller's domain with live usage figures. It builds a Specification
     * from the optional filters and loads every matching row. For each row it issues several
     * Prometheus queries (CPU, memory, GPU, filesystems) and one Kubernetes pod listing, and only
     * then pages the finished list in memory, so the cost grows with the number of hosts rather
     * than with pagesize.
     */
    @RequiresPermissions(value = { "user:selectk8sengines", "user:selectk8sstorageengines" }, logical = Logical.OR)
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor=Exception.class)
    @ApiOperation(value = "获取K8S主机信息", notes = "")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "search", value = "搜索信息", required = false, dataType = "String"),
        @ApiImplicitParam(name = "type", value = "1开发环境,2模型训练,3模型服务", required = false, dataType = "Integer"),
        @ApiImplicitParam(name = "searchType", value = "列表类型下拉搜索,1表示master,2表示node,3表示master&node,4表示glusterfs", required = false, dataType = "Integer"),
        @ApiImplicitParam(name = "engType", value = "框架类型0表示X86,1表示异构", required = false, dataType = "Integer"),
        @ApiImplicitParam(name = "share", value = "0表示独享,1表示共享,2表示VGPU", required = false, dataType = "Integer"),
        @ApiImplicitParam(name = "state", value = "0表示异常，1表示正常", required = false, dataType = "Integer"),
        @ApiImplicitParam(name = "currentPage", value = "页码", required = false, dataType = "Integer"),
        @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<GetK8sEngineResponse> listEngines(
            @RequestParam(required=false) String search,
            @RequestParam(required=false) Integer searchType,
            @RequestParam(required=false) Integer engType,
            @RequestParam(required=false) Integer share,
            @RequestParam(required=false) Integer state,
            @RequestParam(required=false,defaultValue="1") Integer currentPage,
            @RequestParam(required=false,defaultValue="10") Integer pagesize,
            HttpServletRequest request){
        // The domain id comes from a request attribute. If it is absent or not numeric, the empty
        // catch leaves -1, which is then used for both the factory lookup and the domain filter.
        Domain d = new Domain();
        Integer domain = -1;
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());
        } catch (Exception e) {

        }
        d.setId(Long.valueOf(domain + ""));
        ResultListResponse<GetK8sEngineResponse> res = new ResultListResponse<>();
        try {
            if (currentPage < 1) {
                currentPage = 1;
            }
            // Factory for this domain's cluster. Its default storage class decides below whether
            // storage hosts are matched by the glusterfs or the longhorn type tag.
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.longValue());
            V1StorageClass storageClass = k8sFactory.defaultStorageClass();
            final Domain _d = d;
            // Every condition is collected into one list and ANDed. The domain condition is always
            // added, so hosts of other domains never appear.
            Specification<K8sEngine> spec = new Specification<K8sEngine>() {
                @Override
                public Predicate toPredicate(Root<K8sEngine> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> list = new ArrayList<Predicate>();    
                 
                    if (!StringUtils.isEmpty(share + "")) {
                        list.add(cb.equal(root.get("share"), share));
                    }
                    
                    list.add(cb.equal(root.get("domain"), _d));
                    
                    // searchType picks the role tag matched inside the type column: 1 master, 2
                    // node, 3 either, 4 storage. For 4, the tag is longhorn when the default
                    // storage class is named longhorn, and glusterfs otherwise or when there is no
                    // default class.
                    if (!StringUtils.isEmpty(searchType + "")) {
                        if (1 == searchType) {
                            list.add(cb.like(root.get("type"), "%master%"));
                        } else if (2 == searchType) {
                            list.add(cb.like(root.get("type"), "%node%"));
                        } else if (3 == searchType) {
                            list.add(cb.or(cb.like(root.get("type"), "%master%"),cb.like(root.get("type"), "%node%")));
                        } else if (4 == searchType) {
                            if(null == storageClass || !"longhorn".equals(storageClass.getMetadata().getName())) {
                                list.add(cb.like(root.get("type"), "%glusterfs%"));
                            }else {
                                list.add(cb.like(root.get("type"), "%longhorn%"));
                            }
                        }
                    }
                    
                    // engType 0 keeps hosts without a GPU type (shown as x86), and 1 keeps hosts
                    // with one (shown as heterogeneous). Any other value adds no condition.
                    if (!StringUtils.isEmpty(engType + "")) {
                        if (0 == engType) {
                            list.add(cb.isNull(root.get("gpuType")));
                        } else if (1 == engType) {
                            list.add(cb.isNotNull(root.get("gpuType")));
                        }
                    }
                    
                    if (!StringUtils.isEmpty(state + "")) {
                        list.add(cb.equal(root.get("state"), state));
                    }
                    
                    // Free text is trimmed and matched as a substring of the node name, intranet
                    // IP, external IP or guid; one match is enough.
                    if (!StringUtils.isEmpty(search)) {
                        list.add(cb.or(cb.like(root.get("node"), "%" + search.toString().trim() + "%"),
                                       cb.like(root.get("intranetIp"), "%" + search.toString().trim() + "%"),
                                       cb.like(root.get("ip"), "%" + search.toString().trim() + "%"),
                                       cb.like(root.get("guid"), "%" + search.toString().trim() + "%")));
                    }
                    // The predicates are installed directly with query.where and null is returned,
                    // so Spring Data adds nothing further to the where clause.
                    Predicate[] p = new Predicate[list.size()];
                    query.where(cb.and(list.toArray(p)));
                    return null;
                }
            };
            // All matching rows are loaded here. Paging happens only after the DTOs are built.
            List<K8sEngine> page = k8sEngineRepository.findAll(spec);
            List<GetK8sEngineResponse> temp_list = new ArrayList<GetK8sEngineResponse>();
            
            // The domain's resource, job, service and annotation guids are loaded once and reused
            // for every host when deciding whether its pods belong to those workloads.
            List<String> resources = resourceRepository.findAllGuidByDeletedAndDomain(_d);
            List<String> jobs = jobRepository.findAllGuidByDeletedAndDomain(_d);
            List<String> models = serviceRepository.findAllGuidByDeletedAndDomain(_d);
            List<String> annotations = annotationRepository.findAllGuidByDeletedAndDomain(_d);
            CoreV1Api coreApi = k8sFactory.coreV1Api;
            for (K8sEngine engine : page) {
                // used and all are reused by the memory and GPU sections of each host. used_per
                // starts at "0%" and ends as the last figure computed.
                Long used = 0L;
                Long all = 0L;
                String used_per = "0%";
                GetK8sEngineResponse dto = new GetK8sEngineResponse();
                dto.setId(StringUtils.isEmpty(engine.getGuid() + "") ? 0 : engine.getId());
                dto.setGuid(StringUtils.isEmpty(engine.getGuid() + "") ? "--" : engine.getGuid() + "");
                dto.setShare(engine.getShare());
                dto.setTotalCpu(engine.getCpu());
                dto.setTotalMemory(engine.getMemory());
                // The stored reserve value is the fraction left usable, so the displayed reserve
                // is 100 minus it as a percent: a stored 0.7 shows 30.0. A host with no stored
                // value shows 30.00.
                if (engine.getResourceCpuPercent() == null) {
                    dto.setResourceCpuPercent(30.00);
                } else {
                    dto.setResourceCpuPercent(100-(engine.getResourceCpuPercent() * 100));  
                }
                if (engine.getResourceMemPercent() == null) {
                    dto.setResourceMemPercent(30.00);
                } else {
                    dto.setResourceMemPercent(100-(engine.getResourceMemPercent() * 100));
                }
                
                try {
                    // CPU busy percent is 100 minus the idle rate averaged per instance over 5
                    // minutes. A reply of 37.456 becomes "37.46%" and an empty reply "0.00%". Any
                    // failure keeps the initial "0%".
                    String parm = "100-(avg by (instance) (irate(node_cpu_seconds_total{mode='idle',kubernetes_node='"
                            + engine.getNode() + "'}[5m])) * 100)";
                    String allocatable_cpu = k8sFactory.parsePromResultReturnString(PROM_PQL_QUERY + parm);
                    used_per = new DecimalFormat("0.00")
                            .format(StringUtils.isEmpty(allocatable_cpu) ? 0 : Double.valueOf(allocatable_cpu))
                            + "%";
                } catch (Exception e) {

                }
                // used_per still holds the CPU figure at this point; the memory section overwrites
                // it next.
                dto.setCpu(StringUtils.isEmpty(engine.getCpu() + "") ? "--" : "CPU*" + engine.getCpu() + " " + used_per);
                dto.setCreated_at(StringUtils.isEmpty(engine.getCreatedAt() + "") ? "--" : engine.getCreatedAt() + "");
                dto.setCreator(StringUtils.isEmpty(engine.getCreator()) ? "--" : engine.getCreator());
                dto.setIp(StringUtils.isEmpty(engine.getIp()) ? "" : engine.getIp() 
                        + "(" + messageUtil.getMessage("msg.engine.ip.type.external") + ")");
                dto.setIntranetIp(StringUtils.isEmpty(engine.getIntranetIp()) ? "--" : engine.getIntranetIp()
                        + "(" + messageUtil.getMessage("msg.engine.ip.type.internal") + ")");
                try {
                    // Used memory is total minus free, page cache, buffers and slab. An empty
                    // reply counts as 0, and a failure is logged and also counts as 0.
                    String parm = "node_memory_MemTotal_bytes{kubernetes_node='" + engine.getNode()
                            + "'} - node_memory_MemFree_bytes{kubernetes_node='" + engine.getNode()
                            + "'} - node_memory_Cached_bytes{kubernetes_node='" + engine.getNode()
                            + "'} - node_memory_Buffers_bytes{kubernetes_node='" + engine.getNode()
                            + "'} - node_memory_Slab_bytes{kubernetes_node='" + engine.getNode() + "'}";
                    String allocatable_memory = k8sFactory.parsePromResultReturnString(PROM_PQL_QUERY + parm);
                    used = Long.valueOf(StringUtils.isEmpty(allocatable_memory) ? "0" : allocatable_memory);
                } catch (Exception e) {
                    used = 0L;
                    LogUtil.exception(logger, e);
                }

                try {
                    String parm = "max(node_memory_MemTotal_bytes{kubernetes_node='" + engine.getNode() + "'})";
                    String capacity_memory = k8sFactory.parsePromResultReturnString(PROM_PQL_QUERY + parm);
                    all = Long.valueOf(StringUtils.isEmpty(capacity_memory) ? "0" : capacity_memory);
                } catch (Exception e) {
                    all = 0L;
                    LogUtil.exception(logger, e);
                }

                // Memory percent is used over total: 4294967296 used of 17179869184 gives
                // "25.00%". A total of 0, from an empty or failed query, gives "0%" instead of
                // dividing by zero.
                if (all > 0) {
                    used_per = new DecimalFormat("0.00").format(used / (double) all * 100) + "%";
                } else {
                    used_per = "0%";
                }

                // The memory text combines the localized label, the stored memory value and the
                // percent just computed.
                dto.setMemory(StringUtils.isEmpty(engine.getMemory() + "") ? "--" : ""+ messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + engine.getMemory() + " " + used_per);
                dto.setNode(StringUtils.isEmpty(engine.getNode()) ? "--" : engine.getNode());
                dto.setRemark(StringUtils.isEmpty(engine.getRemark()) ? "--" : engine.getRemark());
                dto.setState(StringUtils.isEmpty(engine.getState() + "") ? "0" : engine.getState() + "");
                
                // For vGPU hosts (share 2), the slice count shown comes from the first price row
                // with deleted 0 whose charge item is this host's GPU type in the same domain.
                // With no such row it stays unset.
                if(engine.getShare() == 2) {
                    List<Price> byChargeItemAndDomainAndDeleted = priceRepository.findByChargeItemAndDomainAndDeleted(engine.getGpuType(), engine.getDomain(), 0);
                    if (!byChargeItemAndDomainAndDeleted.isEmpty()) {
                        dto.setNumberOfcuts(byChargeItemAndDomainAndDeleted.get(0).getMgpuSlice());
                    }
                } 
                
                // State "0" maps to the error text, "1" to the success text, and any other value
                // to the deleting text.
                if (dto.getState().equals("0")) {
                    dto.setStateValue(messageUtil.getMessage("msg.engine.status.error"));
                } else if (dto.getState().equals("1")) {
                    dto.setStateValue(messageUtil.getMessage("msg.engine.status.success"));
                } else {
                    dto.setStateValue(messageUtil.getMessage("msg.engine.status.deleting"));
                }
                try {
                    // The type column holds bracketed text. The brackets are stripped and the rest
                    // kept as a single element, so "[master, node]" becomes a one-entry list
                    // holding "master, node". A null type throws here and leaves the type unset.
                    dto.setType(Arrays.asList(engine.getType().replaceAll("[\\[\\]]", "")));
                } catch (Exception e) {
                }

                // In storage listings (searchType 4) every host is labelled a storage server and
                // no GPU figures are gathered.
                if (!StringUtils.isEmpty(searchType + "") && 4 == searchType) {
                    dto.setEngType(messageUtil.getMessage("msg.engine.type.storage.server"));
                } else {
                    /**
                     * 是否是异构
                     */
                    if (!StringUtils.isEmpty(engine.getGpuType())) {
                        dto.setGpu(StringUtils.isEmpty(engine.getGpu() + "") ? "" : engine.getGpu() + "");

                        // GPU usage reuses used and all: used is the highest DCGM utilisation on
                        // the node, and all is the highest framebuffer size (used plus free). all
                        // only serves as a presence check; the percent shown is the utilisation
                        // value itself.
                        try {
                            try {
                                String parm = "max(DCGM_FI_DEV_GPU_UTIL{kubernetes_node='" + engine.getNode() + "'})";
                                String allocatable_gpu = k8sFactory.parsePromResultReturnString(PROM_PQL_QUERY + parm);
                                used = Long.valueOf(StringUtils.isEmpty(allocatable_gpu) ? "0" : allocatable_gpu);
                            } catch (Exception e) {
                                used = 0L;
                                LogUtil.exception(logger, e);
                            }
                            try {
                                // %2B is the URL-encoded +. The PromQL goes into the query string
                                // unencoded, so a literal + would not reach Prometheus as an
                                // addition.
                                String parm = "max(DCGM_FI_DEV_FB_USED %2B DCGM_FI_DEV_FB_FREE{kubernetes_node='"
                                        + engine.getNode() + "'})";
                                String allocatable_gpu = k8sFactory.parsePromResultReturnString(PROM_PQL_QUERY + parm);
                                all = Long.valueOf(StringUtils.isEmpty(allocatable_gpu) ? "0" : allocatable_gpu);
                            } catch (Exception e) {
                                all = 0L;
                                LogUtil.exception(logger, e);
                            }

                            if (all > 0) {
                                used_per = used + "%";
                            } else {
                                used_per = "0%";
                            }

                            // The GPU text is type, count and utilisation: a count of 4 at
                            // utilisation 63 gives "GPU:<type>*4 63%". Any failure in this block
                            // leaves it empty.
                            dto.setGpu_type(StringUtils.isEmpty(engine.getGpuType()) ? "--"
                                    : "GPU:" + engine.getGpuType() + "*" + dto.getGpu() + " " + used_per);
                        } catch (Exception e) {
                            dto.setGpu_type("");
                        }
                        dto.setEngType(messageUtil.getMessage("msg.engine.type.Isomerism"));
                    } else {
                        dto.setEngType(messageUtil.getMessage("msg.engine.type.x86"));
                    }
                }
                
                dto.setUpdated_at(StringUtils.isEmpty(engine.getUpdatedAt() + "") ? "--" : engine.getUpdatedAt() + "");
                dto.setUpdater(StringUtils.isEmpty(engine.getUpdater()) ? "--" : engine.getUpdater());
                try {
                    // Pods are listed across all namespaces with a field selector on
                    // spec.nodeName, so only this host's pods come back. The host counts as used
                    // if any pod's namespace contains a guid from the four lists. A failed call
                    // leaves used unset.
                    List<V1Pod> pods = coreApi.listPodForAllNamespaces(null, null, "spec.nodeName=" + engine.getNode(),
                            null, null, null, null, null, null, null).getItems();
                    boolean flag = false;
                    for (V1Pod pod : pods) {
                        if (engine.getNode().equals(pod.getSpec().getNodeName())) {
                            for (String guid : resources) {
                                if (pod.getMetadata().getNamespace().contains(guid)) {
                                    flag = true;
                                    break;
                                }
                            }
                            for (String guid : jobs) {
                                if (pod.getMetadata().getNamespace().contains(guid)) {
                                    flag = true;
                                    break;
                                }
                            }
                            for (String guid : models) {
                                if (pod.getMetadata().getNamespace().contains(guid)) {
                                    flag = true;
                                    break;
                                }
                            }
                            for (String guid : annotations) {
                                if (pod.getMetadata().getNamespace().contains(guid)) {
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    }
                    // flag stays false when the host has no pods, or only pods whose namespaces
                    // contain none of the guids.
                    dto.setUsed(flag);
                } catch (Exception e) {

                }
                // This filesystem block sits outside any inner try, so a failed query here ends
                // the whole listing with code 1. Each series whose device is not rootfs becomes
                // one entry: its mountpoint, a readable size from SizeConverter.BTrim, and the raw
                // byte string taken from the second element of the [timestamp, value] pair.
                String parm = "node_filesystem_size_bytes{kubernetes_node='" + engine.getNode()
                        + "',device != 'rootfs'}";
                JSONArray allocatable_total = k8sFactory.parsePromResult(PROM_PQL_QUERY + parm);
                Iterator<Object> it = allocatable_total.iterator();
                net.sf.json.JSONArray arrListTotal = new net.sf.json.JSONArray();
                while (it.hasNext()) {
                    JSONObject resObj = new JSONObject();
                    JSONObject obj = JSONObject.fromObject(it.next());
                    String mountpoint = obj.getJSONObject("metric").getString("mountpoint");
                    String value = obj.getJSONArray("value").getString(1);
                    resObj.put("mountpoint", mountpoint);
                    resObj.put("value", SizeConverter.BTrim.convert(Float.valueOf(value)));
                    resObj.put("byte", value);
                    arrListTotal.add(resObj);
                }
                dto.setFileSystemTotal(arrListTotal);

                // Used space is size minus free bytes, matched series by series on identical
                // labels. This gives one used entry per mountpoint, in the same shape as the
                // totals.
                parm = "node_filesystem_size_bytes{kubernetes_node='" + engine.getNode()
                        + "',device != 'rootfs'}-node_filesystem_free_bytes";
                JSONArray allocatable_used = k8sFactory.parsePromResult(PROM_PQL_QUERY + parm);
                it = allocatable_used.iterator();
                net.sf.json.JSONArray arrListUsed = new net.sf.json.JSONArray();
                while (it.hasNext()) {
                    JSONObject resObj = new JSONObject();
                    JSONObject obj = JSONObject.fromObject(it.next());
                    String mountpoint = obj.getJSONObject("metric").getString("mountpoint");
                    String value = obj.getJSONArray("value").getString(1);
                    resObj.put("mountpoint", mountpoint);
                    resObj.put("value", SizeConverter.BTrim.convert(Float.valueOf(value)));
                    resObj.put("byte", value);
                    arrListUsed.add(resObj);
                }
                dto.setFileSystemUsed(arrListUsed);
                temp_list.add(dto);
            }
            res.setPage(currentPage);
            // size is the page count, ceil(total / pagesize): 23 hosts with pagesize 10 give 3
            // pages. For page 3 the slice runs from 20 to 30, clamped to 23. A page more than one
            // beyond the last yields an empty list.
            res.setSize((long) temp_list.size() / pagesize + (temp_list.size() % pagesize > 0 ? 1 : 0));
            res.setTotal(Long.valueOf(temp_list.size()));
            int fromIndex = pagesize * (currentPage - 1);
            int toIndex = fromIndex + pagesize;
            if (toIndex >= temp_list.size()) {
                toIndex = temp_list.size();
            }
            if (currentPage > res.getSize() + 1) {
                fromIndex = 0;
                toIndex = 0;
            }
            res.setList(temp_list.subList(fromIndex, toIndex));
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.engine.get.error"));
        }
        return res;
    }

    /**
     * Switches a host between exclusive (0), shared (1), vGPU (2) and MIG (3). It sets the
     * Kubernetes node label gpushare and updates the entity and its price row. It refuses with
     * code 3 when pods of the domain's workloads run on the node. The busy check runs before any
     * write, and the node is replaced last, so a failed Kubernetes call throws and rolls back the
     * entity and price changes.
     */
    @RequiresPermissions("user:editengineshare")
    @RequestMapping(value = BASE_PATH + "/share", method = RequestMethod.PATCH)
    @Transactional(value = "transactionManager", rollbackFor=Exception.class)
    @ApiOperation(value = "修改主机独享/共享", notes = "")
    public ResultResponse shareEng(@Valid @RequestBody ShareEngineRequest req, BindingResult result, HttpServletRequest request) throws Exception {
        // Code 1 and result false are the defaults, so any early exit reports failure. The result
        // attribute turns true only on the success path.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:editengineshare");
        request.setAttribute("result", "false");
        try {
            /**
             * 参数校验
             */
            if (result.hasErrors()) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage(result.getAllErrors().get(0).getDefaultMessage()));
                return res;
            }
            /**
             * 存在性校验
             */
            K8sEngine engine = k8sEngineRepository.findOne(req.getId());
            if (null == engine) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.engine.notexsit"));
                return res;
            }
            

            // Factory for the engine's own domain, not the domain attribute of the request.
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(engine.getDomain().getId());
       
            request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.engine.share");
            // The audit param is node##id## followed by a message key for share 0 or 1, or by the
            // literal VGPU for any other value.
            if(req.getShare() == 0) {
                request.setAttribute("param", engine.getNode() + "##" + engine.getId() + "##%msg.operationloginterceptor.2.0.share.no");
            }else if(req.getShare() == 1) {
                request.setAttribute("param", engine.getNode() + "##" + engine.getId() + "##%msg.operationloginterceptor.2.0.share.yes");    
            }else {
                request.setAttribute("param", engine.getNode() + "##" + engine.getId() + "##VGPU"); 
            }
            
            // Before-state for the audit: share 0 is recorded as false, any other value as true.
            Map<String, String> oldMap = new HashMap<String, String>();
            boolean flag = false;
            if(StringUtils.isEmpty(engine.getShare()+"") || 0 == engine.getShare()){
                flag = false;   
            }else {
                flag = true;
            }
            oldMap.put("[[msg.operationloginterceptor.2.0.name]]", engine.getNode());
            oldMap.put("[[msg.operationloginterceptor.2.0.engine.share]]", flag + "");
            
            // Map.toString renders {k=v, k=v}; stripping the braces leaves k=v, k=v for the audit
            // text.
            request.setAttribute("content_details_before", 
                    oldMap.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            /**
             * 判断主机是否有资源和注解
             */
            String url = "/api/v1/query?query=kube_pod_info{node='" + engine.getNode() + "'}";
            JSONArray allocatable_cpu = k8sFactory.parsePromResult(url);
            List<KubeNodeResult> kubeNodeResults = new ArrayList<>();
            for (int i = 0; i < allocatable_cpu.size(); i++) {
                KubeNodeResult kubeNodeResult = JSON.toJavaObject(allocatable_cpu.getJSONObject(i), KubeNodeResult.class);
                kubeNodeResults.add(kubeNodeResult);
            }
            
            List<String> resources = resourceRepository.findAllGuidByDeletedAndDomain(engine.getDomain());
            List<String> jobs = jobRepository.findAllGuidByDeletedAndDomain(engine.getDomain());
            List<String> models = serviceRepository.findAllGuidByDeletedAndDomain(engine.getDomain());
            List<String> annotations = annotationRepository.findAllGuidByDeletedAndDomain(engine.getDomain());
            
            // pod_flag turns true when any pod on the node sits in a namespace containing a guid
            // of the domain's resources, jobs, services or annotations. The change is then refused
            // with code 3, before anything has been modified.
            boolean pod_flag = false;
            for (KubeNodeResult kubeNodeResult : kubeNodeResults) {
                KubeNodeResult pod = kubeNodeResult;
                    if (engine.getNode().equals(pod.getMetric().getNode())) {
                        for (String giud : resources) {
                            if (pod.getMetric().getNamespace().contains(giud)) {
                                pod_flag = true;
                                break;
                            }
                        }
                        for (String guid : jobs) {
                            if (pod.getMetric().getNamespace().contains(guid)) {
                                pod_flag = true;
                                break;
                            }
                        }
                        for (String guid : models) {
                            if (pod.getMetric().getNamespace().contains(guid)) {
                                pod_flag = true;
                                break;
                            }
                        }
                        for (String guid : annotations) {
                            if (pod.getMetric().getNamespace().contains(guid)) {
                                pod_flag = true;
                                break;
                            }
                        }
                    }
                }
            
            if (pod_flag) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.engine.not.share"));
                return res;
            }
            
            // Same factory lookup again by domain id. Its coreV1Api reads the node here and
            // replaces it at the end.
            K8sFactory k8s = FactoryCollection.k8sFactory(engine.getDomain().getId());
            // The node is read in full so its labels can be edited and the whole object written
            // back with replaceNode.
            V1Node node = k8s.coreV1Api.readNode(engine.getNode(), null);
            
            // engine is a managed entity inside this transaction, so setShare and later
            // setNumberOfCuts are written at commit without an explicit save.
            engine.setShare(req.getShare());
            
            // The price row for this GPU type in the domain gets exactly one of its three
            // availability flags set, matching the new mode. Its delete flag is set to 1 in every
            // case. Share 3 sets none of the three flags.
            Price price = priceRepository.findByDomainAndChargeItemAndDeleted( engine.getDomain(), engine.getGpuType(), 0);
            
            if(price != null) {
                if(engine.getShare() == 0){//独享
                    price.setIsExistExclusiveResource(1);
                    price.setIsExistVgpuResource(0);
                    price.setIsExistShareResource(0);
                }else if(engine.getShare() == 1){//共享
                    price.setIsExistShareResource(1);
                    price.setIsExistExclusiveResource(0);
                    price.setIsExistVgpuResource(0);
                }else if(engine.getShare() == 2){//VGPU
                    price.setIsExistVgpuResource(1);
                    price.setIsExistShareResource(0);
                    price.setIsExistExclusiveResource(0);
                }
                price.setIsDelete(1);  
            } 
            
            // The gpushare label carries the mode: false, true, vgpu or mig. Any other share value
            // leaves the label unchanged, but the share is still stored and the node still
            // replaced.
            Map<String, String> newMap = new HashMap<String, String>();
            if (0 == req.getShare()) {
                node.getMetadata().getLabels().put("gpushare", "false");
                newMap.put("[[msg.operationloginterceptor.2.0.engine.share]]", "false");
            } else if (1 == req.getShare()) {
                node.getMetadata().getLabels().put("gpushare", "true");
                newMap.put("[[msg.operationloginterceptor.2.0.engine.share]]", "true");
            } else if (2 == req.getShare()) {
                node.getMetadata().getLabels().put("gpushare", "vgpu");
                // For vGPU the slice count is read from the vgpu-device-plugin DaemonSet in
                // kube-system. In the first container's command list, an entry containing
                // device-split-count is split on =, so "--device-split-count=10" gives 10. If the
                // DaemonSet cannot be read, the count stays "0".
                String resourceCount = "0";
                try {
                    V1DaemonSet daemonsetVgpu = k8sFactory.appsV1Api.readNamespacedDaemonSet("vgpu-device-plugin","kube-system", null);
                    List<V1Container> containers = daemonsetVgpu.getSpec().getTemplate().getSpec().getContainers();
                    if(containers!=null&&containers.size()>0) {
                    V1Container container = containers.get(0);
                    for(String command : container.getCommand()) {
                        if(command.contains("device-split-count")) {
                            resourceCount = command.split("=")[1];
                        }
                    }
                    
                    }
                } catch (Exception ex) {
                }
                // The stored slice count is the parsed value, or 0 when no command carried the
                // setting.
                engine.setNumberOfCuts(Integer.parseInt(resourceCount));
                newMap.put("[[msg.operationloginterceptor.2.0.engine.share]]", "vgpu");
            }else if(3 == req.getShare()) {
                node.getMetadata().getLabels().put("gpushare", "mig");
                newMap.put("[[msg.operationloginterceptor.2.0.engine.share]]", "mig");
            }
            
            // Written last: if the API rejects the node, the exception reaches the outer catch,
            // whose rethrow rolls back the entity and price changes.
            k8s.coreV1Api.replaceNode(engine.getNode(), node, null,null,null,null);
       
            newMap.put("[[msg.operationloginterceptor.2.0.name]]", engine.getNode());
            request.setAttribute("content_details_after", newMap.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.engine.patch.share.error"));
            throw new Exception(messageUtil.getMessage("msg.engine.patch.share.error"));

        }
    }

    /**
     * Lists the workloads running on one host. EngineService.podNode matches the host's pods
     * against the domain's resources, jobs, services and annotations with deleted 0, and type is
     * passed through to it. The result is then filtered by search, sorted newest first and paged
     * in memory.
     */
    @RequiresPermissions(value = { "user:selectk8sengineresource", "user:selectk8sstorageresource" }, logical = Logical.OR)
    @RequestMapping(value = BASE_PATH + "/resource", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor=Exception.class)
    @ApiOperation(value = "获取当前主机资源使用情况", notes = "", response = ResultResponse.class)
    @ApiImplicitParams({
        @ApiImplicitParam(name = "id", value = "主机编号", required = true, dataType = "id"),
        @ApiImplicitParam(name = "search", value = "搜索信息", required = false, dataType = "String"),
        @ApiImplicitParam(name = "type", value = "1表示开发环境,2表示模型训练,3表示训练模型", required = false, dataType = "Integer"),
        @ApiImplicitParam(name = "currentPage", value = "页码", required = false, dataType = "Integer"),
        @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<EngineResourceResponse> getEngineResource(@RequestParam(required = false) String search,
            @RequestParam(required = true) Long id,
            @RequestParam(required = false) Integer type,
            @RequestParam(required=false,defaultValue="1") Integer currentPage,
            @RequestParam(required=false,defaultValue="10") Integer pagesize,
             HttpServletRequest request) throws Exception {
        
        // The defaults report failure; they change only at the end of a successful run.
        ResultListResponse<EngineResourceResponse> res = new ResultListResponse<>();
        List<EngineResourceResponse> list = new ArrayList<>();
        res.setCode(1);
        request.setAttribute("result", "false");

        try {
            if (currentPage < 1) {
                currentPage = 1;
            }
            /**
             * 参数校验
             */
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.engine.notexsit"));
                return res;
            }
            
            // An unknown id answers code 3 with the not-exist message.
            K8sEngine engine = k8sEngineRepository.findOne(id);
            if(null == engine) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.engine.notexsit"));
                return res;
            }
            
            // A failure while collecting workloads is logged and leaves the list empty, so the
            // call still succeeds with no rows.
            try {
                List<Resource> resources = resourceRepository.findAllByDeletedAndDomain(0, engine.getDomain());
                List<Job> jobs = jobRepository.findAllByDeletedAndDomain(0, engine.getDomain());
                List<Service> models = serviceRepository.findAllByDeletedAndDomain(0, engine.getDomain());
                List<Annotation> annotations = annotationRepository.findByDomainAndDeleted(engine.getDomain(), 0);      
                list = engineService.podNode(engine, type, resources, jobs,models,annotations);
                
            } catch (Exception e) {
                LogUtil.exception(logger, e);
            }
            
            // A row is kept if search is a substring of its name, guid or owner. Rows matching
            // none are removed through the iterator, which avoids a
            // ConcurrentModificationException during the loop.
            if (!StringUtils.isEmpty(search)) {
                Iterator<EngineResourceResponse> its = list.iterator();
                while (its.hasNext()) {
                    EngineResourceResponse dto = its.next();
                    if (!dto.getResource_name().contains(search)&&
                            !dto.getResource_guid().contains(search) &&
                            !dto.getOwner().contains(search)) {
                        its.remove();
                    }
                }
            }
            
            // Sorted newest first by createAt.
            list = list.stream().sorted(Comparator.comparing(EngineResourceResponse::getCreateAt).reversed())
                    .collect(Collectors.toList());

            // Same in-memory paging as the host list: 15 rows with pagesize 10 give 2 pages, and
            // page 2 slices rows 10 to 15.
            res.setPage(currentPage);
            res.setSize((long) list.size() / pagesize + (list.size() % pagesize > 0 ? 1 : 0));
            res.setTotal(Long.valueOf(list.size()));
            
            int fromIndex = pagesize * (currentPage - 1);
            int toIndex = fromIndex + pagesize;
            if (toIndex >= list.size()) {
                toIndex = list.size();
            }
            if (currentPage > res.getSize() + 1) {
                fromIndex = 0;
                toIndex = 0;
            }
            res.setList(list.subList(fromIndex, toIndex));
            res.setCode(0);
            request.setAttribute("result", "true");      
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.engine.get.error"));
            throw new Exception(messageUtil.getMessage("msg.engine.get.error"));
        }
        return res;
    }
    
    /**
     * Returns one Prometheus range series for a host. type selects the metric: 1 GPU utilisation,
     * 2 CPU busy percent, 3 memory, 4 disk. timetype selects the window ending now: 0 one hour, 1
     * one day, 2 one month, anything else one year. Each [timestamp, value] sample is extended
     * with two extra strings whose meaning depends on the type. Only the first series returned is
     * used. A query failure inside a branch is swallowed, leaving code 0 with an empty list.
     */
    @RequiresPermissions(value = { "user:selectk8senginemonit", "user:selectk8sstorageengines" }, logical = Logical.OR)
    @RequestMapping(value = BASE_PATH + "/{id}/{type}/{timetype}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor=Exception.class)
    @ApiOperation(value = "获取主机的信息", notes = "")
    public BaseResultListResponse<KubeNodeResult> getEngineMonitor(@PathVariable("id") Long id,
            @PathVariable("type") Integer type,
            @PathVariable("timetype") Integer timetype,
            HttpServletRequest request
            ) {
        BaseResultListResponse<KubeNodeResult> res = new BaseResultListResponse<>();
        res.setCode(1);
        try {
            /**
             * 参数校验
             */
            if (StringUtils.isEmpty(id + "") ) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.engine.notexsit"));
                return res;
            }
            
            if(StringUtils.isEmpty(type + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.engine..onitoring.type"));
                return res;
            }
            
            int t_type = 0;
            if (StringUtils.isEmpty(timetype + "")) {
                t_type = 0;
            } else {
                t_type = timetype;
            }
            
            // Timestamps are Unix seconds, the unit the query_range start and end parameters take
            // here.
            Calendar date = Calendar.getInstance();
            date.setTime(new Date());
            Long end = date.getTimeInMillis() / 1000;
            Long start;
            if (0 == t_type) {
                date.add(Calendar.HOUR_OF_DAY, -1);
                start = date.getTimeInMillis() / 1000;
            } else if (1 == t_type) {
                date.add(Calendar.DAY_OF_MONTH, -1);
                start = date.getTimeInMillis() / 1000;
            } else if (2 == t_type) {
                date.add(Calendar.MONTH, -1);
                start = date.getTimeInMillis() / 1000;
            } else {
                date.add(Calendar.YEAR, -1);
                start = date.getTimeInMillis() / 1000;
            }

            // step is a multiple of 60 s, chosen so the range never holds more than 660000/60 =
            // 11000 points, the per-series cap Prometheus enforces on range queries. One hour
            // gives (3599/660000+1)*60 = 60 s; 30 days give 4*60 = 240 s; 365 days give 48*60 =
            // 2880 s, about 10950 points.
            Long step = ((end - start - 1) / 660000 + 1) * 60;

            // A missing engine makes getDomain throw; the outer catch then returns code 1.
            K8sEngine k8s_engine = k8sEngineRepository.findOne(id);
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(k8s_engine.getDomain().getId());
            // Range query path with start, end and step fixed here; each branch appends its own
            // PromQL.
            String url = "/api/v1/query_range?start=" + start + "&end=" + end + "&step=" + step + "&query=";
            String parm = "";
            if(1 == type) {
                try {
                    // GPU branch: two copies of the raw value are appended before index 1 is
                    // overwritten. Each sample becomes [time, value to two decimals (or "0.00" if
                    // not numeric), raw, raw].
                    parm = "DCGM_FI_DEV_GPU_UTIL{kubernetes_node='" + k8s_engine.getNode() + "'}";
                    JSONArray allocatable_cpu = k8sFactory.parsePromResult(url + parm);
                    KubeNodeResult result = JSON.toJavaObject(allocatable_cpu.getJSONObject(0), KubeNodeResult.class);
                    for(List<String> l: result.getValues()) {
                        l.add(l.get(1) + "");
                        l.add(l.get(1) + "");
                        String t_v = "";
                        try {
                            t_v = new DecimalFormat("0.00").format(Double.valueOf(l.get(1)));
                        }catch(Exception e) {
                            
                        }
                        
                        l.set(1, StringUtils.isEmpty(t_v) ? "0.00" : t_v);
                    }
                    res.getList().add(result);
                } catch (Exception e) {
                    LogUtil.exception(logger, e);
                }
            }else if(2 == type) {
                try {
                    // CPU branch: the >=0 filter drops negative values. Each sample becomes [time,
                    // raw value, "0", value to two decimals], so 37.456 ends up as 37.46 in the
                    // last slot.
                    parm = "(100-(avg by (instance) (irate(node_cpu_seconds_total{mode='idle',kubernetes_node='"
                            + k8s_engine.getNode() + "'}[5m])) * 100))>=0";
                    JSONArray allocatable_cpu = k8sFactory.parsePromResult(url + parm);
                    KubeNodeResult result = JSON.toJavaObject(allocatable_cpu.getJSONObject(0), KubeNodeResult.class);
                    for(List<String> l: result.getValues()) {
                        l.add("0");
                        l.add(new DecimalFormat("0.00").format(Double.valueOf(l.get(1))));
                    }
                    res.getList().add(result);
                } catch (Exception e) {

                }
            }else if(3 == type) {
                // Memory branch: the total comes from an instant query, and the range series gives
                // used bytes. Each sample becomes [time, used, total, used/total*100 to two
                // decimals]: 8589934592 used of 17179869184 gives 50.00.
                Long all = 0L;
                try {
                    parm = "max(node_memory_MemTotal_bytes{kubernetes_node='" + k8s_engine.getNode() + "'})";
                    String capacity_memory = k8sFactory.parsePromResultReturnString(PROM_PQL_QUERY + parm);
                    all = Long.valueOf(StringUtils.isEmpty(capacity_memory) ? "0" : capacity_memory);
                } catch (Exception e) {
                    all = 0L;
                    LogUtil.exception(logger, e);
                }
                
                parm = "max(node_memory_MemTotal_bytes{kubernetes_node='" + k8s_engine.getNode()
                + "'} - node_memory_MemFree_bytes{kubernetes_node='" + k8s_engine.getNode()
                + "'} - node_memory_Cached_bytes{kubernetes_node='" + k8s_engine.getNode()
                + "'} - node_memory_Buffers_bytes{kubernetes_node='" + k8s_engine.getNode()
                + "'} - node_memory_Slab_bytes{kubernetes_node='" + k8s_engine.getNode() + "'})";
                
                try {
                    JSONArray allocatable_memory = k8sFactory.parsePromResult(url + parm);
                    KubeNodeResult result = JSON.toJavaObject(allocatable_memory.getJSONObject(0), KubeNodeResult.class);
                    for(List<String> l: result.getValues()) {
                        l.add(all + "");
                        l.add(new DecimalFormat("0.00").format(Double.valueOf(l.get(1)) / (double)all * 100));
                    }
                    res.getList().add(result);
                } catch (Exception e) {

                }
            } else if(4 == type) {
                // Disk branch: with a longhorn default class, capacity is the node's Longhorn disk
                // capacity minus reservation, and the series is the space still free. Each sample
                // becomes [time, free, capacity, (capacity-free)/capacity*100], so a capacity of
                // 100 GB with 75 GB free gives 25.00.
                V1StorageClass storageClass = k8sFactory.defaultStorageClass();
                Long all = 0L;
                if (null != storageClass && "longhorn".equals(storageClass.getMetadata().getName())) {
                    // 查询所有空间
                    try {
                        parm = "sum(longhorn_disk_capacity_bytes{node='" + k8s_engine.getNode()
                                + "'}-longhorn_disk_reservation_bytes)";
                        String capacity_memory = k8sFactory.parsePromResultReturnString(PROM_PQL_QUERY + parm);
                        all = Long.valueOf(StringUtils.isEmpty(capacity_memory) ? "0" : capacity_memory);
                    } catch (Exception e) {
                        all = 0L;
                        LogUtil.exception(logger, e);
                    }

                    // 查询可用空间
                    try {
                        parm = "sum(longhorn_disk_capacity_bytes{node='" + k8s_engine.getNode()
                                + "'}-longhorn_disk_reservation_bytes-longhorn_disk_usage_bytes)";
                        JSONArray allocatable_memory = k8sFactory.parsePromResult(url + parm);
                        KubeNodeResult result = JSON.toJavaObject(allocatable_memory.getJSONObject(0),
                                KubeNodeResult.class);
                        for (List<String> value : result.getValues()) {
                            value.add(all + "");
                            value.add(new DecimalFormat("0.00").format(((all - Double.valueOf(value.get(1)))
                                    / (double) all) * 100));
                        }
                        res.getList().add(result);
                    } catch (Exception e) {

                    }
                }else {
                    // Otherwise the root mount of an xfs or ext4 filesystem is used. The total is
                    // an instant max of its size and the series is size minus free. Each sample
                    // becomes [time, used, total, used/total*100].
                    try {
                        parm = "max(node_filesystem_size_bytes{fstype=~\"xfs|ext4\",kubernetes_node='"
                                + k8s_engine.getNode() + "',mountpoint='/'})";
                        String capacity_memory = k8sFactory.parsePromResultReturnString(PROM_PQL_QUERY + parm);
                        all = Long.valueOf(StringUtils.isEmpty(capacity_memory) ? "0" : capacity_memory);
                    } catch (Exception e) {
                        all = 0L;
                        LogUtil.exception(logger, e);
                    }
                    try {
                        parm = "(node_filesystem_size_bytes{fstype=~\"xfs|ext4\",kubernetes_node='"
                                + k8s_engine.getNode()
                                + "',mountpoint='/'} - node_filesystem_free_bytes{fstype=~\"xfs|ext4\",kubernetes_node='"+ k8s_engine.getNode() +"',mountpoint='/'})";
                        JSONArray allocatable_memory = k8sFactory.parsePromResult(url + parm);
                        KubeNodeResult result = JSON.toJavaObject(allocatable_memory.getJSONObject(0), KubeNodeResult.class);
                        for(List<String> l: result.getValues()) {
                            l.add(all + "");
                            l.add(new DecimalFormat("0.00").format(Double.valueOf(l.get(1)) / (double)all * 100));
                        }
                        res.getList().add(result);
                    } catch (Exception e) {
                        
                    }
                }
            }
            
            // Code 0 is returned even when the chosen branch failed or type matched no branch,
            // leaving the list empty.
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            return res;
        }
    }
    
    /**
     * Builds the Grafana address from the NodePort of the grafana Service in the prometheus
     * namespace and the domain's ai.service.address setting. Any failure, including a missing
     * Service, returns code 1.
     */
    @RequiresPermissions(value = { "user:selectk8senginemonit", "user:selectk8sstorageengines" }, logical = Logical.OR)
    @RequestMapping(value = BASE_PATH + "/grafana", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor=Exception.class)
    @ApiOperation(value = "获取grafana链接", notes = "v3.3新增")
    public GetGrafanaUrlResponse getGrafana(HttpServletRequest request){
        Integer domainId = -1;
        try {
            domainId = Integer.valueOf(request.getAttribute("domain").toString());
        } catch (Exception e) {

        }
        GetGrafanaUrlResponse res = new GetGrafanaUrlResponse();
        res.setCode(1);
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId.longValue());
            V1Service svc = k8sFactory.coreV1Api.readNamespacedService("grafana", "prometheus", null);
            if (svc != null) {
                Domain domain = domainRepository.findOne(domainId.longValue());
                String master = "";
                // Domain settings are scanned for the ai.service.address key; the last match wins,
                // and with none the address stays empty.
                for (DomainConfigValue val : domain.getDomainConfigValues()) {
                    if ("ai.service.address".equals(val.getKey().getName())) {
                        master = val.getValue();
                    }
                }
                // Only the first port's NodePort is used: an address A with NodePort 30300 gives
                // A:30300, and an empty address gives :30300.
                res.setUrl(master + ":" + svc.getSpec().getPorts().get(0).getNodePort());
            }
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            return res;
        }
    }
    
    /**
     * Removes a worker host. Hosts whose type contains master are refused with code 3.
     * EngineService.deleteNode runs first, and only if it succeeds are the host's GPU rows and
     * then the engine row deleted.
     */
    @RequiresPermissions("user:k8sengineremove")
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor=Exception.class)
    @ApiOperation(value = "移除计算服务器", notes = "")
    public OperationResponse delK8sEng(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
        OperationResponse res = new OperationResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:k8sengineremove");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.delete.node");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.id.error"));
                return res;
            } 
                
            K8sEngine eng = k8sEngineRepository.findOne(id);
            if (null == eng) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.engine.notexsit"));
                return res;
            }
            request.setAttribute("param", eng.getId() + "##" + eng.getNode());
            
            // Master detection is a substring check on the stored type text, so a host typed
            // "[master, node]" is refused as well.
            if (eng.getType().contains("master")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.engine.master.delete"));
                return res;
            }
            
            // A deleteNode failure returns code 1 with the delete-failed message and does not
            // throw; no database row has been touched at that point.
            try {
                engineService.deleteNode(eng);
            } catch (Exception e) {
                logger.error(messageUtil.getMessage("msg.engine.delete.fail")+"==========>>kbuectl delete node error:" + e);
                res.setMessage(messageUtil.getMessage("msg.engine.delete.fail"));
                return res;
            }
            
            // The engine's fields are captured before the rows are deleted, so the audit's
            // before-state survives the deletion.
            Map<String, Object> map = OperatorBaseUtil.changeValueToMap(eng) ;
            // GPU rows tied to the engine are removed before the engine row itself.
            k8sEngineGpuRepository.deleteByK8sEngine(eng);
            k8sEngineRepository.delete(eng);
            request.setAttribute("content_details_before", 
                    map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            res.setCode(0);  
            request.setAttribute("result", "true");
            return res;        
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.engine.delete.fail"));
            request.setAttribute("result", "false");
            throw new Exception(messageUtil.getMessage("msg.engine.delete.fail"));
        }
    }
    
    /**
     * Stores the reserve percentages as the fraction left usable: a request of 30 stores
     * (100-30)/100 = 0.7, which listEngines shows again as 30. The entity is managed, so the
     * values are written at commit, and no Kubernetes call is made.
     */
    @RequiresPermissions("user:setresourcepercent")
    @RequestMapping(value = BASE_PATH + "/resourcePercent/set", method = RequestMethod.PATCH)
    @Transactional(value = "transactionManager", rollbackFor=Exception.class)
    @ApiOperation(value = "设置预留比例", notes = "")
    public ResultResponse setResourcePercent(@Valid @RequestBody SetResourcePercentRequest req, BindingResult result, HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:setresourcepercent");
        request.setAttribute("result", "false");
        try {
            /**
             * 参数校验
             */
            if (result.hasErrors()) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage(result.getAllErrors().get(0).getDefaultMessage()));
                return res;
            }
            /**
             * 存在性校验
             */
            K8sEngine engine = k8sEngineRepository.findOne(req.getId());
            if (null == engine) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.engine.notexsit"));
                return res;
            }
            engine.setResourceCpuPercent((100.0-req.getResourceCpuPercent()) / 100.0);
            engine.setResourceMemPercent((100.0-req.getResourceMemPercent()) / 100.0);
           

            // Only the node name goes into the audit after-state.
            Map<String, String> newMap = new HashMap<String, String>();
            newMap.put("[[msg.operationloginterceptor.2.0.name]]", engine.getNode());
            request.setAttribute("content_details_after", newMap.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            // Rethrown so the transaction rolls back; the message key is the same one the share
            // endpoint uses.
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.engine.patch.share.error"));
            throw new Exception(messageUtil.getMessage("msg.engine.patch.share.error"));

        }
    }
    
    /**
     * Drains a worker host through EngineService.drainNode after the same master guard as removal.
     * Unlike removal it deletes no database rows; it only records the engine snapshot for the
     * audit.
     */
    @RequiresPermissions("user:k8sengineremove")
    @RequestMapping(value = BASE_PATH + "/drain/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor=Exception.class)
    @ApiOperation(value = "主机清除资源", notes = "v3.4新增接口")
    public OperationResponse drainEngine(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
        OperationResponse res = new OperationResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:k8sengineremove");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.drain.node");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.id.error"));
                return res;
            } 
                
            K8sEngine eng = k8sEngineRepository.findOne(id);
            if (null == eng) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.engine.notexsit"));
                return res;
            }
            request.setAttribute("param", eng.getId() + "##" + eng.getNode());
            
            // Masters are refused for draining as for removal, with the same message.
            if (eng.getType().contains("master")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.engine.master.delete"));
                return res;
            }
            
            // A drain failure is logged and answered with code 1 without throwing.
            try {
                engineService.drainNode(eng);
            } catch (Exception e) {
                e.printStackTrace();
                logger.error(messageUtil.getMessage("msg.engine.drain.fail")+"==========>>kbuectl drain node error:" + e);
                res.setMessage(messageUtil.getMessage("msg.engine.drain.fail"));
                return res;
            }
            
            // The snapshot of the engine's fields feeds the content_details_before attribute.
            Map<String, Object> map = OperatorBaseUtil.changeValueToMap(eng) ;
            request.setAttribute("content_details_before", 
                    map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            res.setCode(0);  
            request.setAttribute("result", "true");
            return res;        
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.engine.drain.fail"));
            request.setAttribute("result", "false");
            throw new Exception(messageUtil.getMessage("msg.engine.drain.fail"));
        }
    }
    
    /**
     * Reads one pod's status through EngineService for the caller's domain. The domain falls back
     * to -1 when the attribute is missing or not numeric, and any failure returns code 1.
     */
    @RequiresPermissions(value = { "user:selectk8senginemonit", "user:selectk8sstorageengines" }, logical = Logical.OR)
    @RequestMapping(value = BASE_PATH + "/podstatus", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor=Exception.class)
    @ApiOperation(value = "获取pod状态", notes = "v3.4新增")
    public GetPodStatusResponse getPodStatus(@RequestParam(required=false) String namespace, @RequestParam(required=false) String podName, HttpServletRequest request){
        Integer domainId = -1;
        try {
            domainId = Integer.valueOf(request.getAttribute("domain").toString());
        } catch (Exception e) {

        }
        GetPodStatusResponse res = new GetPodStatusResponse();
        res.setCode(1);
        try {
            res.setStatus(engineService.getPodStatus(namespace, podName, domainId));
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            return res;
        }
    }
}
