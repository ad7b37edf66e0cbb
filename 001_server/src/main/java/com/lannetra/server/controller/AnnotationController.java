/*
 * Serves REST endpoints under BASE_PATH for data-annotation instances; each is an Annotation row
 * whose Kubernetes resources live in a namespace named by the row's guid. The list and detail
 * endpoints read rows through the repositories and build response DTOs with a status label, a
 * price-package summary and an access URL. The detail and monitoring endpoints use the K8sFactory
 * for the row's domain to list its pods, then match engines, query Prometheus and read GPU
 * metrics. Delete, start and stop change the cluster first and then the row's deleted or status
 * flag inside a transaction, and they leave operation-log data in request attributes. Responses
 * use code 0 on success and 1 or 3 otherwise.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.GPUMetricModel;
import com.lannetra.server.model.response.BatchDeleteResultResponse;
import com.lannetra.server.model.response.CpuInfoResponse;
import com.lannetra.server.model.response.GetAnnotationResponse;
import com.lannetra.server.model.response.GpuInfoResponse;
import com.lannetra.server.model.response.ListAnnotationsResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.common.TimeUtil;

import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description：产品管理模块-数据标注
 */
@RestController
@Api(description = "产品管理-数据标注")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class AnnotationController extends BaseController {

    private final static Logger logger = Logger.getLogger(AnnotationController.class);

    /**
     * Root path of every mapping in this controller; the other endpoints append /{id}, /gpu/{id},
     * /start/{id} or /stop/{id} to it.
     */
    public final static String BASE_PATH = "/v1.1/mgr/annotation";
    /**
     * Deployment name, inside each annotation's own namespace, whose replica count startAnnotation
     * sets to 1 and stopAnnotation sets to 0.
     */
    private final static String DEPLOY_NAME = "deploy-annotation";
    private final static String SERVICE_NAME = "svc-annotation";

    /**
     * Scheme put in front of the service address and port to build the URL returned to the client;
     * it falls back to http when the property is not set.
     */
    @Value("${k8s.service.protocol:http}")
    private String k8sProtocol;
    @Autowired
    private AnnotationRepository annotationRepository;
    @Autowired
    private K8sEngineRepository k8sEngineRepository;
    @Autowired
    private MaterialsRepository materialsRepository;

    @Autowired
    private MessageUtil messageUtil;

    /**
     * Pages through the caller's domain's annotations that are not soft-deleted, filtered by
     * search text, status and creation-date range. Each row is mapped to a DTO, and the response
     * also carries per-status counts for the domain in its JSON object.
     */
    @RequiresPermissions("user:selectannotation")//权限
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "数据标注列表", notes = "v3.5新增")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索项(归属客户,数据集名称)", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "status", value = "-9:资源不足 -1:创建失败 0:申请中 1:运行中", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListAnnotationsResponse> listAnnotation(@RequestParam(required = false) final String search,
                                                                      @RequestParam(required = false) final Integer dateType,
                                                                      @RequestParam(required = false) final Integer status,
                                                                      @RequestParam(required = false) final String createdAt,
                                                                      @RequestParam(required = false) final String updatedAt,
                                                                      @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                                      @RequestParam(required = false, defaultValue = "10") Integer pagesize,
                                                                      HttpServletRequest request) {
        ResultListResponse<ListAnnotationsResponse> res = new ResultListResponse();
        try {
            // PageRequest is zero-based, so a page number below 1 is raised to 1 and page 1
            // becomes index 0.
            if (currentPage < 1) { //首页
                currentPage = 1;
            }
            //分页+排序
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize);
            // A Domain carrying only an id is enough here, because the specification compares the
            // domain association by entity equality.
            Domain domain = new Domain();
            // If the request has no domain attribute or it does not parse as a number, the id
            // stays -1 and both the list filter and the status counts use that value.
            Long domainId = -1l;
            try {
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            } catch (Exception e) {

            }
            domain.setId(domainId);

            // The specification writes its filters and ordering straight onto the CriteriaQuery
            // and returns null, so the conditions set through query.where are the ones the query
            // uses.
            Specification<Annotation> spec = new Specification<Annotation>() {
                @Override
                public Predicate toPredicate(Root<Annotation> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<>();
                    // Rows flagged deleted = 1 by deleteAnnotation are excluded, so soft-deleted
                    // instances disappear from the list even though they stay in the table.
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));

                    lstPredicates.add(cb.equal(root.get("domain"), domain));
                    if (!StringUtils.isEmpty(search)) {
                        // The trimmed search text is matched as a substring against the name, the
                        // guid, the owner's username, or the organization name reached through
                        // department, then orgConfig, then organization; any single match keeps
                        // the row.
                        lstPredicates.add(cb.or(cb.like(root.get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("guid"), "%" + search.trim() + "%"),
                                cb.like(root.get("user").get("username"), "%" + search.trim() + "%"),
                                cb.like(root.get("department").get("orgConfig").get("organization").get("name"), "%" + search.trim() + "%")));
                    }
                    if (!StringUtils.isEmpty(status + "")) {
                        lstPredicates.add(cb.equal(root.get("status"), status));
                    }
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    // The date filter applies only when both bounds are given; with just one bound
                    // no date condition is added.
                    if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {
                        try {
                            // Both bounds are inclusive whole days, from the start of createdAt's
                            // day to the end of updatedAt's day, so passing the same day for both
                            // returns that full day. A value not in yyyy-MM-dd form is logged and
                            // the date filter is dropped, but the rest of the query still runs.
                            lstPredicates.add(cb.between(root.get("createdAt"), TimeUtil.startOfDay(d.parse(createdAt)), TimeUtil.endOfDay(d.parse(updatedAt))));
                        } catch (ParseException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    // dateType 0 sorts by creation time ascending; any other value, or no value,
                    // sorts descending.
                    if (null != dateType && 0 == dateType) {
                        query.orderBy(cb.asc(root.get("createdAt")));
                    } else {
                        query.orderBy(cb.desc(root.get("createdAt")));
                    }
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));

                    return null;
                }
            };
            //查询列表
            Page<Annotation> annotations = annotationRepository.findAll(spec, pageable);
            // The total counts every matching row across all pages, not only the rows returned for
            // this page.
            Long total = annotations.getTotalElements();
            // The service address is resolved once from the request's domain and shared by every
            // row's URL on this page.
            String address = FactoryCollection.serviceAddr(domainId);
            for (Annotation annotation : annotations.getContent()) {
                ListAnnotationsResponse dto = new ListAnnotationsResponse();
                dto.setId(annotation.getId());
                dto.setName(annotation.getName());
                dto.setGuid(annotation.getGuid());
                dto.setStatus(annotation.getStatus());
                dto.setCreated(annotation.getCreatedAt());
                dto.setAccount(annotation.getUsername());
                // Maps the numeric status to a localized label; -9, -1, 0, 1 and 2 each get their
                // own message, and any other value is shown with the running label.
                switch (annotation.getStatus()) {
                    case -9:
                        dto.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));//资源不足
                        break;
                    case -1:
                        dto.setStatusValue(messageUtil.getMessage("msg.operationloginterceptor.2.0.ai.create.fail"));//创建失败
                        break;
                    case 0:
                        dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.creating"));//创建中
                        break;
                    case 1:
                        dto.setStatusValue(messageUtil.getMessage("msg.project.running"));//运行中
                        break;
                    case 2:
                        dto.setStatusValue(messageUtil.getMessage("msg.modelservice.stop"));//停止
                        break;
                    default:
                        dto.setStatusValue(messageUtil.getMessage("msg.project.running"));//运行中
                        break;
                }
                // Only the part of the image reference after the last slash is shown, so
                // a/b/tool:1.0 becomes tool:1.0. With no slash, lastIndexOf returns -1, the start
                // index becomes 0, and the whole string is kept.
                dto.setImage(annotation.getImage().substring(annotation.getImage().lastIndexOf("/") + 1));
                dto.setOrgGuid(annotation.getDepartment().getOrgConfig().getOrganization().getGuid());
                dto.setOrgName(annotation.getDepartment().getOrgConfig().getOrganization().getName());
                dto.setCreator(annotation.getUser().getName());
                dto.setUsername(annotation.getUser().getUsername());
                // The storage path is the storage's name followed by a fixed mount directory,
                // joined by a colon.
                dto.setStoragePath(annotation.getStorage().getName() + ":" + "/label-studio/data");
                dto.setErrorMessage(annotation.getErrorMessage());
                if (null != annotation.getPort()) {
                    dto.setUrl(k8sProtocol + "://" + address + ":" + annotation.getPort());
                }

                String config = "";
                DecimalFormat df = new DecimalFormat("0.0000");
                // Builds the package summary one resource at a time: a GPU part only when a GPU
                // count above 0 is set, then CPU, then memory, each skipped when its count is null
                // or 0. With 2 GPUs, 4 cores and 8 GB, the result is the GPU charge item *2 plus
                // the unit, then CPU:4 plus the core unit, then memory:8GB, joined by commas.
                if (!StringUtils.isEmpty(annotation.getPack().getGpu() + "") && annotation.getPack().getGpuNum() != null &&
                        annotation.getPack().getGpuNum() > 0) {
                    config = config + "GPU:" + annotation.getPack().getGpu().getChargeItem() + "*" + annotation.getPack().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",";
                }
                if (annotation.getPack().getCpuNum() != null && annotation.getPack().getCpuNum() > 0) {
                    config = config + messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + annotation.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",";
                }
                if (annotation.getPack().getMemoryNum() != null && annotation.getPack().getMemoryNum() > 0) {
                    config = config + messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + annotation.getPack().getMemoryNum() + "GB";
                }
                // Cost is formatted with exactly four decimals, so 1.5 becomes 1.5000, followed by
                // the localized cost suffix.
                dto.setPrice(df.format(annotation.getPack().getCost()) + messageUtil.getMessage("msg.pricepackage.cost"));
                dto.setPackageValue(config);
                dto.setPackageName(annotation.getPack().getName());
                dto.setPackSlice(annotation.getPack().getSlice());
                res.getList().add(dto);
            }

            JSONObject jsonObject = new JSONObject();
            // Each row returned is a status value and its count for the domain. A missing status
            // is reported as 0, so the JSON always holds the five keys -9, -1, 0, 1 and 2. For
            // example, rows [1,3] and [2,1] give {-9:0, -1:0, 0:0, 1:3, 2:1}.
            List<Object[]> objects = annotationRepository.countGroupByStatus(domain.getId());
            Object[] o9 = objects.stream().filter(object-> object[0].toString().equals("-9")).findAny().orElse(null);
            jsonObject.put("-9", o9==null?0:o9[1]);
            // Covers statuses -1 through 2; -9 falls outside this range and is filled separately
            // just above.
            for (int i=-1;i <= 2; i++){
                String finalI = i+"";
                Object[] obj = objects.stream().filter(object-> object[0].toString().equals(finalI)).findAny().orElse(null);
                if (obj != null) {
                    jsonObject.put(finalI, obj[1]);
                }else {
                    jsonObject.put(finalI, 0);
                }
            }
            res.setJsonObject(jsonObject);
            res.setPage(currentPage);
            // The size field carries the number of pages, not the page size.
            res.setSize(Long.valueOf(annotations.getTotalPages()));
            res.setTotal(total);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            // Any failure in querying or mapping returns code 1 with a generic list-failure
            // message and no partial list.
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.experiment.getlist.error"));//查询列表失败
            return res;
        }
    }

    /**
     * Returns one annotation, by id, as a single-element list. Besides the fields the list view
     * also shows, it adds the organization, user and department ids and names and the engines that
     * host the annotation's pods.
     */
    @RequiresPermissions("user:selectannotation")//权限
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取数据标注详情", notes = "v3.5新增")
    public ResultListResponse<GetAnnotationResponse> getAnnotation(@PathVariable("id") Long id, HttpServletRequest request) {
        ResultListResponse<GetAnnotationResponse> res = new ResultListResponse();
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));//资源id为空
                return res;
            }
            // A missing id gives code 3 and the not-exist message rather than an exception.
            Annotation annotation = annotationRepository.findOne(id);
            if (null == annotation) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));//资源不存在
                return res;
            }

            GetAnnotationResponse dto = new GetAnnotationResponse();
            dto.setId(annotation.getId());
            dto.setName(annotation.getName());
            dto.setGuid(annotation.getGuid());
            dto.setStatus(annotation.getStatus());
            dto.setCreated(annotation.getCreatedAt());
            dto.setAccount(annotation.getUsername());
            dto.setUpdated(annotation.getUpdatedAt());

            switch (annotation.getStatus()) {
                case -9:
                    dto.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));//资源不足
                    break;
                case -1:
                    dto.setStatusValue(messageUtil.getMessage("msg.operationloginterceptor.2.0.ai.create.fail"));//创建失败
                    break;
                case 0:
                    dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.creating"));//创建中
                    break;
                case 1:
                    dto.setStatusValue(messageUtil.getMessage("msg.project.running"));//运行中
                    break;
                case 2:
                    dto.setStatusValue(messageUtil.getMessage("msg.modelservice.stop"));//停止
                    break;
                default:
                    dto.setStatusValue(messageUtil.getMessage("msg.project.running"));//运行中
                    break;
            }

            dto.setImage(annotation.getImage().substring(annotation.getImage().lastIndexOf("/") + 1));
            dto.setOrgGuid(annotation.getDepartment().getOrgConfig().getOrganization().getGuid());
            dto.setOrgName(annotation.getDepartment().getOrgConfig().getOrganization().getName());
            dto.setOrgId(annotation.getDepartment().getOrgConfig().getOrganization().getId());
            dto.setCreator(annotation.getUser().getName());
            // Unlike the list view, username here is the display name and the login name joined by
            // a dash, for example Alice-alice01.
            dto.setUsername(annotation.getUser().getName() + "-" + annotation.getUser().getUsername());
            dto.setUserId(annotation.getUser().getId());
            dto.setDepName(annotation.getDepartment().getName());
            dto.setDepGuid(annotation.getDepartment().getGuid());
            dto.setStoragePath(annotation.getStorage().getName() + ":" + "/label-studio/data");

            if (null != annotation.getPort()) {
                // The address comes from the annotation's own domain rather than the request's
                // domain, so the URL matches the cluster the instance runs on.
                String address = FactoryCollection.serviceAddr(annotation.getDomain().getId());
                dto.setUrl(k8sProtocol + "://" + address + ":" + annotation.getPort());
            }

            String config = "";
            DecimalFormat df = new DecimalFormat("0.0000");
            if (!StringUtils.isEmpty(annotation.getPack().getGpu() + "") && annotation.getPack().getGpuNum() != null &&
                    annotation.getPack().getGpuNum() > 0) {
                config = config + "GPU:" + annotation.getPack().getGpu().getChargeItem() + "*" + annotation.getPack().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",";
            }
            if (annotation.getPack().getCpuNum() != null && annotation.getPack().getCpuNum() > 0) {
                config = config + messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + annotation.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",";
            }
            if (annotation.getPack().getMemoryNum() != null && annotation.getPack().getMemoryNum() > 0) {
                config = config + messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + annotation.getPack().getMemoryNum() + "GB";
            }
            dto.setPrice(df.format(annotation.getPack().getCost()) + messageUtil.getMessage("msg.pricepackage.cost"));
            dto.setPackageName(annotation.getPack().getName());
            dto.setPackageValue(config);
            dto.setPackSlice(annotation.getPack().getSlice());

            //根据命名空间获取所在引擎信息，返回前端
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(annotation.getDomain().getId());
            V1PodList pods = null;//运行的容器
            // The ten null arguments leave every optional list parameter at its default, so every
            // pod in the namespace is returned.
            pods = k8sFactory.coreV1Api.listNamespacedPod(annotation.getGuid(), null, null, null, null, null, null, null, null, null, null);
            List<Map<String, String>> engList = new ArrayList<>();
            if (pods != null && !pods.getItems().isEmpty()) {
                for (V1Pod pod : pods.getItems()) {
                    // Each pod's host IP is matched to a stored engine by intranet IP. Pods with
                    // no matching engine are skipped, and each matched pod adds its own entry, so
                    // two pods on one node list that engine twice.
                    K8sEngine eng = k8sEngineRepository.findTopByIntranetIp(pod.getStatus().getHostIP());
                    if (eng != null) {
                        Map<String, String> e = new HashMap<>();
                        e.put("engineId", eng.getGuid());
                        e.put("engineName", eng.getNode());
                        // Without an external IP only the internal one is shown; otherwise both
                        // appear as external(...)/internal(...), each followed by its localized
                        // type label.
                        if (StringUtils.isEmpty(eng.getIp())) {
                            e.put("ip", eng.getIntranetIp() + "(" + messageUtil.getMessage("msg.engine.ip.type.internal") + ")");
                        } else {
                            e.put("ip", eng.getIp() + "(" + messageUtil.getMessage("msg.engine.ip.type.external") + ")/" + eng.getIntranetIp() + "(" + messageUtil.getMessage("msg.engine.ip.type.internal") + ")");
                        }
                        engList.add(e);
                    }
                }
            }
            dto.setEngineList(engList);

            res.getList().add(dto);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.experiment.get.error"));//查询实验详情失败
            return res;
        }
    }

    /**
     * Reports live usage for every Running pod of the annotation: CPU and memory from Prometheus
     * queries, and per-GPU fan speed, temperature and memory from the factory's GPU metrics. The
     * code starts at 1 and becomes 0 only after all pods have been processed.
     */
    @RequiresPermissions("user:selectannotation")//权限
    @RequestMapping(value = BASE_PATH + "/gpu/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前数据标注资源监控", notes = "v3.5新增")
    public ResultListResponse<CpuInfoResponse> getAnnotationGpu(@PathVariable("id") Long id, HttpServletRequest request) {
        ResultListResponse<CpuInfoResponse> res = new ResultListResponse();
        res.setCode(1);
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));//资源id为空
                return res;
            }

            Annotation annotation = annotationRepository.findOne(id);
            if (annotation == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));//资源不存在
                return res;
            }

            K8sFactory k8sFactory = FactoryCollection.k8sFactory(annotation.getDomain().getId());
            // Lists every pod in the namespace named by the annotation's guid; a failure here ends
            // the request through the outer handler with the monitoring error message.
            List<V1Pod> podList = k8sFactory.coreV1Api.listNamespacedPod(annotation.getGuid(), null, null, null, null,
                    null, null, null, null, null, null).getItems();

            // The index numbers Running pods only, starting at 1, so pods in other phases leave no
            // gaps in the numbering.
            int index = 1;
            for (V1Pod pod : podList) {
                CpuInfoResponse info = new CpuInfoResponse();
                // Pods in any other phase, such as Pending, are left out of the response entirely.
                if ("Running".equals(pod.getStatus().getPhase())) {
                    info.setIndex(index);
                    info.setName(pod.getMetadata().getName());
                    String path, result, mem_limit, mem_used = "";

                    //cpu
                    try {
                        // The PromQL rate over five minutes of container CPU seconds gives the
                        // average number of cores in use. The id regex matches cgroup ids ending
                        // in the pod's UID, so the containers of that pod are selected.
                        path = "/api/v1/query?query=rate(container_cpu_usage_seconds_total{id=~\".*" + pod.getMetadata().getUid() + "\"}[5m])";
                        result = k8sFactory.parsePromResultReturnString(path);
                        String resultTmp = "";
                        try {
                            // A non-numeric Prometheus result is shown as 0.00 in the first part
                            // of the string.
                            resultTmp = String.format("%.2f", Double.valueOf(result));
                        } catch (Exception e) {
                            resultTmp = "0.00";
                        }
                        // The text reads used/limit followed by a percentage of the package's
                        // cores. A result of 0.5 with 2 cores gives 0.50/2 in core units and then
                        // 25.00%.
                        info.setCpu_used(resultTmp + messageUtil.getMessage("msg.pricepackage.he") + "/" + annotation.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") +
                                String.format("%.2f", Double.valueOf(Double.valueOf(result) / annotation.getPack().getCpuNum() * 100)) + "%");

                        //memory
                        path = "/api/v1/query?query=container_memory_usage_bytes{id=~\".*" + pod.getMetadata().getUid() + "\"}";
                        // Memory usage and the memory limit are both read in bytes, converted for
                        // display, and divided to get the percentage. For example, 512 MiB used of
                        // a 1 GiB limit shows 50.00%.
                        mem_used = k8sFactory.parsePromResultReturnString(path);
                        path = "/api/v1/query?query=container_spec_memory_limit_bytes{id=~\".*" + pod.getMetadata().getUid() + "\"}";
                        mem_limit = k8sFactory.parsePromResultReturnString(path);
                        // If either value fails to parse, the shared catch below swallows the
                        // error, so the pod is still listed with its CPU or memory fields left
                        // unset.
                        info.setMemory_used(SizeConverter.BTrim.convert(Float.valueOf(mem_used)) + "/" +
                                SizeConverter.BTrim.convert(Float.valueOf(mem_limit)) + " " +
                                String.format("%.2f", Double.valueOf(Double.valueOf(mem_used) / Double.valueOf(mem_limit) * 100)) + "%");
                    } catch (Exception e2) {
                    }

                    //gpu
                    List<GpuInfoResponse> gpu_list = new ArrayList<>();
                    try {
                        // Metrics are looked up by namespace, pod name and node name and keyed by
                        // GPU uuid. A failure is logged and leaves the GPU list empty rather than
                        // dropping the pod.
                        Map<String, GPUMetricModel> metrics = k8sFactory.podGpusMetrics(annotation.getGuid(),
                                info.getName(),
                                pod.getSpec().getNodeName());
                        for (String uuid : metrics.keySet()) {
                            GpuInfoResponse ginfo = new GpuInfoResponse();
                            // Only the last dash-separated segment of the uuid is shown, so a-b-c
                            // is displayed as c.
                            String[] split = uuid.split("-");
                            ginfo.setGpu(split[split.length - 1]);
                            ginfo.setFan_speed(metrics.get(uuid).getFan_speed() + "%");
                            ginfo.setGpu_temp(metrics.get(uuid).getTemp() + "℃");
                            // Framebuffer used and total are converted with the MB-based converter
                            // and shown as used/total.
                            ginfo.setFb_used(SizeConverter.MBTrim.convert(Long.valueOf(metrics.get(uuid).getMem_used().longValue())) + "/" +
                                    SizeConverter.MBTrim.convert(Long.valueOf(metrics.get(uuid).getMem_total().longValue())));
                            gpu_list.add(ginfo);
                        }
                    } catch (Exception e1) {
                        LogUtil.exception(logger, e1);
                    }
                    info.setGpus(gpu_list);

                    res.getList().add(info);
                    index++;
                }
            }
            res.setCode(0);
            return res;
        } catch (Exception e) {
            res.setCode(1);
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.resource.monitor.error"));//资源监控失败
            return res;
        }
    }

    /**
     * Soft-deletes each given annotation and removes its Kubernetes namespace. Ids with no row are
     * collected in errorIds instead of failing the batch, and the operation-log attributes
     * describe the whole batch.
     */
    @RequiresPermissions("user:deleteannotation")//权限
    @RequestMapping(value = BASE_PATH, method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除数据标注", notes = "v3.5新增")
    public BatchDeleteResultResponse deleteAnnotation(@RequestBody List<Long> ids, HttpServletRequest request) throws Exception {
        BatchDeleteResultResponse res = new BatchDeleteResultResponse();
        // The code starts at 3, so the catch below returns 3 with a delete-failure message; only a
        // loop that completes sets it to 0.
        res.setCode(3);
        // The menu, content, param, content_details_before and result request attributes are left
        // for the operation-log handling to read after the call.
        request.setAttribute("menu", "user:deleteannotation");
        List<Long> error_id = new ArrayList<>();
        List<Map<String, Object>> details = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            List<String> list_guid = new ArrayList<>();
            // A failure part-way ends the loop. Because the exception is caught here rather than
            // rethrown, the deleted flags already set on earlier rows are still committed with the
            // transaction.
            for (Long id : ids) {
                Annotation annotation = annotationRepository.findOne(id);
                if (null == annotation) {
                    error_id.add(id);
                    continue;
                }

                list_guid.add(annotation.getGuid());
                names.add(annotation.getName());

                K8sFactory k8sFactory = FactoryCollection.k8sFactory(annotation.getDomain().getId());
                // The namespace is named after the guid, so deleting it removes all of that
                // instance's cluster resources in one call.
                k8sFactory.deleteNamespace(annotation.getGuid());
                // The row stays in the table with deleted = 1; because the entity is managed
                // inside this transaction, the flag is written on commit without an explicit save.
                annotation.setDeleted(1);//软删除

                // Each entity's field map is recorded for the log after the deleted flag has been
                // set.
                Map<String, Object> map = OperatorBaseUtil.changeValueToMap(annotation);
                details.add(map);

                //释放存储驱动占用
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(annotation.getId(), 7);
                // Materials of type 7 linked to this annotation and still open, with no lastedAt,
                // are closed by stamping the current time, which ends their storage usage period.
                if (null != materials) {
                    for (Materials material : materials) {
                        material.setLastedAt(new Date());
                    }
                }
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.annotation.delete");
            // The log parameter joins the list of names and the list of guids with ##, for example
            // [a, b]##[g1, g2].
            request.setAttribute("param", names + "##" + list_guid);
            // The surrounding brackets of the list's string form are stripped, so [{x=1}, {y=2}]
            // becomes {x=1}, {y=2}.
            request.setAttribute("content_details_before", details.toString().substring(1, details.toString().length() - 1));
            request.setAttribute("result", "true");
            res.setCode(0);
            res.setErrorIds(error_id);
            return res;
        } catch (Exception e) {
            // An exception anywhere in the batch leaves the result attribute unset and returns
            // code 3 with the delete-failure message.
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.modelmanagecontroller.delete.error"));//删除失败
            return res;
        }
    }

    /**
     * Starts a stopped annotation by scaling its deployment back to one replica and setting the
     * status to 0. The listing shows status 0 with the creating label, and the error path rethrows
     * so the status change is rolled back.
     */
    @RequiresPermissions("user:selectannotation")//权限
    @RequestMapping(value = BASE_PATH + "/start/{id}", method = RequestMethod.POST)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "启动数据标注", notes = "v3.6新增接口")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "数据标注id", required = true, dataType = "Long", paramType = "path")
    })
    public ResultResponse startAnnotation(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:selectannotation");
        try {
            Annotation annotation = annotationRepository.findOne(id);
            if (null == annotation) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));//资源不存在
                return res;
            }

            request.setAttribute("content", "msg.operationloginterceptor.2.0.annotation.start");
            request.setAttribute("param", annotation.getName() + "##" + annotation.getGuid());

            K8sFactory k8sFactory = FactoryCollection.k8sFactory(annotation.getDomain().getId());
            // The Deployment is found by its fixed name inside the namespace named by the guid;
            // scaling it to 1 brings one pod back.
            k8sFactory.editDeploymentReplicas(DEPLOY_NAME, annotation.getGuid(), 1);//服务实例扩容

            // Status 0 is set after the scale call, so if scaling throws, the status is not
            // changed.
            annotation.setStatus(0);
            request.setAttribute("result", "true");
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.resource.recovery.error"));//恢复失败
            // Rethrowing rather than returning makes the rollbackFor rule undo this transaction;
            // the message set on res is not sent, since res is not returned on this path.
            throw new Exception(messageUtil.getMessage("msg.resource.recovery.error"));
        }
        return res;
    }

    /**
     * Stops an annotation by scaling its deployment to zero replicas, deleting the namespace's
     * pods and setting the status to 2. It has the same permission, logging and rethrow-on-failure
     * behaviour as startAnnotation.
     */
    @RequiresPermissions("user:selectannotation")//权限
    @RequestMapping(value = BASE_PATH + "/stop/{id}", method = RequestMethod.POST)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "停止数据标注", notes = "v3.6新增接口")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "数据标注id", required = true, dataType = "Long", paramType = "path")
    })
    public ResultResponse stopAnnotation(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:selectannotation");
        try {
            Annotation annotation = annotationRepository.findOne(id);
            if (null == annotation) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));//资源不存在
                return res;
            }

            request.setAttribute("content", "msg.operationloginterceptor.2.0.annotation.stop");
            request.setAttribute("param", annotation.getName() + "##" + annotation.getGuid());

            K8sFactory k8sFactory = FactoryCollection.k8sFactory(annotation.getDomain().getId());
            // Scaling to 0 first stops the Deployment from recreating pods, so the pods deleted
            // next do not come back.
            k8sFactory.editDeploymentReplicas(DEPLOY_NAME, annotation.getGuid(), 0);//服务实例缩容
            k8sFactory.deletePods(annotation.getGuid());

            // Status 2 shows the stopped label in the list and detail views; startAnnotation later
            // moves it to 0.
            annotation.setStatus(2);
            request.setAttribute("result", "true");
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.resource.recovery.error"));//恢复失败
            // A failure in either cluster call is rethrown, so the transaction rolls back and the
            // status stays as it was.
            throw new Exception(messageUtil.getMessage("msg.resource.recovery.error"));
        }
        return res;
    }

}
