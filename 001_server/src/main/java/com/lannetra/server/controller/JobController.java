/*
 * Serves the REST endpoints for training jobs and their versions within a domain: a paged and
 * filtered listing with per-status counts, version details, live resource monitoring, version
 * comparison, stop and delete, and log query and download. Job and JobVersion entities come from
 * the repositories. Each version's workload lives in a Kubernetes namespace named by the version
 * guid, reached through FactoryCollection.k8sFactory for the job's domain. The stop and delete
 * handlers share setMaterials and setDuration, which close open Materials and ReferDuration
 * records with one timestamp. Responses use code 0 for success, 1 for failure, and 3 for a bad id,
 * a missing record or a state that is not allowed.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.lannetra.server.common.ElasticsearchUtils;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.ModelVersionRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.DomainConfigValue;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobStorage;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.GPUMetricModel;
import com.lannetra.server.model.response.BatchDeleteResultResponse;
import com.lannetra.server.model.response.CpuInfoResponse;
import com.lannetra.server.model.response.DeleteJobVersionResponse;
import com.lannetra.server.model.response.GetJobResponse;
import com.lannetra.server.model.response.GpuInfoResponse;
import com.lannetra.server.model.response.JobCompareResponse;
import com.lannetra.server.model.response.ListJobResponse;
import com.lannetra.server.model.response.ListJobVersionResponse;
import com.lannetra.server.model.response.LogResponse;
import com.lannetra.server.model.response.LogResponseResponse;
import com.lannetra.server.model.response.ResultListGpuResponse;
import com.lannetra.server.model.response.ResultListJobVersionListResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.common.TimeUtil;

import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler runs in a transaction on the transactionManager bean that rolls back on any
 * Exception. Entity changes made through setters are therefore written on commit without an
 * explicit save. The write handlers rethrow on failure so that this rollback happens. Each handler
 * is guarded by a Shiro permission. The write handlers also store menu, content, param, before and
 * after details, and result attributes on the request to describe the operation.
 */
