/*
 * Exposes REST handlers that list, inspect, start, stop and delete hyper-parameter tuning
 * experiments and their saved parameter sets. They join rows from the JPA repositories with live
 * Katib objects, which are read through the per-domain K8sFactory that FactoryCollection returns.
 * An experiment's guid also serves as its Kubernetes namespace, and the cluster object inside that
 * namespace has the fixed name EXPERIMENT. When the live object is gone, readers fall back to YAML
 * stored on the entity (vo or yaml). Starting checks the department quota, tenant resources and
 * system capacity, marks the row, and leaves the actual launch to AutoMLAsyncService until the
 * transaction has committed.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.ExperimentParamsRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.ReferTrialDurationRepository;
import com.lannetra.server.dto.JudgeResourceDto;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.ExperimentParams;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.ReferTrialDuration;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.kubeflow.katib.V1beta1Experiment;
import com.lannetra.server.kubeflow.katib.V1beta1ExperimentCondition;
import com.lannetra.server.kubeflow.katib.V1beta1ExperimentSpec;
import com.lannetra.server.kubeflow.katib.V1beta1ExperimentStatus;
import com.lannetra.server.kubeflow.katib.V1beta1Metric;
import com.lannetra.server.kubeflow.katib.V1beta1MetricStrategy;
import com.lannetra.server.kubeflow.katib.V1beta1ObjectiveSpec;
import com.lannetra.server.kubeflow.katib.V1beta1Observation;
import com.lannetra.server.kubeflow.katib.V1beta1ParameterAssignment;
import com.lannetra.server.kubeflow.katib.V1beta1Trial;
import com.lannetra.server.kubeflow.katib.V1beta1TrialCondition;
import com.lannetra.server.model.GPUMetricModel;
import com.lannetra.server.model.InstantMetricModel;
import com.lannetra.server.model.response.CpuInfoResponse;
import com.lannetra.server.model.response.ExperimentDetailResponse;
import com.lannetra.server.model.response.ExperimentYamlResponse;
import com.lannetra.server.model.response.GetAuToMLParamResponse;
import com.lannetra.server.model.response.GetAutoMLResponse;
import com.lannetra.server.model.response.GpuInfoResponse;
import com.lannetra.server.model.response.ListAuToMLParamResponse;
import com.lannetra.server.model.response.ListAuToMLResponse;
import com.lannetra.server.model.response.ListTrialsResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.TrialHeaderVO;
import com.lannetra.server.model.response.TrialMetricResponse;
import com.lannetra.server.model.response.TrialVO;
import com.lannetra.server.service.AutoMLAsyncService;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.ResourceService;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.common.TimeUtil;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.util.Yaml;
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
import java.util.Optional;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handlers report their outcome through a numeric code: 0 for success, 3 for a missing id, a
 * missing record or a refused quota or resource check, and 1 (or Constants.SC_ERROR in stopAutoML)
 * for other failures. The handlers that change data rethrow a plain Exception so the rollbackFor
 * rule undoes their database work. Read handlers are transactional as well, so changes made to
 * loaded entities, such as the vo snapshot in getAutoML, are written at commit.
 */
