/*
 * Serves the REST endpoints under /v1.1/mgr/service for AI model inference services: listing,
 * detail, expansion history, start, stop, delete, resource metrics, deploy history, logs and a web
 * console. Handlers load a Service and mostly work on its current ServiceDeployRecord. That
 * record's guid is used as the Kubernetes namespace, and its inference name keys both the
 * predictor deployment and a Quartz trigger. Cluster, Prometheus and pod-metric calls go through
 * the K8sFactory picked by the service's domain id. Stop and delete close open ReferDuration rows
 * of refer type 2 and open Materials rows of type 3, and mutating handlers leave operation-log
 * details in request attributes.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.ElasticsearchUtils;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ServiceDeployRecordRepository;
import com.lannetra.server.dao.ServiceExpansionRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.DomainConfigValue;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.ServiceDeployRecord;
import com.lannetra.server.entity.ServiceExpansion;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.InstantMetricModel;
import com.lannetra.server.model.response.BatchDeleteResultResponse;
import com.lannetra.server.model.response.GetServiceResponse;
import com.lannetra.server.model.response.ListServiceExpansionResponse;
import com.lannetra.server.model.response.ListServiceResponse;
import com.lannetra.server.model.response.LogResponse;
import com.lannetra.server.model.response.LogResponseResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.ServiceDeployRecordHistoryResponse;
import com.lannetra.server.model.response.ServiceDeployRecordPackResponse;
import com.lannetra.server.model.response.ServiceDeployRecordResponse;
import com.lannetra.server.model.response.WebConsoleResponse;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.InferenceService;
import com.lannetra.server.service.ResourceService;
import com.lannetra.server.common.DateUtil;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.common.TimeUtil;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerPort;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentSpec;
import io.kubernetes.client.openapi.models.V1HostPathVolumeSource;
import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;
import io.kubernetes.client.openapi.models.V1ResourceRequirements;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.joda.time.Instant;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Response codes follow one pattern across handlers: 0 on success, 3 for a bad id, a missing
 * service or a refused business check, and 1 for unexpected failures. Most read handlers catch
 * their exceptions and answer code 1. Start, stop and delete rethrow a plain Exception instead, so
 * that rollbackFor = Exception.class undoes the entity changes made before the failure.
 */
