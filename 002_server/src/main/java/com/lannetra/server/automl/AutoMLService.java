/*
 * Manages hyperparameter-search experiments that run as Katib experiments on Kubernetes, along
 * with their saved parameter templates, billing rows and department quotas. Create and start
 * requests pass permission, department-quota and platform-resource checks before any database row
 * changes. The cluster work is then handed to AutoMLAsyncService, and only after the transaction
 * commits. Read methods prefer the live Katib object and fall back to YAML stored on the
 * Experiment row. The schedule method polls Katib conditions, moves each row's status, notifies
 * the user and syncs per-trial duration and Materials rows; the static probe map is the only state
 * kept between calls.
 */
package com.lannetra.server.automl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.automl.domain.ExperimentDetailVO;
import com.lannetra.server.automl.domain.ExperimentEditRequestDto;
import com.lannetra.server.automl.domain.ExperimentInfoVO;
import com.lannetra.server.automl.domain.ExperimentVO;
import com.lannetra.server.automl.domain.TrialHeaderVO;
import com.lannetra.server.automl.domain.TrialListVO;
import com.lannetra.server.automl.domain.TrialVO;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.controller.DepartmentController;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.ExperimentParamsRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ReferTrialDurationRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.dto.JudgeResourceDto;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.ExperimentParams;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.ReferTrialDuration;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.kubeflow.katib.V1beta1Experiment;
import com.lannetra.server.kubeflow.katib.V1beta1ExperimentCondition;
import com.lannetra.server.kubeflow.katib.V1beta1ExperimentSpec;
import com.lannetra.server.kubeflow.katib.V1beta1ExperimentStatus;
import com.lannetra.server.kubeflow.katib.V1beta1Metric;
import com.lannetra.server.kubeflow.katib.V1beta1MetricStrategy;
import com.lannetra.server.kubeflow.katib.V1beta1ObjectiveSpec;
import com.lannetra.server.kubeflow.katib.V1beta1Observation;
import com.lannetra.server.kubeflow.katib.V1beta1ParameterAssignment;
import com.lannetra.server.kubeflow.katib.V1beta1ParameterSpec;
import com.lannetra.server.kubeflow.katib.V1beta1Trial;
import com.lannetra.server.kubeflow.katib.V1beta1TrialCondition;
import com.lannetra.server.kubeflow.katib.V1beta1TrialList;
import com.lannetra.server.model.InstantMetricModel;
import com.lannetra.server.model.request.ExperimentParamRequest;
import com.lannetra.server.model.request.ExperimentRequest;
import com.lannetra.server.model.request.ExperimentSortPageRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.JobParamSortPageRequest;
import com.lannetra.server.model.request.RemarkUpdateRequest;
import com.lannetra.server.model.response.ExperimentParamModel;
import com.lannetra.server.model.response.ExperimentParamsResponse;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.PackageInfoModel;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.AutoMLAsyncService;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.NoticeUserService;
import com.lannetra.server.service.ResourceService;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.CoreV1Event;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.util.Yaml;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service bean; every collaborator arrives through the constructor and is held in a final
 * field. Apart from schedule, the methods read the current user, department and domain from
 * ShiroUtils, so they expect to run for a logged-in subject.
 */
@Service
public class AutoMLService {

    final ExperimentRepository experimentRepository;
    final UserRepository userRepository;
    final JobVersionRepository jobVersionRepository;
    final MessageUtil messageUtil;

    final DepUsersRepository depUsersRepository;

    final MaterialsRepository materialsRepository;

    final DomainRepository domainRepository;

    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;

    final StorageServiceFactory storageServiceFactory;

    final ResourceService resourceService;
    final CommonService commonService;
    final ExperimentParamsRepository experimentParamsRepository;
    final DepQuotasRepository depQuotasRepository;
    final ReferDurationRepository referDurationRepository;
    final ReferTrialDurationRepository referTrialDurationRepository;
    final SystemConfigRepository systemConfigRepository;

    final NoticeUserService noticeUserService;

    final AutoMLAsyncService autoMLAsyncService;

    final OrganizationQuotasRepository organizationQuotasRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(AutoMLService.class);

    /**
     * Counter keyed by experiment guid: how many schedule passes have seen a last condition other
     * than Running. It is static, so it outlives each call and is shared by every caller of
     * schedule. An entry is removed when it reaches 5 and the condition is acted on. Seeing
     * Running does not touch it.
     */
    private static final Map<String, Integer> probe = new HashMap<>();

    /**
     * 判定平台当前资源是否满足训练任务需求
     *
     * @param dto 训练任务相关资源信息
     * @throws ApiException k8s api请求异常
     */
    private void judgeSysResource(ResourceIdentityDto dto) throws ApiException {
        // Asks CommonService for a platform-wide capacity verdict. A null result means there is
        // nothing to report and the caller carries on. A non-null JudgeResourceDto is handed on to
        // sysResourceInsufficientException.
        JudgeResourceDto jrd = commonService.preJudgeSysResource(dto);
        if (null != jrd) {
            commonService.sysResourceInsufficientException(jrd);
        }
    }

    /**
     * Enforces the department quota at creation time by throwing MessageCodeException; returning
     * normally lets the caller go on. Only DepUsers of type 3 are limited. Callers without a
     * membership row, other member types, and departments with no DepQuotas for this domain pass
     * at once. A quota value of null or -1 switches off that particular check.
     */
    public void checkDepQuota(ResourceIdentityDto dto) {
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(dto.getUser(), dto.getDepartment());
        if (depUsers == null || depUsers.getType() != 3) {
            return;
        }
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomain(dto.getDepartment(), dto.getDomain());
        if (null == depQuotas) {
            return;
        }
        Organization org = dto.getDepartment().getOrgConfig().getOrganization();
        // Default wording for the error message. It is replaced by the name of the organization's
        // level-1 OrgConfig when one exists, so the message shows that config's name instead.
        String depName = messageUtil.getMessage("msg.dep").toLowerCase();
        for (OrgConfig config : org.getOrgConfigs()) {
            if (1 == config.getLevel()) {
                depName = config.getName();
                break;
            }
        }


        if (null != depQuotas.getAutomlCount() && depQuotas.getAutomlCount() != -1) {
            Integer user_count = experimentRepository.countByDepartmentAndDeletedAndDomainAndUser(dto.getDepartment(), 0, dto.getDomain(), dto.getUser());
            // Counts every undeleted experiment of this user in this department and domain,
            // whatever its status. For example, a quota of 3 with 3 existing experiments refuses a
            // fourth.
            if (null != user_count && user_count >= depQuotas.getAutomlCount()) {
                throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.dep.resource.insufficient.error", new String[]{depName});
            }
        }
        if (null != depQuotas.getAutomlTime() && depQuotas.getAutomlTime() != -1) {
            // The namespaces of the user's undeleted experiments are their guids. The
            // trial-duration repository sums their usage since the quota's timeStart, which is
            // passed in epoch seconds through getTime()/1000.
            List<String> namespaces = experimentRepository.findGuidByDepartmentAndDeletedAndDomainAndUser(dto.getDepartment(), 0, dto.getDomain(), dto.getUser());
            Long rUserDuration = 0L;
            if (null != namespaces && !namespaces.isEmpty()) {
                rUserDuration = referTrialDurationRepository.calculateByNamespaceIn(namespaces, depQuotas.getTimeStart().getTime() / 1000);
            }
            // Treat a null sum as zero so the comparison below does not unbox null.
            if (rUserDuration == null) {
                rUserDuration = 0L;
            }
            // automlTime is multiplied by 60*60 before it is compared with the summed duration. A
            // quota of 2 gives a threshold of 7200, and a sum of 7200 or more is refused.
            if (rUserDuration >= depQuotas.getAutomlTime() * 60 * 60) {
                throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.dep.resource.time.insufficient.error", new String[]{depName});
            }
        }

    }

    /**
     * 在训练资源启动前检查相关用户资源是否充足
     *
     * @param dto 训练任务相关参数
     */
    public void checkDepQuotaStart(ResourceIdentityDto dto) {
        // The gates and the time check mirror checkDepQuota: only type-3 members with a DepQuotas
        // row for this domain are limited, and -1 or null disables a check.
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(dto.getUser(), dto.getDepartment());
        if (depUsers == null || depUsers.getType() != 3) {
            return;
        }
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomain(dto.getDepartment(), dto.getDomain());
        if (null == depQuotas) {
            return;
        }
        Organization org = dto.getDepartment().getOrgConfig().getOrganization();
        String depName = messageUtil.getMessage("msg.dep").toLowerCase();
        for (OrgConfig config : org.getOrgConfigs()) {
            if (1 == config.getLevel()) {
                depName = config.getName();
                break;
            }
        }


        if (null != depQuotas.getAutomlCount() && depQuotas.getAutomlCount() != -1) {
            // Unlike checkDepQuota, only statuses 0, 1 and 4 are counted. These are the values
            // assigned by create, by schedule's Running branch and by start. Rows stopped (3),
            // succeeded (2) or failed (-1) therefore do not block a restart.
            Integer user_count = experimentRepository.countByDepartmentAndDeletedAndDomainAndUserAndStatusIn(dto.getDepartment(), 0, dto.getDomain(), dto.getUser(), new Integer[]{0, 1, 4});
            if (null != user_count && user_count >= depQuotas.getAutomlCount()) {
                throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.dep.resource.insufficient.error", new String[]{depName});
            }
        }
        if (null != depQuotas.getAutomlTime() && depQuotas.getAutomlTime() != -1) {
            List<String> namespaces = experimentRepository.findGuidByDepartmentAndDeletedAndDomainAndUser(dto.getDepartment(), 0, dto.getDomain(), dto.getUser());
            Long rUserDuration = 0L;
            if (null != namespaces && !namespaces.isEmpty()) {
                rUserDuration = referTrialDurationRepository.calculateByNamespaceIn(namespaces, depQuotas.getTimeStart().getTime() / 1000);
            }
            if (rUserDuration == null) {
                rUserDuration = 0L;
            }
            if (rUserDuration >= depQuotas.getAutomlTime() * 60 * 60) {
                throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.dep.resource.time.insufficient.error", new String[]{depName});
            }
        }
    }