@RestController
@Api(description = "产品管理-AuToML")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class AuToMLController extends BaseController {

    private static final Logger logger = Logger.getLogger(AuToMLController.class);
    /**
     * Name of the Katib experiment object inside each experiment's namespace. Every get and delete
     * against experimentApi pairs this name with the experiment guid; stopAutoML passes the same
     * literal directly.
     */
    private static final String EXPERIMENT="exp";

    /**
     * Root path for the experiment endpoints. BASE_PATH_PARAM sits under it as a literal segment,
     * and Spring prefers that literal mapping over the /{id} pattern for a GET on
     * .../experiment/param.
     */
    public static final String BASE_PATH = "/v1.1/mgr/experiment";
    public static final String BASE_PATH_PARAM = "/v1.1/mgr/experiment/param";

    @Autowired
    private ExperimentRepository experimentRepository;
    /**
     * Holds Materials rows of type 6, keyed by experiment id. A row is open while lastedAt is
     * null; deleteAutoML, startAutoML and stopAutoML close open rows by stamping lastedAt.
     */
    @Autowired
    private MaterialsRepository materialsRepository;
    @Autowired
    private K8sEngineRepository k8sEngineRepository;
    @Autowired
    private ExperimentParamsRepository experimentParamsRepository;
    @Autowired
    private DepUsersRepository depUsersRepository;
    /**
     * Holds trial-duration rows per namespace (experiment guid). Open rows have no end;
     * deleteAutoML and stopAutoML close them, and checkDepQuota sums them from the quota's
     * timeStart.
     */
    @Autowired
    private ReferTrialDurationRepository referTrialDurationRepository;
    @Autowired
    private DepQuotasRepository depQuotasRepository;
    @Autowired
    private MessageUtil messageUtil;
    @Autowired
    private CommonService commonService;
    /**
     * Performs the real cluster launch for startAutoML. It is called only from an afterCommit
     * callback, so it never runs for a start whose transaction rolled back.
     */
    @Autowired
    private AutoMLAsyncService asyncService;
    @Autowired
    private ResourceService resourceService;


    /**
     * Lists the non-deleted experiments of the caller's domain one page at a time. Each row gets
     * its price, resource and status labels and the live trial counters from its Katib object.
     * Per-status totals for the whole domain are attached as a JSON object. An exception anywhere,
     * including while building a single row, discards the page and returns code 1.
     */
    @RequiresPermissions(value = "user:selectautoml")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "AuToML列表", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索项(归属客户,数据集名称)", required = false, dataType = "String"),
            @ApiImplicitParam(name = "free", value = "0表示计费，1表示免费", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "status", value = "状态：-9:资源不足 -3 启动失败 -2 申请失败 -1 训练失败 0 等待训练 1 训练中 2 训练完成 3 停止", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListAuToMLResponse> listAuToML(@RequestParam(required = false) String search,
                                                             @RequestParam(required = false) Integer dateType,
                                                             @RequestParam(required = false) Integer free,
                                                             @RequestParam(required = false) Integer status,
                                                             @RequestParam(required = false) String createdAt,
                                                             @RequestParam(required = false) String updatedAt,
                                                             @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                             @RequestParam(required = false, defaultValue = "10") Integer pagesize,
                                                             HttpServletRequest request) {
        ResultListResponse<ListAuToMLResponse> res = new ResultListResponse<ListAuToMLResponse>();
        try {
            // Callers count pages from 1 but PageRequest counts from 0, and a value below 1 is
            // treated as page 1. With currentPage 3 and pagesize 10, rows 20 to 29 are read. A
            // pagesize below 1 makes PageRequest.of throw, which ends in code 1.
            if (currentPage < 1) {
                currentPage = 1;
            }
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize);

            Domain domain = new Domain();
            // The domain id comes from the "domain" request attribute. If the attribute is missing
            // or not a number, the exception is swallowed and -1 stays as the filter value.
            Long domainId = -1l;
            try {
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            } catch (Exception e) {
            }
            // A transient Domain carrying only its id is used as the comparison value for the
            // domain association in the predicate below.
            domain.setId(domainId);

            // 构建查询条件
            Specification<Experiment> spec = new Specification<Experiment>() {
                // The predicates are ANDed and installed directly with query.where, together with
                // the ordering. Spring Data applies a returned predicate only when it is non-null,
                // so the null returned below leaves the where clause set here in effect.
                @Override
                public Predicate toPredicate(Root<Experiment> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<>();
                    // Rows with deleted = 1, the flag deleteAutoML sets, are always excluded.
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    lstPredicates.add(cb.equal(root.get("domain"), domain));
                    if (!StringUtils.isEmpty(search)) {
                        // Only the name column is searched. The text is trimmed and wrapped in %,
                        // so a search of " abc " matches the name "xabcy".
                        lstPredicates.add(cb.or(new Predicate[]{cb.like(root.get("name"), "%" + search.trim() + "%")}));
                    }
                    if (!StringUtils.isEmpty(free + "")) {
                        lstPredicates.add(cb.equal(root.get("department").get("orgConfig").get("organization").get("free"), free));
                    }
                    if (!StringUtils.isEmpty(status + "")) {
                        lstPredicates.add(cb.equal(root.get("status"), status));
                    }
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    // The date range applies only when both ends are given. createdAt is widened
                    // to the start of its day and updatedAt to the end of its day, so the same
                    // yyyy-MM-dd value in both covers that whole day. An unparsable date is logged
                    // and the range filter is dropped; the request does not fail.
                    if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {
                        try {
                            lstPredicates.add(cb.between(root.get("createdAt"), TimeUtil.startOfDay(d.parse(createdAt)), TimeUtil.endOfDay(d.parse(updatedAt))));
                        } catch (ParseException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    // A dateType of 0 sorts by creation time ascending. Null or any other value
                    // sorts descending.
                    if (null != dateType && 0 == dateType) {
                        query.orderBy(cb.asc(root.get("createdAt")));
                    } else {
                        query.orderBy(cb.desc(root.get("createdAt")));
                    }

                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    // Returning null is deliberate, because the filter was already attached to the
                    // query above.
                    return null;
                }
            };
            // The Specification carries both the filter and the ordering; pageable supplies only
            // the offset and the page size.
            Page<Experiment> experiments = experimentRepository.findAll(spec, pageable);
            Long total = experiments.getTotalElements();
            // One factory is resolved for the request's domain and reused for every row's cluster
            // lookup on this page.
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
            for (Experiment experiment : experiments.getContent()) {
                ListAuToMLResponse dto = new ListAuToMLResponse();
                dto.setId(experiment.getId());
                dto.setGuid(experiment.getGuid());
                dto.setName(experiment.getName());
                JobVersion jobVersion = experiment.getJobVersion();
                // Each experiment is expected to have a job version with a price package. A null
                // anywhere in that chain aborts the whole listing through the outer catch.
                dto.setPackageName(jobVersion.getPack().getName());
                OrgConfigDepartment dep = experiment.getDepartment();
                dto.setOrgGuid(dep.getOrgConfig().getOrganization().getGuid());
                dto.setOrgName(dep.getOrgConfig().getOrganization().getName());
                // Builds the resource summary from the price package and skips counts that are
                // null or not positive. With gpuNum 2, cpuNum 8 and memoryNum 32 it yields
                // GPU:<chargeItem>*2<kuai>,<cpu>:8<he>,<memory>:32GB, where the angle-bracket
                // parts are the charge item and the localized messages.
                String config = "";
                if (!StringUtils.isEmpty(jobVersion.getPack().getGpu() + "") && jobVersion.getPack().getGpuNum() != null && jobVersion.getPack().getGpuNum() > 0) {
                    config = config + "GPU:" + jobVersion.getPack().getGpu().getChargeItem() + "*" + jobVersion.getPack().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",";
                }
                if (jobVersion.getPack().getCpuNum() != null && jobVersion.getPack().getCpuNum() > 0) {
                    config = config + messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + jobVersion.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",";
                }
                if (jobVersion.getPack().getMemoryNum() != null && jobVersion.getPack().getMemoryNum() > 0) {
                    config = config + messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + jobVersion.getPack().getMemoryNum() + "GB";;
                }
                if (!StringUtils.isEmpty(jobVersion.getReplicas() + "") && jobVersion.getReplicas() > 1) {
                    dto.setReplicas(jobVersion.getReplicas());
                }
                dto.setPackageValue(config);
                dto.setPackSlice(jobVersion.getPack().getSlice());
                // The organization's free flag gets a localized label for 1 and 0 only. Any
                // exception while navigating to the organization is swallowed, so the row is still
                // listed without these fields.
                try {
                    dto.setFree(dep.getOrgConfig().getOrganization().getFree());
                    if (null != dto.getFree() && 1 == dto.getFree()) {
                        dto.setFreeValue(messageUtil.getMessage("msg.org.free"));
                    } else if (null != dto.getFree() && 0 == dto.getFree()) {
                        dto.setFreeValue(messageUtil.getMessage("msg.org.not.free"));
                    }
                } catch (Exception e1) {
                }
                // Price is the pack cost times the replica count, formatted with four decimals and
                // followed by the localized unit. A cost of 1.5 with 2 replicas gives 3.0000 plus
                // the unit.
                dto.setPrice(new DecimalFormat("0.0000").format(jobVersion.getPack().getCost().doubleValue() * jobVersion.getReplicas()) + messageUtil.getMessage("msg.pricepackage.cost"));
                User user = experiment.getUser();
                dto.setCreated(experiment.getCreatedAt());
                dto.setCreator(user.getName());
                dto.setUsername(user.getUsername());
                dto.setStatus(experiment.getStatus());
                // Status codes map to message keys. Each of -1, 0, 1, 2, 3, 4 and -9 gets its own
                // label, null shows "--", and any other value leaves statusValue unset.
                // startAutoML writes 4 and stopAutoML writes 3.
                if (experiment.getStatus() == null) {
                    dto.setStatusValue("--");
                } else if (-1 == experiment.getStatus()) {
                    dto.setStatusValue(messageUtil.getMessage("msg.operationloginterceptor.2.0.ai.fail"));
                } else if (0 == experiment.getStatus()) {
                    dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.creating"));
                } else if (1 == experiment.getStatus()) {
                    dto.setStatusValue(messageUtil.getMessage("msg.resource.audit.success"));
                } else if (2 == experiment.getStatus()) {
                    dto.setStatusValue(messageUtil.getMessage("msg.operationloginterceptor.2.0.ai.success"));
                } else if (3 == experiment.getStatus()) {
                    dto.setStatusValue(messageUtil.getMessage("msg.operationloginterceptor.2.0.ai.stopped"));
                } else if (4 == experiment.getStatus()) {
                    dto.setStatusValue(messageUtil.getMessage("msg.operationloginterceptor.2.0.ai.starting"));
                } else if (-9 == experiment.getStatus()) {
                    dto.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));
                }
                // Replicas are set here for every row, so rows with one replica also carry the
                // count that the >1 check above skipped.
                dto.setReplicas(jobVersion.getReplicas());
                // 设置成功率
                V1beta1Experiment exp = k8sFactory.experimentApi.get(experiment.getGuid(), EXPERIMENT).getObject();
                if (exp != null) {
                    V1beta1ExperimentStatus expStatus = exp.getStatus();
                    if (null != expStatus) {
                        dto.setFailedTrail(expStatus.getTrialsFailed());
                        dto.setRunningTrail(expStatus.getTrialsRunning());
                        dto.setSuccessTrial(expStatus.getTrialsSucceeded());
                        dto.setOptimalTrial(expStatus.getCurrentOptimalTrial());
                    }
                }
                res.getList().add(dto);
            }

            //统计各个状态个数
            JSONObject jsonObject = new JSONObject();
            // countGroupByStatus takes only the domain id, so these totals ignore the page's
            // search, free, status and date filters. It returns rows of the form [status, count].
            List<Object[]> objects = experimentRepository.countGroupByStatus(domain.getId());
            for (int i = -1; i <= 4; i++) {
                String finalI = i + "";
                // Statuses -1 through 4 become string keys, with 0 where no row exists. Rows [[1,
                // 3], [2, 5]] yield {"-1":0,"0":0,"1":3,"2":5,"3":0,"4":0}. Status -9 is not
                // reported. The match uses toString, so it works whatever numeric type the
                // repository returns for the status column.
                Object[] obj = objects.stream().filter(object -> object[0].toString().equals(finalI)).findAny().orElse(null);
                if (obj != null) {
                    jsonObject.put(finalI, obj[1]);
                } else {
                    jsonObject.put(finalI, 0);
                }
            }
            res.setJsonObject(jsonObject);

            // size carries the number of pages, not the page size; total is the element count
            // across all pages.
            res.setPage(currentPage);
            res.setSize((long) experiments.getTotalPages());
            res.setTotal(total);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.experiment.getlist.error"));
            return res;
        }
    }



    @RequiresPermissions(value = "user:deletereautoml")
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除automl", notes = "")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long")})
    public ResultResponse deleteAutoML(@PathVariable(value = "id") String ids,
                                       HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:deletereautoml");
        try {
            if (StringUtils.isEmpty(ids)) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            // A non-numeric id makes Long.valueOf throw, which leads to the outer catch and a
            // rollback. The loop returns code 3 at the first id that has no record.
            for (String id : ids.split(",")) {
                Experiment experiment = experimentRepository.findOne(Long.valueOf(id));
                if (null == experiment) {
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));
                    return res;
                }
                // The audit attributes (content, param, content_details_before) are overwritten on
                // every pass, so after a multi-id delete they describe only the last experiment.
                // Here param pairs the name with the numeric id.
                request.setAttribute("content", "msg.operationloginterceptor.2.0.automl.delete");
                request.setAttribute("param", experiment.getName() + "##" + experiment.getId());
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(experiment.getDomain().getId());
                // The deleted flag is set before the namespace call. If deleteNamespace throws,
                // the rethrow below rolls the flag back, and the row stays visible in listAuToML.
                experiment.setDeleted(1);
                k8sFactory.deleteNamespace(experiment.getGuid());
                try {
                    // A missing username attribute throws on toString and is swallowed, which
                    // leaves updatedAt and updater untouched. An empty username is stored as null.
                    String username = request.getAttribute("username").toString();
                    experiment.setUpdatedAt(new Date());
                    experiment.setUpdater(StringUtils.isEmpty(username) ? null : username);
                } catch (Exception e) {
                }
                // The snapshot is taken after the deleted flag and updater are set. It is extended
                // with the organization guid and name when a department is present.
                Map<String, Object> map = OperatorBaseUtil.changeValueToMap(experiment);
                if (experiment.getDepartment() != null) {
                    map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", experiment.getDepartment().getOrgConfig().getOrganization().getGuid());
                    map.put("[[msg.operationloginterceptor.2.0.dep.name]]", experiment.getDepartment().getOrgConfig().getOrganization().getName());
                }
                // Open type-6 materials rows for this experiment get lastedAt set to now. No
                // explicit save is needed because entities loaded inside the transaction are
                // managed and written at commit.
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(experiment.getId(),
                        6);
                if (null != materials) {
                    for (Materials material : materials) {
                        material.setLastedAt(new Date());
                    }
                }
                // Open trial-duration rows in the experiment's namespace (its guid) get their end
                // set to the current time.
                List<ReferTrialDuration> durations = referTrialDurationRepository.findByNamespaceAndEndIsNull(experiment.getGuid());
                if (durations != null){
                    for (ReferTrialDuration duration : durations){
                        duration.setEnd(new Date());
                    }
                }
                // Flattens the snapshot for the audit text by removing every brace. For example,
                // {name=a, id=3} becomes name=a, id=3. Braces inside values are removed too.
                request.setAttribute("content_details_before", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            }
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
     * Builds the detail view of one experiment. It combines database fields, price and payment
     * labels, the status label, Katib status from the live object or the stored vo, the objective
     * as text, and the nodes that host ready pods of running trials.
     */
    @RequiresPermissions(value = "user:selectautoml")
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取AutoML详情", notes = "")
    public ResultListResponse<GetAutoMLResponse> getAutoML(@PathVariable(value = "id") Long id,
                                                           HttpServletRequest request) {
        ResultListResponse<GetAutoMLResponse> res = new ResultListResponse<GetAutoMLResponse>();
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Experiment experiment = experimentRepository.findOne(id);
            if (null == experiment) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));
                return res;
            }
            GetAutoMLResponse dto = new GetAutoMLResponse();
            dto.setId(experiment.getId());
            dto.setGuid(experiment.getGuid());
            dto.setName(experiment.getName());
            JobVersion jobVersion = experiment.getJobVersion();
            dto.setPackageName(jobVersion.getPack().getName());
            OrgConfigDepartment dep = experiment.getDepartment();
            dto.setOrgGuid(dep.getOrgConfig().getOrganization().getGuid());
            dto.setOrgName(dep.getOrgConfig().getOrganization().getName());
            dto.setOrgId(dep.getOrgConfig().getOrganization().getId());
            dto.setDepGuid(dep.getGuid());
            dto.setDepName(dep.getName());
            dto.setStartAt(experiment.getStartAt());
            dto.setStopAt(experiment.getStopAt());
            String config = "";
            DecimalFormat df = new DecimalFormat("0.0000");
            if (!StringUtils.isEmpty(jobVersion.getPack().getGpu() + "") && jobVersion.getPack().getGpuNum() != null && jobVersion.getPack().getGpuNum() > 0) {
                config = config + "GPU:" + jobVersion.getPack().getGpu().getChargeItem() + "*" + jobVersion.getPack().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",";
            }
            if (jobVersion.getPack().getCpuNum() != null && jobVersion.getPack().getCpuNum() > 0) {
                config = config + messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + jobVersion.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",";
            }
            if (jobVersion.getPack().getMemoryNum() != null && jobVersion.getPack().getMemoryNum() > 0) {
                config = config + messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + jobVersion.getPack().getMemoryNum() + "GB";
            }
            if (!StringUtils.isEmpty(jobVersion.getReplicas() + "") && jobVersion.getReplicas() > 1) {
                dto.setReplicas(jobVersion.getReplicas());
            }
            int instance = StringUtils.isEmpty(jobVersion.getReplicas() + "") ? 1 : jobVersion.getReplicas();

            // The price is the cost times instance, with four decimals. A cost of 0.5 with 3
            // replicas gives 1.5000 followed by the unit message.
            dto.setPrice(df.format(jobVersion.getPack().getCost().doubleValue() * instance) + messageUtil.getMessage("msg.pricepackage.cost"));
            dto.setPackageValue(config);
            dto.setPackSlice(jobVersion.getPack().getSlice());
            // Alongside the free label, a payment-mode label is chosen: one message for free
            // organizations (1) and another for charged ones (0). Other values and navigation
            // errors leave both unset.
            try {
                dto.setFree(dep.getOrgConfig().getOrganization().getFree());
                if (null != dto.getFree() && 1 == dto.getFree()) {
                    dto.setFreeValue(messageUtil.getMessage("msg.org.free"));
                    dto.setPay(messageUtil.getMessage("msg.resource.pay.null"));
                } else if (null != dto.getFree() && 0 == dto.getFree()) {
                    dto.setFreeValue(messageUtil.getMessage("msg.org.not.free"));
                    dto.setPay(messageUtil.getMessage("msg.resource.pay.houfufei"));
                }
            } catch (Exception e1) {
            }
            User user = experiment.getUser();
            dto.setCreated(experiment.getCreatedAt());
            dto.setCreator(user.getName());
            dto.setUsername(user.getUsername());
            dto.setUserGuid(user.getGuid());
            dto.setUserId(user.getId());
            dto.setStatus(experiment.getStatus());
            if (experiment.getStatus() == null) {
                dto.setStatusValue("--");
            } else if (-1 == experiment.getStatus()) {
                dto.setStatusValue(messageUtil.getMessage("msg.operationloginterceptor.2.0.ai.fail"));
            } else if (0 == experiment.getStatus()) {
                dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.creating"));
            } else if (1 == experiment.getStatus()) {
                dto.setStatusValue(messageUtil.getMessage("msg.resource.audit.success"));
            } else if (2 == experiment.getStatus()) {
                dto.setStatusValue(messageUtil.getMessage("msg.operationloginterceptor.2.0.ai.success"));
            } else if (3 == experiment.getStatus()) {
                dto.setStatusValue(messageUtil.getMessage("msg.operationloginterceptor.2.0.ai.stopped"));
            } else if (4 == experiment.getStatus()) {
                dto.setStatusValue(messageUtil.getMessage("msg.operationloginterceptor.2.0.ai.starting"));
            } else if (-9 == experiment.getStatus()) {
                dto.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));
            }
            dto.setReplicas(jobVersion.getReplicas());
            dto.setJob(experiment.getJobVersion().getJob().getName());
            dto.setJobVersion(experiment.getJobVersion().getVersion());
            // 设置成功率
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(experiment.getDomain().getId());
            V1beta1Experiment exp = k8sFactory.experimentApi.get(experiment.getGuid(), EXPERIMENT).getObject();
            // Chooses where the status comes from. While the row is running (status 1) and the
            // cluster object exists, its YAML dump is stored in vo and written at commit. When the
            // object is gone, the stored vo is parsed instead, and with no vo the response carries
            // only database fields and code 0. With a live object and any other status, the live
            // object is used and vo is not refreshed.
            if (null != exp && experiment.getStatus() == 1) {
                // 更新yaml
                experiment.setVo(Yaml.dump(exp));
            } else if (null == exp) {
                if (StringUtils.isEmpty(experiment.getVo())) {
                    res.getList().add(dto);
                    res.setCode(0);
                    return res;
                }
                exp = (V1beta1Experiment) Yaml.load(experiment.getVo());
            }
            V1beta1ExperimentStatus expStatus = exp.getStatus();
            if (null != expStatus) {
                List<V1beta1ExperimentCondition> conditions = expStatus.getConditions();
                dto.setFailedTrail(expStatus.getTrialsFailed());
                dto.setRunningTrail(expStatus.getTrialsRunning());
                dto.setSuccessTrial(expStatus.getTrialsSucceeded());
                dto.setOptimalTrial(expStatus.getCurrentOptimalTrial());
                dto.setConditions(expStatus.getConditions());
                if (conditions != null && !conditions.isEmpty()) {
                    // The last entry of the conditions list is taken as the newest, and its
                    // lastUpdateTime becomes completeTime. An empty or null list leaves
                    // completeTime unset.
                    V1beta1ExperimentCondition condition = conditions.get(conditions.size() - 1);
                    dto.setCompleteTime(condition.getLastUpdateTime().toString());
                }
                dto.setStartTime(expStatus.getStartTime().toString());
            }
            V1beta1ObjectiveSpec objective = exp.getSpec().getObjective();
            // Renders the goal as text. With metric accuracy, type "maximize" and goal 0.9 it
            // gives "accuracy > 0.9". Any type other than "maximize" uses " < ".
            dto.setObjectiveGoal(objective.getObjectiveMetricName() + ("maximize".equals(objective.getType())?" > ":" < ") + objective.getGoal());

            // 根据命名空间获取参与训练的节点
            String namespace = experiment.getGuid();
            List<Map<String, String>> engList = new ArrayList<>();
            // Trials are listed from the cluster in both cases, whether the status came from the
            // live object or from vo. Only trials whose newest condition is Running with status
            // "True" are inspected further.
            List<V1beta1Trial> trials = k8sFactory.trialApi.list(experiment.getGuid()).getObject().getItems();
            for (V1beta1Trial trial : trials) {
                List<V1beta1TrialCondition> conditions = trial.getStatus().getConditions();
                if (null != conditions && !conditions.isEmpty()) {
                    V1beta1TrialCondition lastOne = conditions.get(conditions.size() - 1);
                    if ("Running".equals(lastOne.getType()) && "True".equals(lastOne.getStatus())) {
                        String name = trial.getMetadata().getName();
                        List<V1Pod> podList = k8sFactory.coreV1Api.listNamespacedPod(namespace, null,
                                null, null, null, "kubeflow-role,job-name=" + name,
                                null, null, null, null,null).getItems();
                        for (V1Pod pod: podList){
                            List<V1PodCondition> podConditions = pod.getStatus().getConditions();
                            if (null != podConditions && !podConditions.isEmpty()) {
                                // The label selector kubeflow-role,job-name=<trial name> matches
                                // pods that have a kubeflow-role label of any value and a job-name
                                // equal to the trial name. A pod counts only when one of its
                                // conditions is Ready with status "True".
                                boolean present = podConditions.stream().anyMatch(e->"Ready".equals(e.getType()) && "True".equals(e.getStatus()));
                                if (present){
                                    // The ready pod's hostIP is matched against
                                    // K8sEngine.intranetIp, and pods on hosts with no matching
                                    // engine are skipped. Several ready pods on one node add that
                                    // node once per pod.
                                    K8sEngine eng = k8sEngineRepository.findTopByIntranetIp(pod.getStatus().getHostIP());
                                    if (eng != null) {
                                        Map<String, String> map = new HashMap<>();
                                        map.put("engineId", eng.getGuid());
                                        map.put("engineName", eng.getNode());
                                        // The ip text shows the intranet address with the internal
                                        // label when no public ip is stored. Otherwise it shows
                                        // the public ip with the external label, a slash, and then
                                        // the intranet ip with the internal label.
                                        if (StringUtils.isEmpty(eng.getIp())){
                                            map.put("ip", eng.getIntranetIp() + "(" + messageUtil.getMessage("msg.engine.ip.type.internal") + ")");
                                        }else {
                                            map.put("ip", eng.getIp() + "(" + messageUtil.getMessage("msg.engine.ip.type.external") + ")"
                                                    + "/" + eng.getIntranetIp() + "(" + messageUtil.getMessage("msg.engine.ip.type.internal") + ")");
                                        }
                                        engList.add(map);
                                    }
                                }
                            }
                        }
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
            res.setMessage(messageUtil.getMessage("msg.resource.experiment.get.error"));
            return res;
        }
    }


    /**
     * Returns one monitoring entry for each ready pod of each running trial; the pods are selected
     * exactly as in getAutoML's engine list. The CPU count passed on is the price package's
     * cpuNum, so a package without it makes intValue fail and the request return code 1.
     */
    @RequiresPermissions(value = "user:selectautoml")
    @RequestMapping(value = BASE_PATH + "/gpu/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前automl资源监控", notes = "")
    public ResultListResponse<CpuInfoResponse> getAutomlGpu(@PathVariable(value = "id") Long id,
                                                              HttpServletRequest request) {
        ResultListResponse<CpuInfoResponse> res = new ResultListResponse<>();
        res.setCode(1);
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Experiment experiment = experimentRepository.findOne(id);
            if (null == experiment) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));
                return res;
            }

            K8sFactory k8sFactory = FactoryCollection.k8sFactory(experiment.getDomain().getId());

            // 根据命名空间获取参与训练的节点
            String namespace = experiment.getGuid();
            // A request for an experiment with no running trial succeeds with an empty list.
            List<V1beta1Trial> trials = k8sFactory.trialApi.list(experiment.getGuid()).getObject().getItems();
            for (V1beta1Trial trial : trials) {
                List<V1beta1TrialCondition> conditions = trial.getStatus().getConditions();
                if (null != conditions && !conditions.isEmpty()) {
                    V1beta1TrialCondition lastOne = conditions.get(conditions.size() - 1);
                    if ("Running".equals(lastOne.getType()) && "True".equals(lastOne.getStatus())) {
                        String name = trial.getMetadata().getName();
                        List<V1Pod> podList = k8sFactory.coreV1Api.listNamespacedPod(namespace, null,
                                null, null, null, "kubeflow-role,job-name=" + name,
                                null, null, null, null,null).getItems();
                        for (V1Pod pod: podList){
                            List<V1PodCondition> podConditions = pod.getStatus().getConditions();
                            if (null != podConditions && !podConditions.isEmpty()) {
                                boolean present = podConditions.stream().anyMatch(e->"Ready".equals(e.getType()) && "True".equals(e.getStatus()));
                                if (present){
                                    CpuInfoResponse info = getGpuInfo(k8sFactory, experiment.getDomain(), pod, experiment.getJobVersion().getPack().getCpuNum().intValue());
                                    // Entries are labelled with the trial name, so all pods of one
                                    // trial share the same name.
                                    info.setName(name);
                                    res.getList().add(info);
                                }
                            }
                        }
                    }
                }
            }
            res.setCode(0);
            return res;
        } catch (Exception e) {
            res.setCode(1);
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.resource.monitor.error"));
            return res;
        }
    }

    /**
     * Assembles CPU, memory and GPU figures for one pod. Prometheus queries are matched by the pod
     * uid, and the GPU metrics come from K8sFactory helpers. Failures stay local: a problem in the
     * CPU/memory block leaves the fields it had not yet set empty, and a GPU failure is logged and
     * keeps whatever GPUs were already added. The method never throws to its caller.
     */
    public CpuInfoResponse getGpuInfo(K8sFactory k8sFactory, Domain domain, V1Pod pod, Integer cpus) {
        CpuInfoResponse info = new CpuInfoResponse();
        String path = "";
        String result = "";
        String mem_limit = "";
        String mem_used = "";
        try {
            // podCpuMemoryUsage supplies the CPU and memory percentages that are appended to the
            // text figures below.
            InstantMetricModel model = k8sFactory.podCpuMemoryUsage(pod.getMetadata().getUid(), cpus);

            // Per-second CPU usage, averaged over a five-minute window, for every container whose
            // cgroup id ends with the pod uid. The regex .*<uid> matches any id with that suffix.
            path = "/api/v1/query?query=rate(container_cpu_usage_seconds_total{id=~\".*" + pod.getMetadata().getUid() + "\"}[5m])";
            result = k8sFactory.parsePromResultReturnString(path);
            System.out.println("---------------> + cpu result = " + result);
            String resultTmp = "";
            try{
                // The query result is formatted with two decimals. A non-numeric result, such as
                // "null" or an empty string, fails Double.valueOf and becomes 0.00. For example,
                // 0.4567 with cpus 4 and a 12 percent usage gives 0.46<he>/4<he> 12%.
                resultTmp = String.format("%.2f", Double.valueOf(result));
                if (resultTmp.startsWith("nu")){
                    resultTmp = "0.00";
                }
            }catch (Exception e){
                resultTmp = "0.00";
            }
            // A null percentage from the usage model is shown as 0%.
            String cpuUsage = model.getCpuUsage() == null ? "0%" : model.getCpuUsage() + "%";
            String cpuUsed = resultTmp + messageUtil.getMessage("msg.pricepackage.he") + "/" + cpus + messageUtil.getMessage("msg.pricepackage.he") + " " + cpuUsage;
            info.setCpu_used(cpuUsed);

            // Used bytes and limit bytes come from two more queries. They are rendered with
            // SizeConverter.BTrim as used/limit followed by the memory percentage. A value that
            // Float.valueOf cannot parse throws out of this block and leaves memory_used unset.
            path = "/api/v1/query?query=container_memory_usage_bytes{id=~\".*" + pod.getMetadata().getUid() + "\"}";
            mem_used = k8sFactory.parsePromResultReturnString(path);

            path = "/api/v1/query?query=container_spec_memory_limit_bytes{id=~\".*" + pod.getMetadata().getUid() + "\"}";
            mem_limit = k8sFactory.parsePromResultReturnString(path);
            info.setMemory_used(SizeConverter.BTrim.convert(Float.valueOf(mem_used)) + "/" + SizeConverter.BTrim.convert(Float.valueOf(mem_limit)) + " " + model.getMemUsage() + "%");
        } catch (Exception e) {

        }
        List<GpuInfoResponse> gpu_list = new ArrayList<>();
        try {
            Map<String, GPUMetricModel> metrics = k8sFactory.podGpusMetrics(pod.getMetadata().getNamespace(),
                    pod.getMetadata().getName(), pod.getSpec().getNodeName());
            for (String uuid : metrics.keySet()) {
                GpuInfoResponse ginfo = new GpuInfoResponse();
                // The GPU key is split on "-" and only its last segment is shown, so a key x-y-z
                // displays as z.
                String[] split = uuid.split("-");
                ginfo.setGpu(split[split.length - 1]);
                ginfo.setFan_speed(metrics.get(uuid).getFan_speed() + "%");
                ginfo.setGpu_temp(metrics.get(uuid).getTemp() + "℃");
                // Memory used and total are converted with MBTrim from whole numbers. A value that
                // Long.valueOf cannot parse ends the loop through the catch, so only the GPUs
                // added before it are reported.
                ginfo.setFb_used(SizeConverter.MBTrim.convert(Long.valueOf(metrics.get(uuid).getMem_used())) + "/" + SizeConverter.MBTrim.convert(Long.valueOf(metrics.get(uuid).getMem_total())));
                gpu_list.add(ginfo);
            }
        } catch (Exception e) {
            LogUtil.exception(logger, e);
        }
        info.setGpus(gpu_list);
        return info;
    }


    /**
     * Returns a table of the experiment's trials. The headers describe the columns. Each trial row
     * carries its name, its status, and a metrics list that holds the metric values followed by
     * the parameter values. The experiment spec comes from the live object or, when that is gone,
     * from the stored yaml field (not vo). With neither, code 0 is returned with no table.
     */
    @RequiresPermissions(value = "user:selectautoml")
    @RequestMapping(value = BASE_PATH + "/{id}/trials", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取试验训练列表", notes = "")
    public ListTrialsResponse listTrials(@PathVariable(value = "id") Long id,
                                         HttpServletRequest request) {
        ListTrialsResponse res = new ListTrialsResponse();
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Experiment experiment = experimentRepository.findOne(id);
            if (null == experiment) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));
                return res;
            }
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(experiment.getDomain().getId());
            // Trials are still listed from the cluster even when the spec was loaded from stored
            // YAML.
            V1beta1Experiment exp = k8sFactory.experimentApi.get(experiment.getGuid(), EXPERIMENT).getObject();
            if (null == exp) {
                if (StringUtils.isEmpty(experiment.getYaml())) {
                    res.setCode(0);
                    return res;
                }
                exp = (V1beta1Experiment) Yaml.load(experiment.getYaml());
            }
            V1beta1ExperimentSpec experimentSpec = exp.getSpec();
            // Header order is trial name, status, objective metric, each additional metric, then
            // each parameter. The first two are localized labels typed "string", metric headers
            // are typed "double", and parameter headers use the parameter's own type.
            List<TrialHeaderVO> headers = new ArrayList<>();
            headers.add(TrialHeaderVO.builder()
                    .name(messageUtil.getMessage("msg.experiment.trial.name"))
                    .type("string").build());
            headers.add(TrialHeaderVO.builder()
                    .name(messageUtil.getMessage("msg.experiment.trial.status"))
                    .type("string").build());
            V1beta1ObjectiveSpec objective = experimentSpec.getObjective();
            headers.add(TrialHeaderVO.builder()
                    .name(objective.getObjectiveMetricName())
                    .type("double").build());
            List<String> additionalMetricNames = objective.getAdditionalMetricNames();
            if (null != additionalMetricNames) {
                for (String name : additionalMetricNames) {
                    headers.add(TrialHeaderVO.builder().name(name).type("double").build());
                }
            }
            // A parameter header carries its feasible list only when the type is "categorical" or
            // "discrete"; other types get null.
            if (null != experimentSpec.getParameters()) {
                experimentSpec.getParameters()
                        .forEach(e -> headers.add(TrialHeaderVO.builder()
                                .name(e.getName())
                                .type(e.getParameterType())
                                .feasibleSpace("categorical".equals(e.getParameterType()) || "discrete".equals(e.getParameterType()) ? e.getFeasibleSpace().getList() : null)
                                .build()));
            }
            List<V1beta1Trial> items = k8sFactory.trialApi.list(experiment.getGuid()).getObject().getItems();
            // size is the number of trials the cluster returned, not a page size.
            res.setSize(items.size());
            List<TrialVO> trials = new ArrayList<>();
            for (V1beta1Trial trial : items) {
                TrialVO model = new TrialVO();
                model.setName(trial.getMetadata().getName());
                List<V1beta1TrialCondition> conditions = trial.getStatus().getConditions();
                if (null != conditions && !conditions.isEmpty()) {
                    // The status is the type of the newest (last) condition. A trial without
                    // conditions leaves the status null.
                    model.setStatus(conditions.get(conditions.size() - 1).getType());
                }
                List<String> metrics = new ArrayList<>();
                // For each metric strategy in the trial spec, the observed max is taken when the
                // strategy value is "max" and the min otherwise. A strategy with no observation,
                // or with no metric of its name, contributes "" so each strategy keeps its
                // position. Strategies accuracy:max and loss:min, with only accuracy observed at
                // max 0.93, give ["0.93", ""].
                List<V1beta1MetricStrategy> metricStrategies = trial.getSpec().getObjective().getMetricStrategies();
                V1beta1Observation observation = trial.getStatus().getObservation();
                if (metricStrategies != null) {
                    for (V1beta1MetricStrategy strategy : metricStrategies) {
                        if (null != observation) {
                            Optional<V1beta1Metric> optional = observation.getMetrics().stream()
                                    .filter(e -> e.getName().equals(strategy.getName())).findAny();
                            if (optional.isPresent()) {
                                if ("max".equals(strategy.getValue())) {
                                    metrics.add(optional.get().getMax());
                                } else {
                                    metrics.add(optional.get().getMin());
                                }
                            } else {
                                metrics.add("");
                            }
                        } else {
                            metrics.add("");
                        }
                    }
                }
                // Parameter values are appended after the metric values, in the spec's assignment
                // order.
                List<V1beta1ParameterAssignment> parameters = trial.getSpec().getParameterAssignments();
                for (V1beta1ParameterAssignment parameter : parameters) {
                    metrics.add(parameter.getValue());
                }
                model.setMetrics(metrics);
                trials.add(model);
            }
            res.setTrials(trials);
            res.setHeaders(headers);
            // The namespace, which is the experiment guid, is returned so a caller can pair it
            // with a trial name when calling trialMetric.
            res.setNamespace(experiment.getGuid());
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.experiment.get.error"));
            return res;
        }
    }

    /**
     * Reports the search configuration only from the live cluster object. Once that object is
     * gone, code 0 is returned with every field empty, unlike getAutoML and listTrials, which fall
     * back to stored YAML.
     */
    @RequiresPermissions(value = "user:selectautoml")
    @RequestMapping(value = BASE_PATH + "/experiment/{id}/detail", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取试验配置", notes = "")
    public ExperimentDetailResponse experimentDetail(@PathVariable(value = "id") Long id,
                                                     HttpServletRequest request) {
        ExperimentDetailResponse res = new ExperimentDetailResponse();
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Experiment experiment = experimentRepository.findOne(id);
            if (null == experiment) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));
                return res;
            }
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(experiment.getDomain().getId());
            V1beta1Experiment object = k8sFactory.experimentApi.get(experiment.getGuid(), EXPERIMENT).getObject();
            if (null != object) {
                V1beta1ExperimentSpec spec = object.getSpec();
                res.setObjective(spec.getObjective());
                res.setParameters(spec.getParameters());
                // The collector kind and the algorithm name are read through nested specs. A spec
                // that lacks either section throws into the catch, and the request returns code 1.
                res.setCollector(spec.getMetricsCollectorSpec().getCollector().getKind());
                res.setAlgorithm(spec.getAlgorithm().getAlgorithmName());
                res.setMaxTrial(spec.getMaxTrialCount());
                res.setMaxFailedTrial(spec.getMaxFailedTrialCount());
                res.setParallelTrial(spec.getParallelTrialCount());
            }
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.experiment.get.error"));
            return res;
        }
    }

    /**
     * Returns the experiment's YAML from the first source available, in the order set by the
     * choice below.
     */
    @RequiresPermissions(value = "user:selectautoml")
    @RequestMapping(value = BASE_PATH + "/experiment/{id}/yaml", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取试验yaml", notes = "")
    public ExperimentYamlResponse experimentYaml(@PathVariable(value = "id") Long id,
                                                 HttpServletRequest request) {
        ExperimentYamlResponse res = new ExperimentYamlResponse();
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Experiment experiment = experimentRepository.findOne(id);
            if (null == experiment) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));
                return res;
            }
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(experiment.getDomain().getId());
            V1beta1Experiment object = k8sFactory.experimentApi.get(experiment.getGuid(), EXPERIMENT).getObject();
            // Prefers a fresh dump of the live object, then the stored vo snapshot, then the
            // stored yaml field. With no live object and an empty vo, the yaml field is returned
            // even if it is empty.
            String yaml = null == object ? (StringUtils.isEmpty(experiment.getVo()) ? experiment.getYaml() : experiment.getVo()) : Yaml.dump(object);
            res.setYaml(yaml);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.experiment.get.error"));
            return res;
        }
    }

    /**
     * Fetches a trial's metric information through the API server's service proxy to the katib-ui
     * service's ui port in the kubeflow namespace, and returns the response body unchanged as a
     * string. The cluster is chosen from the "domain" request attribute; if that attribute is
     * missing or not a number, the request ends with code 1.
     */
    @RequiresPermissions(value = "user:selectautoml")
    @RequestMapping(value = BASE_PATH + "/trial/{namespace}/{name}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取试验指标详情", notes = "")
    public TrialMetricResponse trialMetric(@PathVariable(value = "namespace") String namespace,
                                           @PathVariable(value = "name") String name,
                                           HttpServletRequest request) {
        TrialMetricResponse res = new TrialMetricResponse();
        try {
            Integer domainId = Integer.valueOf(request.getAttribute("domain").toString());
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId.longValue());
            // The namespace and name path variables are inserted into the query string exactly as
            // received.
            String metric = k8sFactory.connectServiceProxy("katib-ui:ui", "kubeflow",
                    String.format("katib/fetch_hp_job_trial_info/?trialName=%s&namespace=%s", name, namespace));
            res.setMetric(metric);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.experiment.get.error"));
            return res;
        }
    }


    /**
     * Lists saved parameter sets for the caller's domain. It uses the same paging, name search,
     * date range, ordering and domain fallback as listAuToML, but has no status or free filter, no
     * per-status totals and no cluster lookups.
     */
    @RequiresPermissions(value = "user:selectautoml")
    @RequestMapping(value = BASE_PATH_PARAM, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "超参调优-参数管理列表", notes = "v3.3新增")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索项(归属客户,数据集名称)", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListAuToMLParamResponse> listAuToMLParam(@RequestParam(required = false) String search,
                                                                           @RequestParam(required = false) Integer dateType,
                                                                           @RequestParam(required = false) String createdAt,
                                                                           @RequestParam(required = false) String updatedAt,
                                                                           @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                                           @RequestParam(required = false, defaultValue = "10") Integer pagesize,
                                                                           HttpServletRequest request) {
        ResultListResponse<ListAuToMLParamResponse> res = new ResultListResponse<ListAuToMLParamResponse>();
        try {
            if (currentPage < 1) {
                currentPage = 1;
            }
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize);
            Domain domain = new Domain();
            Long domainId = -1l;
            try {
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            } catch (Exception e) {
            }
            domain.setId(domainId);
            // 构建查询条件
            Specification<ExperimentParams> spec = new Specification<ExperimentParams>() {
                @Override
                public Predicate toPredicate(Root<ExperimentParams> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    lstPredicates.add(cb.equal(root.get("domain"), domain));
                    if (!StringUtils.isEmpty(search)) {
                        lstPredicates.add(cb.or(new Predicate[]{cb.like(root.get("name"), "%" + search.trim() + "%")}));
                    }
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {
                        try {
                            lstPredicates.add(cb.between(root.get("createdAt"), TimeUtil.startOfDay(d.parse(createdAt)), TimeUtil.endOfDay(d.parse(updatedAt))));
                        } catch (ParseException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    if (null != dateType && 0 == dateType) {
                        query.orderBy(cb.asc(root.get("createdAt")));
                    } else {
                        query.orderBy(cb.desc(root.get("createdAt")));
                    }

                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            Page<ExperimentParams> experimentParams = experimentParamsRepository.findAll(spec, pageable);
            Long total = experimentParams.getTotalElements();
            // Each row navigates jobVersion to its pack and job, and department to orgConfig and
            // organization. A null in any of these chains aborts the listing with code 1.
            for (ExperimentParams param : experimentParams.getContent()) {
                ListAuToMLParamResponse dto = new ListAuToMLParamResponse();
                JobVersion jobVersion = param.getJobVersion();
                PricePackage pack = jobVersion.getPack();
                dto.setId(param.getId());
                // The guid on the response carries the entity's sequence value.
                dto.setGuid(param.getSequence());
                dto.setName(param.getName());
                dto.setMaxFailedTrialCount(param.getMaxFailedTrialCount());
                dto.setMaxTrialCount(param.getMaxTrialCount());
                dto.setParallelTrialCount(param.getParallelTrialCount());
                dto.setJobName(param.getJobVersion().getJob().getName());
                dto.setVersion(param.getJobVersion().getVersion());
                dto.setPackageName(pack.getName());
                String config = "";
                if (!StringUtils.isEmpty(jobVersion.getPack().getGpu() + "") && jobVersion.getPack().getGpuNum() != null && jobVersion.getPack().getGpuNum() > 0) {
                    config = config + "GPU:" + jobVersion.getPack().getGpu().getChargeItem() + "*" + jobVersion.getPack().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",";
                }
                if (jobVersion.getPack().getCpuNum() != null && jobVersion.getPack().getCpuNum() > 0) {
                    config = config + messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + jobVersion.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",";
                }
                if (jobVersion.getPack().getMemoryNum() != null && jobVersion.getPack().getMemoryNum() > 0) {
                    config = config + messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + jobVersion.getPack().getMemoryNum() + "GB";
                }
                // Replicas are copied for every row; the summary built above follows the same
                // rules as in listAuToML.
                dto.setReplicas(jobVersion.getReplicas());
                dto.setPackSlice(jobVersion.getPack().getSlice());
                dto.setPackageValue(config);
                dto.setCreated(param.getCreatedAt());
                User user = param.getUser();
                dto.setCreator(user.getName());
                dto.setUsername(user.getUsername());
                Organization org = param.getDepartment().getOrgConfig().getOrganization();
                dto.setOrgGuid(org.getGuid());
                dto.setOrgName(org.getName());
                res.getList().add(dto);
            }
            res.setPage(currentPage);
            res.setSize((long) experimentParams.getTotalPages());
            res.setTotal(total);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.getlist.error"));
            return res;
        }
    }

    /**
     * Restarts an experiment. It checks the department quota, tenant resources and system
     * capacity; removes any existing cluster object; closes open materials rows; marks the row
     * status 4 with a new startAt; and leaves the actual launch to asyncService until the
     * transaction has committed.
     */
    @RequiresPermissions(value = "user:startautoml")
    @RequestMapping(value = BASE_PATH + "/start/{id}", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "启动超参调优", notes = "")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long")})
    public ResultResponse startAutoML(@PathVariable(value = "id") Long id,
                                      HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:startautoml");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Experiment experiment = experimentRepository.findOne(id);
            if (null == experiment) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));
                return res;
            }
            // The factory from the experiment's domain is captured by the afterCommit callback
            // below, so the launch uses the same cluster as the delete here.
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(experiment.getDomain().getId());
            request.setAttribute("content", "msg.operationloginterceptor.2.0.automl.start");
            // Start and stop pair the name with the guid in the audit param, whereas deleteAutoML
            // pairs it with the numeric id.
            request.setAttribute("param", experiment.getName() + "##" + experiment.getGuid());
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(experiment);
            // The before snapshot is labelled as stopped whatever the current status is, and the
            // after snapshot below is labelled as started.
            mapOld.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.stop]]");
            request.setAttribute("content_details_before", mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            // 判断用户是否有进行中的训练job以及是否超过租户配额,不超过执行训练
            JobVersion jobVersion = experiment.getJobVersion();
            OrgConfigDepartment dep = experiment.getDepartment();
            User user = experiment.getUser();
            // A null replica count on the experiment is treated as 1 for the resource checks.
            Integer replica = null == experiment.getReplica()?1:experiment.getReplica();
            // The identity takes its domain from the job rather than from the experiment, uses
            // priority 0 and the operation "start", and is shared by all three checks below.
            ResourceIdentityDto identityDto = ResourceIdentityDto.builder()
                    .domain(jobVersion.getJob().getDomain())
                    .department(dep)
                    .user(user)
                    .name(experiment.getName())
                    .pack(jobVersion.getPack())
                    .replica(replica)
                    .priority(0)
                    .operate("start")
                    .build();
            // The checks run in order: department quota, tenant resource judgement, then system
            // capacity. The first one that throws stops the start with code 3 before anything has
            // changed. A MessageCodeException's message is resolved from its code alone.
            try {
                checkDepQuota(identityDto);
                commonService.judgeResource(identityDto);
                try {
                    judgeSysResource(identityDto);
                } catch (MessageJsonException e) {
                    res.setCode(3);
                    StringBuilder sb = new StringBuilder(8);
                    // Arguments starting with "msg" are treated as message keys and localized;
                    // other arguments are appended verbatim. The concatenated text fills the
                    // single argument of the exception's message code, so args ["msg.x", " 2"]
                    // give the localized text of msg.x followed by " 2".
                    for (String arg: e.getArgs()){
                        if (arg.startsWith("msg")){
                            sb.append(messageUtil.getMessage(arg));
                        }else {
                            sb.append(arg);
                        }
                    }
                    res.setMessage(messageUtil.getMessage(e.getCode(), new String[]{sb.toString()}));
                    return res;
                }
            } catch (MessageCodeException e) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage(e.getCode()));
                return res;
            }
            try {
                // Any existing cluster object is deleted before the restart. An ApiException from
                // the delete is ignored, and the start continues.
                k8sFactory.experimentApi.delete(experiment.getGuid(), EXPERIMENT, K8sFactory.DELETE_OPTIONS).throwsApiException();
            } catch (ApiException e) {
            }

            // Open type-6 materials rows are closed with one shared timestamp before the status
            // changes.
            List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(experiment.getId(),
                    6);
            Date now = new Date();
            for (Materials material : materials) {
                material.setLastedAt(now);
            }

            // Status 4 is shown as starting by the list and detail views. It is also one of the
            // statuses (0, 1, 4) that checkDepQuota counts, so a pending start already counts
            // against the department's automlCount.
            experiment.setStatus(4);
            experiment.setStartAt(new Date());
            // The launch runs only after a successful commit, so asyncService sees the committed
            // status and start time. If the transaction rolls back, for example because a later
            // step throws, the launch never happens. Registering requires active transaction
            // synchronization, which the @Transactional boundary provides.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCommit() {
                    asyncService.startExperiment(k8sFactory, experiment);
                }
            });

            // The after snapshot is taken once status and startAt have changed but before
            // updatedAt and updater are stamped.
            Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(experiment);
            mapNew.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.start]]");
            request.setAttribute("content_details_after", mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("result", "true");
            res.setCode(0);
            try {
                // A missing username attribute is swallowed, which leaves updatedAt and updater
                // unchanged; an empty username is stored as null.
                String username = request.getAttribute("username").toString();
                experiment.setUpdatedAt(new Date());
                experiment.setUpdater(StringUtils.isEmpty(username) ? null : username);
            } catch (Exception e) {
            }
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.start.experiment.failed"));
            // Rethrowing makes the transaction roll back, which also cancels the registered
            // launch.
            throw new Exception(messageUtil.getMessage("msg.start.experiment.failed"));
        }
    }

    /**
     * preJudgeSysResource returns null when there is enough system capacity. Otherwise the
     * returned details are passed to sysResourceInsufficientException. startAutoML catches a
     * MessageJsonException from this call and reports it with code 3.
     */
    private void judgeSysResource(ResourceIdentityDto dto) throws ApiException {
        JudgeResourceDto jrd = commonService.preJudgeSysResource(dto);
        if (null != jrd) {
            commonService.sysResourceInsufficientException(jrd);
        }
    }

    /**
     * Enforces per-department AutoML quotas, and only for users whose membership type in the
     * department is 3. Other members, and users with no membership row, pass without checks. A
     * quota value of null or -1 turns that particular check off. A violation raises
     * MessageCodeException, which startAutoML reports with code 3.
     */
    public void checkDepQuota(ResourceIdentityDto dto){
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(dto.getUser(), dto.getDepartment());
        // 分组管理员才判断配额
        if (depUsers != null && depUsers.getType() == 3){
            // 租户配额判断
            DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomain(dto.getDepartment(), dto.getDomain());
            if (null != depQuotas) {
                // Counts this user's non-deleted experiments in the department and domain whose
                // status is 0, 1 or 4, and refuses the start once the count reaches automlCount.
                // With automlCount 2, a user who already has two such experiments is refused. The
                // experiment being restarted is included if its own status is one of those.
                if (null != depQuotas.getAutomlCount() && depQuotas.getAutomlCount() != -1) {
                    // 判断运行中automl总和
                    Integer user_count = experimentRepository.countByDepartmentAndDeletedAndDomainAndUserAndStatusIn(dto.getDepartment(),
                            0, dto.getDomain(), dto.getUser(), new Integer[]{0, 1, 4});
                    if (user_count!= null && user_count >= depQuotas.getAutomlCount()){
                        throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.dep.resource.insufficient", new String[]{});
                    }
                }
                // Sums trial durations over the namespaces of all the user's non-deleted
                // experiments, counting from the quota's timeStart converted from milliseconds to
                // epoch seconds. The sum is compared with automlTime hours converted to seconds:
                // automlTime 2 gives 7200, so a total of 7200 or more is refused.
                if (null != depQuotas.getAutomlTime() && depQuotas.getAutomlTime() != -1) {
                    List<String> namespaces = experimentRepository.findGuidByDepartmentAndDeletedAndDomainAndUser(dto.getDepartment(),
                            0, dto.getDomain(), dto.getUser());
                    Long rUserDuration = 0L;
                    if (null!= namespaces && !namespaces.isEmpty()){
                        // With no experiments, or when the sum comes back null, the total counts
                        // as 0 and the time check passes.
                        rUserDuration = referTrialDurationRepository.calculateByNamespaceIn(namespaces, depQuotas.getTimeStart().getTime()/1000);
                    }
                    if (null == rUserDuration) rUserDuration = 0L;
                    if (rUserDuration >= depQuotas.getAutomlTime() * 60d * 60d) {
                        throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.dep.resource.time.insufficient", new String[]{});
                    }
                }
            }
        }
    }

    /**
     * Stops an experiment by deleting its cluster object and its pods, then marks the row status 3
     * with stopAt and closes its open materials and trial-duration rows. An ApiException from the
     * cluster calls returns Constants.SC_ERROR without rethrowing, so the handler ends normally
     * with the row unchanged. Other exceptions are rethrown so the transaction rolls back.
     */
    @RequiresPermissions(value = "user:stopautoml")
    @RequestMapping(value = BASE_PATH + "/stop/{id}", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "停止automl", notes = "")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long")})
    public ResultResponse stopAutoML(@PathVariable(value = "id") Long id,
                                     HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:stopautoml");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Experiment experiment = experimentRepository.findOne(id);
            if (null == experiment) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.automl.stop");
            request.setAttribute("param", experiment.getName() + "##" + experiment.getGuid());
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(experiment);
            // One timestamp closes the materials and trial-duration rows alike, while stopAt gets
            // its own new Date.
            Date now = new Date();
            try {
                // The experiment object is deleted first, and throwsApiException must not raise
                // before the pods in the namespace are removed. Status and materials change only
                // after both calls succeed.
                FactoryCollection.k8sFactory(experiment.getDomain().getId()).experimentApi.delete(experiment.getGuid(), "exp").throwsApiException();
                FactoryCollection.k8sFactory(experiment.getDomain().getId()).deletePods(experiment.getGuid());

                experiment.setStatus(3);
                experiment.setStopAt(new Date());
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(experiment.getId(),
                        6);
                for (Materials material : materials) {
                    material.setLastedAt(now);
                }
            } catch (ApiException e) {
                logger.info(e.getResponseBody());
                res.setCode(Constants.SC_ERROR);
                res.setMessage(messageUtil.getMessage("msg.stop.experiment.failed"));
                return res;
            }
            // Trial-duration rows are closed only after the cluster calls have succeeded, because
            // the ApiException path returns early.
            List<ReferTrialDuration> durations = referTrialDurationRepository.findByNamespaceAndEndIsNull(experiment.getGuid());
            if (durations != null){
                for (ReferTrialDuration duration : durations){
                    duration.setEnd(now);
                }
            }

            Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(experiment);
            mapNew.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.stop]]");
            // The before snapshot is labelled as started and the after snapshot as stopped,
            // whatever the status was before.
            mapOld.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.start]]");

            request.setAttribute("content_details_after", mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("content_details_before", mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("result", "true");
            res.setCode(0);
            try {
                String username = request.getAttribute("username").toString();
                experiment.setUpdatedAt(new Date());
                experiment.setUpdater(StringUtils.isEmpty(username) ? null : username);
            } catch (Exception e) {
            }
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.stop.experiment.failed"));
            throw new Exception(messageUtil.getMessage("msg.stop.experiment.failed"));
        }
    }


    /**
     * Returns one parameter set. BeanMapper first copies the matching properties; the explicit
     * setters then overwrite the identity, job, package, user and organization fields, with guid
     * again taken from sequence.
     */
    @RequiresPermissions(value = "user:selectautoml")
    @RequestMapping(value = BASE_PATH_PARAM + "/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取AutoML参数详情", notes = "v3.3新增")
    public ResultListResponse<GetAuToMLParamResponse> getAutoMLParam(@PathVariable(value = "id") Long id,
                                                                         HttpServletRequest request) {
        ResultListResponse<GetAuToMLParamResponse> res = new ResultListResponse<GetAuToMLParamResponse>();
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            ExperimentParams param = experimentParamsRepository.findOne(id);
            if (null == param) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));
                return res;
            }
            GetAuToMLParamResponse dto = new GetAuToMLParamResponse();
            // The result of BeanMapper.map replaces the instance created on the previous line, so
            // only the mapped object is filled and returned.
            dto = BeanMapper.map(param, GetAuToMLParamResponse.class);
            JobVersion jobVersion = param.getJobVersion();
            PricePackage pack = jobVersion.getPack();
            dto.setId(param.getId());
            dto.setGuid(param.getSequence());
            dto.setName(param.getName());
            dto.setJobName(param.getJobVersion().getJob().getName());
            dto.setVersion(param.getJobVersion().getVersion());
            dto.setPackageName(pack.getName());
            dto.setReplicas(jobVersion.getReplicas());
            String config = "";
            if (!StringUtils.isEmpty(jobVersion.getPack().getGpu() + "") && jobVersion.getPack().getGpuNum() != null && jobVersion.getPack().getGpuNum() > 0) {
                config = config + "GPU:" + jobVersion.getPack().getGpu().getChargeItem() + "*" + jobVersion.getPack().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",";
            }
            if (jobVersion.getPack().getCpuNum() != null && jobVersion.getPack().getCpuNum() > 0) {
                config = config + messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + jobVersion.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",";
            }
            if (jobVersion.getPack().getMemoryNum() != null && jobVersion.getPack().getMemoryNum() > 0) {
                config = config + messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + jobVersion.getPack().getMemoryNum() + "GB";
            }
            if (!StringUtils.isEmpty(jobVersion.getReplicas() + "") && jobVersion.getReplicas() > 1) {
                dto.setReplicas(jobVersion.getReplicas());
            }
            dto.setPackageValue(config);
            dto.setPackSlice(jobVersion.getPack().getSlice());
            dto.setCreated(param.getCreatedAt());
            User user = param.getUser();
            dto.setCreator(user.getName());
            dto.setUsername(user.getUsername());
            dto.setUserId(user.getId());
            Organization org = param.getDepartment().getOrgConfig().getOrganization();
            dto.setOrgGuid(org.getGuid());
            dto.setOrgName(org.getName());
            dto.setDepGuid(param.getDepartment().getGuid());
            dto.setDepName(param.getDepartment().getName());
            dto.setOrgId(org.getId());
            res.getList().add(dto);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.get.error"));
            return res;
        }
    }

    /**
     * Soft-deletes comma-separated parameter sets, touching only the database. Unlike
     * deleteAutoML, it accumulates audit data across all ids rather than keeping only the last
     * one.
     */
    @RequiresPermissions(value = "user:deletereautoml")
    @RequestMapping(value = BASE_PATH_PARAM + "/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除automl参数", notes = "v3.3新增")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long")})
    public ResultResponse deleteAutoMLParam(@PathVariable(value = "id") String ids,
                                       HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:deletereautoml");
        StringBuffer buffer = new StringBuffer();
        StringBuffer idsBuffer = new StringBuffer();
        try {
            if (StringUtils.isEmpty(ids)) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            // A non-numeric id throws and rolls back. A missing record returns code 3 before the
            // content and param attributes are set.
            for (String id : ids.split(",")) {
                ExperimentParams param = experimentParamsRepository.findOne(Long.valueOf(id));
                if (null == param) {
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));
                    return res;
                }
                // Sequences and names are joined with commas. Sets A (sequence s1) and B (sequence
                // s2) give the param A,B##s1,s2.
                if (idsBuffer.length() == 0) {
                    idsBuffer.append(param.getSequence());
                } else {
                    idsBuffer.append("," + param.getSequence());
                }
                if (buffer.length() == 0) {
                    buffer.append(param.getName());
                } else {
                    buffer.append("," + param.getName());
                }
                param.setDeleted(1);
                try {
                    String username = request.getAttribute("username").toString();
                    param.setUpdatedAt(new Date());
                    param.setUpdater(StringUtils.isEmpty(username) ? null : username);
                } catch (Exception e) {
                }
                Map<String, Object> map = OperatorBaseUtil.changeValueToMap(param);
                if (param.getDepartment() != null) {
                    map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", param.getDepartment().getOrgConfig().getOrganization().getGuid());
                    map.put("[[msg.operationloginterceptor.2.0.dep.name]]", param.getDepartment().getOrgConfig().getOrganization().getName());
                }
                // The first snapshot is stored as is, and each later one is appended after a ";",
                // so the attribute holds one flattened snapshot per deleted set.
                if (request.getAttribute("content_details_before") == null) {
                    request.setAttribute("content_details_before",
                            map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
                } else {
                    request.setAttribute("content_details_before",
                            request.getAttribute("content_details_before") + ";"
                                    + map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
                }
            }
            // These attributes are set only after every id has been found and marked deleted.
            request.setAttribute("content", "msg.operationloginterceptor.2.0.automl.param.delete");
            request.setAttribute("param",buffer.toString() + "##" + idsBuffer.toString());
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.experiment.param.delete.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.experiment.param.delete.error"));
        }
    }
}