@RestController
@Api(description = "业务管理-AI模型服务")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class ServiceController {

    private static final Logger logger = Logger.getLogger(ServiceController.class);

    /**
     * Base route; every endpoint mapping in this class is built from it.
     */
    public static final String BASE_PATH = "/v1.1/mgr/service";

    /**
     * Namespace that holds the per-node console deployments and NodePort services created on
     * demand by initWebConsole.
     */
    private static final String WEB_CONSOLE_NAMESPACE = "web-console";

    /**
     * Name of the Kubernetes Service read inside a model service's own namespace (its record guid)
     * to collect the NodePort addresses that getService returns.
     */
    private static final String SERVICE_NAME = "svc-service";

    @Value("${k8s.service.protocol:http}")
    private String k8sProtocol;

    @Autowired
    private ServiceRepository serviceRepository;

    @Autowired
    private K8sEngineRepository k8sEngineRepository;

    @Autowired
    private ServiceExpansionRepository serviceExpansionRepository;

    @Autowired
    private BalancesRepository balancesRepository;

    @Autowired
    private MaterialsRepository materialsRepository;

    @Autowired
    private ServiceDeployRecordRepository serviceDeployRecordRepository;

    @Autowired
    private SystemConfigRepository systemConfigRepository;

    @Autowired
    private ReferDurationRepository referDurationRepository;

    @Autowired
    private DepUsersRepository depUsersRepository;

    /**
     * Quartz scheduler bean named scheduler2 whose triggers are keyed by a deploy record's
     * inference name. The list and detail views read a trigger's next fire time to show the
     * remaining time, and stopTrigger unschedules it.
     */
    @Autowired
    @Qualifier("scheduler2")
    private Scheduler scheduler;


    @Autowired
    private ResourceService resourceService;

    @Autowired
    private CommonService commonService;

    @Autowired
    private MessageUtil messageUtil;

    @Autowired
    private InferenceService inferenceService;

    /**
     * Returns one page of non-deleted services in the caller's domain, each mapped to a
     * ListServiceResponse. A row carries the price, package summary, status label, call counts,
     * cumulative run time and remaining time. The response also holds per-status counts for the
     * front-end filters. Filtering is built as a JPA Specification over Service and its current
     * deploy record.
     */
    @RequiresPermissions(value = {"user:selectservice"})
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "AI模型服务列表", notes = "")
    @io.swagger.annotations.ApiImplicitParams(value = {
            @ApiImplicitParam(name = "search", value = "搜索项 环境名/客户名", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "free", value = "0表示计费，1表示免费", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "status", value = "运行状态-9:资源不足 -5:部署失败 -4：扩容失败 -3：发布失败 -2：停止；-1：审核不通过；0：审核中；1：部署中；2：运行中；3：发布中；4：扩容待审核; 5:扩缩容中", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer"),
    })
    public ResultListResponse<ListServiceResponse> listService(@RequestParam(required = false) final String search, @RequestParam(required = false) Integer dateType,
                                                               @RequestParam(required = false) final Integer free,
                                                               @RequestParam(required = false) final Integer status,
                                                               @RequestParam(required = false) final String createdAt,
                                                               @RequestParam(required = false) final String updatedAt,
                                                               @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                               @RequestParam(required = false, defaultValue = "10") Integer pagesize,
                                                               HttpServletRequest request) {

        ResultListResponse<ListServiceResponse> res = new ResultListResponse<>();
        try {
            // Default order is newest id first. dateType 0 sorts by createdAt ascending, 1 sorts
            // by createdAt descending, and any other value keeps the id order.
            Sort sort = Sort.by(Sort.Direction.DESC, "id");
            if (null != dateType && 0 == dateType) sort = Sort.by(Sort.Direction.ASC, "createdAt");
            else if (null != dateType && 1 == dateType) sort = Sort.by(Sort.Direction.DESC, "createdAt");
            // Callers count pages from 1 and Spring Data counts from 0. A currentPage of 0 or
            // below becomes 1, and currentPage 3 with pagesize 10 asks for PageRequest page 2,
            // which is rows 21 to 30.
            if (currentPage < 1) currentPage = 1;
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
            final Domain domain = new Domain();
            // The domain id comes from the request attribute named domain. If that attribute is
            // missing or not numeric, the exception is swallowed and -1 stays, so the query
            // filters on domain id -1.
            Long domainId = -1L;
            try {
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            } catch (Exception e) {
            }

            domain.setId(domainId);
            // The conditions are put on the query itself through query.where and the method
            // returns null, so the filter rests on that where clause.
            Specification<Service> spec = new Specification<Service>() {
                public Predicate toPredicate(Root<Service> root, CriteriaQuery<?> query, CriteriaBuilder cb) {

                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    // deleted = 0 hides services that deleteService or deleteServices have flagged
                    // with deleted = 1. The domain match keeps results inside the caller's domain.
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    lstPredicates.add(cb.equal(root.get("domain"), domain));

                    // The trimmed search text is wrapped as %text% and matched with LIKE against
                    // five columns: the service name, the current record's guid, the owner's
                    // username, the department's organization name and the current package name. A
                    // match on any one of them keeps the row, so the search " bert " becomes the
                    // pattern %bert%.
                    if (!StringUtils.isEmpty(search)) {
                        lstPredicates.add(cb.or((cb.like(root.get("name"), "%" + search.trim() + "%")),
                                (cb.like(root.get("current").get("guid"), "%" + search.trim() + "%")),
                                (cb.like(root.get("user").get("username"), "%" + search.trim() + "%")),
                                (cb.like(root.get("department").get("orgConfig").get("organization").get("name"), "%" + search.trim() + "%")),
                                (cb.like(root.get("current").get("pack").get("name"), "%" + search.trim() + "%"))));
                    }
                    if (!StringUtils.isEmpty(status + "")) {
                        lstPredicates.add(cb.equal(root.get("current").get("status"), status));
                    }

                    if (!StringUtils.isEmpty(free + "")) {
                        lstPredicates.add(cb.equal(root.get("department").get("orgConfig").get("organization").get("free"), free));
                    }

                    // The date filter applies only when both createdAt and updatedAt are given as
                    // yyyy-MM-dd. It runs from the start of the first day to the end of the
                    // second, so two equal days select that whole day. A parse error prints the
                    // stack trace and drops only this filter.
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {
                        try {
                            lstPredicates.add(cb.between(root.get("createdAt"), TimeUtil.startOfDay(d.parse(createdAt)), TimeUtil.endOfDay(d.parse(updatedAt))));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };

            // The page is fetched first, and then each row is enriched one by one. For every
            // service this costs one ReferDuration query plus calls to the domain's K8sFactory and
            // to the scheduler.
            Page<Service> resourceList = this.serviceRepository.findAll(spec, pageable);
            Long total = resourceList.getTotalElements();
            for (Service service : resourceList.getContent()) {
                ServiceDeployRecord current = service.getCurrent();
                ListServiceResponse dto = new ListServiceResponse();
                dto.setId(service.getId());
                dto.setName(service.getName());
                dto.setGuid(current.getGuid());
                dto.setPackageName(current.getPack().getName());
                // Price is the current package's cost times the instance count, formatted to four
                // decimals and followed by the cost unit message. For example, cost 0.25 with 3
                // instances gives 0.7500.
                dto.setPrice(new DecimalFormat("0.0000").format(current.getPack().getCost().doubleValue() * current.getInstance()) + messageUtil.getMessage("msg.pricepackage.cost"));
                dto.setOrgGuid(service.getDepartment().getOrgConfig().getOrganization().getGuid());
                dto.setOrgName(service.getDepartment().getOrgConfig().getOrganization().getName());
                dto.setErrorMessage(current.getErrorMessage());
                // The package summary is built as a GPU part, then a CPU part, then a memory part,
                // separated by commas. A package with charge item X, 2 GPUs, 8 CPUs and 32 memory
                // renders as GPU:X*2 plus the block unit, the CPU label with :8 plus the core
                // unit, then the memory label with :32GB. The GPU part needs gpuNum above 0.
                String config = "";
                if (!StringUtils.isEmpty(current.getPack().getGpu() + "") && current.getPack().getGpuNum() != null && current.getPack().getGpuNum() > 0) {
                    config += ("GPU:" + current.getPack().getGpu().getChargeItem() + "*" + current.getPack().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",");
                }
                if (current.getPack().getCpuNum() != null || current.getPack().getCpuNum() > 0) {
                    config += (messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + current.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",");
                }
                if (current.getPack().getMemoryNum() != null || current.getPack().getMemoryNum() > 0) {
                    config += (messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + current.getPack().getMemoryNum() + "GB");
                }
                dto.setPackageValue(config);
                dto.setPackSlice(current.getPack().getSlice());

                // The free flag is read from the owning user's organization. A value of 1 gives
                // the free label and 0 gives the paid label; null or any other value leaves
                // freeZh_cn unset.
                dto.setFree(service.getUser().getOrganization().getFree());
                if (null != service.getUser().getOrganization().getFree() && 1 == service.getUser().getOrganization().getFree()) {
                    dto.setFreeZh_cn(messageUtil.getMessage("msg.org.free"));
                } else if (null != service.getUser().getOrganization().getFree() && 0 == service.getUser().getOrganization().getFree()) {
                    dto.setFreeZh_cn(messageUtil.getMessage("msg.org.not.free"));
                }
                // Status codes map to message keys as listed in the status parameter: -9
                // insufficient resources, -5 deploy failed, -4 expansion failed, -3 publish
                // failed, -2 stopped, -1 audit rejected, 0 under audit, 1 deploying, 2 running, 3
                // publishing, 4 expansion awaiting audit, 5 scaling. A null status shows --, and a
                // code outside this set leaves the label unset.
                dto.setStatus(current.getStatus());
                if (current.getStatus() == null) {
                    dto.setStatusZh_cn("--");
                } else if (-5 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.deploy.fail"));
                } else if (-4 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.capacity.expansion.fail"));
                } else if (-3 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.fabu.fail"));
                } else if (-2 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.stop"));
                } else if (-1 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.audit.not.pass"));
                } else if (0 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.auditing"));
                } else if (1 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.deploying"));
                } else if (2 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.running"));
                } else if (3 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.fabu"));
                } else if (4 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.expansion.audit"));
                } else if (5 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.expansion.auditing"));
                } else if (-9 == current.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.system.resource.error"));
                }
                dto.setInstance(current.getInstance());
                dto.setCreated(current.getCreatedAt());
                dto.setCreator(service.getUser().getName());
                dto.setUsername(service.getUser().getUsername());
                if (Integer.valueOf(2).equals(current.getStatus()) && current.getStartedAt() != null) {
                    long second = (System.currentTimeMillis() - current.getStartedAt().getTime()) / 1000;
                    dto.setDuration(TimeUtil.duration(second));
                }

                List<String> hosts = new ArrayList<>();
                dto.setAddress(hosts);

                // 调用比例（成功数/总数）
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(service.getDomain().getId());
                // Formatted as successes/total from the counts that the domain's K8sFactory
                // reports for the record guid, for example 8/10.
                dto.setCallState(k8sFactory.requestSuccess(current.getGuid())
                        + "/" + k8sFactory.requestTotal(current.getGuid()));

                // 累计使用时长
                long second = 0L;
                // Sums every usage period of refer type 2 for this service, counting a period with
                // no end up to now. One closed two-hour period plus one period started 30 minutes
                // ago gives 9000000 ms. That total is divided by 1000 to 9000 s before
                // TimeUtil.duration formats it.
                List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferType(service.getId(), 2);
                if (!CollectionUtils.isEmpty(durations)) {
                    for (ReferDuration duration : durations) {
                        second += Optional.ofNullable(duration.getEnd()).orElse(new Date()).getTime() - duration.getStart().getTime();
                    }
                }
                dto.setDuration(TimeUtil.duration(second / 1000));

                // 剩余时间
                try {
                    // Remaining time applies only to records that have a duration, and their
                    // trigger is looked up by the record's inference name. Minutes are truncated:
                    // a fire time 150 s ahead gives 2 and the stop-after text, 30 s ahead gives 0
                    // and the stop-in-1 text, and a past fire time gives a negative value and no
                    // text. Scheduler errors are logged, so one broken trigger does not fail the
                    // whole list.
                    if (current.getDuration() != null) {
                        TriggerKey triggerKey = TriggerKey.triggerKey(current.getInference());
                        if (scheduler.checkExists(triggerKey)) {
                            Date fireTime = scheduler.getTrigger(triggerKey).getNextFireTime();
                            if (fireTime != null) {
                                long min = (fireTime.getTime() - Instant.now().getMillis()) / 60000;
                                if (min > 0) {
                                    dto.setRestTime(messageUtil.getMessage("msg.stop.after", new String[]{String.valueOf(min)}));
                                } else if (min == 0) {
                                    dto.setRestTime(messageUtil.getMessage("msg.stop.in", new String[]{"1"}));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getLocalizedMessage(), e);
                }
                res.getList().add(dto);
            }

            // countGroupByStatus takes only the domain id, so these counts ignore the search,
            // status, free and date filters and the paging.
            JSONObject jsonObject = new JSONObject();
            //统计不同状态的数量，用于前端筛选
            List<Object[]> objects = this.serviceRepository.countGroupByStatus(domain.getId());
            // Rows come back as [status, count] pairs, and statuses are compared as strings. -9
            // lies outside the -5..5 loop, so it is looked up on its own. Every missing status
            // gets 0, so the JSON always carries 12 keys: -9 and -5 through 5.
            Object[] o9 = objects.stream().filter(object -> String.valueOf(object[0]).equals("-9")).findAny().orElse(null);
            jsonObject.put("-9", o9 == null ? 0 : o9[1]);
            for (int i = -5; i <= 5; i++) {
                String finalI = i + "";
                Object[] obj = objects.stream().filter(object -> String.valueOf(object[0]).equals(finalI)).findAny().orElse(null);
                if (obj != null) {
                    jsonObject.put(finalI, obj[1]);
                } else {
                    jsonObject.put(finalI, 0);
                }
            }
            res.setJsonObject(jsonObject);
            res.setPage(currentPage);
            // size holds the total page count reported by Spring's Page; for example, 21 rows at
            // pagesize 10 give 3.
            res.setSize((long) resourceList.getTotalPages());
            res.setTotal(total);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.modelservice.getlist.error"));
            return res;
        }
    }


    /**
     * Builds the detail view of one service: owner and organization, status and cost, NodePort
     * addresses, per-pod runtime data, engine nodes, call counts, cumulative and remaining time,
     * the ingress predict URL and host, and the GPU id map from Prometheus. Several lookups have
     * their own try blocks. A missing team, service port or metric therefore leaves those fields
     * empty instead of failing the request.
     */
    @RequiresPermissions(value = {"user:selectservice"})
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前模型服务信息", notes = "v3.5新增返回推理脚本code")
    public ResultListResponse<GetServiceResponse> getService(@PathVariable("id") final Long id, HttpServletRequest request) {

        ResultListResponse<GetServiceResponse> res = new ResultListResponse<>();
        res.setCode(1);
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.modelservice.id.error"));
                return res;
            }

            Service service = serviceRepository.findOne(id);
            if (service == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.modelservice.notexist"));
                return res;
            }

            // The K8sFactory is chosen by the domain reached through the current record's service.
            ServiceDeployRecord current = service.getCurrent();
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(current.getService().getDomain().getId());
            GetServiceResponse dto = new GetServiceResponse();
            // Department fields are optional; any error here leaves team, teamGuid and teamId
            // unset.
            try {
                dto.setTeam(service.getDepartment().getName());
                dto.setTeamGuid(service.getDepartment().getGuid());
                dto.setTeamId(service.getDepartment().getId());
            } catch (Exception e) {
            }
            dto.setOrgId(service.getUser().getOrganization().getId());
            dto.setOrgName(service.getUser().getOrganization().getName());
            dto.setUserName(service.getUser().getName() + "--" + service.getUser().getUsername());
            dto.setServiceId(service.getId());
            dto.setServiceName(service.getName());
            dto.setUserGuid(service.getUser().getGuid());
            dto.setUserId(service.getUser().getId());
            dto.setServiceGuid(current.getGuid());

            dto.setOrgGuid(service.getUser().getOrganization().getGuid());
            dto.setStatus(current.getStatus());
            dto.setInstance(current.getInstance());
            // The model is shown as name:version, taken from the current record's model version.
            dto.setModel(current.getModelVersion().getName() + ":" + current.getModelVersion().getVersion());
            dto.setImage(current.getImage());
            // The log container name is fixed to kserve-container, the same container used by the
            // log, download and metric endpoints below.
            dto.setLogContainer("kserve-container");
            if (Integer.valueOf(2).equals(current.getStatus()) && current.getStartedAt() != null) {
                long second = (System.currentTimeMillis() - current.getStartedAt().getTime()) / 1000;
                dto.setDuration(TimeUtil.duration(second));
            }

            if (current.getStatus() == null) {
                dto.setStatusZh_cn("--");
            } else if (-5 == current.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.deploy.fail"));
            } else if (-4 == current.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.capacity.expansion.fail"));
            } else if (-3 == current.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.fabu.fail"));
            } else if (-2 == current.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.stop"));
            } else if (-1 == current.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.audit.not.pass"));
            } else if (0 == current.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.auditing"));
            } else if (1 == current.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.deploying"));
            } else if (2 == current.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.running"));
            } else if (3 == current.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.fabu"));
            } else if (4 == current.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.expansion.audit"));
            } else if (5 == current.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.expansion.auditing"));
            } else if (-9 == current.getStatus()) {
                dto.setStatusZh_cn(messageUtil.getMessage("msg.system.resource.error"));
            }

            dto.setFree(service.getUser().getOrganization().getFree());
            if (null != service.getUser().getOrganization().getFree() && 1 == service.getUser().getOrganization().getFree()) {
                dto.setFreeZh_cn(messageUtil.getMessage("msg.org.free"));
            } else if (null != service.getUser().getOrganization().getFree() && 0 == service.getUser().getOrganization().getFree()) {
                dto.setFreeZh_cn(messageUtil.getMessage("msg.org.not.free"));
                // Cost is filled only for organizations whose free flag is 0, as package cost
                // times instance count.
                dto.setCost(current.getPack().getCost() * current.getInstance());
            }
            dto.setCreated(service.getCreatedAt());
            List<String> hosts = new ArrayList<>();
            try {
                V1Service svc = k8sFactory.coreV1Api.readNamespacedService(SERVICE_NAME, current.getGuid(), null);
                String master = "";
                for (DomainConfigValue val : service.getDomain().getDomainConfigValues()) {
                    if ("ai.service.address".equals(val.getKey().getName())) {
                        master = val.getValue();
                    }
                }
                List<V1ServicePort> ports = svc.getSpec().getPorts();
                for (V1ServicePort port : ports) {
                    hosts.add("http://" + master + ":" + port.getNodePort());
                }
            } catch (Exception e) {

            }
            dto.setAddress(hosts);
            dto.setPackageName(current.getPack().getName());
            String config = "";
            if (!StringUtils.isEmpty(current.getPack().getGpu() + "") && current.getPack().getGpuNum() != null && current.getPack().getGpuNum() > 0) {
                config += ("GPU:" + current.getPack().getGpu().getChargeItem() + "*" + current.getPack().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",");
            }
            if (current.getPack().getCpuNum() != null || current.getPack().getCpuNum() > 0) {
                config += (messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + current.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",");
            }
            if (current.getPack().getMemoryNum() != null || current.getPack().getMemoryNum() > 0) {
                config += (messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + current.getPack().getMemoryNum() + "GB");
            }
            dto.setPackageValue(config);
            dto.setPackSlice(current.getPack().getSlice());


            // map collects the distinct acc_id labels of the
            // container_accelerator_memory_total_bytes series in this namespace. The id is used as
            // both key and value, so an id reported by several series is kept once.
            Map<String, String> map = new HashMap<>();
            Map<String, String> tmp_map = new HashMap<>();
            try {
                // 显卡使用情况
                String parm = "container_accelerator_memory_total_bytes{namespace='" + current.getGuid() + "'}";
                //请求prometheus数据
                JSONArray gpus = k8sFactory.parsePromResult("/api/v1/query?query=" + parm);
                Iterator<Object> gpu_it = gpus.iterator();
                while (gpu_it.hasNext()) {
                    JSONObject obj = (JSONObject) gpu_it.next();
                    //所有设备类型
                    String tmp_s = obj.getJSONObject("metric").getString("acc_id");
                    map.put(tmp_s, tmp_s);
                }
            } catch (Exception e) {
            }
            // Each acc_id is split on '-' and stored under its first segment plus a running index,
            // mapped to its last segment. For example, an id a-b-c visited first becomes a1 mapped
            // to c. HashMap iteration order decides which id receives which index.
            int index = 1;
            for (String key : map.keySet()) {
                String[] split = key.split("-");
                tmp_map.put(split[0] + index, split[split.length - 1]);
                index++;
            }

            // Builds one entry per pod in the record's namespace. An ApiException from this block
            // is only logged and leaves instances, engines and input type unset, while other
            // errors reach the outer catch.
            try {
                List<V1Pod> pods = k8sFactory.coreV1Api.listNamespacedPod(current.getGuid(), null, null, null, null, null, null, null, null, null, null).getItems();
                Iterator<V1Pod> iterator = pods.iterator();
                List<Map<String, Object>> podModels = new ArrayList<>(pods.size());
                while (iterator.hasNext()) {
                    V1Pod pod = iterator.next();
                    Map<String, Object> model = new HashMap<>();
                    model.put("name", pod.getMetadata().getName());
                    // The container name, restart count and usage figures all come from the first
                    // container of the pod.
                    model.put("container", pod.getSpec().getContainers().get(0).getName());
                    model.put("duration", StringUtils.praseFromLong2DHMSString((DateTime.now().getMillis()
                            - pod.getMetadata().getCreationTimestamp().toInstant().toEpochMilli()) / 1000));
                    if (null != pod.getStatus().getContainerStatuses()) {
                        model.put("restarts", pod.getStatus().getContainerStatuses().get(0).getRestartCount());
                    }
                    // Pod metrics are parsed for the first container's usage. CPU arrives in
                    // nanocores, so 250000000n shows as 0.25 cores after dividing by 10^9.
                    JSONObject object = JSONObject.parseObject(k8sFactory.podMetrics(pod.getMetadata().getName(), current.getGuid()));
                    JSONArray array = object.getJSONArray("containers");
                    if (null != array && !array.isEmpty()) {
                        object = array.getJSONObject(0).getJSONObject("usage");
                        if (null != object) {
                            String mem = object.getString("memory");
                            // Memory is converted to GB from a Ki, Mi or Gi suffix. For example,
                            // 2048Mi gives 2048/1024 = 2.00, and 1048576Ki gives
                            // 1048576/(1024*1024) = 1.00.
                            mem = String.format("%.2f", mem.contains("Ki") ? Double.valueOf(mem.replace("Ki", "")) / (1024 * 1024) : (mem.contains("Mi") ? Double.valueOf(mem.replace("Mi", "")) / 1024 : Double.valueOf(mem.replace("Gi", ""))));
                            // The resource text pairs usage with the package limits: GPU count
                            // over itself when gpuNum is set, CPU usage over cpuNum cores, and
                            // memory over memoryNum G.
                            model.put("resource", (current.getPack().getGpuNum() == null ? "" : "GPU:" + current.getPack().getGpuNum().intValue() + "/" + current.getPack().getGpuNum().intValue() + "、") + "CPU:"
                                    + String.format("%.2f", Double.valueOf(object.getString("cpu").replace("n", "")) / (1000 * 1000 * 1000)) + "/" + current.getPack().getCpuNum().intValue() + "核、内存:" + mem + "/" + current.getPack().getMemoryNum().intValue() + "G");
                            model.put("gpuinfo", tmp_map);
                        }
                    }
                    // state reads 1/1 when the pod phase is Running and 0/1 for any other phase.
                    model.put("state", "Running".equals(pod.getStatus().getPhase())?"1/1":"0/1");

                    model.put("status", pod.getStatus().getPhase());
                    model.put("intranetIp", pod.getStatus().getHostIP());
                    // The pod's host IP is matched to a K8sEngine by intranet IP to show that
                    // engine's external IP, or -- when no engine is registered for the node.
                    K8sEngine eng = k8sEngineRepository.findTopByIntranetIp(pod.getStatus().getHostIP());
                    if (eng != null) {
                        model.put("ip", eng.getIp());
                    } else {
                        model.put("ip", "--");
                    }
                    podModels.add(model);
                }

                // The engine list gets one entry per pod whose node is a known engine, so two pods
                // on the same node add that engine twice. The ip text shows only the intranet IP
                // when no external IP is stored, and otherwise external/intranet, each tagged with
                // its message label.
                List<Map<String, String>> engList = new ArrayList<>();
                for (V1Pod pod : pods) {
                    K8sEngine eng = k8sEngineRepository.findTopByIntranetIp(pod.getStatus().getHostIP());
                    if (eng != null) {
                        Map<String, String> e = new HashMap<>();
                        e.put("engineId", eng.getGuid());
                        e.put("engineName", eng.getNode());
                        if (StringUtils.isEmpty(eng.getIp())) {
                            e.put("ip", eng.getIntranetIp() + "(" + messageUtil.getMessage("msg.engine.ip.type.internal") + ")");
                        } else {
                            e.put("ip", eng.getIp() + "(" + messageUtil.getMessage("msg.engine.ip.type.external") + ")" + "/" + eng.getIntranetIp() + "(" + messageUtil.getMessage("msg.engine.ip.type.internal") + ")");
                        }
                        engList.add(e);
                    }
                    dto.setEngineList(engList);
                }
                dto.setInstances(podModels);
                dto.setInputType(current.getInputType());
                // Input type 0 takes the image-data label and 1 takes the text-data label; other
                // values leave inputTypeValue unset.
                if (current.getInputType() != null && current.getInputType() == 0) {
                    dto.setInputTypeValue(messageUtil.getMessage("msg.dataset.file.img"));
                } else if (current.getInputType() != null && current.getInputType() == 1) {
                    dto.setInputTypeValue(messageUtil.getMessage("msg.dataset.file.txt"));
                }
            } catch (ApiException e) {
                logger.error(e.getResponseBody());
            }

            dto.setCallState(k8sFactory.requestSuccess(current.getGuid())
                    + "/" + k8sFactory.requestTotal(current.getGuid()));
            // 累计使用时长
            long second = 0L;
            List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferType(service.getId(), 2);
            if (!CollectionUtils.isEmpty(durations)) {
                for (ReferDuration duration : durations) {
                    second += Optional.ofNullable(duration.getEnd()).orElse(new Date()).getTime() - duration.getStart().getTime();
                }
            }
            dto.setDuration(TimeUtil.duration(second / 1000));
            // 剩余时间
            try {
                if (current.getDuration() != null) {
                    TriggerKey triggerKey = TriggerKey.triggerKey(current.getInference());
                    if (scheduler.checkExists(triggerKey)) {
                        Date fireTime = scheduler.getTrigger(triggerKey).getNextFireTime();
                        if (fireTime != null) {
                            long min = (fireTime.getTime() - Instant.now().getMillis()) / 60000;
                            if (min > 0) {
                                dto.setRestTime(messageUtil.getMessage("msg.stop.after", new String[]{String.valueOf(min)}));
                            } else if (min == 0) {
                                dto.setRestTime(messageUtil.getMessage("msg.stop.in", new String[]{"1"}));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
            }
            // 获取访问token
            dto.setToken(current.getToken());
            // The predict URL uses the NodePort of the port named http2 on istio-ingressgateway in
            // istio-system. This read has no try of its own, so a missing gateway fails the whole
            // request with code 1. If no port is named http2, the URL stays unset.
            V1Service ingressSvc = k8sFactory.coreV1Api.readNamespacedService("istio-ingressgateway", "istio-system", null);
            List<V1ServicePort> ports = ingressSvc.getSpec().getPorts();
            Optional<V1ServicePort> port = ports.stream().filter(p -> "http2".equals(p.getName())).findFirst();
            // The URL has the form k8s/<nodePort>/v1/models/<inference>:predict?service_addr=<k8s
            // address of the domain>.
            port.ifPresent(p -> dto.setUrl("k8s" + "/" + p.getNodePort() + "/v1/models/" + current.getInference() + ":predict?"
                    + "service_addr=" + FactoryCollection.k8sAddr(current.getService().getDomain().getId())));

            // The host name is built as <inference>.<guid> followed by a fixed suffix.
            dto.setHost(current.getInference() + "." + current.getGuid() + ".example.com");

            // gpuMaps receives the same index map that each pod entry carries as gpuinfo.
            dto.setGpuMaps(tmp_map);
            dto.setRemark(current.getRemark());
            dto.setCode(current.getCode());

            res.getList().add(dto);

            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.modelservice.get.error"));
            return res;
        }
    }

    /**
     * Pages the expansion records of one service, newest createdAt first. Each record's old and
     * new package is rendered as a summary string in the same format as listService.
     */
    @RequiresPermissions(value = {"user:selectservice"})
    @RequestMapping(value = BASE_PATH + "/expansion", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前AI模型服务扩容记录", notes = "")
    @io.swagger.annotations.ApiImplicitParams(value = {
            @ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer"),
    })
    public ResultListResponse<ListServiceExpansionResponse> listResourceExpansion(@RequestParam(required = true) final Long id,
                                                                                  @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                                                  @RequestParam(required = false, defaultValue = "10") Integer pagesize,
                                                                                  HttpServletRequest request) {

        ResultListResponse<ListServiceExpansionResponse> res = new ResultListResponse<>();
        res.setCode(1);
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }

            Service service = serviceRepository.findOne(id);
            if (service == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.modelservice.notexist"));
                return res;
            }

            // Same page handling as listService: a currentPage below 1 becomes 1, and Spring
            // Data's page index is currentPage - 1.
            Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
            if (currentPage < 1) currentPage = 1;
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
            // Matches expansion records whose service id equals the requested id, with no other
            // condition.
            Specification<ServiceExpansion> spec = new Specification<ServiceExpansion>() {
                public Predicate toPredicate(Root<ServiceExpansion> root, CriteriaQuery<?> query, CriteriaBuilder cb) {

                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    lstPredicates.add(cb.equal(root.get("service").get("id"), id));

                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            Page<ServiceExpansion> list = this.serviceExpansionRepository.findAll(spec, pageable);
            Long total = list.getTotalElements();
            for (ServiceExpansion resourceExpansion : list.getContent()) {
                ListServiceExpansionResponse dto = new ListServiceExpansionResponse();
                dto.setPackageOldName(resourceExpansion.getPackOld().getName());
                String configOld = "";
                if (!StringUtils.isEmpty(resourceExpansion.getPackOld().getGpu() + "") && resourceExpansion.getPackOld().getGpuNum() != null && resourceExpansion.getPackOld().getGpuNum() > 0) {
                    configOld += ("GPU:" + resourceExpansion.getPackOld().getGpu().getChargeItem() + "*" + resourceExpansion.getPackOld().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",");
                }
                if (resourceExpansion.getPackOld().getCpuNum() != null || resourceExpansion.getPackOld().getCpuNum() > 0) {
                    configOld += (messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + resourceExpansion.getPackOld().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",");
                }
                if (resourceExpansion.getPackOld().getMemoryNum() != null || resourceExpansion.getPackOld().getMemoryNum() > 0) {
                    configOld += (messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + resourceExpansion.getPackOld().getMemoryNum() + "GB");
                }
                dto.setPackageOldValue(configOld);

                dto.setPackageNewName(resourceExpansion.getPackNew().getName());
                String configNew = "";
                if (!StringUtils.isEmpty(resourceExpansion.getPackNew().getGpu() + "") && resourceExpansion.getPackNew().getGpuNum() != null && resourceExpansion.getPackNew().getGpuNum() > 0) {
                    configNew += ("GPU:" + resourceExpansion.getPackNew().getGpu().getChargeItem() + "*" + resourceExpansion.getPackNew().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",");
                }
                if (resourceExpansion.getPackNew().getCpuNum() != null || resourceExpansion.getPackNew().getCpuNum() > 0) {
                    configNew += (messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + resourceExpansion.getPackNew().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",");
                }
                if (resourceExpansion.getPackNew().getMemoryNum() != null || resourceExpansion.getPackNew().getMemoryNum() > 0) {
                    configNew += (messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + resourceExpansion.getPackNew().getMemoryNum() + "GB");
                }
                dto.setPackageNewValue(configNew);

                // The shown time is updatedAt when it is set, and createdAt otherwise.
                if (null == resourceExpansion.getUpdatedAt()) {
                    dto.setCreatedAt(resourceExpansion.getCreatedAt());
                } else {
                    dto.setCreatedAt(resourceExpansion.getUpdatedAt());
                }
                dto.setRemark(resourceExpansion.getRemark());
                dto.setStatus(resourceExpansion.getStatus());
                // Expansion status maps to message keys: -2 failed, -1 audit rejected, 0 pending,
                // 1 succeeded. Null or any other value leaves the label unset.
                if (null != resourceExpansion.getStatus() && -2 == resourceExpansion.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.fail"));
                } else if (null != resourceExpansion.getStatus() && -1 == resourceExpansion.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.audit.not.pass"));
                } else if (null != resourceExpansion.getStatus() && 0 == resourceExpansion.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.pending"));
                } else if (null != resourceExpansion.getStatus() && 1 == resourceExpansion.getStatus()) {
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.success"));
                }
                dto.setInatanceNew(resourceExpansion.getInstanceNew());
                dto.setInatanceOld(resourceExpansion.getInstanceOld());

                res.getList().add(dto);
            }
            res.setPage(currentPage);
            // The page count is the total rounded up: 25 records at pagesize 10 give 2 + 1 = 3,
            // and 20 records give 2 + 0 = 2.
            res.setSize((total / pagesize) + (total % pagesize > 0 ? 1 : 0));
            res.setTotal(total);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.modelservice.expansion.get.error"));
            return res;
        }
    }

    /**
     * Restarts a service in order: department time quota, resource limits, organization balance,
     * then the current record is set to status 1 and its predictor deployment is scaled back to
     * the stored instance count. A refused check returns code 3 without touching the record. An
     * unexpected failure rethrows, so the transaction rolls back.
     */
    @RequiresPermissions(value = {"user:startservice"})
    @RequestMapping(value = BASE_PATH + "/start/{id}", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "启动服务", notes = "")
    @io.swagger.annotations.ApiImplicitParams(value = {
            @ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long"),
    })
    public ResultResponse startService(@PathVariable("id") final Long id, HttpServletRequest request) throws Exception {

        ResultResponse res = new ResultResponse();
        res.setCode(1);
        // menu, content, param, result and the before/after details are request attributes that
        // describe this operation for the operation log; param is written as name##guid.
        request.setAttribute("menu", "user:startservice");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }

            Service service = serviceRepository.findOne(id);
            if (null == service) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.modelservice.notexist"));
                return res;
            }
            final ServiceDeployRecord svcdep = service.getCurrent();
            request.setAttribute("content", "msg.operationloginterceptor.2.0.service.start");
            request.setAttribute("param", service.getName() + "##" + svcdep.getGuid());
            // The before snapshot is the service as a map with its status label forced to stop,
            // and with the braces stripped from the map text.
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(service);
            mapOld.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.stop]]");
            request.setAttribute("content_details_before", mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));

            // 判断员工时长是否充足
            DepUsers depUser = depUsersRepository.findTopByUserAndDepartment(service.getUser(), service.getDepartment());
            // The time quota applies only to department members of type 3. It checks each quota of
            // the service's domain whose modelTime is set and not -1. Usage of refer type 2 since
            // the quota's timeStart, in epoch seconds, is compared with modelTime hours. A
            // modelTime of 10 allows 36000 s, so a sum of 36000 or more refuses the start, and a
            // null sum counts as 0.
            if (depUser != null && depUser.getType() == 3) {
                for (DepQuotas quota : service.getDepartment().getDepQuotas()) {
                    if (quota.getDomain().getId().longValue() == service.getDomain().getId().longValue() && null != quota.getModelTime() && quota.getModelTime() != -1) {
                        Long rUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(2, service.getUser().getId(),
                                service.getDepartment().getId(), service.getDomain().getId(), quota.getTimeStart().getTime() / 1000);
                        if (rUserDuration == null) rUserDuration = 0L;
                        if (null != rUserDuration && rUserDuration >= quota.getModelTime() * 60 * 60) {
                            res.setCode(3);
                            res.setMessage(messageUtil.getMessage("msg.org.dep.duration.out"));
                            return res;
                        }
                    }
                }
            }

            // Describes the requested capacity for judgeResource: domain, organization,
            // department, user, name, and the package and replica count of the current record,
            // with operate start and priority 0.
            ResourceIdentityDto identityDto = ResourceIdentityDto.builder()
                    .domain(service.getDomain())
                    .organization(service.getDepartment().getOrgConfig().getOrganization())
                    .department(service.getDepartment())
                    .operate("start")
                    .user(service.getUser())
                    .name(service.getName())
                    .pack(svcdep.getPack())
                    .replica(svcdep.getInstance())
                    .priority(0)
                    .build();

            // judgeResource signals a limit breach with MessageJsonException. Its args are joined
            // into one text, resolving those that start with msg as message keys and copying the
            // others as they are. The result is placed into the range-illegal message.
            try {
                commonService.judgeResource(identityDto);
            } catch (MessageJsonException e) {
                {
                    res.setCode(3);
                    StringBuilder sb = new StringBuilder(8);
                    for (String arg : e.getArgs()) {
                        if (arg.startsWith("msg")) sb.append(messageUtil.getMessage(arg));
                        else sb.append(arg);
                    }
                    res.setMessage(messageUtil.getMessage("msg.resource.range.illegal", new String[]{sb.toString()}));
                    return res;
                }

            }

            K8sFactory k8sFactory = FactoryCollection.k8sFactory(service.getDomain().getId());
            try {
                Organization org1 = service.getDepartment().getOrgConfig().getOrganization();
                // A positive package cost on an organization that is not free (free is null or not
                // 1) requires a positive result from sumBalance(org, 0). A null or non-positive
                // balance refuses the start. Errors inside this check are ignored and the start
                // goes on.
                if (svcdep.getPack().getCost() > 0 && (null == org1.getFree() || org1.getFree() != 1)) {
                    Double balance = balancesRepository.sumBalance(org1, 0);
                    if (null == balance || balance <= 0) {
                        res.setCode(3);
                        res.setMessage(messageUtil.getMessage("msg.org.balance.insufficient"));
                        return res;
                    }
                }
            } catch (Exception e) {
            }

            // Status 1 means deploying, and the last error is cleared. No save call follows; the
            // change is written through the managed entity when the transaction commits.
            svcdep.setStatus(1);
            svcdep.setErrorMessage(null);
            logger.info("start read service id=" + service.getId());
            try {
                // Scales the deployment <inference>-predictor-default in the record's namespace to
                // the stored instance count. A failure is only logged, so the request still
                // reports success.
                k8sFactory.editDeploymentReplicas(svcdep.getInference() + "-predictor-default", svcdep.getGuid(), svcdep.getInstance());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(service);
            mapNew.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.start]]");
            request.setAttribute("content_details_after", mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("result", "true");

            res.setCode(0);
            // The updater comes from the username attribute. If that attribute is missing, the
            // resulting exception is swallowed and updatedAt and updater stay as they were.
            try {
                String username = request.getAttribute("username").toString();
                service.setUpdatedAt(new Date());
                service.setUpdater((StringUtils.isEmpty(username) ? null : username));
            } catch (Exception e) {
            }
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.modelservice.start.fail"));

            // Throwing instead of returning res is what rolls the transaction back; the message
            // set on res is not sent.
            throw new Exception(messageUtil.getMessage("msg.modelservice.start.fail"));
        }
    }

    /**
     * Stops a service. It closes open type-3 materials, marks the current record stopped (-2),
     * tears down the cluster resources of every non-deleted deploy record through
     * deleteK8sInferenceService, closes open usage periods and records before/after snapshots.
     */
    @RequiresPermissions(value = {"user:stopservice"})
    @RequestMapping(value = BASE_PATH + "/stop/{id}", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "停止服务", notes = "")
    @io.swagger.annotations.ApiImplicitParams(value = {
            @ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long"),
    })
    public ResultResponse stopService(@PathVariable("id") final Long id, HttpServletRequest request) throws Exception {

        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:stopservice");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }

            Service service = serviceRepository.findOne(id);
            if (null == service) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.modelservice.notexist"));
                return res;
            }
            final ServiceDeployRecord svcdep = service.getCurrent();
            request.setAttribute("content", "msg.operationloginterceptor.2.0.service.stop");
            request.setAttribute("param", service.getName() + "##" + svcdep.getGuid());
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(service);
            Date now = new Date();
            // Open Materials rows of type 3 for this service get lastedAt set to now, which ends
            // their open period.
            List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(service.getId(), 3);
            if (null != materials) {
                for (Materials material : materials) {
                    material.setLastedAt(now);
                }
            }
            svcdep.setStatus(-2);
            logger.info("stop read service id=" + service.getId());
            try {
                // Errors from the cluster teardown are swallowed, so the stopped status and closed
                // periods are still committed.
                deleteK8sInferenceService(service);
            } catch (Exception e) {
            }
            Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(service);
            mapNew.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.stop]]");
            // The before snapshot was taken before the status change, but its status label is set
            // to start only here. Both snapshots are stored as map text without braces.
            mapOld.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.start]]");
            request.setAttribute("content_details_after", mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("content_details_before", mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("result", "true");

            res.setCode(0);

            // Usage periods that are still open are closed here. podPrePostHandler inside the
            // teardown may already have closed them with call counts, in which case none remain to
            // close.
            List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(service.getId(), 2);
            if (durations != null) {
                for (ReferDuration duration : durations) {
                    duration.setEnd(new Date());
                }
            }

            try {
                String username = request.getAttribute("username").toString();
                service.setUpdatedAt(new Date());
                service.setUpdater((StringUtils.isEmpty(username) ? null : username));
            } catch (Exception e) {
            }
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.modelservice.stop.fail"));
            throw new Exception(messageUtil.getMessage("msg.modelservice.stop.fail"));
        }
    }

    /**
     * Handles every non-deleted deploy record of the service in turn. It marks the record stopped,
     * closes bookkeeping with call counts, unschedules the record's trigger, then deletes the
     * InferenceService named by the inference in the guid namespace and the pods there. Call
     * counts are captured before the delete calls run. Per-record errors are logged and the loop
     * continues.
     */
    @Transactional
    public void deleteK8sInferenceService(Service service) throws ApiException {
        // 停止该服务下所有的service部署记录
        List<ServiceDeployRecord> deployRecords = serviceDeployRecordRepository.findByServiceAndDeleted(service, 0);
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(service.getDomain().getId());
        for (ServiceDeployRecord record : deployRecords) {
            record.setStatus(-2);
            record.setErrorMessage(null);
            try {
                podPrePostHandler(service.getId(), record.getGuid(), k8sFactory);
            } catch (ApiException e) {
                logger.info(e.getResponseBody());
            }
            stopTrigger(record.getInference());
            try {
                k8sFactory.inferenceServiceApi.delete(record.getGuid(), record.getInference(), K8sFactory.DELETE_OPTIONS);
                k8sFactory.deletePods(record.getGuid());
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
        }
    }

    /**
     * Unschedules the Quartz trigger with this name if it exists. Errors are logged and never
     * thrown, so callers go on regardless.
     */
    public void stopTrigger(String triggerName) {
        try {
            TriggerKey triggerKey = TriggerKey.triggerKey(triggerName);
            if (scheduler.checkExists(triggerKey)) {
                scheduler.unscheduleJob(triggerKey);
            }

        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Closes the bookkeeping of a service before teardown. Open Materials rows of type 3 get
     * lastedAt = now and their operation cleared, and open usage periods of refer type 2 get end =
     * now. Both use the same now, so their timestamps match.
     */
    public void podPrePostHandler(Long service, final String guid, final K8sFactory k8sFactory) throws ApiException {
        Date now = new Date();

        List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(service, 3);
        if (null != materials) {
            for (Materials material : materials) {
                material.setLastedAt(now);
                material.setOperation(null);
            }
        }

        // 关闭前统计调用成功和总数
        int call_success = k8sFactory.requestSuccess(guid);
        // Counts are read once for the guid and copied into each open period, only where that
        // period holds no value yet, so counts already stored are kept.
        int call_total = k8sFactory.requestTotal(guid);
        List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(service, 2);
        if (durations != null) {
            for (ReferDuration duration : durations) {
                duration.setEnd(now);
                if (null == duration.getRequestSuccess()) {
                    duration.setRequestSuccess(call_success);
                }
                if (null == duration.getRequestTotal()) {
                    duration.setRequestTotal(call_total);
                }
            }
        }
    }

    /**
     * Soft-deletes a service. For each deploy record it closes open materials and usage periods,
     * deletes the record's namespace in the cluster, and flags both record and service with
     * deleted = 1, which hides them from listService. A namespace deletion error reaches the outer
     * catch and rethrows, rolling back the flags already set.
     */
    @RequiresPermissions(value = {"user:deleteservice"})
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除服务", notes = "")
    @io.swagger.annotations.ApiImplicitParams(value = {
            @ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long"),
    })
    public ResultResponse deleteService(@PathVariable("id") final Long id, HttpServletRequest request) throws Exception {

        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:deleteservice");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }

            Service service = serviceRepository.findOne(id);
            if (null == service) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.modelservice.notexist"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.service.delete");
            request.setAttribute("param", service.getName() + "##" + service.getId());
            // Materials and periods are looked up by service id rather than by record. After the
            // first record nothing open remains, so later passes change only the deleted flags and
            // namespaces.
            for (ServiceDeployRecord svcdep : service.getDeployRecords()) {
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(service.getId(), 3);
                if (null != materials) {
                    for (Materials material : materials) {
                        material.setLastedAt(new Date());
                    }
                }
                FactoryCollection.k8sFactory(service.getDomain().getId()).deleteNamespace(svcdep.getGuid());
                svcdep.setDeleted(1);
                service.setDeleted(1);
                List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(service.getId(), 2);
                if (durations != null) {
                    for (ReferDuration duration : durations) {
                        duration.setEnd(new Date());
                    }
                }
            }
            // The snapshot adds the organization guid under the dep.guid label when the service
            // has a department.
            Map<String, Object> map = OperatorBaseUtil.changeValueToMap(service);
            if (service.getDepartment() != null) {
                map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", service.getDepartment().getOrgConfig().getOrganization().getGuid());
            }
            request.setAttribute("content_details_before", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("result", "true");

            res.setCode(0);
            try {
                String username = request.getAttribute("username").toString();
                service.setUpdatedAt(new Date());
                service.setUpdater((StringUtils.isEmpty(username) ? null : username));
            } catch (Exception e) {
            }
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.modelservice.delete.error"));
            throw new Exception(messageUtil.getMessage("msg.modelservice.delete.error"));
        }
    }

    /**
     * Batch form of deleteService. Unknown ids are collected as errorIds and skipped, and the rest
     * follow the same per-record steps. The operation log lists the names and ids of the deleted
     * services. A failure on any id rethrows and rolls back the whole batch.
     */
    @RequiresPermissions(value = {"user:deleteservice"})
    @RequestMapping(value = BASE_PATH, method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "批量删除服务", notes = "")
    public BatchDeleteResultResponse deleteServices(@RequestBody List<Long> ids, HttpServletRequest request) throws Exception {

        BatchDeleteResultResponse res = new BatchDeleteResultResponse();

        res.setCode(1);
        request.setAttribute("menu", "user:deleteservice");
        List<Long> error_id = new ArrayList<>();
        List<Map<String, Object>> details = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            List<String> list_guid = new ArrayList<>();
            for (Long id : ids) {
                Service service = serviceRepository.findOne(id);
                if (null == service) {
                    error_id.add(id);
                    continue;
                }
                // list_guid collects service ids as text; they form the second part of the
                // names##ids param.
                list_guid.add(service.getId() + "");
                for (ServiceDeployRecord svcdep : service.getDeployRecords()) {
                    List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(service.getId(), 3);
                    if (null != materials) {
                        for (Materials material : materials) {
                            material.setLastedAt(new Date());
                        }
                    }
                    FactoryCollection.k8sFactory(service.getDomain().getId()).deleteNamespace(svcdep.getGuid());
                    svcdep.setDeleted(1);
                    service.setDeleted(1);
                    List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(service.getId(), 2);
                    if (durations != null) {
                        for (ReferDuration duration : durations) {
                            duration.setEnd(new Date());
                        }
                    }
                }
                try {
                    String username = request.getAttribute("username").toString();
                    service.setUpdatedAt(new Date());
                    service.setUpdater((StringUtils.isEmpty(username) ? null : username));
                } catch (Exception e) {
                }
                // Each snapshot carries the department guid and name, unlike the single delete,
                // which stores the organization guid.
                Map<String, Object> map = OperatorBaseUtil.changeValueToMap(service);
                if (service.getDepartment() != null) {
                    map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", service.getDepartment().getGuid());
                    map.put("[[msg.operationloginterceptor.2.0.dep.name]]", service.getDepartment().getName());
                }
                details.add(map);
                names.add(service.getName());
            }
            // Unknown ids are removed from the request list from the end backwards, so a removal
            // does not shift the indexes still to visit. For example, ids [4, 9, 7] with 9 unknown
            // end as [4, 7].
            for (int i = ids.size() - 1; i >= 0; i--) {
                if (error_id.contains(ids.get(i))) ids.remove(i);
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.service.delete");
            request.setAttribute("param", names + "##" + list_guid);
            // The text of the details list loses its outer brackets; with no deleted service, []
            // becomes empty.
            request.setAttribute("content_details_before", details.toString().substring(1, details.toString().length() - 1));
            request.setAttribute("result", "true");

            res.setCode(0);
            res.setErrorIds(error_id);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.modelservice.delete.error"));
            throw new Exception(messageUtil.getMessage("msg.modelservice.delete.error"));
        }
    }

    /**
     * Collects live usage for each pod of the current record: CPU rate and memory from Prometheus,
     * and GPU use from the pod GPU metrics. It adds one InstantMetricModel per pod whose
     * kserve-container is ready. No pods, or a failed pod list, still answer code 0 with no list
     * set.
     */
    @RequiresPermissions(value = {"user:selectresource"})
    @RequestMapping(value = BASE_PATH + "/gpu/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前开发环境资源监控", notes = "")
    public ResultListResponse<InstantMetricModel> getResourceGpu(@PathVariable("id") final Long id, HttpServletRequest request) {

        ResultListResponse<InstantMetricModel> res = new ResultListResponse<>();
        res.setCode(1);
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }

            Service service = serviceRepository.findOne(id);
            if (null == service) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.modelservice.notexist"));
                return res;
            }

            K8sFactory k8sFactory = FactoryCollection.k8sFactory(service.getDomain().getId());
            String namespace = service.getCurrent().getGuid();
            List<V1Pod> podList = null;
            try {
                podList = k8sFactory.coreV1Api.listNamespacedPod(namespace,
                        null, null, null, null, null, null, null, null, null, null).getItems();
            } catch (Exception e) {
            }
            if (null != podList && podList.size() > 0) {
                List<InstantMetricModel> models = new ArrayList<>();
                res.setList(models);
                PricePackage pack = service.getCurrent().getPack();
                for (V1Pod pod : podList) {
                    List<V1ContainerStatus> containerStatuses = pod.getStatus().getContainerStatuses();
                    if (null != containerStatuses) {
                        for (V1ContainerStatus status : containerStatuses) {
                            // Only the kserve-container status is used, and only when it is ready.
                            // The break stops at the first match, so a pod adds at most one model.
                            if ("kserve-container".equals(status.getName()) && status.getReady()) {
                                InstantMetricModel model = new InstantMetricModel();
                                try {
                                    // CPU is the 5-minute rate of
                                    // container_cpu_usage_seconds_total for this pod's
                                    // kserve-container, measured in cores. The text shows
                                    // used/cpuNum and a percentage: 0.5 cores of a 2-core package
                                    // renders 0.50 over 2 with 25.00%.
                                    String path = new StringBuilder()
                                            .append("/api/v1/query?query=rate(container_cpu_usage_seconds_total{pod=\"")
                                            .append(pod.getMetadata().getName())
                                            .append("\",container=\"").append("kserve-container").append("\"}[5m])")
                                            .toString();
                                    String result = k8sFactory.parsePromResultReturnString(path);
                                    String resultTmp = "";
                                    try {
                                        resultTmp = String.format("%.2f", Double.valueOf(result));
                                    } catch (Exception e) {
                                        resultTmp = "0.00";
                                    }

                                    model.setCpuUsage(resultTmp + messageUtil.getMessage("msg.pricepackage.he") + "/" + pack.getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + " "
                                            + String.format("%.2f", Double.valueOf(result) / pack.getCpuNum() * 100) + "%");
                                    path = new StringBuilder()
                                            .append("/api/v1/query?query=container_memory_usage_bytes{pod=\"").append(pod.getMetadata().getName())
                                            .append("\",container=\"").append("kserve-container").append("\"}")
                                            .toString();
                                    String mem_used = k8sFactory.parsePromResultReturnString(path);
                                    path = new StringBuilder()
                                            .append("/api/v1/query?query=container_spec_memory_limit_bytes{pod=\"").append(pod.getMetadata().getName())
                                            .append("\",container=\"").append("kserve-container").append("\"}")
                                            .toString();
                                    String mem_limit = k8sFactory.parsePromResultReturnString(path);
                                    // Memory is usage over the container limit, each converted by
                                    // SizeConverter, followed by used/limit as a percentage; 512
                                    // MiB used of a 2 GiB limit gives 25.00%. A metric error
                                    // leaves the CPU and memory text unset, while GPU usage below
                                    // is still filled.
                                    model.setMemUsage(SizeConverter.BTrim.convert(Float.valueOf(mem_used)) + "/"
                                            + SizeConverter.BTrim.convert(Float.valueOf(mem_limit)) + " "
                                            + String.format("%.2f", Double.valueOf(mem_used) / Double.valueOf(mem_limit) * 100) + "%");
                                } catch (Exception e) {
                                }
                                model.setGpuUsage(k8sFactory.podGpusMetrics(namespace, pod.getMetadata().getName(), pod.getSpec().getNodeName()));
                                models.add(model);
                                break;
                            }
                        }
                    }
                }
            }
            res.setCode(0);
            return res;
        } catch (Exception e) {
            // Errors return code 1 with no message.
            return res;
        }
    }

    /**
     * Returns the current record's model, instance count, status and package. It then adds one
     * history entry per deploy record of the service, each with its model version, instances,
     * start time, status and package. GPU type is added to a package only when gpuNum is above 0,
     * read from the package's GPU charge item.
     */
    @RequiresPermissions(value = {"user:selectservice"})
    @RequestMapping(value = BASE_PATH + "/history/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前服务配置记录信息", notes = "")
    public ServiceDeployRecordHistoryResponse getServiceHistory(@PathVariable("id") final Long id, HttpServletRequest request) {

        ServiceDeployRecordHistoryResponse res = new ServiceDeployRecordHistoryResponse();
        res.setCode(1);
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.modelservice.id.error"));
                return res;
            }

            Service service = serviceRepository.findOne(id);
            if (service == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.modelservice.notexist"));
                return res;
            }
            final ServiceDeployRecord svcdep = service.getCurrent();
            ModelVersion modelVersion = svcdep.getModelVersion();
            res.setModelName(modelVersion.getName());
            res.setModelVersionId(modelVersion.getId());
            res.setModelVersion(modelVersion.getVersion());
            res.setInstance(svcdep.getInstance());
            res.setStatus(svcdep.getStatus());
            res.setModelId(modelVersion.getModel().getId());

            ServiceDeployRecordPackResponse pack = BeanMapper.map(svcdep.getPack(), ServiceDeployRecordPackResponse.class);
            if (null != pack.getGpuNum() && pack.getGpuNum() > 0)
                pack.setGpuType(svcdep.getPack().getGpu().getChargeItem());
            res.setPack(pack);
            List<ServiceDeployRecord> deployRecords = service.getDeployRecords();
            if (null != deployRecords && deployRecords.size() > 0) {
                List<ServiceDeployRecordResponse> models = new ArrayList<>();
                for (ServiceDeployRecord deployRecord : deployRecords) {
                    ServiceDeployRecordResponse model = new ServiceDeployRecordResponse();
                    model.setModelName(deployRecord.getModelVersion().getName());
                    model.setModelVersionId(deployRecord.getModelVersion().getId());
                    model.setModelVersion(deployRecord.getModelVersion().getVersion());
                    model.setInstance(deployRecord.getInstance());
                    model.setCreateAt(deployRecord.getStartedAt());
                    model.setStatus(deployRecord.getStatus());
                    ServiceDeployRecordPackResponse packageModel = BeanMapper.map(deployRecord.getPack(), ServiceDeployRecordPackResponse.class);
                    if (null != packageModel.getGpuNum() && packageModel.getGpuNum() > 0)
                        packageModel.setGpuType(deployRecord.getPack().getGpu().getChargeItem());
                    model.setPack(packageModel);
                    model.setModelId(modelVersion.getModel().getId());
                    models.add(model);
                }
                res.setHistory(models);
            }
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.modelservice.get.error"));
            return res;
        }
    }

    /**
     * Queries the Elasticsearch logs of the current record's kserve-container within an optional
     * day range, paging by scrollId and size. start and end are yyyy-MM-dd, and the range is
     * narrowed to the record's own lifetime.
     */
    @RequiresPermissions(value = {"user:selectservice"})
    @RequestMapping(value = BASE_PATH + "/log", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "服务日志", notes = "")
    @io.swagger.annotations.ApiImplicitParams(value = {
            @ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "keyword", value = "关键字", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "scrollId", value = "游标id", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "start", value = "开始时间", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "end", value = "结束时间", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "size", value = "页码大小", required = false, dataType = "Integer"),
    })
    public LogResponse serviceLog(@RequestParam(required = true) final Long id, @RequestParam(required = false) String keyword,
                                  @RequestParam(required = false) String scrollId, @RequestParam(required = false) String start,
                                  @RequestParam(required = false) String end, @RequestParam(required = false, defaultValue = "1") Integer currentPage,
                                  @RequestParam(required = false, defaultValue = "1000") Integer size, HttpServletRequest request) {

        LogResponse res = new LogResponse();
        res.setCode(1);
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Service service = serviceRepository.findOne(id);
            if (service == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.modelservice.notexist"));
                return res;
            }
            ServiceDeployRecord svcdep = service.getCurrent();

            SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
            Date startDate = null;
            Date endDate = null;
            // Start is the later of the record's creation time and the start of the given day. A
            // record created at noon on that day starts its range at noon, and a record created
            // earlier uses midnight.
            if (!StringUtils.isEmpty(start)) {
                Date st = DateUtil.startOfDay(d.parse(start));
                startDate = Optional.ofNullable(svcdep.getCreatedAt()).orElse(st);
                startDate = startDate.after(st) ? startDate : st;
            }
            // End is the end of the given day unless the record stopped before then, in which case
            // it is the stop time minus one hour; a stop at 15:00 that day gives 14:00. Without
            // stopAt, the end of the day is used.
            if (!StringUtils.isEmpty(end)) {
                Date endOfDay = DateUtil.endOfDay(d.parse(end));
                endDate = Optional.ofNullable(svcdep.getStopAt()).orElse(endOfDay);
                endDate = endDate.before(endOfDay) ? new Date(endDate.getTime() - 60 * 60 * 1000) : endOfDay;
            }
            // A query failure is swallowed, so the empty initial response goes back with code 0.
            try {
                res = ElasticsearchUtils.query(service.getDomain().getId(), svcdep.getGuid(), "kserve-container", null, startDate, endDate, scrollId, size);
            } catch (Exception e) {

            }
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.modelservice.log.error"));
            return res;
        }
    }

    /**
     * Streams the same kserve-container logs to the HTTP response as a download named after the
     * service, with the same day-range narrowing as serviceLog. There is no catch here, so a bad
     * date or a failure in downloadLog propagates out of the handler and rolls back the
     * transaction.
     */
    @RequiresPermissions(value = {"user:selectservice"})
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ResponseBody
    @RequestMapping(value = BASE_PATH + "/download/logs", method = RequestMethod.GET)
    @ApiOperation(value = "任务日志下载", notes = "")
    @io.swagger.annotations.ApiImplicitParams(value = {
            @ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "keyword", value = "关键字", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "start", value = "开始时间", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "end", value = "结束时间", required = true, dataType = "Long"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "size", value = "页码大小", required = false, dataType = "Integer"),
    })
    public ResultResponse downloadJobLog(@RequestParam(required = true) final Long id, @RequestParam(required = false) String keyword,
                                         @RequestParam(required = false) String start, @RequestParam(required = false) String end, @RequestParam(required = false, defaultValue = "1") Integer currentPage, @RequestParam(required = false, defaultValue = "1000") Integer size, HttpServletRequest request, HttpServletResponse response) throws Exception {
        LogResponseResponse res = new LogResponseResponse();

        if (StringUtils.isEmpty(id + "")) {
            res.setCode(3);
            res.setMessage(messageUtil.getMessage("msg.resource.id.error"));

            return res;
        }
        Service service = serviceRepository.findOne(id);
        if (service == null) {
            res.setCode(3);
            res.setMessage(messageUtil.getMessage("msg.modelservice.notexist"));
            return res;
        }
        ServiceDeployRecord svcdep = service.getCurrent();
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate = null;
        Date endDate = null;
        if (!StringUtils.isEmpty(start)) {
            Date st = DateUtil.startOfDay(d.parse(start));
            startDate = Optional.ofNullable(svcdep.getCreatedAt()).orElse(st);
            startDate = startDate.after(st) ? startDate : st;
        }
        if (!StringUtils.isEmpty(end)) {
            Date endOfDay = DateUtil.endOfDay(d.parse(end));
            endDate = Optional.ofNullable(svcdep.getStopAt()).orElse(endOfDay);
            endDate = endDate.before(endOfDay) ? new Date(endDate.getTime() - 60 * 60 * 1000) : endOfDay;
        }

        ElasticsearchUtils.downloadLog(request, response, svcdep.getGuid(),
                "kserve-container", service.getName(), startDate, endDate);
        request.setAttribute("result", "true");
        res.setCode(0);

        return res;
    }

    /**
     * Returns a URL for a browser console into one pod of the service. The pod must be Running. A
     * console deployment and a NodePort service for the pod's node are created in the web-console
     * namespace on first use. The URL points at the domain's ai.service.address host and the
     * service's node port, with cid set to the container id.
     */
    @RequiresPermissions(value = {"user:selectservice"})
    @ApiOperation("获取webConsole url")
    @Transactional
    @RequestMapping(value = BASE_PATH + "/{service}/console/{instance}", method = RequestMethod.GET)
    public WebConsoleResponse initWebConsole(@ApiParam("服务ID") @PathVariable("service") Long id,
                                             @ApiParam("实例名称") @PathVariable("instance") String instance, HttpServletRequest request) {
        RequestContext context = new RequestContext(request);
        WebConsoleResponse res = new WebConsoleResponse();
        res.setCode(1);
        try {
            Service owner = serviceRepository.findOne(id);
            ServiceDeployRecord svcdep = null == owner ? null : owner.getCurrent();
            // Code 3 is returned when the service is missing, has no current record, or its
            // current record is flagged deleted.
            if (null == svcdep || 1 == svcdep.getDeleted()) {
                res.setCode(3);
                res.setMessage(context.getMessage("msg.modelservice.notexist"));
                return res;
            }
            Service service = svcdep.getService();
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(service.getDomain().getId());
            V1Pod pod = k8sFactory.coreV1Api.readNamespacedPod(instance, svcdep.getGuid(), null);
            if (!"Running".equals(pod.getStatus().getPhase())) {
                res.setCode(3);
                res.setMessage(context.getMessage("msg.modelservice.instance.not.ready"));
                return res;
            }
            res.setContainer(pod.getStatus().getContainerStatuses().get(0).getContainerID().substring(9));
            // The deployment and service are named console-<node> with dots turned into dashes, so
            // node node.a.b uses console-node-a-b. One console serves every pod on that node.
            String node = pod.getSpec().getNodeName().replace(".", "-");
            String deploy = "console-" + node;
            // The read acts as an existence check. Any ApiException, not only not-found, leads to
            // creating the namespace and the deployment.
            try {
                logger.info("webconsole read service deploy=" + deploy);
                k8sFactory.appsV1Api.readNamespacedDeployment(deploy, WEB_CONSOLE_NAMESPACE, null);
            } catch (ApiException e) {
                k8sFactory.createNamespace(WEB_CONSOLE_NAMESPACE);
                // The console image comes from system config AI_WEBCONSOLE_IMAGE. When that value
                // is absent or empty, nothing is created and code 1 is returned with the system
                // error message.
                SystemConfig webconsole_image = systemConfigRepository.findByConfigName("AI_WEBCONSOLE_IMAGE");
                if (null == webconsole_image || Strings.isNullOrEmpty(webconsole_image.getConfigValue())) {
                    logger.error("web console error: system config AI_WEBCONSOLE_IMAGE is invalid");
                    res.setMessage(context.getMessage("msg.modelservice.system.error"));
                    return res;
                }
                // The console pod is pinned to the target pod's node through nodeName and given
                // priority 999. It is limited to 500m CPU and 1Gi memory, exposes port 8080, and
                // mounts the node's /var/run/docker.sock read-only.
                V1Deployment deployment = new V1Deployment()
                        .metadata(new V1ObjectMeta().name(deploy))
                        .spec(new V1DeploymentSpec()
                                .selector(new V1LabelSelector().putMatchLabelsItem("deploy", deploy))
                                .template(new V1PodTemplateSpec()
                                        .metadata(new V1ObjectMeta().putLabelsItem("deploy", deploy))
                                        .spec(new V1PodSpec().nodeName(pod.getSpec().getNodeName())
                                                .priority(999).addContainersItem(new V1Container().name("console")
                                                        .image(webconsole_image.getConfigValue())
                                                        .imagePullPolicy("Always")
                                                        .resources(new V1ResourceRequirements().putLimitsItem("cpu", new Quantity("500m"))
                                                                .putLimitsItem("memory", new Quantity("1Gi")))
                                                        .addPortsItem(new V1ContainerPort().name("console-port").containerPort(8080))
                                                        .addVolumeMountsItem(new V1VolumeMount().name("docker-sock")
                                                                .mountPath("/var/run/docker.sock").readOnly(true)))
                                                .addVolumesItem(new V1Volume().name("docker-sock").hostPath(new V1HostPathVolumeSource()
                                                        .path("/var/run/docker.sock"))))));
                logger.info("webconsole create namespaces deployment=" + deployment);
                k8sFactory.appsV1Api.createNamespacedDeployment(WEB_CONSOLE_NAMESPACE, deployment, null, null, null, null);
            }
            V1Service svc;
            // The NodePort service is likewise read first and created only when the read fails.
            // The object returned by the create call carries the assigned node port used below.
            try {
                logger.info("webconsole read namespaces service=console-" + node);
                svc = k8sFactory.coreV1Api.readNamespacedService("console-" + node, WEB_CONSOLE_NAMESPACE, null);
            } catch (ApiException e) {
                svc = new V1Service()
                        .metadata(new V1ObjectMeta().name("console-" + node))
                        .spec(new V1ServiceSpec().putSelectorItem("deploy", deploy).type("NodePort")
                                .addPortsItem(new V1ServicePort().name("console-port").port(8080)));
                logger.info("webconsole create namespaces service=" + svc);
                svc = k8sFactory.coreV1Api.createNamespacedService(WEB_CONSOLE_NAMESPACE, svc, null, null, null, null);
            }
            // The last domain config value with key ai.service.address wins; if there is none, the
            // host part of the URL is empty.
            String master = "";
            for (DomainConfigValue val : service.getDomain().getDomainConfigValues()) {
                if ("ai.service.address".equals(val.getKey().getName())) {
                    master = val.getValue();
                }
            }
            res.setUrl("http://" + master + ":" + svc.getSpec().getPorts().get(0).getNodePort() + "?cid=" + res.getContainer());
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(context.getMessage("msg.modelservice.log.error"));
            return res;
        }
    }

}