@RestController
@Api(description = "\u4e1a\u52a1\u7ba1\u7406-AI\u6a21\u578b\u8bad\u7ec3")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class JobController extends BaseController {

    private static final Logger logger = Logger.getLogger(JobController.class);
    public static final String BASE_PATH = "/v1.1/mgr/job";

    /**
     * Name of the Kubernetes Service read in each version's namespace when getJobCurrent lists the
     * exposed ports.
     */
    private static final String SERVICE_NAME = "svc-job-master";

	@Value("${prometheus.server}")
	private String server;

    @Autowired
    private JobRepository jobRepository;
    @Autowired
    private K8sEngineRepository k8sEngineRepository;
    @Autowired
    private MaterialsRepository materialsRepository;
    @Autowired
    private ReferDurationRepository referDurationRepository;
    @Autowired
    private JobVersionRepository jobVersionRepository;
    @Autowired
	private ModelVersionRepository modelVersionRepository;
    @Autowired
    private CommonService commonService;
    @Autowired
    private MessageUtil messageUtil;

    /**
     * Scheme used for the tensorboard URL built in getJobCurrent; it is http unless
     * k8s.service.protocol is set.
     */
    @Value("${k8s.service.protocol:http}")
    private String k8sProtocol;

    /**
     * Returns one page of non-deleted jobs in the caller's domain, each described by its current
     * version, plus a map of counts per status. currentPage is 1-based and is clamped to at least
     * 1 before it becomes a zero-based PageRequest. For example, currentPage 0 with pagesize 10
     * reads rows 0 to 9. The ordering is set inside the specification: ascending by the current
     * version's createdAt only when dateType is 0, and descending otherwise.
     */
    @RequiresPermissions(value = {"user:selectresourcejob"})
    @RequestMapping(value = "/v1.1/mgr/job", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "Ai\u6a21\u578b\u8bad\u7ec3\u5217\u8868", notes = "")
    @ApiImplicitParams({@ApiImplicitParam(name = "search", value = "\u641c\u7d22\u9879(\u5f52\u5c5e\u5ba2\u6237,\u6570\u636e\u96c6\u540d\u79f0)", required = false, dataType = "String"),
            @ApiImplicitParam(name = "free", value = "0\u8868\u793a\u8ba1\u8d39\uff0c1\u8868\u793a\u514d\u8d39", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "dateType", value = "\u6392\u5e8f\u65b9\u5f0f(0\u8868\u793a\u521b\u5efa\u65f6\u95f4\u5347\u5e8f\uff0c1\u8868\u793a\u521b\u5efa\u65f6\u95f4\u964d\u5e8f\uff0c\u4e0d\u4f20\u8868\u793a\u9ed8\u8ba4id\u6392\u5e8f)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "status", value = "\u72b6\u6001\uff1a-9:\u8d44\u6e90\u4e0d\u8db3 -3 \u542f\u52a8\u5931\u8d25 -2 \u7533\u8bf7\u5931\u8d25 -1 \u8bad\u7ec3\u5931\u8d25 0 \u7b49\u5f85\u8bad\u7ec3 1 \u8bad\u7ec3\u4e2d 2 \u8bad\u7ec3\u5b8c\u6210 3 \u505c\u6b62", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "replicas", value = "\u8bad\u7ec3\u6a21\u5f0f1\u8868\u793a\u5355\u8282\u70b9,2\u8868\u793a\u5206\u5e03\u5f0f", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "createdAt", value = "\u8d77\u59cb\u65f6\u95f4", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "\u7ed3\u675f\u65f6\u95f4", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "\u9875\u7801", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "\u9875\u7801\u5927\u5c0f", required = false, dataType = "Integer")})
    public ResultListResponse<ListJobResponse> listJob(@RequestParam(required = false) String search, @RequestParam(required = false) Integer dateType, @RequestParam(required = false) Integer free, @RequestParam(required = false) Integer status, @RequestParam(required = false) Integer replicas, @RequestParam(required = false) String createdAt,
                                                       @RequestParam(required = false) String updatedAt, @RequestParam(required = true, defaultValue = "1") Integer currentPage, @RequestParam(required = false, defaultValue = "10") Integer pagesize,
                                                       HttpServletRequest request) {
        ResultListResponse<ListJobResponse> res = new ResultListResponse();
        try {
            if (currentPage < 1) {
                currentPage = 1;
            }
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize);
            Domain domain = new Domain();
            // The domain id comes from the request attribute "domain". If that attribute is absent
            // or not a number, the id stays -1 and the query only matches jobs whose domain has id
            // -1.
            Long domainId = -1L;
            try {
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            } catch (Exception e) {
            }
            domain.setId(domainId);
            // The predicates are set directly on the query through query.where, and the method
            // returns null. Spring Data only adds a where clause for a non-null result, so the
            // clause set here stays in place.
            Specification<Job> spec = new Specification<Job>() {
                @Override
                public Predicate toPredicate(Root<Job> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    // Soft-deleted jobs, those whose deleted value is not 0, are excluded, and
                    // only jobs of the caller's domain can match.
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    lstPredicates.add(cb.equal(root.get("domain"), domain));
                    // The trimmed search text matches as a substring against any of five fields:
                    // the job name, the current version guid, the owner's username, the
                    // organization name and the package name.
                    if (!StringUtils.isEmpty(search)) {
                        lstPredicates.add(cb.or(cb.like(root.get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("current").get("guid"), "%" + search.trim() + "%"),
                                cb.like(root.get("user").get("username"), "%" + search.trim() + "%"),
                                cb.like(root.get("department").get("orgConfig").get("organization").get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("current").get("pack").get("name"), "%" + search.trim() + "%")));
                    }
                    // These filters compare against the organization's free flag and against the
                    // current version's status and replicas.
                    if (!StringUtils.isEmpty(free + "")) {
                        lstPredicates.add(cb.equal(root.get("department").get("orgConfig").get("organization").get("free"), free));
                    }
                    if (!StringUtils.isEmpty(status + "")) {
                        lstPredicates.add(cb.equal(root.get("current").get("status"), status));
                    }
                    if (!StringUtils.isEmpty(replicas + "")) {
                        // A replicas filter of 1 also matches versions whose replicas value is
                        // null, which this class reports with the msg.resource.replicas.1 text. A
                        // filter of 2 means any non-null value other than 1, and other filter
                        // values add no predicate.
                        if (replicas == 1) {
                            lstPredicates.add(cb.or(cb.equal(root.get("current").get("replicas"), 1), cb.isNull(root.get("current").get("replicas"))));
                        } else if (replicas == 2) {
                            lstPredicates.add(cb.and(cb.notEqual(root.get("current").get("replicas"), 1), cb.isNotNull(root.get("current").get("replicas"))));
                        }
                    }
                    // The range filter applies only when both dates are given. Despite their
                    // parameter names, both dates bound the current version's createdAt, passed
                    // through TimeUtil.startOfDay and TimeUtil.endOfDay. An unparseable date is
                    // logged, the range filter is dropped, and the other filters still apply.
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {
                        try {
                            lstPredicates.add(cb.between(root.<Date>get("current").get("createdAt"),
                                    TimeUtil.startOfDay(d.parse(createdAt)),
                                    TimeUtil.endOfDay(d.parse(updatedAt))));
                        } catch (ParseException e) {
                        	logger.error(e.getMessage(), e);
                        }
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    // Only a dateType of exactly 0 gives ascending order. A null dateType, or any
                    // other value, falls into descending order.
                    if (null != dateType && 0 == dateType) {
                        query.orderBy(cb.asc(root.get("current").get("createdAt")));
                    } else {
                        query.orderBy(cb.desc(root.get("current").get("createdAt")));
                    }
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            // Each row is built from the job's current version. The version count, the wait number
            // and the message lookups add extra repository or service calls for every row on the
            // page.
            Page<Job> jobs = jobRepository.findAll(spec, pageable);
            Long total = jobs.getTotalElements();
            for (Job job : jobs.getContent()) {
                JobVersion current = job.getCurrent();
                ListJobResponse dto = new ListJobResponse();
                dto.setId(job.getId());
                // Apart from id and name, the row data comes from the current version, so the
                // listed status, image and package follow whichever version is current.
                dto.setGuid(current.getGuid());
                dto.setName(job.getName());
                dto.setPackageName(current.getPack().getName());
                dto.setOrgGuid(job.getDepartment().getOrgConfig().getOrganization().getGuid());
                dto.setOrgName(job.getDepartment().getOrgConfig().getOrganization().getName());
                // Only the part of the image after the last slash is shown; for example,
                // "repo/ai/tf:2.1" gives "tf:2.1". When there is no slash, lastIndexOf returns -1
                // and the whole string is kept.
                dto.setImage(current.getImage().substring(current.getImage().lastIndexOf("/") + 1));
                dto.setErrorMessage(current.getErrorMessage());
                String config = "";
                DecimalFormat df = new DecimalFormat("0.0000");
                // The package text is built from GPU, CPU and memory parts, and each part appears
                // only when its count is above zero. For example, 2 GPUs, 8 CPUs and 32 memory
                // give "GPU:<chargeItem>*2<unit>,<cpu label>:8<unit>,<memory label>:32GB", with
                // the labels and units taken from messageUtil.
                if (!StringUtils.isEmpty(current.getPack().getGpu() + "") && null != current.getPack().getGpuNum() && current.getPack().getGpuNum() > 0) {
                    config += "GPU:" + current.getPack().getGpu().getChargeItem() + "*" + current.getPack().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",";
                }
                if (null != current.getPack().getCpuNum() && current.getPack().getCpuNum() > 0) {
                    config += messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + current.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",";
                }
                if (null != current.getPack().getMemoryNum() && current.getPack().getMemoryNum() > 0) {
                    config += messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + current.getPack().getMemoryNum() + "GB";
                }
                if (!StringUtils.isEmpty(current.getReplicas() + "") && current.getReplicas() > 1) {
                    dto.setReplicas(current.getReplicas());
                }
                // The price is the package cost multiplied by the replica count, formatted to four
                // decimals. For example, a cost of 1.25 with 2 replicas gives "2.5000", followed
                // by the msg.pricepackage.cost text.
                int instance = StringUtils.isEmpty(current.getReplicas() + "") ? 1 : current.getReplicas();
                dto.setPrice(df.format(current.getPack().getCost().doubleValue() * instance) + messageUtil.getMessage("msg.pricepackage.cost"));
                dto.setPackageValue(config);
                dto.setPackSlice(current.getPack().getSlice());
                // An exception anywhere in the department, orgConfig or organization chain only
                // leaves the free fields unset instead of failing the whole page.
                try {
                    dto.setFree(job.getDepartment().getOrgConfig().getOrganization().getFree());
                    if (null != dto.getFree() && 1 == dto.getFree()) {
                        dto.setFreeZh_cn(messageUtil.getMessage("msg.org.free"));
                    } else if (null != dto.getFree() && 0 == dto.getFree()) {
                        dto.setFreeZh_cn(messageUtil.getMessage("msg.org.not.free"));
                    }
                } catch (Exception e) {
                }
                dto.setCreated(current.getCreatedAt());
                dto.setCreator(job.getUser().getName());
                dto.setUsername(job.getUser().getUsername());
                dto.setStatus(current.getStatus());
                dto.setVersionCount(jobVersionRepository.countByJobAndDeleted(job, 0));
                // Each status code maps to a message key, and a value outside the listed codes
                // leaves the status text null. The same mapping is repeated in getJobGpu, getJob
                // and getJobCurrent, so adding a status means updating all four places.
                if (null == current.getStatus()) {
                    dto.setStatusZh_cn("--");
                } else if (-3 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.start.fail"));
                } else if (-2 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.apply.fail"));
                } else if (-1 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.xunlianshibai"));
                } else if (0 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.dengdaixunlian"));
                } else if (1 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.xunlianzhong"));
                } else if (2 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.xunlianwancheng"));
                } else if (3 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.tingzhi"));
                } else if (-9 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.system.resource.error"));
                }
                // Training time runs from startedAt to stopAt, or to the current time when stopAt
                // is missing or earlier than startedAt. For example, a start at 10:00:00 and a
                // stop at 10:01:30 give 90 seconds, which is passed to TimeUtil.duration. Without
                // a startedAt the value stays "--".
                dto.setTrainingTime("--");
                if (null != current.getStartedAt()) {
                    long second = ((null != current.getStopAt() && !current.getStopAt().before(current.getStartedAt()) ? current.getStopAt().getTime() : System.currentTimeMillis()) - current.getStartedAt().getTime()) / 1000;
                    dto.setTrainingTime(TimeUtil.duration(second));
                }
                // The replicas text is msg.resource.replicas.1 for a null value or 1, and
                // msg.resource.replicas.many for any other value.
                dto.setReplicas(StringUtils.isEmpty(current.getReplicas() + "") ? 1 : current.getReplicas());
                if (null == current.getReplicas() || current.getReplicas() == 1) {
                    dto.setReplicasZh_cn(messageUtil.getMessage("msg.resource.replicas.1"));
                } else {
                    dto.setReplicasZh_cn(messageUtil.getMessage("msg.resource.replicas.many"));
                }
                dto.setCurrentVersionId(current.getId());
                // The wait number comes from commonService.jobWait, called with the job's domain
                // and the current version.
                Integer wait = commonService.jobWait(job.getDomain(), current);
                dto.setWaitNum(wait);
                res.getList().add(dto);
            }
            // number of jobs per status, missing statuses count as 0
            JSONObject jsonObject = new JSONObject();
            // countGroupByStatus returns rows of [status, count] for the whole domain, so these
            // counts ignore the search, date and other filters. Statuses are matched by their text
            // form, so the numeric type of each row does not matter. For example, rows [1, 4] and
            // [2, 7] give {"-9":0,"-3":0,...,"1":4,"2":7,"3":0}.
            List<Object[]> objects = jobRepository.countGroupByStatus(domain.getId());
            // Status -9 lies outside the -3..3 loop below, so it is looked up on its own.
            Object[] o9 = objects.stream().filter(object -> object[0].toString().equals("-9")).findAny().orElse(null);
            jsonObject.put("-9", o9 == null ? 0 : o9[1]);
            for (int i = -3; i <= 3; i++) {
                String finalI = i + "";
                Object[] obj = objects.stream().filter(object -> object[0].toString().equals(finalI)).findAny().orElse(null);
                if (obj != null) {
                    jsonObject.put(finalI, obj[1]);
                } else {
                    jsonObject.put(finalI, 0);
                }
            }
            res.setJsonObject(jsonObject);
            res.setPage(currentPage);
            // size holds the total number of pages, not the page size.
            res.setSize((long) jobs.getTotalPages());
            res.setTotal(total);
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.getlist.error"));
        }
        return res;
    }

    /**
     * Reports live resource use for one job version; here id is a JobVersion id. It lists the pods
     * in the namespace named by the version guid and queries metrics for each pod. The code starts
     * at 1, so any uncaught failure returns 1 with the monitor error message.
     */
    @RequiresPermissions(value = {"user:selectresourcejob"})
    @RequestMapping(value = "/v1.1/mgr/job/gpu/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "\u83b7\u53d6\u5f53\u524d\u6a21\u578b\u8bad\u7ec3\u8d44\u6e90\u76d1\u63a7", notes = "")
    public ResultListGpuResponse<CpuInfoResponse> getJobGpu(
            @PathVariable("id") Long id, HttpServletRequest request) {
        ResultListGpuResponse<CpuInfoResponse> res = new ResultListGpuResponse<>();
        res.setCode(1);
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            // An unknown version returns code 3 with the not-exist message, before any Kubernetes
            // call is made.
            JobVersion version = jobVersionRepository.findOne(id);
            if (version == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.job.not.exist.error"));
                return res;
            }
            Job job = version.getJob();
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(job.getDomain().getId());
            List<V1Pod> podList = k8sFactory.coreV1Api.listNamespacedPod(version.getGuid(), null, null, null, null, null, null, null, null, null,null).getItems();
            int index = 1;
            // Every pod is added to the result, but only Running pods get an index, a name and
            // metrics; the others are added as empty entries. index counts Running pods only and
            // starts at 1.
            for (V1Pod pod : podList) {
                CpuInfoResponse info = new CpuInfoResponse();
                if( "Running".equals(pod.getStatus().getPhase()) ) {
                    info.setIndex(index);
                    info.setName(pod.getMetadata().getName());
                    String path = "";
                    String result = "";
                    String mem_limit = "";
                    String mem_used = "";
                    try {
                        // cpu cores used, averaged over the last 5 minutes
                        path = "/api/v1/query?query=rate(container_cpu_usage_seconds_total{id=~\".*" + pod.getMetadata().getUid() + "\"}[5m])";
                        // A null or non-numeric query result is shown as 0.00 instead of failing
                        // the pod.
                        result = k8sFactory.parsePromResultReturnString(path);
                        String resultTmp = "";
                        if( result != null ) {
                            try{
                                resultTmp = new DecimalFormat("0.00").format(Double.valueOf(result));
                            } catch(Exception e){
                                resultTmp = "0.00";
                            }
                        } else {
                            resultTmp = "0.00";
                        }
                        // The CPU text shows the used cores, the package core count, and the
                        // percentage computed as used divided by cores times 100. For example,
                        // 1.50 used of 4 cores gives 37.50%.
                        info.setCpu_used(resultTmp + "\u6838/" + version.getPack().getCpuNum() + "\u6838 " + String.format("%.2f", Double.valueOf(Double.valueOf(resultTmp) / version.getPack().getCpuNum().intValue() * 100)) + "%");

                        // memory used against the container limit
                        path = "/api/v1/query?query=container_memory_usage_bytes{id=~\".*" + pod.getMetadata().getUid() + "\"}";
                        // Missing memory values fall back to "0.00". Usage and limit in bytes are
                        // formatted through SizeConverter.BTrim, with the percentage computed as
                        // used divided by limit times 100; for example, 2 GiB of 8 GiB gives
                        // 25.00%. Any failure in this block is swallowed and leaves that pod's CPU
                        // or memory text unset.
                        mem_used = k8sFactory.parsePromResultReturnString(path);
                        mem_used = mem_used == null ? "0.00" : mem_used;
                        path = "/api/v1/query?query=container_spec_memory_limit_bytes{id=~\".*" + pod.getMetadata().getUid() + "\"}";
                        mem_limit = k8sFactory.parsePromResultReturnString(path);
                        mem_limit = mem_limit == null ? "0.00" : mem_limit;
                        info.setMemory_used(SizeConverter.BTrim.convert(Float.valueOf(mem_used)) + "/" + SizeConverter.BTrim.convert(Float.valueOf(mem_limit)) + " " + String.format("%.2f", Double.valueOf(Double.valueOf(mem_used) / Double.valueOf(mem_limit) * 100)) + "%");
                    } catch (Exception e) {
                    }

                    List<GpuInfoResponse> gpu_list = new ArrayList<>();
                    try {
                        // podGpusMetrics returns metrics keyed by GPU uuid for this pod on its
                        // node. The GPU label shown is the last dash-separated part of the key;
                        // for example, "GPU-1a2b-3c4d" gives "3c4d". A failure is logged and
                        // leaves the pod with an empty GPU list.
                        Map<String, GPUMetricModel> metrics = k8sFactory.podGpusMetrics(version.getGuid(), info.getName(), pod.getSpec().getNodeName());
                        for( String uuid : metrics.keySet() ) {
                            GpuInfoResponse ginfo = new GpuInfoResponse();
                            String[] split = uuid.split("-");
                            ginfo.setGpu(split[split.length-1]);
                            ginfo.setFan_speed(metrics.get(uuid).getFan_speed()+"%");
                            ginfo.setGpu_temp(metrics.get(uuid).getTemp()+"\u2103");
                            ginfo.setFb_used( SizeConverter.MBTrim.convert(Long.valueOf(metrics.get(uuid).getMem_used())) + "/" + SizeConverter.MBTrim.convert(Long.valueOf(metrics.get(uuid).getMem_total())));
                            gpu_list.add(ginfo);
                        }

                    } catch (Exception e) {
                        LogUtil.exception(logger, e);
                    }
                    info.setGpus(gpu_list);
                    index++;

                }
                res.getList().add(info);
            }
            // The status text follows the same code-to-message mapping as listJob, applied to this
            // version.
            res.setStatus(version.getStatus());
            if (null == version.getStatus()) {
                res.setStatusZh_cn("--");
            } else if (-3 == version.getStatus()) {
                res.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.start.fail"));
            } else if (-2 == version.getStatus()) {
                res.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.apply.fail"));
            } else if (-1 == version.getStatus()) {
                res.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.xunlianshibai"));
            } else if (0 == version.getStatus()) {
                res.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.dengdaixunlian"));
            } else if (1 == version.getStatus()) {
                res.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.xunlianzhong"));
            } else if (2 == version.getStatus()) {
                res.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.xunlianwancheng"));
            } else if (3 == version.getStatus()) {
                res.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.tingzhi"));
            } else if (-9 == version.getStatus()) {
                res.setStatusZh_cn(messageUtil.getMessage("msg.system.resource.error"));
            }
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.resource.monitor.error"));
        }
        return res;
    }

    /**
     * Returns job-level owner, department and organization data, plus one page of the job's
     * non-deleted versions with the newest createdAt first; here id is a Job id. The department
     * and organization fields are filled in separate try blocks, so a broken link leaves them null
     * instead of failing the call.
     */
    @RequiresPermissions(value = {"user:selectresourcejob"})
    @RequestMapping(value = "/v1.1/mgr/job/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "\u83b7\u53d6\u5f53\u524dAI\u6a21\u578b\u8bad\u7ec3\u4fe1\u606f", notes = "v3.4\u4fee\u6539\u63a5\u53e3  id\u4e3a\u6a21\u578b\u8bad\u7ec3id")
    @ApiImplicitParams({@ApiImplicitParam(name = "currentPage", value = "\u9875\u7801", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "\u9875\u7801\u5927\u5c0f", required = false, dataType = "Integer")})
    public ResultListJobVersionListResponse<ListJobVersionResponse> getJob(
            @PathVariable("id") Long id,
            @RequestParam(required = true, defaultValue = "1") Integer currentPage, @RequestParam(required = false, defaultValue = "10") Integer pagesize,HttpServletRequest request) {
        ResultListJobVersionListResponse<ListJobVersionResponse> res = new ResultListJobVersionListResponse<>();
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Job job = jobRepository.findOne(id);
            if (job == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.job.not.exist.error"));
                return res;
            }
            try {
                res.setDepName(job.getDepartment().getName());
                res.setDepGuid(job.getDepartment().getGuid());
                res.setDepId(job.getDepartment().getId());
            } catch (Exception e) {
            }
            try {
                res.setOrgId(job.getDepartment().getOrgConfig().getOrganization().getId());
                res.setOrgName(job.getDepartment().getOrgConfig().getOrganization().getName());
                res.setOrgGuid(job.getDepartment().getOrgConfig().getOrganization().getGuid());
            } catch (Exception e) {
            }
            res.setUserName(job.getUser().getName() + "-" + job.getUser().getUsername());
            res.setUserGuid(job.getUser().getGuid());
            res.setUserId(job.getUser().getId());
            res.setJobName(job.getName());
            res.setJobGuid(job.getCurrent().getGuid());
            if (currentPage < 1) {
                currentPage = 1;
            }
            // Sorting comes from the Pageable's Sort here, unlike listJob, which orders inside its
            // specification.
            Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
            Specification<JobVersion> spec = new Specification<JobVersion>() {
                @Override
                public Predicate toPredicate(Root<JobVersion> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    // Versions are matched by the job entity itself, so only this job's versions
                    // appear.
                    lstPredicates.add(cb.equal(root.get("job"), job));
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            // The total and page count in the response come from this page of versions, not from a
            // job list.
            Page<JobVersion> versions = jobVersionRepository.findAll(spec, pageable);
            for (JobVersion version : versions.getContent()) {
                ListJobVersionResponse versionRes = new ListJobVersionResponse();
                versionRes.setId(version.getId());
                versionRes.setGuid(version.getGuid());
                versionRes.setName(version.getVersion());
                // The image is trimmed to the part after its last slash, the same way listJob does
                // it.
                versionRes.setImage(version.getImage().substring(version.getImage().lastIndexOf("/") + 1));
                versionRes.setReplicas(version.getReplicas());
                versionRes.setPriority(version.getPriority());
                versionRes.setCreated(version.getCreatedAt());
                versionRes.setStatus(version.getStatus());
                if (null == version.getStatus()) {
                    versionRes.setStatusValue("--");
                } else if (-3 == version.getStatus()) {
                    versionRes.setStatusValue(messageUtil.getMessage("msg.resource.job.start.fail"));
                } else if (-2 == version.getStatus()) {
                    versionRes.setStatusValue(messageUtil.getMessage("msg.resource.job.apply.fail"));
                } else if (-1 == version.getStatus()) {
                    versionRes.setStatusValue(messageUtil.getMessage("msg.resource.job.xunlianshibai"));
                } else if (0 == version.getStatus()) {
                    versionRes.setStatusValue(messageUtil.getMessage("msg.resource.job.dengdaixunlian"));
                } else if (1 == version.getStatus()) {
                    versionRes.setStatusValue(messageUtil.getMessage("msg.resource.job.xunlianzhong"));
                } else if (2 == version.getStatus()) {
                    versionRes.setStatusValue(messageUtil.getMessage("msg.resource.job.xunlianwancheng"));
                } else if (3 == version.getStatus()) {
                    versionRes.setStatusValue(messageUtil.getMessage("msg.resource.job.tingzhi"));
                } else if (-9 == version.getStatus()) {
                    versionRes.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));
                }
                // Unlike listJob, trainingTime stays null rather than "--" when the version never
                // started.
                if (null != version.getStartedAt()) {
                    long second = ((null != version.getStopAt() && !version.getStopAt().before(version.getStartedAt()) ? version.getStopAt().getTime() : System.currentTimeMillis()) - version.getStartedAt().getTime()) / 1000;
                    versionRes.setTrainingTime(TimeUtil.duration(second));
                }
                // The package text is composed from the GPU, CPU and memory parts in the same way
                // as in listJob.
                String config = "";
                if (!StringUtils.isEmpty(version.getPack().getGpu() + "") && null != version.getPack().getGpuNum() && version.getPack().getGpuNum() > 0) {
                    config += "GPU:" + version.getPack().getGpu().getChargeItem() + "*" + version.getPack().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",";
                }
                if (null != version.getPack().getCpuNum() && version.getPack().getCpuNum() > 0) {
                    config += messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + version.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",";
                }
                if (null != version.getPack().getMemoryNum() && version.getPack().getMemoryNum() > 0) {
                    config += messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + version.getPack().getMemoryNum() + "GB";
                }
                versionRes.setPackageValue(config);
                versionRes.setPackageName(version.getPack().getName());
                versionRes.setPackSlice(version.getPack().getSlice());
                // Each version row gets its own wait number from commonService.jobWait, called
                // with the job's domain.
                Integer wait = commonService.jobWait(job.getDomain(), version);
                versionRes.setWaitNum(wait);
                res.getList().add(versionRes);
            }
            res.setPage(currentPage);
            res.setSize((long) versions.getTotalPages());
            res.setTotal(versions.getTotalElements());
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.get.error"));
        }
        return res;
    }

    /**
     * Builds the full detail view of one version; here id is a JobVersion id. The view includes
     * parameters and start command, storages, sibling versions, node placement, exposed ports, GPU
     * ids, cost and the tensorboard URL. The Kubernetes and Prometheus lookups are each wrapped so
     * that their failures only leave those parts empty. Other failures return code 1.
     */
    @RequiresPermissions(value = {"user:selectresourcejob"})
    @RequestMapping(value = "/v1.1/mgr/job/current/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "\u83b7\u53d6\u5f53\u524dAI\u6a21\u578b\u8bad\u7ec3\u7248\u672c\u4fe1\u606f", notes = "v3.4\u65b0\u589e\u63a5\u53e3  id\u4e3a\u6a21\u578b\u8bad\u7ec3\u7248\u672cid")
    public ResultListResponse<GetJobResponse> getJobCurrent(
            @PathVariable("id") Long id, HttpServletRequest request) {
        ResultListResponse<GetJobResponse> res = new ResultListResponse<>();
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            JobVersion version = jobVersionRepository.findOne(id);
            if (version == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.job.not.exist.error"));
                return res;
            }
            // The job is reached through the version, so the domain, owner and organization all
            // come from that version's job.
            Job job = version.getJob();
            GetJobResponse dto = new GetJobResponse();
            dto.setVersion(version.getVersion());
            dto.setPriority(version.getPriority());
            dto.setEntrypoint(version.getEntrypoint());
            dto.setOutput(version.getOutput());

            // serviceAddr for the domain is used further down to build the tensorboard URL.
            String serviceAddr = FactoryCollection.serviceAddr(job.getDomain().getId());

            // args collects the "--name=value" parts of the start command from the stored params,
            // which come in one of two shapes.
            List<String> args = new ArrayList<>();
            if (!Strings.isNullOrEmpty(version.getParams())) {
                Map<String, String> params = new HashMap<>();
                // In the array shape, each element carries a name and a value. For example,
                // [{"name":"lr","value":"0.1"}] adds "--lr=0.1", and the stored text is returned
                // unchanged as params.
                if (version.getParams().startsWith("[")) {
                    JSONArray jsonArray = JSONArray.parseArray(version.getParams());
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject param = jsonArray.getJSONObject(i);
                        params.put(param.getString("name"), param.getString("value"));
                        String paramValue = "--" + param.getString("name") + "=" + param.getString("value");
                        args.add(paramValue);
                    }
                    dto.setParams(version.getParams());
                } else {
                    // In the object shape, a plain name-to-value map is converted into the array
                    // shape for the response. A value containing ":/" keeps only the part after
                    // its first colon; for example, "nas:/data/set" gives "/data/set". A null
                    // value yields a bare "--name" and an entry with no value field.
                    params = JSON.parseObject(version.getParams(), Map.class);
                    JSONArray jsonArray = new JSONArray();
                    params.forEach((k, v) -> {
                        JSONObject object1 = new JSONObject();
                        object1.put("name", k);
                        String param1 = "--" + k;
                        if (null != v) {
                            if (v.contains(":/")) {
                                param1 += "=" + v.split(":")[1];
                                object1.put("value", v.split(":")[1]);
                            } else {
                                param1 += "=" + v;
                                object1.put("value", v);
                            }
                        }
                        object1.put("remark","");
                        jsonArray.add(object1);
                        args.add(param1);
                    });
                    // Entries for code_dir, data_dir and log_dir are added from the version's own
                    // fields only when that name appears nowhere in the serialized array text.
                    // They are added to the displayed params only, not to args. Each entry takes
                    // the part after the first colon, so these fields need a colon; otherwise the
                    // split index throws and the call returns code 1.
                    if (!Strings.isNullOrEmpty(version.getCodeDir())) {
                        if (!jsonArray.toJSONString().contains("code_dir")) {
                            JSONObject object = new JSONObject();
                            object.put("name", "code_dir");
                            object.put("value", version.getCodeDir().split(":")[1]);
                            object.put("remark","");
                            jsonArray.add(object);
                        }
                    }
                    if (!Strings.isNullOrEmpty(version.getInput())) {
                        if (!jsonArray.toJSONString().contains("data_dir")) {
                            JSONObject object = new JSONObject();
                            object.put("name", "data_dir");
                            object.put("value", version.getInput().split(":")[1]);
                            object.put("remark","");
                            jsonArray.add(object);
                        }
                    }
                    if (!Strings.isNullOrEmpty(version.getLogDir())) {
                        if (!jsonArray.toJSONString().contains("log_dir")) {
                            JSONObject object = new JSONObject();
                            object.put("name", "log_dir");
                            object.put("value", version.getLogDir().split(":")[1]);
                            object.put("remark","");
                            jsonArray.add(object);
                        }
                    }
                    dto.setParams(jsonArray.toJSONString());
                }
            }
            // start command: interpreter, entrypoint file and parameters
            List<String> command = new ArrayList<>(4);
            String entrypoint;
            // An entrypoint containing ":/" keeps the part after its first colon. The command then
            // uses only the file name after the last slash, run by python for .py files and by sh
            // otherwise.
            if (version.getEntrypoint().contains(":/")) {
                entrypoint = version.getEntrypoint().split(":")[1];
            } else {
                entrypoint = version.getEntrypoint();
            }
            String file = entrypoint.substring(entrypoint.lastIndexOf("/") + 1);
            if (entrypoint.endsWith(".py")) {
                command.add("python");
            } else {
                command.add("sh");
            }
            command.add(file);
            command.addAll(args);
            // The list text "[python, train.py, --lr=0.1]" has its brackets stripped and its
            // commas removed, which gives "python train.py --lr=0.1".
            dto.setStartCommand(org.apache.commons.lang.StringUtils.strip(command.toString(), "[]").replace(",", ""));

            // The storage web URL is the domain's master address, followed by the storage's web
            // port filled into %s, followed by a fixed path.
            String address = FactoryCollection.k8sFactory(job.getDomain().getId()).masterAddr + ":%s/index.php?user/loginSubmit";
            List<Map<String, Object>> storageList = new ArrayList<>();
            // One map is built per attached storage, holding the id, name, password, web URL and
            // mount path.
            for (JobStorage js : version.getStorages()) {
                Map<String, Object> map = new HashMap<>();
                Storage storage = js.getStorage();
                map.put("id", storage.getId());
                map.put("name", storage.getName());
                // The stored password is passed through EncodeUtil.rawInput before it is put into
                // the response.
                map.put("password", EncodeUtil.rawInput(storage.getPassword()));
                map.put("webUrl", String.format(address, storage.getWebPort()));
                // mountPath falls back to "/ai/" plus the storage's mount path when the job
                // storage path is empty. For example, a mount path of "data" gives "/ai/data".
                map.put("mountPath", StringUtils.isEmpty(js.getPath()) ? "/ai/" + storage.getMountPath() : js.getPath());
                storageList.add(map);
            }
            dto.setStorages(storageList);
            // All non-deleted versions of the job are listed with their parent version names. The
            // loop that follows swaps the requested version to the front; for example, ids [5, 7,
            // 9] with id 9 become [9, 7, 5].
            List<JobVersion> versionList = jobVersionRepository.getByJobAndDeleted(job, 0);
            List<Map<String, Object>> verListRes = new ArrayList<>();
            for (JobVersion ver : versionList) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", ver.getId());
                map.put("parentVersion", ver.getParent() != null ? ver.getParent().getVersion() : null);
                map.put("version", ver.getVersion());
                map.put("createdAt", ver.getCreatedAt());
                verListRes.add(map);
            }
            for (int i = 0; i < verListRes.size(); i++) {
                if (Integer.parseInt(verListRes.get(i).get("id").toString()) == id && i != 0) {
                    Collections.swap(verListRes, i, 0);
                }
            }
            dto.setVersionList(verListRes);
            dto.setUserName(job.getUser().getName() + "-" + job.getUser().getUsername());
            dto.setUserGuid(job.getUser().getGuid());
            dto.setUserId(job.getUser().getId());
            dto.setId(job.getId());
            dto.setJobName(job.getName());
            dto.setStatus(version.getStatus());
            // jobGuid here carries the guid of the requested version, which is not necessarily the
            // job's current version.
            dto.setJobGuid(version.getGuid());
            if (null == version.getStatus()) {
                dto.setStatusZh_cn("--");
            } else if (-3 == version.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.start.fail"));
            } else if (-2 == version.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.apply.fail"));
            } else if (-1 == version.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.xunlianshibai"));
            } else if (0 == version.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.dengdaixunlian"));
            } else if (1 == version.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.xunlianzhong"));
            } else if (2 == version.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.xunlianwancheng"));
            } else if (3 == version.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.job.tingzhi"));
            } else if (-9 == version.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.system.resource.error"));
            }
            // The image is trimmed to the part after its last slash, as in the list views.
            dto.setImage(version.getImage().substring(version.getImage().lastIndexOf("/") + 1));
            try {
                dto.setFree(job.getDepartment().getOrgConfig().getOrganization().getFree());
                if (null != dto.getFree() && 1 == dto.getFree()) {
                    dto.setFreeZh_cn(messageUtil.getMessage("msg.org.free"));
                } else if (null != dto.getFree() && 0 == dto.getFree()) {
                    dto.setFreeZh_cn(messageUtil.getMessage("msg.org.not.free"));
                }
            } catch (Exception e) {
            }
            dto.setCreated(version.getCreatedAt());
            dto.setStartTime(version.getStartedAt());
            dto.setPackageName(version.getPack().getName());
            String config = "";
            if (!StringUtils.isEmpty(version.getPack().getGpu() + "") && null != version.getPack().getGpuNum() && version.getPack().getGpuNum() > 0) {
                config += "GPU:" + version.getPack().getGpu().getChargeItem() + "*" + version.getPack().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",";
            }
            if (null != version.getPack().getCpuNum() && version.getPack().getCpuNum() > 0) {
                config += messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + version.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",";
            }
            if (null != version.getPack().getMemoryNum() && version.getPack().getMemoryNum() > 0) {
                config += messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + version.getPack().getMemoryNum() + "GB";
            }
            dto.setPackageValue(config);
            dto.setPackSlice(version.getPack().getSlice());
            dto.setTrainingTime("--");
            if (null != version.getStartedAt()) {
                long second = ((null != version.getStopAt() && !version.getStopAt().before(version.getStartedAt()) ? version.getStopAt().getTime() : System.currentTimeMillis()) - version.getStartedAt().getTime()) / 1000;
                dto.setTrainingTime(TimeUtil.duration(second));
            }
            // Cost is filled only when the organization's free value is 0. It is the package cost
            // multiplied by the replica count, formatted to four decimals.
            if (null != dto.getFree() && 0 == dto.getFree()) {
                int instance = StringUtils.isEmpty(version.getReplicas() + "") ? 1 : version.getReplicas();
                dto.setCost(new DecimalFormat("0.0000").format(version.getPack().getCost().doubleValue() * instance) + messageUtil.getMessage("msg.pricepackage.cost"));
            }
            // The factory is looked up again by domain id for the pod, service and metric calls
            // below.
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(job.getDomain().getId());
            //ip
            try {
                // Each pod's host IP is matched to a K8sEngine. engineList gets one entry per
                // matched pod, while the single engineId, engineName and ip fields keep the last
                // match. ip is "public/intranet" when a public IP exists, and the intranet IP
                // alone otherwise. A failure leaves these fields unset.
                V1PodList pods = k8sFactory.coreV1Api.listNamespacedPod(version.getGuid(), null, null, null, null, null, null, null, null, null,null);
                List<Map<String, String>> engList = new ArrayList<>();
                for (V1Pod pod : pods.getItems()) {
                    K8sEngine eng = k8sEngineRepository.findTopByIntranetIp(pod.getStatus().getHostIP());
                    if (eng != null) {
                        Map<String, String> engmap = new HashMap<>();
                        engmap.put("engineId", eng.getGuid());
                        engmap.put("engineName", eng.getNode());
                        dto.setEngineId(eng.getGuid());
                        dto.setEngineName(eng.getNode());
                        if (StringUtils.isEmpty(eng.getIp())) {
                            dto.setIp(eng.getIntranetIp());
                            engmap.put("ip", eng.getIntranetIp());
                        } else {
                            engmap.put("ip", eng.getIp() + "/" + eng.getIntranetIp());
                            dto.setIp(eng.getIp() + "/" + eng.getIntranetIp());
                        }
                        engList.add(engmap);
                    }
                    dto.setEngineList(engList);
                }
            } catch (Exception e) {
            }
            //port
            List<Map<String, String>> listPort = new ArrayList<>();
            try {
                // Ports come from the svc-job-master Service in the version's namespace. nodePort
                // is written as text and reads "null" when a port has none.
                V1Service svc = k8sFactory.coreV1Api.readNamespacedService(SERVICE_NAME, version.getGuid(), null);
                if (svc != null) {
                    // A port is skipped when its number is 22 or 8888, or when its name is ssh or
                    // jupyter, compared case-insensitively.
                    for (V1ServicePort port : svc.getSpec().getPorts()) {
                        // not allowed to see ssh and jupyter
                        if (port.getPort() == 22 || "ssh".equalsIgnoreCase(port.getName())
                                || port.getPort() == 8888 || "jupyter".equalsIgnoreCase(port.getName())) {
                            continue;
                        }
                        Map<String, String> map = new HashMap<>();
                        map.put("name", port.getName());
                        map.put("port", port.getPort() + "");
                        map.put("nodePort", port.getNodePort() + "");
                        listPort.add(map);
                    }
                }
            } catch (Exception e) {
            }
            dto.setPort(listPort);
            for (DomainConfigValue val : job.getDomain().getDomainConfigValues()) {
                if ("ai.service.address".equals(val.getKey().getName())) {
                    dto.setAddress("http://" + val.getValue());
                }
            }
            // Distinct GPU acc_id labels are gathered from the accelerator memory metric in the
            // version's namespace; the HashMap removes duplicates. Each label is then listed under
            // its first dash part plus a running index, valued by its last dash part. For example,
            // "gpu-0a-1b" becomes "gpu1" -> "1b". The index order follows HashMap iteration, not
            // any sort.
            Map<String, String> map = new HashMap<>();
            Map<String, String> tmp_map = new HashMap<>();
            try {
                String parm = "container_accelerator_memory_total_bytes{namespace='" + version.getGuid() + "'}";
                JSONArray gpus = FactoryCollection.k8sFactory(job.getDomain().getId()).parsePromResult("/api/v1/query?query=" + parm);
                Iterator<Object> gpu_it = gpus.iterator();
                while (gpu_it.hasNext()) {
                    JSONObject obj = (JSONObject) gpu_it.next();
                    String tmp_s = obj.getJSONObject("metric").getString("acc_id");
                    map.put(tmp_s, tmp_s);
                }
            } catch (Exception e) {
            }
            int index = 1;
            for (String key : map.keySet()) {
                String[] split = key.split("-");
                tmp_map.put(split[0] + index, split[split.length-1]);
                index++;
            }
            dto.setGpuMaps(tmp_map);
            dto.setRemark(version.getRemark());
            dto.setReplicas(StringUtils.isEmpty(version.getReplicas() + "") ? 1 : version.getReplicas());
            if (null == version.getReplicas() || version.getReplicas() == 1) {
                dto.setReplicasZh_cn(messageUtil.getMessage("msg.resource.replicas.1"));
            } else {
                dto.setReplicasZh_cn(messageUtil.getMessage("msg.resource.replicas.many"));
            }
            dto.setTensorboardState(version.getTensorboardState());
            if (null != version.getTensorboard()) {
                dto.setTensorboard(String.format("%s://%s:%d", k8sProtocol, serviceAddr, version.getTensorboard()));
            }
            // The wait number for this version comes from commonService.jobWait, called with the
            // job's domain.
            Integer wait = commonService.jobWait(job.getDomain(), version);
            dto.setWaitNum(wait);
            res.getList().add(dto);
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.get.error"));
        }
        return res;
    }

    /**
     * Lists every version of the job, taken from job.getVersions(); here id is a Job id. Each
     * entry shows the version's params and the metrics of its newest non-deleted model version.
     * Versions without a model version have no metrics. Unlike getJob, this method does not filter
     * versions by their deleted flag.
     */
    @RequiresPermissions(value = {"user:selectresourcejob"})
    @RequestMapping(value = "/v1.1/mgr/job/compare/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "\u7248\u672c\u5bf9\u6bd4", notes = "")
    public ResultListResponse<JobCompareResponse> jobCompare(
            @PathVariable("id") Long id, HttpServletRequest request) {
        ResultListResponse<JobCompareResponse> res = new ResultListResponse<>();
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Job job = jobRepository.findOne(id);
            if (job == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.job.not.exist.error"));
                return res;
            }
            for (JobVersion version : job.getVersions()) {
				JobCompareResponse dto = new JobCompareResponse();
				dto.setId(version.getId());
				dto.setVersion(version.getVersion());
				dto.setParams(version.getParams());
				// The model version chosen is the one with the highest id among the non-deleted
				// model versions of this job version.
				ModelVersion modelVersion = modelVersionRepository.findTopByJobVersionAndDeletedOrderByIdDesc(version, 0);

				if (null != modelVersion) {
					dto.setF1(modelVersion.getF1());
					dto.setRecall(modelVersion.getRecall());
					dto.setPrecision(modelVersion.get_precision());
					dto.setAccuracy(modelVersion.getAccuracy());
				}
            	res.getList().add(dto);
            }
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.get.error"));
        }
        return res;
    }

    /**
     * Stops the job's current version. Only status 0 or 1 may be stopped; any other status returns
     * code 3. On failure the method rethrows, so the transaction rolls back the entity changes.
     * The namespace deletion is an external Kubernetes call, and a database rollback does not undo
     * it.
     */
    @RequiresPermissions(value = {"user:stopresourcejob"})
    @RequestMapping(value = "/v1.1/mgr/job/stop/{id}", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "\u505c\u6b62\u4efb\u52a1", notes = "")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "\u8d44\u6e90\u7f16\u53f7", required = true, dataType = "Long")})
    public ResultResponse stopJob(@PathVariable("id") Long id,
                                  HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:stopresourcejob");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Job job = jobRepository.findOne(id);
            if (null == job) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.job.not.exist.error"));
                return res;
            }
            JobVersion current = job.getCurrent();
            if (current.getStatus() != 0 && current.getStatus() != 1) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.job.job.cannot.stop"));
                return res;
            }
            // These request attributes describe the operation. content is a message key, param
            // joins the job name and the version guid with "##", and the before and after details
            // carry bracketed message keys.
            request.setAttribute("content", "msg.operationloginterceptor.2.0.job.stop");
            request.setAttribute("param", job.getName() + "##" + current.getGuid());
            request.setAttribute("content_details_before", "[[msg.operationloginterceptor.2.0.start]]");

            // One timestamp is shared by stopAt, the closed material records and the closed
            // durations, so all three agree.
            Date now = DateTime.now().toDate();
            current.setStopAt(now);
            setMaterials(current, now);
            // The Kubernetes namespace named by the current version's guid is deleted through the
            // domain's factory.
            FactoryCollection.k8sFactory(job.getDomain().getId()).deleteNamespace(job.getCurrent().getGuid());
            // Status 3 is the value the stop handlers write. The status check above rejects it, so
            // a second stop returns code 3.
            current.setStatus(3);
            setDuration(current.getId(), now);
            // A missing username attribute throws inside this block, which only skips the
            // updatedAt and updater stamps.
            try {
                String username = request.getAttribute("username").toString();
                job.setUpdatedAt(new Date());
                job.setUpdater(StringUtils.isEmpty(username) ? null : username);
            } catch (Exception e) {
            }
            request.setAttribute("content_details_after", "[[msg.operationloginterceptor.2.0.stop]]");
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.job.stop.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.job.job.stop.error"));
        }
    }

    /**
     * Closes the open material records of the version.
     */
    private void setMaterials(JobVersion current, Date now) {
        // Only materials with type 1, 8 or 9 and no lastedAt are closed, and each receives the
        // caller's timestamp. The entities are changed in place and written by the surrounding
        // transaction.
        Integer[] types = {1, 8, 9};
        List<Materials> materials = materialsRepository.findByResourceIdAndTypeInAndLastedAtIsNull(current.getId(), types);
        if (null != materials) {
            for (Materials material : materials) {
                material.setLastedAt(now);
            }
        }
    }

    /**
     * Sets end on every ReferDuration that references the version id, has referType 1, 3 or 4, and
     * has no end yet. Durations that already have an end keep their time. The change relies on the
     * caller's transaction to be persisted.
     */
    public void setDuration(Long versionId, Date finish) {
        Integer[] types = {1, 3, 4};
        List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeInAndEndIsNull(versionId, types);
        if (durations != null) {
            for (ReferDuration duration : durations) {
                duration.setEnd(finish);
            }
        }
    }

    /**
     * Stops a specific version; here id is a JobVersion id. It uses the same checks and steps as
     * stopJob, but stamps updatedAt and updater on the version instead of the job, and the param
     * attribute uses the version name.
     */
    @RequiresPermissions(value = {"user:stopresourcejob"})
    @RequestMapping(value = "/v1.1/mgr/job/stop/version/{id}", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "\u505c\u6b62\u6307\u5b9a\u7248\u672c\u4efb\u52a1", notes = "")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "\u7248\u672c\u7f16\u53f7", required = true, dataType = "Long")})
    public ResultResponse stopJobVersion(@PathVariable("id") Long id,
                                         HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:stopresourcejob");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            JobVersion version = jobVersionRepository.findOne(id);
            if (null == version) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.job.not.exist.error"));
                return res;
            }
            if (version.getStatus() != 0 && version.getStatus() != 1) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.job.job.cannot.stop"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.job.stop");
            request.setAttribute("param", version.getName() + "##" + version.getGuid());
            request.setAttribute("content_details_before", "[[msg.operationloginterceptor.2.0.start]]");
            Date now = DateTime.now().toDate();
            version.setStopAt(now);
            setMaterials(version, now);
            FactoryCollection.k8sFactory(version.getJob().getDomain().getId()).deleteNamespace(version.getGuid());
            version.setStatus(3);
            setDuration(version.getId(), now);
            try {
                String username = request.getAttribute("username").toString();
                version.setUpdatedAt(new Date());
                version.setUpdater(StringUtils.isEmpty(username) ? null : username);
            } catch (Exception e) {
            }
            request.setAttribute("content_details_after", "[[msg.operationloginterceptor.2.0.stop]]");
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.job.stop.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.job.job.stop.error"));
        }
    }

    /**
     * Soft-deletes a job and all of its non-deleted versions. For each version, the open materials
     * and durations are closed and its namespace is deleted. A failed namespace deletion is logged
     * and skipped, so the database side still completes. Other failures rethrow and roll back.
     */
    @RequiresPermissions(value = {"user:deleteresourcejob"})
    @RequestMapping(value = "/v1.1/mgr/job/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "\u5220\u9664\u4efb\u52a1", notes = "")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "\u8d44\u6e90\u7f16\u53f7", required = true, dataType = "Long")})
    public ResultResponse deleteJob(@PathVariable("id") Long id,
                                    HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:deleteresourcejob");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Job job = jobRepository.findOne(id);
            if (null == job) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.job.not.exist.error"));
                return res;
            }
            // Only the deleted flag is set; the job row stays in the database.
            job.setDeleted(1);
            request.setAttribute("content", "msg.operationloginterceptor.2.0.job.delete");
            request.setAttribute("param", job.getName() + "##" + job.getId());
            Date now = new Date();
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(job.getDomain().getId());
            // Only versions not yet deleted are cleaned up, so versions already removed by
            // deleteJobVersion are not touched again.
            List<JobVersion> versionList = jobVersionRepository.getByJobAndDeleted(job, 0);
            for (JobVersion version : versionList) {
                setMaterials(version, now);
                try {
                	logger.info("delete job id="+job.getId());
                    k8sFactory.deleteNamespace(version.getGuid());
                } catch (Exception e) {
                	logger.error("delete job ["+version.getName()+"] " + e.getMessage());
                    LogUtil.exception(logger, e);
                }
                // The version is marked deleted whether or not its namespace deletion succeeded.
                version.setDeleted(1);
                setDuration(version.getId(), now);
            }
            try {
                String username = request.getAttribute("username").toString();
                job.setUpdatedAt(new Date());
                job.setUpdater(StringUtils.isEmpty(username) ? null : username);
            } catch (Exception e) {
            }
            // The job's fields become the before-details, plus the organization guid and name when
            // a department exists. All braces are stripped from the map text; for example,
            // "{name=a, id=3}" gives "name=a, id=3".
            Map<String, Object> map = OperatorBaseUtil.changeValueToMap(job);
            if (null != job.getDepartment()) {
                map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", job.getDepartment().getOrgConfig().getOrganization().getGuid());
                map.put("[[msg.operationloginterceptor.2.0.dep.name]]", job.getDepartment().getOrgConfig().getOrganization().getName());
            }
            request.setAttribute("content_details_before", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.job.delete.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.job.job.delete.error"));
        }
    }

    /**
     * Soft-deletes one version, where id is a JobVersion id, and reports in versionId which
     * version the job points to afterwards.
     */
    @RequiresPermissions(value = {"user:deleteresourcejob"})
    @RequestMapping(value = "/v1.1/mgr/job/version/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "\u5220\u9664\u4efb\u52a1\u7248\u672c", notes = "")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "\u8d44\u6e90\u7f16\u53f7", required = true, dataType = "Long")})
    public DeleteJobVersionResponse deleteJobVersion(@PathVariable("id") Long id,
                                                     HttpServletRequest request) throws Exception {
        DeleteJobVersionResponse res = new DeleteJobVersionResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:deleteresourcejob");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            JobVersion version = jobVersionRepository.findOne(id);
            if (null == version) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.job.not.exist.error"));
                return res;
            }
            Job job = version.getJob();
            request.setAttribute("content", "msg.operationloginterceptor.2.0.job.version.delete");
            request.setAttribute("param", version.getName() + "##" + version.getId());
            Date now = new Date();
            // Material records are closed before the namespace call, and a failed namespace
            // deletion is only logged.
            setMaterials(version, now);
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(version.getJob().getDomain().getId());
            try {
            	logger.info("delete job id="+version.getId());
                k8sFactory.deleteNamespace(version.getGuid());
            } catch (Exception e) {
            	logger.error("delete job ["+version.getName()+"] " + e.getMessage());
                LogUtil.exception(logger, e);
            }
            // deleting the current version moves the job to the newest remaining one
            if( job.getCurrent().getId().longValue() == version.getId().longValue() ) {
                // The deleted flag is set only after this query, so the version being deleted is
                // still among the two newest rows, and the code picks whichever row is not it. For
                // example, deleting current id 12 with rows [12, 9] moves current to 9. With fewer
                // than two rows, the whole job is soft-deleted and versionId stays unset.
                List<JobVersion> versions = jobVersionRepository.getTop2ByJobAndDeletedOrderByIdDesc(job, 0);
                if( versions.size() > 1 ) {
                    JobVersion v = version.getId().equals(versions.get(0).getId()) ? versions.get(1) : versions.get(0);
                    job.setCurrent(v);
                    res.setVersionId(v.getId());
                } else {
                    job.setDeleted(1);
                }
            } else {
                // Deleting a version that is not current leaves the current one in place and
                // reports its id.
                res.setVersionId(job.getCurrent().getId());
            }
            version.setDeleted(1);
            setDuration(version.getId(), now);
            try {
                String username = request.getAttribute("username").toString();
                version.setUpdatedAt(new Date());
                version.setUpdater(StringUtils.isEmpty(username) ? null : username);
            } catch (Exception e) {
            }
            Map<String, Object> map = OperatorBaseUtil.changeValueToMap(version);
            if (null != version.getJob().getDepartment()) {
                map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", version.getJob().getDepartment().getOrgConfig().getOrganization().getGuid());
                map.put("[[msg.operationloginterceptor.2.0.dep.name]]", version.getJob().getDepartment().getOrgConfig().getOrganization().getName());
            }
            request.setAttribute("content_details_before", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.job.delete.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.job.job.delete.error"));
        }
    }

    /**
     * Batch form of deleteJob, taking a JSON list of job ids. Unknown ids are collected in
     * errorIds and skipped, and the rest go through the same cleanup of each version. A single set
     * of request attributes describes the whole batch.
     */
    @RequiresPermissions(value = {"user:deleteresourcejob"})
    @RequestMapping(value = "/v1.1/mgr/job", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "\u6279\u91cf\u5220\u9664\u4efb\u52a1", notes = "")
    public BatchDeleteResultResponse deleteJobs(@RequestBody List<Long> ids,
                                                HttpServletRequest request) throws Exception {
        BatchDeleteResultResponse res = new BatchDeleteResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:deleteresourcejob");
        List<Long> error_id = new ArrayList<>();
        List<Map<String, Object>> details = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
        	List<String> list_guid = new ArrayList<>();
        	for (Long id : ids) {
        		// Each id is handled in turn, with its own timestamp and factory lookup.
        		Job job = jobRepository.findOne(id);
        		if (null == job) {
        			error_id.add(id);
        			continue;
        		}
        		// list_guid holds the job ids as text and feeds the param attribute together with
        		// the names.
        		list_guid.add(job.getId()+"");
        		K8sFactory k8sFactory = FactoryCollection.k8sFactory(job.getDomain().getId());
        		Date now = new Date();
        		List<JobVersion> versionList = jobVersionRepository.getByJobAndDeleted(job, 0);
        		for (JobVersion version : versionList) {
        			setMaterials(version, now);
					try {
						logger.info("delete job id=" + version.getId());
						k8sFactory.deleteNamespace(version.getGuid());
					} catch (Exception e) {
						logger.error("delete job [" + job.getName() + "] " + e.getMessage());
						LogUtil.exception(logger, e);
					}
					version.setDeleted(1);
                    setDuration(version.getId(), now);
        		}
        		// The job is soft-deleted after all of its versions, and its updater is stamped
        		// when a username attribute exists.
        		job.setDeleted(1);
        		try {
        			String username = request.getAttribute("username").toString();
        			job.setUpdatedAt(new Date());
        			job.setUpdater(StringUtils.isEmpty(username) ? null : username);
        		} catch (Exception e) {
        		}
        		Map<String, Object> map = OperatorBaseUtil.changeValueToMap(job);
        		if (null != job.getDepartment()) {
        			map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", job.getDepartment().getOrgConfig().getOrganization().getGuid());
        			map.put("[[msg.operationloginterceptor.2.0.dep.name]]", job.getDepartment().getOrgConfig().getOrganization().getName());
        		}
        		names.add(job.getName());
        		details.add(map);
        	}
        	// Unknown ids are removed from the request list by walking backwards, so a removal
        	// does not shift indexes still to be visited. ids.remove(i) takes an int index here,
        	// not a Long value.
        	for (int i = ids.size()-1; i >= 0 ; i--) {
				if(error_id.contains(ids.get(i))) {
					ids.remove(i);
				}
			}
        	request.setAttribute("content", "msg.operationloginterceptor.2.0.job.delete");
        	// param looks like "[a, b]##[3, 4]". The details list loses its outer brackets, so an
        	// empty batch gives an empty string.
        	request.setAttribute("param", names+"##"+list_guid);
        	request.setAttribute("content_details_before", details.toString().substring(1, details.toString().length()-1));
        	request.setAttribute("result", "true");
        	res.setErrorIds(error_id);
        	res.setCode(0);
        	return res;
        } catch (Exception e) {
        	LogUtil.exception(logger, e);
        	res.setCode(1);
        	res.setMessage(messageUtil.getMessage("msg.resource.job.job.delete.error"));
        	throw new Exception (messageUtil.getMessage("msg.resource.job.job.delete.error"));
		}
	}

    /**
     * Returns a page of log entries for one version from ElasticsearchUtils.query. The query is
     * scoped to the version guid and to a time window derived from the version's lifetime and the
     * optional start and end dates. scrollId is passed through together with size.
     */
    @RequiresPermissions(value = {"user:selectresourcejob"})
    @RequestMapping(value = "/v1.1/mgr/job/log", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "\u4efb\u52a1\u65e5\u5fd7", notes = "")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "\u8d44\u6e90\u7f16\u53f7", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "keyword", value = "\u5173\u952e\u5b57", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "scrollId", value = "\u6e38\u6807id", required = true, dataType = "String"),
            @ApiImplicitParam(name = "start", value = "\u5f00\u59cb\u65f6\u95f4", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "end", value = "\u7ed3\u675f\u65f6\u95f4", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "currentPage", value = "\u9875\u7801", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "size", value = "\u9875\u7801\u5927\u5c0f", required = false, dataType = "Integer")})
    public LogResponse serviceLog(@RequestParam(required = true) Long id, @RequestParam(required = false) String keyword, @RequestParam(required = false) String scrollId,
                                  @RequestParam(required = false) String start, @RequestParam(required = false) String end,
                                  @RequestParam(required = false, defaultValue = "1") Integer currentPage,
                                  @RequestParam(required = false, defaultValue = "1000") Integer size, HttpServletRequest request) {
    	LogResponse res = new LogResponse();
    	try {
    		if (StringUtils.isEmpty(id+ "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
				return res;
			}
			JobVersion version = jobVersionRepository.findOne(id);
			if (version == null) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
				return res;
			}
			SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");

			// Dates are read as yyyy-MM-dd. A malformed value throws ParseException, which returns
			// code 1 with the log error message.
			Date sDate = (start == null) ? null : d.parse(start);
			Date eDate = (end == null) ? null : d.parse(end);

			// startDate starts as the version's creation time, or start when that is missing.
			// endDate starts as stopAt, then end, then the current time.
			Date startDate = Optional.ofNullable(version.getCreatedAt()).orElse(sDate);
			Date endDate = Optional.ofNullable(version.getStopAt()).orElse(Optional.ofNullable(eDate).orElse(new Date()));
			try {
				// start replaces startDate when it is not earlier, so the window begins at the
				// later of the two. end replaces endDate when it is not later; otherwise endDate
				// is moved one hour past its value. For example, a version stopped at 15:00 and
				// queried with no end is searched until 16:00.
				startDate = (null != sDate && !startDate.after(sDate)) ? sDate : startDate;
				endDate = (null != eDate && !endDate.before(eDate)) ? eDate : new Date(endDate.getTime()+ (1000*60*60));
				// The query result replaces res entirely, and the code set afterwards applies to
				// the returned object.
				res = ElasticsearchUtils.query(version.getJob().getDomain().getId(), version.getGuid(), null, keyword, startDate, endDate, scrollId, size);
			} catch (Exception e) {
			}
    		res.setCode(0);
    	} catch (Exception e) {
    		LogUtil.exception(logger, e);
    		res.setCode(1);
    		res.setMessage(messageUtil.getMessage("msg.resource.job.log.error"));
    	}
    	return res;
    }

    /**
     * Hands the servlet request and response to ElasticsearchUtils.downloadLog for one version.
     * The window runs from creation, or start, to stopAt, or end. Unlike serviceLog, there is no
     * one-hour extension and no try block, so parse and download failures propagate as exceptions.
     */
    @RequiresPermissions(value = {"user:selectresourcejob"})
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ResponseBody
    @RequestMapping(value = "/v1.1/mgr/job/download/logs", method = RequestMethod.GET)
    @ApiOperation(value = "\u4efb\u52a1\u65e5\u5fd7\u4e0b\u8f7d", notes = "")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "\u8d44\u6e90\u7f16\u53f7", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "keyword", value = "\u5173\u952e\u5b57", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "start", value = "\u5f00\u59cb\u65f6\u95f4", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "end", value = "\u7ed3\u675f\u65f6\u95f4", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "currentPage", value = "\u9875\u7801", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "size", value = "\u9875\u7801\u5927\u5c0f", required = false, dataType = "Integer")})
    public ResultResponse downloadJobLog(
            @RequestParam(required = true) Long id,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String start,
            @RequestParam(required = false) String end,
            @RequestParam(required = false, defaultValue = "1") Integer currentPage,
            @RequestParam(required = false, defaultValue = "1000") Integer size, HttpServletRequest request, HttpServletResponse response) throws Exception {
        LogResponseResponse res = new LogResponseResponse();
        if (StringUtils.isEmpty(id + "")) {
            res.setCode(3);
            res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
            return res;
        }
        JobVersion version = jobVersionRepository.findOne(id);
        if (version == null) {
            res.setCode(3);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
            return res;
        }
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");

        // Parsing happens outside any try block, so a bad date reaches the caller as a
        // ParseException.
        Date sDate = (start == null) ? null : d.parse(start);
        Date eDate = (end == null) ? null : d.parse(end);

        Date startDate = Optional.ofNullable(version.getCreatedAt()).orElse(sDate);
        // endDate stays null when the version has no stopAt and no end is given, and downloadLog
        // receives it as it is.
        Date endDate = Optional.ofNullable(version.getStopAt()).orElse(eDate);
		// The version's guid and name are passed along with the servlet response, which is handed
		// over to downloadLog.
		ElasticsearchUtils.downloadLog(request, response, version.getGuid(), null, version.getName(), startDate, endDate);
        // result is set only after downloadLog returns without throwing.
        request.setAttribute("result", "true");
        res.setCode(0);
        return res;
    }
}