    /**
     * Creates the experiment row with status 0 and, when saveParam is 1, a reusable
     * ExperimentParams template, then defers the Kubernetes work until after commit. Checks run in
     * this order: permission, unique experiment name, unique template name, department quota,
     * CommonService.judgeResource, then platform resources. Any failure throws or returns before
     * anything is saved.
     */
    @LogAnnotation(type = 7, msgExpression = "msg.create.experiment")
    @Transactional
    public ResultResponse create(ExperimentRequest dto) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setEntity(dto.getName());
        final User user = userRepository.findOne(ShiroUtils.getUserId());
        final Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(depId);

        //权限判断
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, department);
        // Type-3 members need the automl:create permission in this department; other member types
        // skip the check. The DepUsers row is dereferenced directly, so the caller must belong to
        // the current department.
        if (depUsers.getType() == 3 && !DepartmentController.isDepPermission("automl:create", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }

        // 同部门下名称不能重复
        Integer count = experimentRepository.countByNameAndDepartmentIdAndDeleted(dto.getName(), depId, 0);
        if (count > 0) {
            throw new MessageJsonException(dto.getName(), null, "msg.dep.resource.name.exist.error", new String[]{"msg.type.automl"});
        }
        // Template names are unique per department among undeleted templates. The check runs only
        // when the caller asked to save a template.
        if (dto.getSaveParam() != null && dto.getSaveParam() == 1) {
            Integer paramNameCount = experimentParamsRepository.countByNameAndDepartmentAndDeleted(dto.getParamName(), department, 0);
            if (null != paramNameCount && paramNameCount > 0) {
                throw new MessageCodeException(dto.getName(), null, "msg.job.param.name.exist");
            }
        }

        // The experiment's domain comes from the job of the chosen version, not from the session
        // domain. The quota request uses that version's price package with one replica per
        // parallel trial.
        JobVersion jobVersion = jobVersionRepository.findOne(dto.getJobVersionId());
        //资源判定

        ResourceIdentityDto identityDto = ResourceIdentityDto.builder()
                .domain(jobVersion.getJob().getDomain())
                .department(department)
                .user(user)
                .name(dto.getName())
                .pack(jobVersion.getPack())
                .replica(dto.getParallelTrialCount())
                .priority(0)
                .operate("create")
                .build();
        // Both checks run before a guid exists, so exceptions raised from the identity DTO carry a
        // null guid.
        checkDepQuota(identityDto);
        commonService.judgeResource(identityDto);

        // A 32-character hex guid (a UUID with the dashes removed). It is stored on the row and
        // used by the other methods as the experiment's Kubernetes namespace and as the key for
        // Katib lookups.
        String guid = UUID.randomUUID().toString().replace("-", "");

        //平台资源判定
        judgeSysResource(identityDto);

        final Experiment experiment = new Experiment();
        experiment.setName(dto.getName());
        experiment.setDeleted(0);
        experiment.setDepartment(department);
        experiment.setUser(user);
        experiment.setDomain(identityDto.getDomain());
        experiment.setGuid(guid);
        experiment.setJobVersion(jobVersion);
        experiment.setStatus(0);
        experiment.setReplica(dto.getParallelTrialCount());
        // Flushes so the generated id is assigned now and the insert runs inside this transaction.
        experimentRepository.saveAndFlush(experiment);
        ExperimentParams params = null;
        if (dto.getSaveParam() != null && dto.getSaveParam() == 1) {
            params = new ExperimentParams();
            params.setJobVersion(jobVersion);
            params.setDeleted(0);
            // The sequence is the last 12 characters of a dashed 36-character UUID string
            // (substring from index 24). editParam returns it as the response guid.
            params.setSequence(UUID.randomUUID().toString().substring(24));
            params.setUser(user);
            params.setDepartment(department);
            params.setDomain(identityDto.getDomain());

            params.setName(dto.getParamName());
            params.setRemark(dto.getParamRemark());
            params.setParallelTrialCount(dto.getParallelTrialCount());
            params.setMaxTrialCount(dto.getMaxTrialCount());
            params.setMaxFailedTrialCount(dto.getMaxFailedTrialCount());
            // Each spec object is stored as a JSON string built with json-lib. earlyStopping is
            // optional and stays null when the request has none.
            params.setAlgorithm(JSONObject.fromObject(dto.getAlgorithm()).toString());
            params.setEarlyStopping(dto.getEarlyStopping() != null ? JSONObject.fromObject(dto.getEarlyStopping()).toString() : null);
            params.setMetricsCollectorSpec(JSONObject.fromObject(dto.getMetricsCollectorSpec()).toString());
            params.setObjective(JSONObject.fromObject(dto.getObjective()).toString());
            // parameters逐个转为JSON字符串后保存
            final List<V1beta1ParameterSpec> parameters = dto.getParameters();
            JSONArray jsonArray = new JSONArray();
            // Parameters are stored double-encoded: a JSON array whose elements are JSON strings,
            // such as an array holding the string {"name":"lr",...} rather than the object itself.
            // getParam reverses this. The list is iterated directly, so it must not be null.
            for (V1beta1ParameterSpec parameterSpec : parameters) {
                jsonArray.add(JSONObject.fromObject(parameterSpec).toString());
            }
            params.setParameters(jsonArray.toString());
            params.setResumePolicy(dto.getResumePolicy());
            experimentParamsRepository.saveAndFlush(params);
        }
        res.setEntity(dto.getName());
        res.setGuid(guid);
        // Copied into an effectively final local so the anonymous callback can read it; it is null
        // when no template was saved.
        Long paramsId = null != params ? params.getId() : null;


        //当事务成功后再去执行配置操作
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCommit() {
                autoMLAsyncService.createExperiment(experiment.getId(), paramsId, dto);
            }
        });

        return res;
    }


    /**
     * 删除K8s上的自动机器学习，并进行计量记录
     *
     * @param dto 选择删除的实验id
     * @return 返回自动机器学习相关信息
     * @throws ApiException 请求报错
     */
    @Transactional
    @LogAnnotation(type = 7, msgExpression = "msg.remove.experiment")
    public ResultResponse remove(IdsRequest dto) throws ApiException {
        ResultResponse res = new ResultResponse();
        // Ids that are already deleted are ignored. If none remain, an empty response is returned
        // before any permission check.
        List<Experiment> experiments = experimentRepository.findByIdInAndDeleted(dto.getIds(), 0);
        if (experiments.isEmpty()) {
            return res;
        }
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        User user = userRepository.findOne(userId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        StringBuilder names = new StringBuilder();
        StringBuilder guids = new StringBuilder();
        Date now = new Date();
        // Permission is checked for every experiment before anything changes. One unauthorized
        // item aborts the whole batch before any namespace is deleted or any row is marked.
        for (Experiment experiment : experiments) {
            //自动机器学习删除权限
            if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(experiment.getUser().getId()), "automl:delete", depId)) {
                //只要一条权限错误，返回删除失败
                throw new MessageCodeException(null, null, "msg.account.unauthorized");
            }
        }
        for (Experiment experiment : experiments) {
            // Soft delete: the row keeps its data with deleted=1, the namespace named by its guid
            // is removed from the cluster, and open billing and duration records are closed at the
            // same instant, now.
            experiment.setDeleted(1);
            k8sFactory.deleteNamespace(experiment.getGuid());
            // Names and guids are joined with a leading comma that substring(1) strips at the end:
            // a and b give ",a,b", then "a,b". The list is non-empty here, so substring(1) always
            // has a comma to drop.
            names.append(",").append(experiment.getName());
            guids.append(",").append(experiment.getGuid());

            //资源计费
            List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(experiment.getId(), 6);
            for (Materials material : materials) {
                material.setLastedAt(now);
            }

            // Duration rows for this namespace that have no end are given one, so no open duration
            // remains for a deleted experiment.
            List<ReferTrialDuration> durations = referTrialDurationRepository.findByNamespaceAndEndIsNull(experiment.getGuid());
            if (durations != null) {
                for (ReferTrialDuration duration : durations) {
                    duration.setEnd(now);
                }
            }
        }
        res.setEntity(names.substring(1));
        res.setGuid(guids.substring(1));
        return res;
    }

    /**
     * Restarts an existing experiment. It checks permission and quotas, closes any open type-6
     * Materials rows, marks the row status 4 with a new startAt, and after commit hands the row to
     * AutoMLAsyncService.startExperiment. A missing or deleted experiment is reported through the
     * response message, not an exception.
     */
    @Transactional
    @LogAnnotation(type = 7, msgExpression = "msg.start.experiment")
    public ResultResponse start(Long id) throws Exception {
        ResultResponse res = new ResultResponse();
        Experiment experiment = experimentRepository.findOne(id);
        if (null == experiment || experiment.getDeleted() == 1) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));
            return res;
        }
        res.setEntity(experiment.getName());
        res.setGuid(experiment.getGuid());


        //权限判断
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        User user = userRepository.findOne(userId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // Permission depends on the caller's member type, whether the caller created the
        // experiment, and the automl:start key. The DepUsers row must exist.
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(experiment.getUser().getId()), "automl:start", depId)) {
            throw new MessageCodeException(null, null, "msg.account.unauthorized");
        }

        //资源判定
        JobVersion jobVersion = experiment.getJobVersion();
        // The replica count is the stored parallel-trial count from create, so the restart is
        // checked against the same size.
        ResourceIdentityDto identityDto = ResourceIdentityDto.builder()
                .domain(jobVersion.getJob().getDomain())
                .department(dep)
                .user(user)
                .name(experiment.getName())
                .pack(jobVersion.getPack())
                .replica(experiment.getReplica())
                .priority(0)
                .operate("start")
                .build();
        // checkDepQuotaStart counts only statuses 0, 1 and 4. An experiment sitting at 3, 2 or -1
        // is therefore not counted against its own restart.
        checkDepQuotaStart(identityDto);
        commonService.judgeResource(identityDto);
        //平台资源判定
        judgeSysResource(identityDto);

        //资源计费
        List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(experiment.getId(), 6);
        Date now = new Date();
        for (Materials material : materials) {
            material.setLastedAt(now);
        }
        // Status 4, together with 0, is what schedule's Running branch waits for before promoting
        // the row to 1.
        experiment.setStatus(4);
        experiment.setStartAt(new Date());

        // The factory is chosen by the experiment's own domain id and captured for the
        // after-commit callback.
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(experiment.getDomain().getId());

        //当事务成功后再去执行配置操作
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCommit() {
                autoMLAsyncService.startExperiment(k8sFactory, experiment);
            }
        });
        return res;
    }

    /**
     * Stops a running experiment. It deletes the Katib object named "exp" in the guid namespace
     * and the pods, sets status 3 and stopAt, and closes open billing and duration rows. An
     * ApiException becomes an unchecked MessageCodeException, which makes the transaction roll
     * back the status change.
     */
    @Transactional
    @LogAnnotation(type = 7, msgExpression = "msg.stop.experiment")
    public ResultResponse stop(Long id) {
        ResultResponse res = new ResultResponse();
        Experiment experiment = experimentRepository.findOne(id);
        if (null == experiment || experiment.getDeleted() == 1) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));
            return res;
        }
        res.setEntity(experiment.getName());
        res.setGuid(experiment.getGuid());

        //权限判断
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        User user = userRepository.findOne(userId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(experiment.getUser().getId()), "automl:start", depId)) {
            throw new MessageCodeException(experiment.getName(), experiment.getGuid(), "msg.account.unauthorized");
        }

        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(experiment.getDomain().getId());
            // throwsApiException turns an unsuccessful delete result into an ApiException so the
            // catch below handles it. Pods are deleted only after the Katib object delete
            // succeeds.
            k8sFactory.experimentApi.delete(experiment.getGuid(), "exp").throwsApiException();
            k8sFactory.deletePods(experiment.getGuid());
            experiment.setStatus(3);
            experiment.setStopAt(new Date());

            //资源计费
            List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(experiment.getId(), 6);
            Date now = new Date();
            for (Materials material : materials) {
                material.setLastedAt(now);
            }

            List<ReferTrialDuration> durations = referTrialDurationRepository.findByNamespaceAndEndIsNull(experiment.getGuid());
            if (durations != null) {
                for (ReferTrialDuration duration : durations) {
                    duration.setEnd(now);
                }
            }
            return res;
        } catch (ApiException e) {
            // Only the Kubernetes error's response body is logged; the caller gets the generic
            // stop-failed message.
            LOGGER.info(e.getResponseBody());
            res.setCode(Constants.SC_ERROR);
            throw new MessageCodeException(experiment.getName(), experiment.getGuid(), "msg.stop.experiment.failed");
        }
    }

    /**
     * 返回自己组织的自动机器学习列表
     *
     * @param dto 通过DTO返回页数，分页数量等参数
     * @return 返回自动机器学习列表
     * @throws IOException 请求异常
     */
    public ListResultResponse<ExperimentVO> list(ExperimentSortPageRequest dto) throws IOException, ApiException {
        ListResultResponse<ExperimentVO> res = new ListResultResponse<>();
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        // Without a membership row the caller is treated as type 3 and sees only their own
        // experiments.
        DepUsers depUsers = depUsersRepository.findTopByUserIdAndDepartmentId(userId,depId);
        Integer level =3;
        if (depUsers != null){
            level = depUsers.getType();
        }
        final Integer finalLevel = level;

        Specification<Experiment> spec = new Specification<Experiment>() {

            @Override
            public Predicate toPredicate(Root<Experiment> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                List<Predicate> predicates = new ArrayList<Predicate>();
                // Type-3 members are limited to their own rows. Other types see the whole
                // department, optionally narrowed by the userId filter.
                if(finalLevel==3) {
                    predicates.add(cb.equal(root.get("user").get("id"),userId));
                }
                predicates.add(cb.equal(root.get("deleted"), 0));
                predicates.add(cb.equal(root.get("department").get("id"), depId));
                predicates.add(cb.equal(root.get("domain").get("id"), domainId));
                if (dto.getName() != null) {
                    // The name filter is a substring match. The value is placed between %
                    // wildcards as given, so % or _ typed by the user also act as wildcards.
                    predicates.add(cb.like(root.get("name"), "%" + dto.getName() + "%"));
                }
                if (dto.getStatus() != null) {
                    predicates.add(cb.equal(root.get("status"), dto.getStatus()));
                }
                if (dto.getUserId() != null) {
                    predicates.add(cb.equal(root.get("user").get("id"), dto.getUserId()));
                }
                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };

        Pageable pageable;
        // Client pages start at 1 and PageRequest pages at 0, hence page - 1. timeSort 0 sorts by
        // createdAt newest first, any other value oldest first, and no timeSort falls back to id
        // descending.
        if (dto.getTimeSort() != null) {
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.Direction.ASC, "createdAt");
        } else {
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, "id");
        }

        Page<Experiment> page = experimentRepository.findAll(spec, pageable);

        res.setPages(page.getTotalPages());
        res.setSize(page.getTotalElements());

        // The Kubernetes client is created only when there are rows to enrich. Each row costs one
        // Katib GET inside getExperimentVO.
        if (page.getTotalElements() > 0) {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
            List<Experiment> experiments = page.getContent();
            List<ExperimentVO> models = new ArrayList<>();

            for (Experiment experiment : experiments) {
                ExperimentVO model = getExperimentVO(finalLevel, k8sFactory, experiment);
                models.add(model);
            }
            res.setList(models);
        }

        return res;
    }


    /**
     * @param level 当前用户在部门中的类型, 3为普通成员
     * @throws IOException yaml解析异常
     */
    private ExperimentVO getExperimentVO(Integer level, K8sFactory k8sFactory, Experiment experiment) throws IOException {
        // Database fields are copied first, so the model is still usable when no Katib data is
        // found below.
        ExperimentVO model = new ExperimentVO();
        model.setId(experiment.getId());
        model.setName(experiment.getName());
        model.setUsername(experiment.getUser().getUsername());
        model.setFullName(experiment.getUser().getName());
        model.setSeq(experiment.getGuid());
        model.setCreatedAt(experiment.getCreatedAt());
        model.setStatus(experiment.getStatus());
        model.setErrorMessage(experiment.getMsg());

        JobVersion jobVersion = experiment.getJobVersion();
        // Pack and replica come from the job version, not from the experiment's stored replica.
        // The GPU type is set only when the package has a GPU count above zero.
        if (null != jobVersion) {
            model.setJobName(jobVersion.getName());
            model.setJobVersion(jobVersion.getVersion());

            PricePackage pack = jobVersion.getPack();
            PackageInfoModel packageInfoModel = BeanMapper.map(pack, PackageInfoModel.class);
            if (pack.getGpuNum() != null && pack.getGpuNum() > 0) {
                packageInfoModel.setGpuType(pack.getGpu().getChargeItem());
            }
            model.setPack(packageInfoModel);
            model.setReplica(jobVersion.getReplicas());
        }
        //设置自动机器学习创建者是否退出在本部门
        if (level == 3) {
            model.setCreatorQuited(0);
        } else {
            DepUsers resourceDepUser = depUsersRepository.findByUserAndDepartment(experiment.getUser(), experiment.getDepartment());
            if (resourceDepUser != null) {
                model.setCreatorQuited(0);
            } else {
                model.setCreatorQuited(1);
            }
        }
        // The Katib object named "exp" in the namespace equal to the guid; null when the cluster
        // has none.
        V1beta1Experiment exp = k8sFactory.experimentApi.get(experiment.getGuid(), "exp").getObject();

        // 集群中有可能不存在katib实验
        if (null != exp && experiment.getStatus() == 1) {
            // 运行中时将集群中的配置存入数据库
            experiment.setVo(Yaml.dump(exp));
        } else if (null == exp) {
            // 优先采用保存的vo格式
            if (!StringUtils.isEmpty(experiment.getVo())) {
                exp = (V1beta1Experiment) Yaml.load(experiment.getVo());
            } else if (!StringUtils.isEmpty(experiment.getYaml())) {
                exp = (V1beta1Experiment) Yaml.load(experiment.getYaml());
            } else {
                return model;
            }
        }

        // For example, metric accuracy, type maximize and goal 0.9 give "accuracy > 0.9". Any type
        // other than maximize, including null, uses " < ".
        V1beta1ObjectiveSpec objective = exp.getSpec().getObjective();
        // objective名称 + (maximize ? " > " : " < ") + goal
        model.setObjectiveGoal(objective.getObjectiveMetricName() + ("maximize".equals(objective.getType()) ? " > " : " < ") + objective.getGoal());

        V1beta1ExperimentStatus status = exp.getStatus();
        if (null != status) {
            List<V1beta1ExperimentCondition> conditions = status.getConditions();
            if (null != conditions && !conditions.isEmpty()) {

                // The last condition in the list is taken as the current state, such as Running or
                // Succeeded.
                model.setState(conditions.get(conditions.size() - 1).getType());
            }

            // Trial counters, conditions and the optimal trial are copied straight from the Katib
            // status. They stay unset when the status is null.
            model.setFailedTrail(status.getTrialsFailed());
            model.setRunningTrail(status.getTrialsRunning());
            model.setSuccessTrial(status.getTrialsSucceeded());
            model.setConditions(status.getConditions());
            model.setOptimalTrial(status.getCurrentOptimalTrial());
        }
        return model;
    }

    /**
     * Renames an experiment after checkExperimentAccess. Uniqueness is checked against every
     * undeleted experiment except this one across all departments, a wider scope than create's
     * per-department check. The new name reaches the database on commit through the managed
     * entity.
     */
    @LogAnnotation(type = 7, msgExpression = "msg.edit.name")
    @Transactional
    public ResultResponse nameEdit(Long id, String name) {
        ResultResponse res = new ResultResponse();
        Experiment experiment = experimentRepository.findOne(id);
        checkExperimentAccess(experiment);
        // The old name and guid go on the response first. The entity is replaced with the new name
        // once the rename succeeds.
        res.setEntity(experiment.getName());
        res.setGuid(experiment.getGuid());
        Integer count = experimentRepository.countByNameAndDeletedAndIdNot(name, 0, id);
        if (count > 0) {
            throw new MessageCodeException(null, null, "msg.name.exist");
        }
        experiment.setName(name);
        res.setEntity(experiment.getName());
        return res;
    }

    /**
     * Throws unless the experiment exists and belongs to the caller's current department. For
     * type-3 callers, or callers without a membership row, it must also have been created by them.
     * Deleted experiments are not rejected here.
     */
    private void checkExperimentAccess(Experiment experiment) {
        if (null == experiment) {
            throw new MessageCodeException(null, null, "msg.resource.automl.not.exist.error");
        }
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        DepUsers depUsers = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);
        Integer level = depUsers != null ? depUsers.getType() : 3;
        if (!experiment.getDepartment().getId().equals(depId)
                || (level == 3 && !experiment.getUser().getId().equals(userId))) {
            throw new MessageCodeException(null, null, "msg.account.unauthorized");
        }
    }

    /**
     * Builds the detail view. It takes the list model from getExperimentVO and adds start and stop
     * times, the job name, and live CPU, memory and GPU usage for each trial whose last condition
     * is Running with status True.
     */
    public ExperimentInfoVO getDetail(Long id) throws IOException, ApiException {
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        DepUsers depUsers = depUsersRepository.findTopByUserIdAndDepartmentId(userId,depId);

        Integer level =3;
        if (depUsers != null){
            level = depUsers.getType();
        }
        Experiment experiment = experimentRepository.findOne(id);
        checkExperimentAccess(experiment);
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        ExperimentVO experimentVO = getExperimentVO(level, k8sFactory, experiment);
        // The CPU count of the experiment's package, passed to podCpuMemoryUsage for each pod.
        int cpus = experimentVO.getPack().getCpuNum();
        ExperimentInfoVO res = BeanMapper.copy(experimentVO, ExperimentInfoVO.class);
        res.setStopAt(experiment.getStopAt());
        res.setStartAt(experiment.getStartAt());
        JobVersion jobVersion = experiment.getJobVersion();
        res.setJob(jobVersion.getJob().getName());
        res.setJobVersion(jobVersion.getVersion());

        String namespace = experiment.getGuid();
        // Trials are listed in the namespace equal to the guid. Unlike the experiment object,
        // there is no stored fallback for them.
        List<V1beta1Trial> trials = k8sFactory.trialApi.list(namespace).getObject().getItems();
        Map<String, List<InstantMetricModel>> map = new HashMap<>();
        for (V1beta1Trial trial : trials) {
            List<V1beta1TrialCondition> conditions = trial.getStatus().getConditions();
            if (null != conditions && !conditions.isEmpty()) {
                V1beta1TrialCondition lastOne = conditions.get(conditions.size() - 1);
                // The map key is the trial name. The value is null when the trial had no pods or a
                // metrics call failed.
                if ("Running".equals(lastOne.getType()) && "True".equals(lastOne.getStatus())) {
                    String name = trial.getMetadata().getName();
                    map.put(name, trialMetrics(namespace, k8sFactory, name, cpus));
                }
            }
        }
        res.setInstantMetrics(map);
        return res;
    }

    /**
     * Collects usage for each Ready pod of one trial job. It returns null when the trial has no
     * pods or any call fails (the error is only logged), and an empty list when pods exist but
     * none is Ready.
     */
    private List<InstantMetricModel> trialMetrics(String namespace, K8sFactory k8sFactory, String jobName, Integer cpus) {
        try {
            // The label selector "kubeflow-role,job-name=<trial>" requires the kubeflow-role label
            // to be present and job-name to equal the trial name. The other list arguments are
            // left null.
            List<V1Pod> podList = k8sFactory.coreV1Api.listNamespacedPod(namespace, null, null, null, null, "kubeflow-role,job-name=" + jobName, null, null, null, null, null).getItems();
            if (podList.isEmpty()) {
                return null;
            }
            List<InstantMetricModel> models = new ArrayList<>(podList.size());
            for (V1Pod pod : podList) {
                List<V1PodCondition> conditions = pod.getStatus().getConditions();
                if (null != conditions && !conditions.isEmpty()) {
                    // 只统计处于Ready状态的pod
                    boolean present = conditions.stream().anyMatch(e -> "Ready".equals(e.getType()) && "True".equals(e.getStatus()));
                    if (present) {
                        // CPU and memory are looked up by pod uid together with the package CPU
                        // count. GPU usage needs the namespace, the pod name and the node the pod
                        // runs on.
                        InstantMetricModel model = k8sFactory.podCpuMemoryUsage(pod.getMetadata().getUid(), cpus);
                        model.setGpuUsage(k8sFactory.podGpusMetrics(namespace, pod.getMetadata().getName(), pod.getSpec().getNodeName()));
                        models.add(model);
                    }
                }
            }
            return models;
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return null;
    }

    /**
     * 详细信息展示中的trial页面
     *
     * @param id 自动机器学习id
     * @return 返回该自动机器学习的trial信息
     */
    public TrialListVO listTrials(Long id) throws IOException, ApiException {
        // Builds a table of trials: headers describe the columns, and each TrialVO carries one row
        // of cell values in the same order.
        TrialListVO res = new TrialListVO();
        Long domainId = ShiroUtils.getDomain();
        Experiment experiment = experimentRepository.findOne(id);
        checkExperimentAccess(experiment);
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);

        V1beta1Experiment exp = k8sFactory.experimentApi.get(experiment.getGuid(), "exp").getObject();
        // 集群中不存在时采用保存的yaml
        if (null == exp) {
            if (!StringUtils.isEmpty(experiment.getYaml())) {
                exp = (V1beta1Experiment) Yaml.load(experiment.getYaml());
            } else {
                return res;
            }
        }
        V1beta1ExperimentSpec experimentSpec = exp.getSpec();

        List<TrialHeaderVO> headers = new ArrayList<>();
        // Column order is trial name, status, objective metric, each additional metric, then each
        // parameter. The row cells built below must follow this order after the first two.
        headers.add(TrialHeaderVO.builder().name(messageUtil.getMessage("msg.experiment.trial.name")).type("string").build());
        headers.add(TrialHeaderVO.builder().name(messageUtil.getMessage("msg.experiment.trial.status")).type("string").build());
        V1beta1ObjectiveSpec objective = experimentSpec.getObjective();

        headers.add(TrialHeaderVO.builder().name(objective.getObjectiveMetricName()).type("double").build());
        List<String> additionalMetricNames = objective.getAdditionalMetricNames();
        if (null != additionalMetricNames) {
            for (String name : additionalMetricNames) {
                headers.add(TrialHeaderVO.builder().name(name).type("double").build());
            }
        }
        // 直接采用experiment.getSpec()的parameters字段
        if (null != experimentSpec.getParameters()) {
            // Feasible values are attached only for categorical and discrete parameters, where
            // getFeasibleSpace().getList() holds the choices. Other parameter types get null.
            experimentSpec.getParameters().forEach(e -> headers.add(
                    TrialHeaderVO.builder()
                            .name(e.getName())
                            .type(e.getParameterType())
                            .feasibleSpace(!"categorical".equals(e.getParameterType()) && !"discrete".equals(e.getParameterType()) ? null : e.getFeasibleSpace().getList())
                            .build()
            ));
        }


        List<V1beta1Trial> items = k8sFactory.trialApi.list(experiment.getGuid()).getObject().getItems();
        // The size is the count of all trials in the namespace; there is no paging.
        res.setSize(items.size());

        List<TrialVO> trials = new ArrayList<TrialVO>();
        for (V1beta1Trial trial : items) {
            TrialVO model = new TrialVO();
            model.setName(trial.getMetadata().getName());
            List<V1beta1TrialCondition> conditions = trial.getStatus().getConditions();
            if (null != conditions && !conditions.isEmpty()) {
                // The status is the type of the last condition; it stays unset when there are
                // none.
                model.setStatus(conditions.get(conditions.size() - 1).getType());
            }
            List<String> metrics = new ArrayList<>();
            List<V1beta1MetricStrategy> metricStrategies = trial.getSpec().getObjective().getMetricStrategies();
            V1beta1Observation observation = trial.getStatus().getObservation();
            // One cell per metric strategy, in the trial's strategy order. A strategy value of
            // "max" takes the observed max, anything else the min. For example, accuracy:max and
            // loss:min with observed accuracy max 0.93 and loss min 0.2 give "0.93" then "0.2". An
            // empty string fills the cell when there is no observation or no metric of that name,
            // keeping later cells in their columns.
            if (metricStrategies != null) {
                for (V1beta1MetricStrategy strategy : metricStrategies) {
                    if (null != observation) {
                        Optional<V1beta1Metric> optional = observation.getMetrics().stream().filter(e -> e.getName().equals(strategy.getName())).findAny();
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
            // Parameter values follow the metric cells, one per assignment, in the trial's order.
            List<V1beta1ParameterAssignment> parameters = trial.getSpec().getParameterAssignments();
            for (V1beta1ParameterAssignment parameter : parameters) {
                metrics.add(parameter.getValue());
            }
            model.setMetrics(metrics);
            trials.add(model);
        }
        res.setTrials(trials);
        res.setHeaders(headers);
        res.setNamespace(experiment.getGuid());
        return res;
    }

    /**
     * Returns the experiment's search settings: objective, parameter specs, collector kind,
     * algorithm name and the three trial limits. They come from the live Katib spec or the saved
     * yaml; the result is an empty object when neither exists.
     */
    public ExperimentDetailVO experimentDetail(Long id) throws IOException, ApiException {
        ExperimentDetailVO res = new ExperimentDetailVO();
        Long domainId = ShiroUtils.getDomain();
        Experiment experiment = experimentRepository.findOne(id);
        checkExperimentAccess(experiment);
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        V1beta1Experiment object = k8sFactory.experimentApi.get(experiment.getGuid(), "exp").getObject();
        if (null == object) {
            if (!StringUtils.isEmpty(experiment.getYaml())) {
                object = (V1beta1Experiment) Yaml.load(experiment.getYaml());
            } else {
                return res;
            }
        }
        V1beta1ExperimentSpec spec = object.getSpec();
        res.setObjective(spec.getObjective());
        res.setParameters(spec.getParameters());
        res.setCollector(spec.getMetricsCollectorSpec().getCollector().getKind());
        res.setAlgorithm(spec.getAlgorithm().getAlgorithmName());
        res.setMaxTrial(spec.getMaxTrialCount());
        res.setMaxFailedTrial(spec.getMaxFailedTrialCount());
        res.setParallelTrial(spec.getParallelTrialCount());
        return res;
    }

    /**
     * Prefers a dump of the live object. Without one, it returns the saved vo snapshot when
     * non-empty, otherwise the saved yaml, which may itself be null.
     */
    public String experimentYaml(Long id) throws ApiException {

        Long domainId = ShiroUtils.getDomain();
        Experiment experiment = experimentRepository.findOne(id);
        checkExperimentAccess(experiment);
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        V1beta1Experiment object = k8sFactory.experimentApi.get(experiment.getGuid(), "exp").getObject();
        return null == object ? StringUtils.isEmpty(experiment.getVo()) ? experiment.getYaml() : experiment.getVo() : Yaml.dump(object);
    }

    /**
     * Fetches trial info through the Kubernetes service proxy to the ui port of the katib-ui
     * service in the kubeflow namespace. It returns the raw response text as it comes back.
     */
    public String trialMetric(String trialName, String namespace) throws ApiException {
        Long domainId = ShiroUtils.getDomain();
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        return k8sFactory.connectServiceProxy("katib-ui:ui", "kubeflow", String.format("katib/fetch_hp_job_trial_info/?trialName=%s&namespace=%s", trialName, namespace));
    }

    /**
     * 同步实验下各trial的运行时长记录与计费记录
     *
     * @param k8sFactory 获取k8s的代理
     * @param namespace  实验对应的namespace
     */
    private void checkExperiment(K8sFactory k8sFactory, String namespace) {
         // Trials without a status are skipped entirely. For the rest, duration rows are keyed by
         // trial uid: a row is created the first time a trial is seen, and later passes fill its
         // missing start or end from the trial's startTime and completionTime.
         List<V1beta1Trial> trials = k8sFactory.trialApi.list(namespace).getObject().getItems();
        for (V1beta1Trial trial : trials) {
            if (null != trial.getStatus()) {
                //创建duration
                List<ReferTrialDuration> durations = referTrialDurationRepository.findByUid(trial.getMetadata().getUid());
                if(CollectionUtils.isEmpty(durations)){
                    ReferTrialDuration duration = new ReferTrialDuration();
                    duration.setUid(trial.getMetadata().getUid());
                    duration.setNamespace(namespace);
                    if(trial.getStatus().getStartTime() != null){
                        duration.setStart(new Date(trial.getStatus().getStartTime().toInstant().toEpochMilli()));
                    }
                    if(trial.getStatus().getCompletionTime() != null){
                        duration.setEnd(new Date(trial.getStatus().getCompletionTime().toInstant().toEpochMilli()));
                    }
                    // The saved object is also added to the list so the backfill loop below sees
                    // it. The list returned by findByUid must accept add.
                    referTrialDurationRepository.save(duration);
                    durations.add(duration);
                }
                for(ReferTrialDuration duration : durations){
                    // Only null fields are filled and existing values are never overwritten. The
                    // changes reach the database when schedule's transaction commits.
                    if(duration.getStart() == null && trial.getStatus().getStartTime() != null){
                        Date start = new Date(trial.getStatus().getStartTime().toInstant().toEpochMilli());
                        duration.setStart(start);
                    }
                    if(duration.getEnd() == null && trial.getStatus().getCompletionTime() != null){
                        Date end = new Date(trial.getStatus().getCompletionTime().toInstant().toEpochMilli());
                        duration.setEnd(end);
                    }
                }

                // Billing is driven by conditions whose status is True, scanned in list order.
                List<V1beta1TrialCondition> conditions = trial.getStatus().getConditions();
                if (null != conditions) {
                    List<Materials> materials = materialsRepository.findByUid(trial.getMetadata().getUid());
                    for (V1beta1TrialCondition condition : conditions) {
                        if ("True".equals(condition.getStatus())) {
                            // A True Created condition opens a Materials row starting at its
                            // transition time. This happens only when the trial uid has no rows
                            // yet, so repeated passes do not add duplicates.
                            if ("Created".equals(condition.getType()) && materials.isEmpty()) {
                                OffsetDateTime last = condition.getLastTransitionTime();
                                materials.add(newMaterial(trial.getMetadata(), last));
                            }

                            // Only Succeeded or Failed close billing: every Materials row of this
                            // trial uid gets lastedAt set to that condition's transition time. A
                            // row opened earlier in this same loop is closed too, because it was
                            // added to the list.
                            if (!"Succeeded".equals(condition.getType()) && !"Failed".equals(condition.getType())) {
                                continue;
                            }
                            Date end = new Date(condition.getLastTransitionTime().toInstant().toEpochMilli());
                            for (Materials material : materials) {
                                material.setLastedAt(end);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Polls each experiment returned by findSchedule and maps its last Katib condition onto the
     * row. Running sets 1, but only from 0 or 4 and once a Ready trial pod exists. Succeeded sets
     * 2 and Failed sets -1. Any other type sets -1 only when a ReconcileError event exists.
     * Notices go out only when the PLATFORM config has a value. checkExperiment then syncs trial
     * durations and billing.
     */
    @Transactional
    public void schedule() {
        try {
            List<Experiment> experiments = experimentRepository.findSchedule();
            for (Experiment experiment : experiments) {
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(experiment.getDomain().getId());
                String guid = experiment.getGuid();
                V1beta1Experiment exp = k8sFactory.experimentApi.get(guid, "exp").getObject();
                // Experiments with no Katib object or no status are skipped for this pass, and so
                // is their trial sync.
                if (null != exp && null != exp.getStatus()) {
                    List<V1beta1ExperimentCondition> conditions = exp.getStatus().getConditions();
                    if (null != conditions && !conditions.isEmpty()) {
                        String type = conditions.get(conditions.size() - 1).getType();
                        // 非Running状态需连续探测5次后才处理
                        if (!"Running".equals(type)) {
                            probe.put(guid, probe.getOrDefault(guid, 0) + 1);
                            if (probe.get(guid) < 5) {
                                continue;
                            }
                            probe.remove(guid);
                        }
                        // The PLATFORM config value and the experiment name fill the placeholders
                        // of each notice message.
                        SystemConfig platform = systemConfigRepository.findByConfigName("PLATFORM");
                        switch (type) {
                            case "Running":
                                // Only a row still at 0 (set by create) or 4 (set by start) is
                                // promoted, and only when experimentStatusCheck finds a Ready pod.
                                // Otherwise the next pass tries again.
                                if (experiment.getStatus() == 0 || experiment.getStatus() == 4) {
                                    if (experimentStatusCheck(k8sFactory, guid)) {
                                        experiment.setStatus(1);
                                        // 通知用户
                                        if (null != platform && !Strings.isNullOrEmpty(platform.getConfigValue())) {
                                            // A push notice plus automlMessage code 0 marks the
                                            // start; the Succeeded and Failed branches below use
                                            // codes 2 and 1.
                                            noticeUserService.pushNotice(messageUtil.getMessageJson("msg.experiment.train.start.title"), messageUtil.getMessageJson("msg.experiment.train.start", new String[]{platform.getConfigValue(), experiment.getName()}), experiment.getUser());
                                            noticeUserService.automlMessage(0, experiment.getUser(), experiment.getName());
                                        }
                                    }
                                }
                                break;
                            case "Succeeded":
                                // Terminal state 2, with the stop time taken as now rather than
                                // Katib's completion time.
                                experiment.setStatus(2);
                                experiment.setStopAt(new Date());
                                // 通知用户
                                if (null != platform && !Strings.isNullOrEmpty(platform.getConfigValue())) {
                                    noticeUserService.pushNotice(messageUtil.getMessageJson("msg.experiment.train.succeeded.title"), messageUtil.getMessageJson("msg.experiment.train.succeeded", new String[]{platform.getConfigValue(), experiment.getName()}),experiment.getUser());
                                    noticeUserService.automlMessage(2, experiment.getUser(), experiment.getName());
                                }
                                break;
                            case "Failed":
                                // Failed maps to -1, the same value the ReconcileError branch
                                // assigns.
                                experiment.setStatus(-1);
                                experiment.setStopAt(new Date());
                                // 通知用户
                                if (null != platform && !Strings.isNullOrEmpty(platform.getConfigValue())) {
                                    noticeUserService.pushNotice(messageUtil.getMessageJson("msg.experiment.train.failed.title"), messageUtil.getMessageJson("msg.experiment.train.failed", new String[]{platform.getConfigValue(), experiment.getName()}),experiment.getUser());
                                    noticeUserService.automlMessage(1, experiment.getUser(), experiment.getName());
                                }
                                break;
                            // Any other condition type reaches this branch only after 5 probes. If
                            // the namespace has a ReconcileError event, the experiment fails:
                            // status -1, the first event's message as its error text, the event's
                            // first timestamp as stop time, and its pods are deleted. Without such
                            // an event nothing changes on this pass.
                            default:
                                List<CoreV1Event> events = k8sFactory.coreV1Api.listNamespacedEvent(guid, null, null, null, "reason=\"ReconcileError\"", null, null, null, null, null, null).getItems();
                                if (!CollectionUtils.isEmpty(events)) {
                                    CoreV1Event event = events.get(0);
                                    //防止出现reconcile error 而一直不删除pod的状态
                                    experiment.setStatus(-1);
                                    experiment.setMsg(event.getMessage());
                                    experiment.setStopAt(Date.from(event.getFirstTimestamp().toInstant()));
                                    k8sFactory.deletePods(guid);
                                }
                                break;
                        }
                        //定时任务,在数据库中更新trial的时长与计费记录
                        checkExperiment(k8sFactory, guid);
                    }
                }
            }
        } catch (Exception e) {
            // One try block covers the whole loop, so an exception on one experiment ends this
            // pass for all remaining ones. The Kubernetes response body is logged when the
            // exception is an ApiException.
            LOGGER.error(e instanceof ApiException ? ((ApiException) e).getResponseBody() : e.getMessage(), e);
        }
    }

    /**
     * Returns true as soon as one pod in the namespace has phase Running (field selector), carries
     * a job-name label (label selector), and has a Ready condition with status True. It returns
     * false when no pod qualifies or the list call fails.
     */
    private Boolean experimentStatusCheck(K8sFactory k8sFactory, String namespace) {
        try {
            List<V1Pod> pods = k8sFactory.coreV1Api.listNamespacedPod(namespace, null, null, null, "status.phase=Running", "job-name", null, null, null, null, null).getItems();
            if (!pods.isEmpty()) {
                for (V1Pod pod : pods) {
                    List<V1PodCondition> conditions = pod.getStatus().getConditions();
                    if (null != conditions) {
                        for (V1PodCondition condition : conditions) {
                            if ("Ready".equals(condition.getType()) && "True".equals(condition.getStatus())) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (ApiException e) {
            LOGGER.error(e.getResponseBody(), e);
        }
        return false;
    }


    /**
     * Opens a billing row for one trial. The uid and namespace come from the trial metadata.
     * Owner, department, organization, package and replica count come from the experiment whose
     * guid equals the namespace. createdAt and costTime both start at the Created transition, and
     * packageType 2 and type 6 are fixed. With no matching experiment the row is still saved with
     * only these fields.
     */
    private Materials newMaterial(V1ObjectMeta metadata, OffsetDateTime start) {
        Materials materials = new Materials();
        materials.setUid(metadata.getUid());
        materials.setGuid(metadata.getNamespace());
        Experiment experiment = experimentRepository.findByGuid(metadata.getNamespace());
        if (null != experiment) {
            materials.setResourceId(experiment.getId());
            materials.setDomain(experiment.getDomain());
            materials.setDepartment(experiment.getDepartment());
            materials.setOrganization(experiment.getDepartment().getOrgConfig().getOrganization());
            JobVersion jobVersion = experiment.getJobVersion();
            materials.setPack(jobVersion.getPack());
            materials.setResourceInstance(jobVersion.getReplicas());
            materials.setUser(experiment.getUser());

        }
        Date begin = new Date(start.toInstant().toEpochMilli());
        materials.setCreatedAt(begin);
        materials.setCostTime(begin);
        materials.setPackageType(2);
        materials.setType(6);
        // The saved instance is returned so the caller's list holds it and a later terminal
        // condition can close it.
        return materialsRepository.save(materials);
    }

    /**
     * Pages through the saved templates of the caller's department and domain, using the same
     * visibility rule as list. A missing user yields an unauthenticated message. A missing
     * department yields an empty response with no code set.
     */
    public ListResultResponse<ExperimentParamModel> listParam(JobParamSortPageRequest dto) {
        ListResultResponse<ExperimentParamModel> res = new ListResultResponse();
        Long domainId = ShiroUtils.getDomain();
        final Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        final User user = userRepository.findOne(userId);

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            return res;
        }

        final OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        Integer level = 3;
        if (depUsers != null) {
            level = depUsers.getType();
        }
        final Integer finalLevel = level;


        Specification<ExperimentParams> spec = new Specification<ExperimentParams>() {

            @Override
            public Predicate toPredicate(Root<ExperimentParams> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                List<Predicate> predicates = new ArrayList<Predicate>();
                if (finalLevel == 3) {
                    predicates.add(cb.equal(root.get("user").as(User.class), user));
                }
                predicates.add(cb.equal(root.get("deleted"), 0));
                predicates.add(cb.equal(root.get("department"), dep));
                predicates.add(cb.equal(root.get("domain").get("id"), domainId));
                if (dto.getName() != null) {
                    predicates.add(cb.like(root.get("name"), "%" + dto.getName() + "%"));
                }
                if (dto.getUserId() != null) {
                    predicates.add(cb.equal(root.get("user").get("id"), dto.getUserId()));
                }
                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };

        Pageable pageable;
        if (dto.getTimeSort() != null) {
            // Same page translation and sort choices as list: page - 1, createdAt for timeSort, id
            // descending otherwise.
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.Direction.ASC, "createdAt");
        } else {
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, "id");
        }

        Page<ExperimentParams> page = experimentParamsRepository.findAll(spec, pageable);

        if (null != page) {
            List<ExperimentParams> experimentParams = page.getContent();

            res.setPages(page.getTotalPages());
            res.setSize(page.getTotalElements());

            List<ExperimentParamModel> models = new ArrayList<>(experimentParams.size());

            // Job name, version, package and replica count are read through each template's job
            // version.
            for (ExperimentParams params : experimentParams) {
                ExperimentParamModel model = new ExperimentParamModel();
                JobVersion version = params.getJobVersion();
                Job job = version.getJob();

                model.setId(params.getId());
                model.setJobId(job.getId());
                model.setJobName(job.getName());
                model.setJobVersion(version.getVersion());
                model.setName(params.getName());
                model.setSeq(params.getSequence());
                model.setCreateTime(params.getCreatedAt());
                model.setUsername(params.getUser().getUsername());
                model.setFullName(params.getUser().getName());

                PricePackage pack = version.getPack();
                PackageInfoModel packageInfoModel = BeanMapper.map(pack, PackageInfoModel.class);
                // The GPU type is copied when the package has a GPU with a non-empty charge item,
                // a different test from getExperimentVO's gpuNum > 0.
                if (null != pack.getGpu() && !Strings.isNullOrEmpty(pack.getGpu().getChargeItem())) {
                    packageInfoModel.setGpuType(pack.getGpu().getChargeItem());
                }
                model.setPack(packageInfoModel);
                model.setReplicas(version.getReplicas());
                model.setParallelTrialCount(params.getParallelTrialCount());
                model.setMaxTrialCount(params.getMaxTrialCount());
                model.setMaxFailedTrialCount(params.getMaxFailedTrialCount());
                models.add(model);

            }

            res.setList(models);
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Deletes saved templates by id. The automl:paramsdelete permission is checked against each
     * template's creator, and one refusal returns before anything is deleted. Names are joined
     * into the response entity before the login check runs.
     */
    @LogAnnotation(type = 7, msgExpression = "msg.remove.params.experiment")
    @Transactional
    public ResultResponse removeParam(IdsRequest dto) {
        ResultResponse res = new ResultResponse();
        List<ExperimentParams> paramsList = experimentParamsRepository.findByIdInAndDeleted(dto.getIds(), 0);
        // Only a null list returns early; an empty list goes on and reaches removeByIds.
        if (null == paramsList) {
            return res;
        }
        StringBuilder resourceNames = new StringBuilder();
        for (ExperimentParams params : paramsList) {
            resourceNames.append("," + params.getName());
        }
        // A length above 1 means at least one name was appended; substring(1) drops the leading
        // comma.
        if (resourceNames.length() > 1) {
            res.setEntity(String.valueOf(resourceNames).substring(1));
        }

        final Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        final User user = userRepository.findOne(userId);

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            return res;
        }

        final OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        //按每个参数的创建者判断删除权限
        if (null != dto.getIds() && dto.getIds().size() > 0) {
            for (ExperimentParams params : paramsList) {
                if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(params.getUser().getId()), "automl:paramsdelete", depId)) {
                    res.setCode(Constants.SC_MSG);
                    res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
                    return res;
                }
            }
        }
        // Receives the requested ids as given, not only those loaded above.
        experimentParamsRepository.removeByIds(dto.getIds());
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Overwrites a saved template after the login and permission checks. A non-empty new name must
     * be unique among the department's other undeleted templates; an empty name keeps the old one.
     * Every other field is replaced from the request, including nulls, and written on commit
     * through the managed entity.
     */
    @LogAnnotation(type = 7, msgExpression = "msg.edit.params.experiment")
    @Transactional
    public ResultResponse editParam(ExperimentEditRequestDto dto) {

        ResultResponse res = new ResultResponse();

        final Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        final User user = userRepository.findOne(userId);

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            return res;
        }

        final OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);

        // The template must exist. Its name and sequence go on the response before the permission
        // check.
        ExperimentParams experimentParams = experimentParamsRepository.findOne(dto.getId());
        res.setEntity(experimentParams.getName());
        res.setGuid(experimentParams.getSequence());
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(experimentParams.getUser().getId()), "automl:paramsedit", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }

        if (!StringUtils.isEmpty(dto.getName())) {
            Integer count = experimentParamsRepository.countByNameAndDepartmentAndDeletedAndIdNot(dto.getName(), experimentParams.getDepartment(), 0, dto.getId());
            if (count > 0) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.job.param.name.exist"));
                return res;
            }
            experimentParams.setName(dto.getName());
        }

        // The job version is looked up by the id in the request and may differ from the one stored
        // before.
        JobVersion jobVersion = jobVersionRepository.findOne(dto.getJobVersionId());
        experimentParams.setJobVersion(jobVersion);
        experimentParams.setRemark(dto.getParamRemark());
        experimentParams.setParallelTrialCount(dto.getParallelTrialCount());
        experimentParams.setMaxTrialCount(dto.getMaxTrialCount());
        experimentParams.setMaxFailedTrialCount(dto.getMaxFailedTrialCount());
        experimentParams.setAlgorithm(JSONObject.fromObject(dto.getAlgorithm()).toString());
        experimentParams.setEarlyStopping(dto.getEarlyStopping() != null ? JSONObject.fromObject(dto.getEarlyStopping()).toString() : null);
        experimentParams.setMetricsCollectorSpec(JSONObject.fromObject(dto.getMetricsCollectorSpec()).toString());
        experimentParams.setObjective(JSONObject.fromObject(dto.getObjective()).toString());
        // Same double encoding as create: each spec becomes a JSON string element of the array.
        final List<V1beta1ParameterSpec> parameters = dto.getParameters();
        JSONArray jsonArray = new JSONArray();
        for (V1beta1ParameterSpec parameterSpec : parameters) {
            jsonArray.add(JSONObject.fromObject(parameterSpec).toString());
        }
        experimentParams.setParameters(jsonArray.toString());
        experimentParams.setResumePolicy(dto.getResumePolicy());
        return res;
    }

    /**
     * Returns a saved template for display. String fields are returned as stored, the objective is
     * parsed with Gson, and each parameter string with fastjson. Job, user and package details are
     * read through the template's job version.
     */
    public ExperimentParamsResponse getParam(Long id) {
        ExperimentParamsResponse res = new ExperimentParamsResponse();
        ExperimentParams experimentParams = experimentParamsRepository.findOne(id);
        res.setId(experimentParams.getId());
        res.setName(experimentParams.getName());
        res.setRemark(experimentParams.getRemark());
        res.setSequence(experimentParams.getSequence());
        res.setCreatedAt(experimentParams.getCreatedAt());

        res.setParallelTrialCount(experimentParams.getParallelTrialCount());
        res.setMaxTrialCount(experimentParams.getMaxTrialCount());
        res.setMaxFailedTrialCount(experimentParams.getMaxFailedTrialCount());
        res.setAlgorithm(experimentParams.getAlgorithm());
        res.setEarlyStopping(experimentParams.getEarlyStopping());
        res.setMetricsCollectorSpec(experimentParams.getMetricsCollectorSpec());
        res.setResumePolicy(experimentParams.getResumePolicy());
        res.setYaml(experimentParams.getYaml());

        V1beta1ObjectiveSpec objective = (V1beta1ObjectiveSpec) JSONToObject(experimentParams.getObjective(), V1beta1ObjectiveSpec.class);
        res.setObjective(objective);
        // Reverses the storage format: each array element is a JSON string, turned back into a
        // spec through String.valueOf and JSON.parseObject.
        JSONArray jsonArray = JSONArray.fromObject(experimentParams.getParameters());
        List<V1beta1ParameterSpec> parameters = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            V1beta1ParameterSpec parameterSpec = JSON.parseObject(String.valueOf(jsonArray.get(i)), V1beta1ParameterSpec.class);
            parameters.add(parameterSpec);
        }
        res.setParameters(parameters);
        JobVersion jobVersion = experimentParams.getJobVersion();
        Job job = jobVersion.getJob();

        res.setJobId(job.getId());
        res.setJobVersionId(jobVersion.getId());
        res.setUsername(experimentParams.getUser().getUsername());
        res.setFullName(experimentParams.getUser().getName());

        res.setJobVersionName(jobVersion.getName());
        res.setJobVersion(jobVersion.getVersion());

        res.setReplicas(jobVersion.getReplicas());


        PricePackage pack = jobVersion.getPack();
        PackageInfoModel packageInfoModel = BeanMapper.map(pack, PackageInfoModel.class);
        // The GPU type is set only when gpuNum is above zero; the price is the package cost.
        if (null != pack.getGpuNum() && pack.getGpuNum() > 0) {
            packageInfoModel.setGpuType(pack.getGpu().getChargeItem());
        }
        res.setPack(packageInfoModel);
        res.setPrice(pack.getCost());
        return res;
    }

    /**
     * Sets a template's remark. The only check is that a user is logged in; the remark is then
     * written through the managed entity on commit.
     */
    @LogAnnotation(type = 7, msgExpression = "msg.update.remark")
    @Transactional
    public ResultResponse editParamRemark(RemarkUpdateRequest dto) {


        ResultResponse res = new ResultResponse();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        ExperimentParams experimentParams = experimentParamsRepository.findOne(dto.getId());
        res.setEntity(experimentParams.getName());
        res.setGuid(experimentParams.getSequence());
        experimentParams.setRemark(dto.getRemark());
        return res;
    }

    /**
     * Deserializes JSON text into the given class with a new Gson instance; the caller casts the
     * result.
     */
    public static Object JSONToObject(String json, Class beanClass) {
        Gson gson = new Gson();
        Object res = gson.fromJson(json, beanClass);
        return res;
    }

    /**
     * Pre-checks whether the caller may create another experiment and reports the answer as a
     * response code and message instead of throwing. Checks run in order: domain available,
     * department known, organization quota set and enabled (status 1), organization-wide
     * experiment count, then the same department count and time quotas as checkDepQuota. SC_OK
     * means every check passed or did not apply.
     */
    public ResultResponse checkAutomlQuota() {

        ResultResponse res = new ResultResponse();
        Long domain_id = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domain_id, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        User user = userRepository.findOne(userId);

        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        Organization org = dep.getOrgConfig().getOrganization();
        OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, domain_id);

        //机构未设置配额
        if (null == orgQuotas) {
            res.setMessage(messageUtil.getMessage("msg.domain.resource.quota.unset"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        //如果服务被禁用
        if (orgQuotas.getStatus() != 1) {
            res.setMessage(messageUtil.getMessage("msg.account.org.domain.disabled"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        // The level-1 OrgConfig supplies both the department wording for messages and the scope of
        // the organization-wide count below.
        List<OrgConfig> orgConfigs = org.getOrgConfigs();
        OrgConfig orgConfig = null;
        String depName = messageUtil.getMessage("msg.dep").toLowerCase();
        for (OrgConfig c : orgConfigs) {
            if (c.getLevel() == 1) {
                orgConfig = c;
                depName = orgConfig.getName();
                break;
            }
        }

        // Organization limit: undeleted experiments in this domain are summed over the undeleted
        // departments of the level-1 config. For example, a limit of 10 with departments holding 4
        // and 6 gives 10 >= 10, so creation is refused. A limit of -1 or null skips the check.
        Integer res_limit = orgQuotas.getResourceCount();
        if (null != res_limit && res_limit != -1) {
            List<Long> depIds = orgConfigDepartmentRepository.findIdsByOrgConfigAndDeleted(orgConfig, 0);
            Integer org_count = 0;
            if (depIds != null && depIds.size() > 0) {
                for (Long dId : depIds) {
                    org_count += experimentRepository.countByDepartmentIdAndDeletedAndDomain(dId, 0, domain);
                }
            }
            if (org_count >= res_limit) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.resource.org.insufficient"));
                return res;
            }
        }


        // From here on the logic matches checkDepQuota, but each refusal is returned as a message
        // rather than thrown.
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (depUsers == null || depUsers.getType() != 3) {
            res.setCode(Constants.SC_OK);
            return res;
        }
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, domain_id);
        if (null == depQuotas) {
            res.setCode(Constants.SC_OK);
            return res;
        }

        if (null != depQuotas.getAutomlCount() && depQuotas.getAutomlCount() != -1) {
            Integer user_count = experimentRepository.countByDepartmentAndDeletedAndDomainAndUser(dep, 0, domain, user);
            if (null != user_count && user_count >= depQuotas.getAutomlCount()) {
                res.setMessage(messageUtil.getMessage("msg.dep.resource.insufficient.error", new String[]{depName}));
                res.setCode(Constants.SC_MSG);
                return res;
            }
        }
        if (null != depQuotas.getAutomlTime() && depQuotas.getAutomlTime() != -1) {
            List<String> namespaces = experimentRepository.findGuidByDepartmentAndDeletedAndDomainAndUser(dep, 0, domain, user);
            Long rUserDuration = 0L;
            if (null != namespaces && !namespaces.isEmpty()) {
                rUserDuration = referTrialDurationRepository.calculateByNamespaceIn(namespaces, depQuotas.getTimeStart().getTime() / 1000);
            }
            if (rUserDuration == null) {
                rUserDuration = 0L;
            }
            if (rUserDuration >= depQuotas.getAutomlTime() * 60 * 60) {
                res.setMessage(messageUtil.getMessage("msg.dep.resource.time.insufficient.error", new String[]{depName}));
                res.setCode(Constants.SC_MSG);
                return res;
            }
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Saves a new template from an existing experiment's settings sent back by the client. The
     * method is not transactional, so the template is written by the save call alone.
     */
    @LogAnnotation(type = 7, msgExpression = "msg.save.params.experiment")
    public ResultResponse saveParam(ExperimentParamRequest dto) {
        ResultResponse res = new ResultResponse();
        res.setEntity(dto.getParamName());
        final Long userId = ShiroUtils.getUserId();
        final User user = userRepository.findOne(userId);
        final Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(depId);
        final Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);

        //权限判断
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, department);
        // The experiment must exist. The automl:saveparam permission is checked against that
        // experiment's creator.
        Experiment experiment = experimentRepository.findOne(dto.getId());
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(experiment.getUser().getId()), "automl:saveparam", depId)) {
            throw new MessageCodeException(null, null, "msg.account.unauthorized");
        }

        Integer paramNameCount = experimentParamsRepository.countByNameAndDepartmentAndDeleted(dto.getParamName(), department, 0);
        if (null != paramNameCount && paramNameCount > 0) {
            throw new MessageCodeException(dto.getParamName(), null, "msg.job.param.name.exist");
        }


        ExperimentParams params = new ExperimentParams();
        // The job version is copied from the experiment here, then replaced further down by the
        // one named in the request; the later assignment wins.
        params.setJobVersion(experiment.getJobVersion());
        params.setDeleted(0);
        params.setSequence(UUID.randomUUID().toString().substring(24));
        params.setUser(user);
        params.setDepartment(department);
        params.setDomain(domain);

        params.setName(dto.getParamName());
        params.setRemark(dto.getParamRemark());
        params.setParallelTrialCount(dto.getParallelTrialCount());
        params.setMaxTrialCount(dto.getMaxTrialCount());
        params.setMaxFailedTrialCount(dto.getMaxFailedTrialCount());
        params.setAlgorithm(JSONObject.fromObject(dto.getAlgorithm()).toString());
        params.setEarlyStopping(dto.getEarlyStopping() != null ? JSONObject.fromObject(dto.getEarlyStopping()).toString() : null);
        params.setMetricsCollectorSpec(JSONObject.fromObject(dto.getMetricsCollectorSpec()).toString());
        params.setObjective(JSONObject.fromObject(dto.getObjective()).toString());
        // parameters逐个转为JSON字符串后保存
        final List<V1beta1ParameterSpec> parameters = dto.getParameters();
        JSONArray jsonArray = new JSONArray();
        for (V1beta1ParameterSpec parameterSpec : parameters) {
            jsonArray.add(JSONObject.fromObject(parameterSpec).toString());
        }
        params.setParameters(jsonArray.toString());
        params.setResumePolicy(dto.getResumePolicy());
        params.setJobVersion(jobVersionRepository.findOne(dto.getJobVersionId()));

        experimentParamsRepository.save(params);
        res.setEntity(dto.getParamName());
        return res;
    }

    /**
     * Returns an experiment's current settings in the same shape as getParam. Spec values come
     * from the live Katib spec or the saved yaml, and the response is empty when neither exists.
     * Job, user and package details come from the database row.
     */
    public ExperimentParamsResponse getAutomlInfo(Long id) throws IOException, ApiException {
        ExperimentParamsResponse res = new ExperimentParamsResponse();
        Long domainId = ShiroUtils.getDomain();
        Experiment experiment = experimentRepository.findOne(id);
        checkExperimentAccess(experiment);
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        V1beta1Experiment object = k8sFactory.experimentApi.get(experiment.getGuid(), "exp").getObject();
        if (null == object) {
            if (!StringUtils.isEmpty(experiment.getYaml())) {
                object = (V1beta1Experiment) Yaml.load(experiment.getYaml());
            } else {
                return res;
            }
        }
        V1beta1ExperimentSpec spec = object.getSpec();
        res.setName(experiment.getName());
        res.setParallelTrialCount(spec.getParallelTrialCount());
        res.setMaxTrialCount(spec.getMaxTrialCount());
        res.setMaxFailedTrialCount(spec.getMaxFailedTrialCount());
        res.setAlgorithm(JSONObject.fromObject(spec.getAlgorithm()).toString());
        res.setEarlyStopping(JSONObject.fromObject(spec.getEarlyStopping()).toString());
        res.setMetricsCollectorSpec(JSONObject.fromObject(spec.getMetricsCollectorSpec()).toString());
        res.setResumePolicy(spec.getResumePolicy());
        res.setYaml(experiment.getYaml());

        V1beta1ObjectiveSpec objective = spec.getObjective();
        res.setObjective(objective);
        // The spec's parameter list is converted into a json-lib array, and each element back into
        // a spec with fastjson. The result has the same form getParam returns.
        JSONArray jsonArray = JSONArray.fromObject(spec.getParameters());
        List<V1beta1ParameterSpec> parameters = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            V1beta1ParameterSpec parameterSpec = JSON.parseObject(String.valueOf(jsonArray.get(i)), V1beta1ParameterSpec.class);
            parameters.add(parameterSpec);
        }
        res.setParameters(parameters);
        JobVersion jobVersion = experiment.getJobVersion();
        Job job = jobVersion.getJob();

        res.setJobId(job.getId());
        res.setJobVersionId(jobVersion.getId());
        res.setUsername(experiment.getUser().getUsername());
        res.setFullName(experiment.getUser().getName());

        res.setJobVersionName(jobVersion.getName());
        res.setJobVersion(jobVersion.getVersion());

        res.setReplicas(jobVersion.getReplicas());


        PricePackage pack = jobVersion.getPack();
        PackageInfoModel packageInfoModel = BeanMapper.map(pack, PackageInfoModel.class);
        if (null != pack.getGpuNum() && pack.getGpuNum() > 0) {
            packageInfoModel.setGpuType(pack.getGpu().getChargeItem());
        }
        res.setPack(packageInfoModel);
        res.setPrice(pack.getCost());
        return res;
    }

    /**
     * Constructor injection. ConstructorProperties names each argument after its field, in the
     * same order.
     */
    @ConstructorProperties({"experimentRepository", "userRepository", "jobVersionRepository", "messageUtil", "depUsersRepository", "materialsRepository", "domainRepository", "orgConfigDepartmentRepository", "storageServiceFactory", "resourceService", "commonService", "experimentParamsRepository", "depQuotasRepository", "referDurationRepository", "referTrialDurationRepository", "systemConfigRepository", "noticeUserService", "autoMLAsyncService", "organizationQuotasRepository"})
    public AutoMLService(ExperimentRepository experimentRepository, UserRepository userRepository, JobVersionRepository jobVersionRepository, MessageUtil messageUtil, DepUsersRepository depUsersRepository, MaterialsRepository materialsRepository, DomainRepository domainRepository, OrgConfigDepartmentRepository orgConfigDepartmentRepository, StorageServiceFactory storageServiceFactory, ResourceService resourceService, CommonService commonService, ExperimentParamsRepository experimentParamsRepository, DepQuotasRepository depQuotasRepository, ReferDurationRepository referDurationRepository, ReferTrialDurationRepository referTrialDurationRepository, SystemConfigRepository systemConfigRepository, NoticeUserService noticeUserService, AutoMLAsyncService autoMLAsyncService, OrganizationQuotasRepository organizationQuotasRepository) {
        this.experimentRepository = experimentRepository;
        this.userRepository = userRepository;
        this.jobVersionRepository = jobVersionRepository;
        this.messageUtil = messageUtil;
        this.depUsersRepository = depUsersRepository;
        this.materialsRepository = materialsRepository;
        this.domainRepository = domainRepository;
        this.orgConfigDepartmentRepository = orgConfigDepartmentRepository;
        this.storageServiceFactory = storageServiceFactory;
        this.resourceService = resourceService;
        this.commonService = commonService;
        this.experimentParamsRepository = experimentParamsRepository;
        this.depQuotasRepository = depQuotasRepository;
        this.referDurationRepository = referDurationRepository;
        this.referTrialDurationRepository = referTrialDurationRepository;
        this.systemConfigRepository = systemConfigRepository;
        this.noticeUserService = noticeUserService;
        this.autoMLAsyncService = autoMLAsyncService;
        this.organizationQuotasRepository = organizationQuotasRepository;
    }
}
