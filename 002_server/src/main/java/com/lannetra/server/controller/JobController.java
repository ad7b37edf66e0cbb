/*
 * Serves the REST endpoints for training jobs: creating a job or a new version of one, listing,
 * renaming, stopping and deleting jobs and versions, reading logs and live metrics, switching
 * TensorBoard, and managing saved parameter sets that can seed later jobs. Each handler gets the
 * caller's domain, user and department from ShiroUtils, then checks department membership and
 * permission keys through DepartmentController before it reads or changes JobRepository,
 * JobVersionRepository or JobParamsRepository rows. A Job owns a chain of JobVersion rows, and its
 * current field points at the newest one. Creation saves the version inside the transaction and
 * calls JobService.doCreate only after commit. The unmapped schedule method walks the versions
 * from findSchedule, reads pod or Kubeflow job state from Kubernetes, and moves each version's
 * status forward, writing Materials and ReferDuration rows and user notices along the way.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.base.Strings;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.ElasticsearchUtils;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.TimeUtil;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.JobParamsRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.ModelVersionRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.StorageDeptRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobParams;
import com.lannetra.server.entity.JobStorage;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.kubeflow.kfjob.V1JobCondition;
import com.lannetra.server.kubeflow.kfjob.V1JobStatus;
import com.lannetra.server.kubeflow.kfjob.V1MPIJobList;
import com.lannetra.server.kubeflow.kfjob.V1MXJobList;
import com.lannetra.server.kubeflow.kfjob.V1PyTorchJobList;
import com.lannetra.server.kubeflow.kfjob.V1TFJobList;
import com.lannetra.server.model.InstantMetricModel;
import com.lannetra.server.model.request.CreateJobRequest;
import com.lannetra.server.model.request.IdRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.JobParamRequest;
import com.lannetra.server.model.request.JobParamSortPageRequest;
import com.lannetra.server.model.request.LogSearchRequest;
import com.lannetra.server.model.request.RJSortPageRequest;
import com.lannetra.server.model.request.RemarkUpdateRequest;
import com.lannetra.server.model.request.TensorboardRequest;
import com.lannetra.server.model.response.JobCompareModel;
import com.lannetra.server.model.response.JobMetricsResponse;
import com.lannetra.server.model.response.JobModel;
import com.lannetra.server.model.response.JobParamModel;
import com.lannetra.server.model.response.JobParamResponse;
import com.lannetra.server.model.response.JobStorageModel;
import com.lannetra.server.model.response.JobVersionInfoModel;
import com.lannetra.server.model.response.JobVersionResponse;
import com.lannetra.server.model.response.ListJobVersionResponse;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.LogResponse;
import com.lannetra.server.model.response.PackageInfoModel;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.VersionResponse;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.JobService;
import com.lannetra.server.service.NoticeUserService;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.CoreV1Event;
import io.kubernetes.client.openapi.models.CoreV1EventList;
import io.kubernetes.client.openapi.models.V1ContainerStateTerminated;
import io.kubernetes.client.openapi.models.V1ContainerStateWaiting;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.context.MessageSource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.RequestContext;

/**
 * 训练任务相关接口
 */
@Api(tags = "训练任务")
@RestController
@AllArgsConstructor
public class JobController {
    final JobRepository jobRepository;
    final UserRepository userRepository;
    final PricePackageRepository pricePackageRepository;
    final StorageRepository storageRepository;
    final StorageDeptRepository storageDeptRepository;
    final MaterialsRepository materialsRepository;
    final BalancesRepository balancesRepository;
    final SystemConfigRepository systemConfigRepository;
    /**
     * messageSource is used only by the private message helper, which schedule calls; request
     * handlers build localized text through messageUtil instead.
     */
    final MessageSource messageSource;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final DepUsersRepository depUsersRepository;
    final DomainRepository domainRepository;
    final OrganizationQuotasRepository organizationQuotasRepository;
    final ReferDurationRepository referDurationRepository;
    final DepQuotasRepository depQuotasRepository;
    final JobParamsRepository jobParamsRepository;
    final JobVersionRepository jobVersionRepository;
    final ModelVersionRepository modelVersionRepository;
    final JobService jobService;
    final MessageUtil messageUtil;
    final NoticeUserService noticeUserService;
    final CommonService commonService;

    private static final Logger logger = LoggerFactory.getLogger(JobController.class);

    /**
     * Proposes the next version label before the client submits a job or a new version. The
     * response also carries the caller's job priority, which createJob later copies onto the
     * version. A missing department or user gives an SC_MSG response instead of an exception, and
     * the department is checked first.
     */
    @ApiOperation(value = "获取训练任务版本,编辑任务时传job id", notes = "v3.4修改，返回新增参数jobPriority")
    @Transactional
    @PutMapping("api/job/version")
    public VersionResponse getVersion(@RequestBody IdRequest dto) {
        VersionResponse res = new VersionResponse();

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        // Here dto.id is looked up as a Job, and its current version supplies the number.
        // createJob reads the id of the same request type as a JobVersion instead.
        if (dto.getId() != null) {
            Job job = jobRepository.findOne(dto.getId());

            // substring(1) drops the leading letter, and the rest must be plain digits or parseInt
            // throws NumberFormatException. Example: current V0012 gives 12, and adding one gives
            // 13.
            int v = Integer.parseInt(job.getCurrent().getVersion().substring(1)) + 1;
            // Left-pads to four digits. Example: 13 becomes V0013, 100 becomes V0100, and 10000
            // becomes V10000 with no padding. The label grows past four digits without being cut.
            if (v <= 9) {
                res.setVersion("V000" + v);
            } else if (v <= 99) {
                res.setVersion("V00" + v);
            } else if (v <= 999) {
                res.setVersion("V0" + v);
            } else {
                res.setVersion("V" + v);
            }
        } else {
            res.setVersion("V0001");
        }
        // When the user row has no priority, this is null. createJob then falls back to priority
        // 0.
        res.setJobPriority(user.getJobPriority());
        return res;
    }

    /**
     * Creates a new job, or a new version under an existing job when dto.id names a parent
     * JobVersion. Each failed check throws a message-code exception that carries the job name. The
     * checks run in this order: domain, user, department, duplicate job name for new jobs,
     * duplicate parameter-set name, organization quota and its enabled flag, organization job
     * count, member permission, department quotas, price package, organization balance, GPU node
     * capacity, CommonService resource judging, and the image tag's active label. Rows are written
     * only after all of these pass.
     */
    @LogAnnotation(type = 1, msgExpression = "msg.create.job")
    @ApiOperation(value = "新建训练任务", notes = "v3.6修改:新增command参数")
    @Transactional
    @RequestMapping(value = "/api/job/new", method = RequestMethod.POST)
    public ResultResponse createJob(@RequestBody @Valid CreateJobRequest dto) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setEntity(dto.getName());
        // The domain must exist with deleted 0. The user and department ids come from ShiroUtils,
        // and a null id for either throws before any quota query runs.
        Long domainId = ShiroUtils.getDomain();
        //获取域名信息
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            throw new MessageCodeException(dto.getName(), null, "msg.domain.unavailable");
        }

        //获取用户信息
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            throw new MessageCodeException(dto.getName(), null, "msg.account.unauthenticated");
        }
        User user = userRepository.findOne(userId);

        //获取部门id
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            throw new MessageCodeException(dto.getName(), null, "msg.account.dep.unauthenticated");
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

        //未传id时为新建任务，需判断有无重名任务
        if (null == dto.getId()) {
            //判断有无重名任务
            Integer count = jobRepository.countByNameAndDepartmentAndDeleted(dto.getName(), dep, 0);
            // Only non-deleted jobs of the same department are counted, so a name freed by
            // deletion can be used again. A new version skips this check because it stays under
            // the parent's existing Job and keeps that job's name.
            if (null != count && count > 0) {
                throw new MessageJsonException(dto.getName(), null, "msg.dep.resource.name.exist.error",
                        new String[]{"msg.type.job"});
            }
        }

        //判断有无重名任务参数
        Integer paramNameCount = jobParamsRepository.countByNameAndUserAndDepartmentAndDeleted(dto.getParamName(),
                user, dep, 0);
        // The parameter-set name must be unique among this user's non-deleted sets in this
        // department. The check runs for both new jobs and new versions, before any permission
        // check.
        if (null != paramNameCount && paramNameCount > 0) {
            throw new MessageCodeException(dto.getName(), null, "msg.job.param.name.exist");
        }

        //判断组织，部门，用户资源
        //获取组织信息
        Organization org = dep.getOrgConfig().getOrganization();
        // Quotas are stored per organization and domain. A missing quota row rejects the request,
        // and so does any status other than 1. The organization is reached through department,
        // then org config, then organization.
        OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, domainId);
        if (null == orgQuotas) {
            throw new MessageCodeException(dto.getName(), null, "msg.domain.resource.quota.unset");
        }
        if (orgQuotas.getStatus() != 1) {
            //服务已停用，请联系客服或前往管理后台启用
            throw new MessageCodeException(dto.getName(), null, "msg.account.org.domain.disabled");
        }
        //获取组织限额信息
        Integer jobLimit = orgQuotas.getJobCount();
        // A jobCount of null or -1 means no organization-wide limit. Otherwise non-deleted jobs
        // across the whole organization are counted. Example: a limit of 10 with 10 existing jobs
        // gives 10 >= 10, and the request is rejected. The count is of jobs, not versions, and it
        // runs even when only a new version is being added.
        if ((null != jobLimit) && (jobLimit != -1)) {
            Integer orgCount = jobRepository.countByDepOrganizationAndDeleted(org, 0);
            if (orgCount >= jobLimit) {
                //组织下的训练任务额度不足，请联系客服
                throw new MessageCodeException(dto.getName(), null, "msg.job.org.insufficient");
            }
        }

        // deUsers is the membership whose department quotas are checked: the parent job owner's
        // for a new version, the caller's for a new job. currentUsers is always the caller's and
        // drives the permission check. As a result, a member who adds a version to someone else's
        // job uses up the owner's quota.
        DepUsers deUsers = null;
        DepUsers currentUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        //获取用户在部门中的身份
        if (null != dto.getId()) {
            // The caller's member type, whether the caller owns the parent job, and the
            // job:version permission key go to DepartmentController.isMemberDepPermission. Its
            // boolean alone decides whether the caller may add a version.
            JobVersion parent = jobVersionRepository.findOne(dto.getId());
            deUsers = depUsersRepository.findByUserAndDepartment(parent.getJob().getUser(), dep);
            boolean isPermiss = DepartmentController.isMemberDepPermission(currentUsers.getType(),
                    userId.equals(parent.getJob().getUser().getId()), "job:version", depId);
            if (!isPermiss) {
                throw new MessageCodeException(dto.getName(), null, "msg.account.unauthorized");
            }
        } else {
            deUsers = currentUsers;
            // For a new job, only type-3 members need the department's job:create permission;
            // other member types pass. Saving a parameter set at the same time also needs
            // job:param for type-3 members. That extra check applies only when paramName is
            // non-empty.
            if (deUsers.getType() == 3 && !DepartmentController.isDepPermission("job:create", depId)) {
                throw new MessageCodeException(dto.getName(), null, "msg.account.unauthorized");
            }
            if (!Strings.isNullOrEmpty(dto.getParamName())) {
                if (deUsers.getType() == 3 && !DepartmentController.isDepPermission("job:param", depId)) {
                    throw new MessageCodeException(dto.getName(), null, "msg.account.unauthorized");
                }
            }
        }

        // Department quotas apply only when the quota owner is a type-3 member and a DepQuotas row
        // exists for this department and domain. Every other case skips straight to the package
        // checks.
        if (deUsers != null && deUsers.getType() == 3) {
            DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, domainId);
            if (null != depQuotas) {
                // depName starts as the lower-cased localized department word. It is replaced by
                // the name of the organization's first level-1 OrgConfig when one exists. It fills
                // the placeholder in both department-quota error messages.
                String depName = messageUtil.getMessage("msg.dep").toLowerCase();
                for (OrgConfig config : org.getOrgConfigs()) {
                    if (config.getLevel() == 1) {
                        depName = config.getName();
                        break;
                    }
                }
                // The per-member job cap applies only to new jobs. It counts that member's
                // non-deleted jobs in this department and domain. A null or -1 jobCount means
                // unlimited.
                if (null == dto.getId() && null != depQuotas.getJobCount() && depQuotas.getJobCount() != -1) {
                    Integer userCount = jobRepository.countByDepartmentAndDeletedAndDomainAndUser(dep,
                            0, domain, deUsers.getUser());
                    if (null != userCount && userCount >= depQuotas.getJobCount()) {
                        throw new MessageCodeException(dto.getName(), null,
                                "msg.dep.resource.insufficient.error", new String[]{depName});
                    }
                }
                // jobTime is compared as hours against a summed duration in seconds. The sum
                // covers refer type 1 since timeStart, which is passed as epoch seconds. schedule
                // writes refer type 1 only for jobs of type 0, so only that job type uses this
                // time allowance.
                if (null != depQuotas.getJobTime() && depQuotas.getJobTime() != -1) {
                    Long rUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(
                            1, deUsers.getUser().getId(), depId, domainId, depQuotas.getTimeStart().getTime() / 1000);
                    if (rUserDuration == null) {
                        rUserDuration = 0L;
                    }
                    // Example: jobTime 5 gives a cap of 5 * 60 * 60 = 18000 seconds. A member who
                    // has already used 18000 or more seconds is rejected, and a null sum counts as
                    // 0.
                    if (rUserDuration >= depQuotas.getJobTime() * 60 * 60) {
                        throw new MessageCodeException(dto.getName(), null,
                                "msg.dep.resource.time.insufficient.error", new String[]{depName});

                    }
                }
            }
        }

        // The package must have status 1 and deleted 0. Otherwise the request is rejected with
        // msg.package.not.available.
        PricePackage pack = pricePackageRepository.findByIdAndStatusAndDeleted(dto.getPackageId(), 1, 0);
        if (null == pack) {
            //请选择可用的资源套餐
            throw new MessageCodeException(dto.getName(), null, "msg.package.not.available");
        }
        // A balance is required only when the package cost is positive and the organization's free
        // flag is not 1. The summed balance must be above zero, so a balance of exactly 0 is
        // rejected too.
        if (pack.getCost() > 0 && (null == org.getFree() || org.getFree() != 1)) {
            Double balance = balancesRepository.sumBalance(org, 0);
            if (null == balance || balance <= 0) {
                //组织账户余额不足，请及时充值
                throw new MessageCodeException(dto.getName(), null, "msg.org.balance.insufficient");
            }
        }

        // Packages with at least one GPU need a node that matches the GPU charge item and the
        // sharing mode. slice 0 maps to vgpu, slice 1 to false and any other value to true. These
        // strings go to K8sFactory.checkGpuNode unchanged, and a false result means there are no
        // resources.
        if (null != pack.getGpuNum() && pack.getGpuNum() > 0) {
            String gpuType = pack.getGpu().getChargeItem();

            String gpushare = "vgpu";
            if (pack.getSlice() == 0) {
                gpushare = "vgpu";
            } else if (pack.getSlice() == 1) {
                gpushare = "false";
            } else {
                gpushare = "true";
            }
            if (!FactoryCollection.k8sFactory(domainId).checkGpuNode(gpuType, gpushare)) {
                //训练资源不足，请稍后再试
                throw new MessageCodeException(dto.getName(), null, "msg.sys.resource.insufficient");
            }
        }

        // Bundles the domain, department, user, name, package, replica count and the operate value
        // create for CommonService.judgeResource. The call comes before any row is written, so
        // anything it throws ends the request with nothing saved.
        ResourceIdentityDto identityDto = ResourceIdentityDto.builder().domain(domain).department(dep)
                .user(user).name(dto.getName()).pack(pack).replica(dto.getReplicas()).operate("create").build();

        commonService.judgeResource(identityDto);

        // Priority defaults to 0 when the user has none, and is then copied onto the new version.
        Integer priority = 0;

        if (null != user.getJobPriority()) {
            priority = user.getJobPriority();
        }

        // The Harbor tag for this domain must have a label named exactly active; otherwise the
        // request is rejected. An empty label list also fails, because anyMatch is then false.
        DetailedTag tag = commonService.getHarborImage(domainId, dto.getRepository(), dto.getTag());
        if (!tag.getLabels().stream().map(Label::getName).anyMatch("active"::equals)) {
            throw new MessageCodeException(dto.getName(), null, "msg.repo.tag.inactive");
        }

        // guid is a 32-character hex UUID with the dashes removed. Later calls use it as the
        // version's Kubernetes namespace (listPods, listNamespacedEvent, the namespace field in
        // getVersion) and as the log search key. It is also returned to the caller.
        String guid = UUID.randomUUID().toString().replace("-", "");

        final JobVersion version = new JobVersion();
        // copyProperties copies every matching request field, including the request id. That id
        // names the parent version, so it is cleared; save then inserts a new row instead of
        // updating the parent. version is final so the after-commit callback can read its
        // generated id.
        BeanUtils.copyProperties(dto, version);
        version.setId(null);
        Job job;
        // A new version reuses the parent's Job and records the parent version. A new job gets a
        // fresh Job row owned by the caller, with deleted 0, the department, the domain, the name
        // and the type from the request.
        if (null != dto.getId()) {
            JobVersion parent = jobVersionRepository.findOne(dto.getId());
            version.setParent(parent);
            job = parent.getJob();
        } else {
            job = new Job();
            job.setUser(user);
            job.setDeleted(0);
            job.setDepartment(dep);
            job.setDomain(domain);
            job.setName(dto.getName());
            job.setType(dto.getType());
            jobRepository.save(job);
        }

        // The version is saved before the links are set. job.current and version.job are then
        // changed on managed entities, so they are written at flush when the transaction commits,
        // with no further save.
        jobVersionRepository.save(version);

        job.setCurrent(version);
        version.setJob(job);

        // The stored image is harborDomain/repository:tag for this domain. Other views shorten it:
        // listJob and listJobParam keep only the part after the last slash, while getVersion and
        // getParam drop only the part up to the first slash.
        String image = FactoryCollection.harborDomain(domainId) + "/" + dto.getRepository() + ":" + dto.getTag();
        version.setImage(image);

        // tensorboardState and resumeState become 1 when a log directory or a checkpoint directory
        // was given, and 0 otherwise. listJob and listVersion show a TensorBoard path only while
        // the state is 1.
        if (!StringUtils.isEmpty(dto.getLogDir())) {
            version.setTensorboardState(1);
        } else {
            version.setTensorboardState(0);
        }

        if (!StringUtils.isEmpty(dto.getCkptDir())) {
            version.setResumeState(1);
        } else {
            version.setResumeState(0);
        }

        version.setPack(pack);
        version.setGuid(guid);
        res.setGuid(guid);
        version.setDeleted(0);
        // New versions start at status 0 with deleted 0. schedule later moves status 0 to 1 once
        // pods are Running, and commonService.jobWait computes a wait count for versions at 0.
        version.setStatus(0);
        version.setPriority(priority);

        // Each parameter name must be 1 to 64 word characters or hyphens. For example, lr-rate
        // passes and lr.rate fails the whole request. The validation runs before any storage or
        // parameter-set row is built.
        if (dto.getParams() != null) {
            JSONArray jsonArray = dto.getParams();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject param = jsonArray.getJSONObject(i);
                String name = param.getString("name");
                if (!name.matches("^[\\w-]{1,64}$")) {
                    throw new MessageCodeException(dto.getName(), null, "msg.job.params.name.not.match");
                }
            }
            // The params are stored as a JSON string. WriteMapNullValue keeps keys whose value is
            // null, and WriteNullStringAsEmpty writes null strings as empty strings.
            version.setParams(JSON.toJSONString(dto.getParams(), SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteNullStringAsEmpty));
        }

        // storages maps a storage id to a mount path. Ids with no Storage row are skipped without
        // error, while a deleted storage or one the caller may not use throws. The JobStorage list
        // is set on the version only when the map is non-empty.
        Map<Long, String> storages = dto.getStorages();
        List<JobStorage> volume_list = new ArrayList<>();
        if (storages != null && storages.size() > 0) {
            storages.forEach((k, v) -> {
                Storage storage = storageRepository.findOne(k);
                if (null != storage) {
                    // A storage whose deleted flag is not 0 throws with the storage's own name and
                    // guid as the entity, not the job's.
                    if (storage.getDeleted() != 0) {
                        throw new MessageCodeException(storage.getName(), storage.getGuid(), "msg.storage.not.found",
                                new String[]{storage.getName()});
                    }
                    // Access is granted when the storage belongs to the caller, belongs to the
                    // job's owner, or has a StorageDept row linking it to the job's department.
                    // For a new version the owner may differ from the caller, so the owner's
                    // storages are allowed too.
                    if (!(userId.equals(storage.getUser().getId()) || job.getUser().getId().equals(storage.getUser().getId())
                            || null != storageDeptRepository.findByStorageIdAndDepartmentId(storage.getId(), job.getDepartment().getId()))) {
                        throw new MessageCodeException(dto.getName(), null, "msg.account.unauthorized");
                    }
                    JobStorage rStorage = new JobStorage();
                    rStorage.setJobVersion(version);
                    rStorage.setStorage(storage);
                    rStorage.setPath(v);
                    volume_list.add(rStorage);
                }
            });
            version.setStorages(volume_list);
        }

        //保存参数
        if (!Strings.isNullOrEmpty(dto.getParamName())) {
            // The parameter set copies the version's fields, so it gets the same image, package,
            // command, replicas and params. The name, remark, owner, department and domain are
            // then set explicitly.
            JobParams params = new JobParams();
            BeanUtils.copyProperties(version, params);
            params.setName(dto.getParamName());
            params.setRemark(dto.getParamRemark());
            params.setUser(user);
            params.setDepartment(dep);
            params.setDomain(domain);
            // sequence is the last 12 characters of a fresh UUID string: a 36-character string
            // from index 24 on. listJobParam shows it as seq.
            params.setSequence(UUID.randomUUID().toString().substring(24));
            // The raw id-to-path map is stored as JSON. getParam parses this map form first when
            // it reads the set back.
            if (dto.getStorages() != null) {
                params.setStorages(JSON.toJSONString(dto.getStorages()));
            }
            jobParamsRepository.save(params);
        }

        //事务提交后创建训练任务
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            // doCreate runs only after the transaction commits, so the version row and its
            // generated id are already visible when it loads them. If the transaction rolls back,
            // the callback never fires and doCreate is never called.
            @Override
            public void afterCommit() {
                jobService.doCreate(version.getId());
            }
        });
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Renames a job. A missing or deleted job gives SC_REDIRECT. A caller from another department,
     * or a name already used by a non-deleted job in that department, gives SC_MSG. The job itself
     * is included in the name count, so renaming it to its current name is also refused. The new
     * name is written by dirty checking at commit, with no explicit save.
     */
    @ApiOperation(value = "修改任务名称")
    @Transactional
    @GetMapping("/api/job/{id}/{name}")
    public ResultResponse update(@PathVariable("id") Long id, @PathVariable("name") @ApiParam("任务新名称") String name,
                                 HttpServletRequest request) throws ApiException {
        ResultResponse res = new ResultResponse();

        Job job = jobRepository.findByIdAndDeleted(id, 0);
        if (null == job) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.job.not.exist"));
            return res;
        }

        Long depId = ShiroUtils.getDepartmentId();
        // A null department id also fails here, because the null check comes before the comparison
        // with the job's department.
        if (depId == null || !depId.equals(job.getDepartment().getId())) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }

        // Uniqueness is checked within the job's own department. That is the same scope createJob
        // uses for new jobs.
        Integer count = jobRepository.countByNameAndDepartmentAndDeleted(name, job.getDepartment(), 0);
        if (null != count && count > 0) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.dep.resource.name.exist.error", new String[]{
                    messageUtil.getMessage("msg.type.job")}));
            return res;
        }

        // res keeps its default code, as only the error branches set one.
        job.setName(name);
        return res;
    }

    /**
     * Pages the caller's department jobs in the current domain, applying optional filters. Each
     * JobModel is built from the job's current version. Status, run time, price, error text,
     * TensorBoard path and queue position therefore all describe that newest version only, and the
     * versions field counts its non-deleted versions.
     */
    @ApiOperation(value = "获取任务列表", notes = "v3.5修改:返回新增参数tensorboard,tensorboardState参数")
    @Transactional
    @RequestMapping(value = "/api/job/list", method = RequestMethod.POST)
    public ListResultResponse<JobModel> listJob(@RequestBody @Valid RJSortPageRequest dto) {
        ListResultResponse<JobModel> res = new ListResultResponse<>();

        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);


        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);


        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // Callers with no membership row are treated as level 3, so they see only their own jobs.
        Integer level = 3;
        if (depUsers != null) {
            level = depUsers.getType();
        }
        Integer finalLevel = level;
        Specification<Job> spec = new Specification<Job>() {
            @Override
            public Predicate toPredicate(Root<Job> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                final List<Predicate> predicates = new ArrayList<>();
                // Level-3 members see only jobs they own. Other member types see every job of the
                // department that matches the filters.
                if (finalLevel == 3) {
                    predicates.add(cb.equal(root.get("user").as(User.class), user));
                }

                predicates.add(cb.equal(root.get("deleted"), 0));
                predicates.add(cb.equal(root.get("department"), dep));
                // Besides the deleted flag and the department, jobs are limited to the caller's
                // current domain, so the same department's jobs in other domains are hidden.
                predicates.add(cb.equal(root.get("domain").get("id"), domainId));
                // The name filter is a LIKE with % on both sides. A % or _ typed by the user
                // therefore also acts as a wildcard.
                if (dto.getName() != null)
                    predicates.add(cb.like(root.get("name"), "%" + dto.getName() + "%"));
                if (dto.getStatus() != null)
                    predicates.add(cb.equal(root.get("current").get("status"), dto.getStatus()));
                if (dto.getUserId() != null)
                    predicates.add(cb.equal(root.get("user").get("id"), dto.getUserId()));
                // trainType 0 selects jobs whose current version has exactly one replica. Any
                // other value selects versions with more than one replica.
                if (dto.getTrainType() != null) {
                    predicates.add(dto.getTrainType() == 0 ? cb.equal(root.get("current").get("replicas"), 1) : cb.gt(root.get("current").get("replicas"), 1));
                }
                if (dto.getType() != null)
                    predicates.add(cb.equal(root.get("type"), dto.getType()));
                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };

        // Request pages are 1-based and PageRequest is 0-based, so page 1 maps to index 0; a page
        // of 0 makes PageRequest.of throw. timeSort 0 sorts newest first and other values sort
        // oldest first, by currentCreatedAt. With no timeSort the order is currentId descending.
        Pageable pageable;
        if (dto.getTimeSort() != null)
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.Direction.ASC, "currentCreatedAt");
        else pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, "currentId");

        // When a page comes back, the totals are set before the models are built, so pages and
        // size describe the whole filtered set, not just this page.
        Page<Job> page = jobRepository.findAll(spec, pageable);
        if (null != page) {
            List<Job> jobs = page.getContent();
            res.setPages(page.getTotalPages());
            res.setSize(page.getTotalElements());

            List<JobModel> models = new ArrayList<>(jobs.size());
            for (Job job : jobs) {
                JobVersion version = job.getCurrent();
                JobModel model = new JobModel();
                // This count query runs once per job on the page, next to the membership lookup
                // and any event or wait queries below.
                model.setVersions(jobVersionRepository.countByJobAndDeleted(job, 0));
                model.setId(job.getId());
                model.setName(job.getName());
                model.setStatus(version.getStatus());
                // Keeps only the text after the last slash. Example: registry/team/resnet:v2 is
                // shown as resnet:v2.
                model.setImage(version.getImage().substring(version.getImage().lastIndexOf("/") + 1));
                model.setCreateTime(version.getCreatedAt());
                if (null != version.getStartedAt()) {
                    model.setTrainBegin(version.getStartedAt());
                    // Run time counts to now while stopAt is null or earlier than startedAt, and
                    // to stopAt otherwise. Milliseconds are divided by 1000 for TimeUtil.duration.
                    // Example: a start of 10:00:00 and a stop of 11:30:00 give 5400 seconds.
                    long second = ((null == version.getStopAt() || version.getStopAt().before(version.getStartedAt())) ? System.currentTimeMillis() : version.getStopAt().getTime()) - version.getStartedAt().getTime();
                    model.setTrainTime(TimeUtil.duration(second / 1000));
                }
                PricePackage pack = version.getPack();
                // The listed price is the package cost times the replica count. Example: a cost of
                // 2.5 with 4 replicas gives 10. getVersion, by contrast, reports the bare package
                // cost.
                model.setPrice(pack.getCost() * version.getReplicas());
                model.setRemark(version.getRemark());
                model.setSeq(version.getGuid());
                model.setUserId(job.getUser().getId());
                model.setUsername(job.getUser().getUsername());
                model.setFullName((job.getUser().getName() == null) ? job.getUser().getUsername() : job.getUser().getName());
                // creatorQuited is 1 when the job's owner no longer has a membership row in this
                // department, and 0 otherwise.
                DepUsers resourceDepUser = depUsersRepository.findByUserAndDepartment(job.getUser(), dep);
                if (resourceDepUser != null) {
                    model.setCreatorQuited(0);
                } else {
                    model.setCreatorQuited(1);
                }
                model.setReplicas(version.getReplicas());
                PackageInfoModel packageInfoModel = BeanMapper.map(pack, PackageInfoModel.class);
                if (null != pack.getGpu() && !Strings.isNullOrEmpty(pack.getGpu().getChargeItem())) {
                    packageInfoModel.setGpuType(pack.getGpu().getChargeItem());
                }
                model.setPack(packageInfoModel);
                // Only statuses outside 0 to 3 get an error message. When the version has no
                // stored message, the namespace's events are scanned from the last item backwards,
                // and the first one whose type contains Warning supplies the text. An ApiException
                // is only logged, which leaves the message null.
                if (version.getStatus() != 0 && version.getStatus() != 1 && version.getStatus() != 2 && version.getStatus() != 3) {
                    String errorMessage = version.getErrorMessage();
                    if (errorMessage == null) {
                        CoreV1EventList coreV1EventList = null;
                        try {
                            coreV1EventList = FactoryCollection.k8sFactory(domainId).
                                    coreV1Api.listNamespacedEvent(version.getGuid(), null, null, null, null,
                                    null, null, null, null, null, null);
                        } catch (ApiException e) {
                            logger.info(e.getResponseBody());
                        }
                        if (null != coreV1EventList) {
                            List<CoreV1Event> items = coreV1EventList.getItems();
                            // Scanning backwards picks the Warning that appears latest in the
                            // returned list.
                            for (int i = items.size() - 1; i >= 0; i--) {
                                CoreV1Event event = items.get(i);
                                if (event.getType().contains("Warning")) {
                                    errorMessage = event.getMessage();
                                    break;
                                }
                            }
                        }
                    }
                    model.setErrorMessage(errorMessage);
                    // Writing the message onto the managed version keeps it at commit. Later
                    // listings then use the stored text and skip the event query.
                    version.setErrorMessage(errorMessage);
                }
                model.setJobPriority(version.getPriority());

                model.setTensorboardState(version.getTensorboardState());
                // The TensorBoard path is relative, k8s/<tensorboard>/, and is shown only when the
                // state is 1 and a value is stored.
                if (null != version.getTensorboard() && version.getTensorboardState() == 1) {
                    model.setTensorboard("k8s/" + version.getTensorboard() + "/");
                }

                Integer waitNum = 0;
                // A wait count from commonService.jobWait is computed only for statuses 0 and -9.
                // Every other status reports 0.
                if (version.getStatus() == 0 || version.getStatus() == -9) {
                    waitNum = commonService.jobWait(domain, version);
                }
                model.setWaitNum(waitNum);
                models.add(model);
            }
            res.setList(models);
        }
        return res;
    }

    /**
     * Soft-deletes several jobs and all their non-deleted versions. The response entity lists the
     * job names joined by commas, for example jobs a and b give a,b, and guid lists every removed
     * version guid the same way. Permission is checked per job inside the loop. A refusal partway
     * through therefore throws after earlier jobs were handled, and the transaction then rolls
     * back their database changes.
     */
    @LogAnnotation(type = 1, msgExpression = "msg.remove.job")
    @ApiOperation(value = "删除任务")
    @Transactional
    @DeleteMapping("/api/job")
    public ResultResponse remove(@RequestBody @Valid IdsRequest dto) throws ApiException {
        ResultResponse res = new ResultResponse();

        // An empty result passes this check. It then runs the session lookups and returns SC_OK
        // with no entity.
        List<Job> jobs = jobRepository.findByIdInAndDeleted(dto.getIds(), 0);
        if (null == jobs) {
            return res;
        }
        StringBuilder resourceNames = new StringBuilder();
        for (Job job : jobs) {
            // Each name is appended with a leading comma, and substring(1) removes only the first
            // one. The length check requires at least one character after it.
            resourceNames.append("," + job.getName());
        }
        if (resourceNames.length() > 1) {
            res.setEntity(String.valueOf(resourceNames).substring(1));
        }

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            throw new MessageCodeException(null, null, "msg.account.dep.unauthenticated");
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);

        // A single timestamp is shared by every doRemove call, so all versions removed in one
        // request get the same time.
        Date now = new Date();
        Long domainId = ShiroUtils.getDomain();
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        StringBuilder jobGuids = new StringBuilder();
        for (Job job : jobs) {
            // The permission is checked against the caller's membership type, ownership of this
            // particular job, and the job:deleted key, separately for each job.
            boolean isPermiss = DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals
                    (job.getUser().getId()), "job:deleted", depId);
            if (!isPermiss) {
                throw new MessageCodeException(null, null, "msg.account.unauthorized");
            }
            List<JobVersion> versions = jobVersionRepository.getByJobAndDeleted(job, 0);

            for (JobVersion version : versions) {
                jobGuids.append("," + version.getGuid());
                // The guid list is rebuilt after every version, so once the loop ends it holds all
                // the removed guids in order.
                res.setGuid(String.valueOf(jobGuids).substring(1));
                jobService.doRemove(version, k8sFactory, now);
            }
            // The job is flagged deleted only after all of its versions have gone through
            // doRemove.
            job.setDeleted(1);
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Removes one version through doRemove, after the same job:deleted check remove uses. The
     * Job's deleted flag and its current pointer are not changed here.
     */
    @LogAnnotation(type = 1, msgExpression = "msg.remove.version.job")
    @ApiOperation(value = "删除任务版本")
    @Transactional
    @DeleteMapping("/api/job/version/{id}")
    public ResultResponse removeJobVersion(@PathVariable("id") Long id) throws ApiException {
        ResultResponse res = new ResultResponse();

        JobVersion version = jobVersionRepository.findOne(id);
        res.setEntity(version.getName());
        res.setGuid(version.getGuid());
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            throw new MessageCodeException(version.getName(), version.getGuid(), "msg.account.dep.unauthenticated");
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        Job job = version.getJob();
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // Ownership is judged on the version's job, so the job's owner can remove any of its
        // versions, subject to isMemberDepPermission.
        boolean isPermiss = DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals
                (job.getUser().getId()), "job:deleted", depId);
        if (!isPermiss) {
            throw new MessageCodeException(version.getName(), version.getGuid(), "msg.account.unauthorized");
        }
        Date now = new Date();
        Long domainId = ShiroUtils.getDomain();
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        jobService.doRemove(version, k8sFactory, now);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Lists a job's non-deleted versions, newest id first, together with the job name and the
     * owner's username and full name. When the job id is unknown, the response has no list.
     */
    @ApiOperation(value = "获取任务版本列表", notes = "v3.6修改:返回参数tensorboard为相对地址")
    @Transactional(readOnly = true)
    @GetMapping("api/job/{id}/versions")
    public ListJobVersionResponse<JobVersionInfoModel> listVersion(@PathVariable("id") Long id) {
        ListJobVersionResponse<JobVersionInfoModel> res = new ListJobVersionResponse<>();
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);

        Job job = jobRepository.findOne(id);
        if (null != job) {
            res.setJobName(job.getName());
            res.setUsername(job.getUser().getUsername());
            res.setFullName(job.getUser().getName());

            // The IdDesc ordering puts the newest version first, so the first model corresponds to
            // the job's latest version.
            List<JobVersion> versions = jobVersionRepository.getByJobAndDeletedOrderByIdDesc(job, 0);
            List<JobVersionInfoModel> models = new ArrayList<>(versions.size());
            for (JobVersion version : versions) {
                JobVersionInfoModel model = new JobVersionInfoModel();
                model.setId(version.getId());
                model.setGuid(version.getGuid());
                model.setParentVersion(version.getParent() != null ? version.getParent().getVersion() : null);
                model.setVersion(version.getVersion());
                model.setStatus(version.getStatus());
                model.setImage(version.getImage());
                PackageInfoModel pack = BeanMapper.map(version.getPack(), PackageInfoModel.class);
                // The GPU type is set only when gpuNum is above 0. Such packages are expected to
                // have a GPU with a charge item here.
                if (null != pack.getGpuNum() && pack.getGpuNum() > 0) {
                    pack.setGpuType(version.getPack().getGpu().getChargeItem());
                }
                model.setPack(pack);
                model.setReplicas(version.getReplicas());
                // Run time appears only for positive statuses with a start time. Queued (0) and
                // failed (-1, -9) versions show none.
                if (version.getStatus() > 0 && null != version.getStartedAt()) {
                    long second;
                    if (null != version.getStopAt()) {
                        // When stopAt is not after startedAt, the duration is zero. listJob and
                        // getVersion count to now in that case instead. Example: a start of 10:00
                        // and a stop of 09:59 give 0 here.
                        second = ((version.getStopAt().after(version.getStartedAt()) ? version.getStopAt().getTime() : version.getStartedAt().getTime()) - version.getStartedAt().getTime());
                    } else {
                        second = System.currentTimeMillis() - version.getStartedAt().getTime();
                    }
                    model.setTrainTime(TimeUtil.duration(second / 1000));
                }
                model.setJobPriority(version.getPriority());
                model.setCreatedAt(version.getCreatedAt());
                model.setErrorMessage(version.getErrorMessage());
                model.setTensorboardState(version.getTensorboardState());
                // The TensorBoard path is set only while the state is 1, the same rule listJob
                // uses.
                if (null != version.getTensorboard() && version.getTensorboardState() == 1) {
                    model.setTensorboard("k8s/" + version.getTensorboard() + "/");
                }

                Integer waitNum = 0;
                if (version.getStatus() == 0 || version.getStatus() == -9) {
                    waitNum = commonService.jobWait(domain, version);
                }
                model.setWaitNum(waitNum);
                models.add(model);
            }
            res.setList(models);
        }
        return res;
    }

    /**
     * Returns one version's details for a caller in the job's department: image, parent label,
     * owner, package, run time, mounted storages with their web addresses, stored command and
     * queue position. namespace is the version guid, and jobSeq is its first 12 characters. A
     * missing version throws msg.job.version.not.exist.
     */
    @ApiOperation(value = "获取任务版本详情", notes = "v3.6修改:startCommand取值;返回参数tensorboard,webUrl为相对地址")
    @Transactional(readOnly = true)
    @GetMapping("api/job/version/{id}")
    public JobVersionResponse getVersion(@PathVariable("id") Long id) {
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);
        // %s takes the storage's web port. Example: port 8080 gives
        // k8s/8080/index.php?user/loginSubmit, a relative address.
        String address = "k8s/%s/index.php?user/loginSubmit";
        JobVersion version = jobVersionRepository.findOne(id);
        if (null == version) {
            throw new MessageCodeException(null, null, "msg.job.version.not.exist");
        }
        Job job = version.getJob();
        // The department check compares the job's department id with the session's department id.
        // A null session department fails because equals(null) is false.
        if (!job.getDepartment().getId().equals(ShiroUtils.getDepartmentId())) {
            throw new MessageCodeException(null, null, "msg.account.unauthorized");
        }
        JobVersionResponse res = BeanMapper.map(version, JobVersionResponse.class);
        // Drops only the text up to the first slash. Example: registry/team/resnet:v2 becomes
        // team/resnet:v2, unlike listJob, which shows resnet:v2.
        res.setImage(version.getImage().substring(version.getImage().indexOf("/") + 1));
        res.setParentVersion(version.getParent() != null ? version.getParent().getVersion() : null);
        res.setJobId(job.getId());
        res.setJobName(job.getName());
        // The guid is 32 hex characters, so the first 12 always exist.
        res.setJobSeq(version.getGuid().substring(0, 12));
        res.setStatus(version.getStatus());
        res.setUsername(job.getUser().getUsername());
        res.setFullName(job.getUser().getName());
        res.setNamespace(version.getGuid());
        res.setJobPriority(version.getPriority());
        res.setLogDir(version.getLogDir());
        res.setTensorboardState(version.getTensorboardState());
        // Unlike in the list views, the TensorBoard path here is returned whenever a value is
        // stored, whatever the state.
        if (null != version.getTensorboard()) {
            res.setTensorboard("k8s/" + version.getTensorboard() + "/");
        }
        PricePackage pack = version.getPack();
        PackageInfoModel packageInfoModel = BeanMapper.map(pack, PackageInfoModel.class);
        if (null != pack.getGpuNum() && pack.getGpuNum() > 0) {
            packageInfoModel.setGpuType(pack.getGpu().getChargeItem());
        }
        res.setPack(packageInfoModel);
        // This is the bare package cost, not multiplied by replicas as it is in listJob.
        res.setPrice(pack.getCost());
        if (null != version.getStartedAt()) {
            res.setTrainBegin(version.getStartedAt());
            long second = ((null == version.getStopAt() || version.getStopAt().before(version.getStartedAt())) ? System.currentTimeMillis() : version.getStopAt().getTime()) - version.getStartedAt().getTime();
            res.setTrainTime(TimeUtil.duration(second / 1000));
        }
        List<JobStorageModel> storageModels = new ArrayList<>();
        List<JobStorage> storages = version.getStorages();
        if (null != storages && storages.size() > 0) {
            for (JobStorage js : storages) {
                JobStorageModel model = new JobStorageModel();
                Storage storage = js.getStorage();
                model.setId(storage.getId());
                model.setName(storage.getName());
                model.setPassword(EncodeUtil.rawInput(storage.getPassword()));
                model.setWebUrl(String.format(address, storage.getWebPort()));
                // When the JobStorage path is empty, the mount path falls back to /ai/ followed by
                // the storage's own mount path. Example: mount path data gives /ai/data.
                model.setMountPath(StringUtils.isEmpty(js.getPath()) ? "/ai/" + storage.getMountPath() : js.getPath());
                model.setGuid(storage.getGuid());
                storageModels.add(model);
            }
        }
        res.setStorages(storageModels);
        // creatorQuited compares the owner with the job's department, which matches the caller's
        // department after the check above.
        DepUsers resourceDepUser = depUsersRepository.findByUserAndDepartment(job.getUser(), job.getDepartment());
        if (resourceDepUser != null) {
            res.setCreatorQuited(0);
        } else {
            res.setCreatorQuited(1);
        }
        // The start command is the version's stored command as is, without the --name=value
        // arguments that getParam appends.
        res.setStartCommand(version.getCommand());

        Integer waitNum = 0;
        // Versions at 0 or -9 get a wait count from commonService.jobWait, and all others get 0.
        if (version.getStatus() == 0 || version.getStatus() == -9) {
            waitNum = commonService.jobWait(domain, version);
        }
        res.setWaitNum(waitNum);
        return res;
    }

    /**
     * Stops the job's current version. The job must exist and not be deleted, and the caller must
     * pass the job:stop permission for its membership type and ownership. Only status 0 or 1 may
     * be stopped; any other status throws, using the message key as written.
     */
    @LogAnnotation(type = 1, msgExpression = "msg.stop.job")
    @ApiOperation(value = "停止任务")
    @Transactional
    @RequestMapping(value = "/api/job/stop/{id}", method = RequestMethod.PUT)
    public ResultResponse stopJob(@PathVariable("id") Long id) throws ApiException {
        ResultResponse res = new ResultResponse();

        Job job = jobRepository.findByIdAndDeleted(id, 0);
        if (null == job) {
            throw new MessageCodeException(null, null, "msg.job.not.exist");
        }
        // The entity and guid are set first, so the exceptions below can carry the name and guid
        // of the current version.
        res.setGuid(job.getCurrent().getGuid());
        res.setEntity(job.getName());
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            throw new MessageCodeException(job.getName(), job.getCurrent().getGuid(), "msg.account.dep.unauthenticated");
        }
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        boolean isPermiss = DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals
                (job.getUser().getId()), "job:stop", depId);
        if (!isPermiss) {
            throw new MessageCodeException(job.getName(), job.getCurrent().getGuid(), "msg.account.unauthorized");
        }

        JobVersion jobCurrent = job.getCurrent();
        // Only versions at 0 or 1 can be stopped. Finished, failed or -9 versions are refused.
        if (jobCurrent.getStatus() != 0 && jobCurrent.getStatus() != 1) {
            throw new MessageCodeException(job.getName(), job.getCurrent().getGuid(), "mgs.job.cannot.stop");
        }

        Long domainId = ShiroUtils.getDomain();
        // The stop itself is left to jobService.doStop with the session's domain id.
        jobService.doStop(jobCurrent, domainId);

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Stops a specific version, with the same job:stop permission and status 0 or 1 rule as
     * stopJob. Ownership is judged on the version's job. A version id with no row makes version
     * null, so the first getter call throws.
     */
    @LogAnnotation(type = 1, msgExpression = "msg.stop.version.job")
    @ApiOperation(value = "停止指定版本")
    @Transactional
    @RequestMapping(value = "/api/job/stop/version/{id}", method = RequestMethod.PUT)
    public ResultResponse stopJobVersion(@PathVariable("id") Long id) throws ApiException {
        ResultResponse res = new ResultResponse();

        JobVersion version = jobVersionRepository.findOne(id);
        res.setEntity(version.getName());
        res.setGuid(version.getGuid());
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            throw new MessageCodeException(version.getName(), version.getGuid(), "msg.account.dep.unauthenticated");
        }
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        boolean isPermiss = DepartmentController.isMemberDepPermission(depUsers.getType(),
                userId.equals(version.getJob().getUser().getId()), "job:stop", depId);
        if (!isPermiss) {
            throw new MessageCodeException(version.getName(), version.getGuid(), "msg.account.unauthorized");
        }

        // Older versions that are still queued or running can be stopped through this endpoint,
        // even when they are no longer the job's current version.
        if (version.getStatus() != 0 && version.getStatus() != 1) {
            throw new MessageCodeException(version.getName(), version.getGuid(), "mgs.job.cannot.stop");
        }

        Long domainId = ShiroUtils.getDomain();
        jobService.doStop(version, domainId);

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Searches a version's logs in Elasticsearch by domain and version guid, with an optional
     * keyword, scroll id and page size. The time window is clamped to the version's life: a
     * requested start earlier than creation is raised to creation, and a requested end later than
     * the stop time is replaced by one hour after the stop.
     */
    @ApiOperation(value = "任务日志", notes = "v3.3修改接口传参-新增参数scrollId")
    @Transactional(readOnly = true)
    @PostMapping("/api/job/version/{id}/log")
    public LogResponse log(@ApiParam("任务版本id") @PathVariable("id") Long id,
                           @RequestBody LogSearchRequest dto, HttpServletRequest request) {
        LogResponse res = new LogResponse();
        // RequestContext resolves the error message in the request's locale. It is built before
        // the try, so it is available in the catch.
        RequestContext context = new RequestContext(request);
        JobVersion jobVersion = jobVersionRepository.findOne(id);
        try {
            // start is the version's creation time when set; otherwise it is the requested start.
            // end is the stop time, or else the requested end, or else now.
            Date start = Optional.ofNullable(jobVersion.getCreatedAt()).orElse(dto.getStart());
            Date end = Optional.ofNullable(jobVersion.getStopAt()).orElse(Optional.ofNullable(dto.getEnd()).orElse(new Date()));
            // Example: created 10:00 and stopped 12:00. A request for 09:00 to 11:00 searches
            // 10:00 to 11:00, and 09:00 to 13:00 searches 10:00 to 13:00. With no requested end
            // the search runs to 13:00, one hour past the stop.
            res = ElasticsearchUtils.query(jobVersion.getJob().getDomain().getId(), jobVersion.getGuid(), null, dto.getKeyword(),
                    null != dto.getStart() && !start.after(dto.getStart()) ? dto.getStart() : start,
                    null != dto.getEnd() && !end.before(dto.getEnd()) ? dto.getEnd() : new Date(end.getTime() + 3600000), dto.getScrollId(), dto.getSize());
        } catch (Exception e) {
            // Any exception becomes an SC_MSG response with msg.job.log.error, including a null
            // version. Its details go only to the error log.
            logger.error(e.getMessage(), e);
            res.setCode(Constants.SC_MSG);
            res.setMessage(context.getMessage("msg.job.log.error"));
        }
        return res;
    }

    /**
     * Streams a version's logs straight into the servlet response, using the same time window as
     * log. The returned ResultResponse carries the version name and guid. Unlike log, this has no
     * catch block, so failures propagate to the caller.
     */
    @LogAnnotation(type = 1, msgExpression = "msg.download.log")
    @ApiOperation(value = "任务日志下载")
    @Transactional(readOnly = true)
    @PostMapping("/api/job/version/{id}/log/download")
    public ResultResponse logDownload(@ApiParam("任务版本id") @PathVariable("id") Long id,
                                      @RequestBody LogSearchRequest dto,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {
        ResultResponse res = new ResultResponse();

        JobVersion jobVersion = jobVersionRepository.findOne(id);
        res.setEntity(jobVersion.getName());
        res.setGuid(jobVersion.getGuid());
        // Same clamping as log: the requested start can only narrow the window after creation, and
        // an end past the stop time becomes stop plus one hour.
        Date start = Optional.ofNullable(jobVersion.getCreatedAt()).orElse(dto.getStart());
        Date end = Optional.ofNullable(jobVersion.getStopAt()).orElse(Optional.ofNullable(dto.getEnd()).orElse(new Date()));
        // downloadLog gets the version name for the download and no domain id, while log passes
        // the job's domain id to ElasticsearchUtils.query.
        ElasticsearchUtils.downloadLog(request, response, jobVersion.getGuid(), null, jobVersion.getName(),
                null != dto.getStart() && !start.after(dto.getStart()) ? dto.getStart() : start,
                null != dto.getEnd() && !end.before(dto.getEnd()) ? dto.getEnd() : new Date(end.getTime() + 3600000));


        return res;
    }

    /**
     * Resolves a key through the injected MessageSource with a null locale. A key that cannot be
     * resolved throws NoSuchMessageException, because no default text is given.
     */
    private String message(String key, String... args) {
        return messageSource.getMessage(key, args, null);
    }

    /**
     * Brings the versions returned by findSchedule in line with their Kubernetes state. Each
     * version is handled in its own try, so an ApiException is logged at info level and the loop
     * moves to the next version. Any other exception leaves the method and ends the transaction.
     * Status 1 is set when pods run, 2 on success, -1 on failure or a crashed container, and -9
     * when scheduling reports missing resources.
     */
    @Transactional
    public void schedule() {
        // The selection of versions is up to the repository query. This method only handles each
        // row it returns.
        List<JobVersion> versions = jobVersionRepository.findSchedule();
        if (null != versions && versions.size() > 0) {
            // These are the Materials types written when a run starts: job type 0 gives 1, type 1
            // gives 8, and any other type gives 9. The finish branch closes open rows of exactly
            // these types.
            Integer[] mTypes = new Integer[]{1, 8, 9};
            for (JobVersion version : versions) {
                Job job = version.getJob();
                try {
                    K8sFactory k8sFactory = FactoryCollection.k8sFactory(job.getDomain().getId());
                    String phase = null;
                    OffsetDateTime startAt = null;
                    OffsetDateTime completeAt = null;
                    V1ContainerStateTerminated terminated = null;

                    // Pods are listed in the namespace named by the version guid.
                    List<V1Pod> pods = k8sFactory.listPods(version.getGuid());

                    // Pod state is used only when at least one pod exists and the set is not a
                    // single pod whose name starts with tensorboard. A lone TensorBoard pod or no
                    // pods at all falls through to the Kubeflow job object.
                    if (!CollectionUtils.isEmpty(pods) && !((pods.size() == 1) && pods.get(0).getMetadata().getName().startsWith("tensorboard"))) {
                        for (V1Pod pod : pods) {
                            // phase takes the first pod's phase and is then overwritten by every
                            // later pod that is not Running. All Running pods give Running, while
                            // one Pending pod among Running ones gives Pending. A phase changed by
                            // the container checks below can also be overwritten by the next pod.
                            if (null == phase || !"Running".equals(pod.getStatus().getPhase())) {
                                phase = pod.getStatus().getPhase();
                            }

                            if ("Running".equals(phase)) {
                                List<V1ContainerStatus> containerStatuses = pod.getStatus().getContainerStatuses();
                                for (V1ContainerStatus containerStatus : containerStatuses) {
                                    // Among ready containers, startAt keeps the latest startedAt.
                                    // Example: containers started at 10:00 and 10:03 leave startAt
                                    // at 10:03.
                                    if (containerStatus.getReady()) {
                                        OffsetDateTime dateTime = containerStatus.getState().getRunning().getStartedAt();
                                        // An earlier start time is skipped, so startAt moves only
                                        // forward while containers are scanned.
                                        if (null != startAt && dateTime.isBefore(startAt)) {
                                            continue;
                                        }
                                        startAt = dateTime;
                                    } else {
                                        // A container waiting in CrashLoopBackOff turns the phase
                                        // to Failed and takes its last terminated state for the
                                        // finish time. The last container scanned decides, so a
                                        // later non-crashing unready container resets the phase to
                                        // null.
                                        V1ContainerStateWaiting waiting = containerStatus.getState().getWaiting();
                                        if (null != waiting && "CrashLoopBackOff".equals(waiting.getReason())) {
                                            phase = "Failed";
                                            terminated = containerStatus.getLastState().getTerminated();
                                        } else {
                                            // A null phase lets the next pod's phase replace it.
                                            // If it stays null after every pod, the status update
                                            // below is skipped for this pass.
                                            phase = null;
                                        }
                                    }
                                }
                            }
                            //Pending 时检查调度失败（资源不足等）及容器异常退出的原因
                            if ("Pending".equals(phase) && version.getStatus() != -9) {
                                List<V1PodCondition> conditions = pod.getStatus().getConditions();
                                if (null != conditions && conditions.size() > 0) {
                                    for (V1PodCondition condition : conditions) {
                                        // A PodScheduled condition whose message contains
                                        // Insufficient, minAvailable or fit failed marks the
                                        // version -9 and stores that message. These are matched as
                                        // plain substrings.
                                        if ("PodScheduled".equals(condition.getType()) && null != condition.getMessage()) {
                                            if (condition.getMessage().contains("Insufficient") ||
                                                    condition.getMessage().contains("minAvailable") ||
                                                    condition.getMessage().contains("fit failed")) {
                                                version.setStatus(-9);
                                                version.setErrorMessage(condition.getMessage());
                                            }
                                        }
                                    }
                                }
                                List<V1ContainerStatus> containerStatuses = pod.getStatus().getContainerStatuses();
                                if (null != containerStatuses) {
                                    for (V1ContainerStatus containerStatus : containerStatuses) {
                                        // A container whose last run terminated with Error marks
                                        // the version -1 and takes that termination's message.
                                        // OOMKilled marks it -1 with the text OOMKilled, and other
                                        // reasons change nothing. No stop time or notice is
                                        // written on this path.
                                        if (containerStatus.getLastState() != null &&
                                                containerStatus.getLastState().getTerminated() != null) {
                                            String reason = containerStatus.getLastState().getTerminated().getReason();
                                            if ("Error".equals(reason)) {
                                                version.setStatus(-1);
                                                version.setErrorMessage(containerStatus.getLastState().getTerminated().getMessage());
                                            } else if ("OOMKilled".equals(reason)) {
                                                version.setStatus(-1);
                                                version.setErrorMessage(reason);
                                            }
                                        }
                                    }
                                }
                                // Pending pods contribute nothing further. The phase stays Pending
                                // unless a later non-Running pod replaces it, and Pending matches
                                // neither branch of the status update.
                                continue;
                            }

                            // This block depends on the pod's own phase, not on the combined
                            // phase, so finished pods add their termination times even when
                            // another pod sets the combined phase.
                            if ("Failed".equals(pod.getStatus().getPhase()) || "Succeeded".equals(pod.getStatus().getPhase())) {
                                List<V1ContainerStatus> containerStatuses = pod.getStatus().getContainerStatuses();
                                if (containerStatuses != null) {
                                    for (V1ContainerStatus containerStatus : containerStatuses) {
                                        V1ContainerStateTerminated stateTerminated = containerStatus.getState().getTerminated();

                                        // terminated keeps the earliest finish time across
                                        // finished containers. Example: finishes at 10:05 and
                                        // 10:02 keep 10:02. If terminated is still null, a null
                                        // state is also taken, and that leaves it null.
                                        if (null == terminated || (null != stateTerminated && stateTerminated.getFinishedAt().isBefore(terminated.getFinishedAt()))) {
                                            terminated = stateTerminated;
                                        }
                                    }
                                }
                            }

                            // When no ready container supplied a start time, the start of the
                            // chosen terminated state is used instead.
                            if (startAt == null && null != terminated) {
                                startAt = terminated.getStartedAt();
                            }
                        }
                    } else {
                        //没有训练 pod 时从 kubeflow 任务状态获取
                        V1JobStatus status = null;
                        // frameType chooses which Kubeflow job API to read in the guid namespace:
                        // tensorflow, pytorch, mxnet or mpi. Any other value leaves status null,
                        // so nothing changes for this version.
                        switch (version.getFrameType()) {
                            case "tensorflow":
                                V1TFJobList jobList = (V1TFJobList) k8sFactory.tfJobApi.list(version.getGuid()).getObject();
                                status = jobList.getItems().isEmpty() ? null : jobList.getItems().get(0).getStatus();
                                break;
                            case "pytorch":
                                V1PyTorchJobList pyTorchJobList = (V1PyTorchJobList) k8sFactory.pyTorchJobApi.list(version.getGuid()).getObject();
                                status = pyTorchJobList.getItems().isEmpty() ? null : pyTorchJobList.getItems().get(0).getStatus();
                                break;
                            case "mxnet":
                                V1MXJobList mxJobList = (V1MXJobList) k8sFactory.mxJobApi.list(version.getGuid()).getObject();
                                status = mxJobList.getItems().isEmpty() ? null : mxJobList.getItems().get(0).getStatus();
                                break;
                            case "mpi":
                                V1MPIJobList mpiJobList = (V1MPIJobList) k8sFactory.mpiJobApi.list(version.getGuid()).getObject();
                                status = mpiJobList.getItems().isEmpty() ? null : mpiJobList.getItems().get(0).getStatus();
                                break;
                            default:
                                break;
                        }
                        if (null != status) {
                            // Only a True Failed condition sets the phase on this path. A Kubeflow
                            // job that succeeded leaves phase null, and the version is left as it
                            // is, while its start and completion times are still read.
                            for (V1JobCondition c : Optional.ofNullable(status.getConditions()).orElse(new ArrayList<>())) {
                                if ("Failed".equals(c.getType()) && "True".equals(c.getStatus())) {
                                    phase = "Failed";
                                }
                            }
                            // completeAt is used for the finish time only when no terminated
                            // container state was found.
                            startAt = status.getStartTime();
                            completeAt = status.getCompletionTime();
                        }
                    }

                    // OffsetDateTime is converted to Date through its Instant. A missing start
                    // leaves startTime null.
                    Date startTime = null != startAt ? Date.from(startAt.toInstant()) : null;
                    if ("Running".equals(phase)) {
                        // A Running phase starts billing and timing only when the version is at 0
                        // or -9. Later passes over a version already at 1 change nothing. One
                        // Materials row and one ReferDuration row are written for each start, and
                        // the start time is copied into both.
                        if (version.getStatus() == 0 || version.getStatus() == -9) {
                            OrgConfigDepartment department = job.getDepartment();
                            User user = job.getUser();

                            Materials material = new Materials();
                            material.setDomain(job.getDomain());
                            material.setResourceId(version.getId());
                            material.setUser(user);
                            material.setDepartment(department);
                            material.setOrganization(department.getOrgConfig().getOrganization());
                            // Example: a job of type 1 gets Materials type 8 and, further down,
                            // ReferDuration type 3. Type 0 gets 1 and 1, and any other type gets 9
                            // and 4.
                            material.setType(job.getType() == 0 ? 1 : (job.getType() == 1 ? 8 : 9));
                            material.setPackageType(2);
                            material.setCostTime(startTime);
                            material.setCreatedAt(startTime);
                            material.setPack(version.getPack());
                            material.setResourceInstance(version.getReplicas());
                            materialsRepository.save(material);

                            // Notices are sent only when a PLATFORM system config with a non-empty
                            // value exists. That value fills the first placeholder of the notice
                            // text.
                            SystemConfig platform = systemConfigRepository.findByConfigName("PLATFORM");
                            if (null != platform && !Strings.isNullOrEmpty(platform.getConfigValue())) {
                                noticeUserService.pushNotice(messageUtil.getMessageJson("msg.job.train.start.title"),
                                        messageUtil.getMessageJson("msg.job.train.start", new String[]{
                                                platform.getConfigValue(), job.getName()}), user);

                                noticeUserService.jobMessage(0, user, job.getName());
                            }

                            // The start time, status 1 and a cleared error message are written by
                            // dirty checking at commit. They also clear a -9 message that an
                            // earlier pass stored.
                            version.setStartedAt(startTime);
                            version.setStatus(1);
                            version.setErrorMessage(null);

                            ReferDuration duration = new ReferDuration();
                            duration.setStart(startTime);
                            duration.setReference(version.getId());
                            // The refer type follows the job type: 0 gives 1, 1 gives 3, and any
                            // other type gives 4. createJob's time quota sums only type 1.
                            duration.setReferType(job.getType() == 0 ? 1 : (job.getType() == 1 ? 3 : 4));
                            duration.setUser(user);
                            duration.setDepartment(job.getDepartment());
                            duration.setDomain(job.getDomain());
                            referDurationRepository.save(duration);
                        }
                    } else if ("Succeeded".equals(phase) || "Failed".equals(phase)) {
                        // The finish time is the earliest container termination if one was found,
                        // else the Kubeflow completion time, else now.
                        Date finish = null != terminated ? Date.from(terminated.getFinishedAt().toInstant()) :
                                (null != completeAt ? Date.from(completeAt.toInstant()) : new Date());

                        // Succeeded sets status 2 and clears the error. Failed sets -1 and looks
                        // for an error text. Both record the stop time, re-record the start time,
                        // and notify the owner when PLATFORM is set.
                        if ("Succeeded".equals(phase)) {
                            version.setStatus(2);
                            version.setErrorMessage(null);
                            SystemConfig platform = systemConfigRepository.findByConfigName("PLATFORM");
                            if (null != platform && !Strings.isNullOrEmpty(platform.getConfigValue())) {
                                noticeUserService.pushNotice(messageUtil.getMessageJson("msg.job.train.succeeded.title"),
                                        messageUtil.getMessageJson("msg.job.train.succeeded", new String[]{
                                                platform.getConfigValue(), job.getName()}), job.getUser());

                                noticeUserService.jobMessage(2, job.getUser(), job.getName());
                            }
                            version.setStopAt(finish);
                            version.setStartedAt(startTime);
                        } else {
                            SystemConfig platform = systemConfigRepository.findByConfigName("PLATFORM");
                            if (null != platform && !Strings.isNullOrEmpty(platform.getConfigValue())) {
                                noticeUserService.pushNotice(messageUtil.getMessageJson("msg.job.train.failed.title"),
                                        messageUtil.getMessageJson("msg.job.train.failed", new String[]{
                                                platform.getConfigValue(), job.getName()}), job.getUser());

                                noticeUserService.jobMessage(1, job.getUser(), job.getName());
                            }
                            // The status, stop time and start time are set before the event query,
                            // so they are already on the managed version when that query runs.
                            version.setStatus(-1);
                            version.setStopAt(finish);
                            version.setStartedAt(startTime);
                            String errorMessage = null;
                            CoreV1EventList coreV1EventList = FactoryCollection.k8sFactory(job.getDomain().getId()).
                                    coreV1Api.listNamespacedEvent(version.getGuid(), null, null, null, null,
                                    null, null, null, null, null, null);
                            if (null != coreV1EventList) {
                                List<CoreV1Event> items = coreV1EventList.getItems();
                                // As in listJob, the latest Warning event in the list supplies the
                                // failure text. An ApiException here goes to the outer catch for
                                // this version.
                                for (int i = items.size() - 1; i >= 0; i--) {
                                    CoreV1Event event = items.get(i);
                                    if (event.getType().contains("Warning")) {
                                        errorMessage = event.getMessage();
                                        break;
                                    }
                                }
                            }
                            // When no Warning event exists, or its text is exactly Error, the
                            // message becomes Error followed by the localized msg.job.error text.
                            if (null == errorMessage || "Error".equals(errorMessage)) {
                                errorMessage = "Error，" + message("msg.job.error");
                            }
                            version.setErrorMessage(errorMessage);
                        }

                        // Every open Materials row for this version of the three run types is
                        // closed at the finish time and has its operation cleared. Rows that
                        // already have lastedAt stay as they are.
                        List<Materials> materials = materialsRepository.findByResourceIdAndTypeInAndLastedAtIsNull(version.getId(), mTypes);
                        if (null != materials && materials.size() > 0) {
                            for (Materials material : materials) {
                                material.setLastedAt(finish);
                                material.setOperation(null);
                            }
                        }

                        // jobService.setDuration receives the version id and the same finish time
                        // used for Materials.
                        jobService.setDuration(version.getId(), finish);

                        // Pods are deleted only after success. Failed versions keep their pods.
                        if ("Succeeded".equals(phase)) {
                            k8sFactory.deletePods(version.getGuid());
                        }
                    }

                } catch (ApiException e) {
                    logger.info(e.getResponseBody());
                }
            }
        }
    }

    /**
     * Returns a version's status and run time, plus one live CPU, memory and GPU reading for each
     * ready Kubeflow pod. Pods come from the session domain's cluster, in the namespace named by
     * the version guid. When no pods exist, the list is left unset.
     */
    @ApiOperation("实时监控")
    @Transactional
    @GetMapping("api/job/version/{id}/metrics")
    public JobMetricsResponse<InstantMetricModel> metric(@ApiParam("任务版本id") @PathVariable("id") Long id) throws Exception {
        JobMetricsResponse<InstantMetricModel> res = new JobMetricsResponse<>();

        // The cluster is chosen by the session's domain, not by the job's stored domain.
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(ShiroUtils.getDomain());

        JobVersion jobVersion = jobVersionRepository.findOne(id);
        res.setStatus(jobVersion.getStatus());
        if (null != jobVersion.getStartedAt()) {
            // Same rule as listJob: count to now while stopAt is null or before startedAt,
            // otherwise to stopAt.
            long second = ((null == jobVersion.getStopAt() || jobVersion.getStopAt().before(jobVersion.getStartedAt())) ? System.currentTimeMillis() : jobVersion.getStopAt().getTime()) - jobVersion.getStartedAt().getTime();
            res.setTrainTime(TimeUtil.duration(second / 1000));
        }
        List<V1Pod> podList = k8sFactory.listPods(jobVersion.getGuid());
        if (null != podList && podList.size() > 0) {
            String namespace = jobVersion.getGuid();
            List<InstantMetricModel> models = new ArrayList<>(podList.size());
            // The list is attached before it is filled. The response holds the same list object,
            // so pods added below still appear in it.
            res.setList(models);

            PricePackage pack = jobVersion.getPack();
            for (V1Pod pod : podList) {
                if (null != pod.getStatus().getContainerStatuses()) {
                    // Only the first container's readiness is checked. The pod must also carry a
                    // kubeflow-role label, which leaves out other pods in the namespace such as
                    // TensorBoard.
                    if (pod.getStatus().getContainerStatuses().get(0).getReady() &&
                            pod.getMetadata().getLabels() != null && pod.getMetadata().getLabels().containsKey("kubeflow-role")) {
                        // CPU and memory are read by pod uid and scaled with the package's cpuNum.
                        // GPU figures are read by namespace, pod name and node name.
                        InstantMetricModel model = k8sFactory.podCpuMemoryUsage(pod.getMetadata().getUid(), pack.getCpuNum());
                        model.setGpuUsage(k8sFactory.podGpusMetrics(namespace, pod.getMetadata().getName(),
                                pod.getSpec().getNodeName()));
                        models.add(model);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Sets a version's remark for a signed-in caller in the job's department. The change is
     * written by dirty checking at commit. A version id with no row makes jobVersion null, so the
     * first getter call throws.
     */
    @LogAnnotation(type = 1, msgExpression = "msg.update.remark")
    @ApiOperation("修改任务版本备注")
    @Transactional
    @RequestMapping(value = "/api/job/remark", method = RequestMethod.POST)
    public ResultResponse updateRemark(@RequestBody @Valid RemarkUpdateRequest dto) {
        ResultResponse res = new ResultResponse();

        JobVersion jobVersion = jobVersionRepository.findOne(dto.getId());
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            throw new MessageCodeException(jobVersion.getName(), jobVersion.getGuid(), "msg.account.unauthenticated");
        }
        // Any member of the job's department may edit the remark. No ownership or permission key
        // is checked here.
        if (!jobVersion.getJob().getDepartment().getId().equals(ShiroUtils.getDepartmentId())) {
            throw new MessageCodeException(jobVersion.getName(), jobVersion.getGuid(), "msg.account.unauthorized");
        }
        res.setEntity(jobVersion.getName());
        res.setGuid(jobVersion.getGuid());
        jobVersion.setRemark(dto.getRemark());
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Pages saved parameter sets of the caller's department in the current domain, with optional
     * filters for name, owner and frame type. Each model shows the image tail, package, sequence,
     * owner and whether that owner has left the department.
     */
    @ApiOperation("获取任务参数列表")
    @Transactional
    @RequestMapping(value = "/api/job/param/list", method = RequestMethod.POST)
    public ListResultResponse<JobParamModel> listJobParam(@RequestBody @Valid JobParamSortPageRequest dto,
                                                          HttpServletRequest request) {
        ListResultResponse<JobParamModel> res = new ListResultResponse<>();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // Callers with no membership row count as level 3 and see only their own parameter sets.
        Integer level = 3;
        if (depUsers != null) {
            level = depUsers.getType();
        }
        Integer finalLevel = level;
        Specification<JobParams> spec = new Specification<JobParams>() {
            @Override
            public Predicate toPredicate(Root<JobParams> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                final List<Predicate> predicates = new ArrayList<>();
                // Level-3 members see only their own sets. Other types see every set of the
                // department that matches the filters.
                if (finalLevel == 3) {
                    predicates.add(cb.equal(root.get("user").as(User.class), user));
                }

                predicates.add(cb.equal(root.get("deleted"), 0));
                predicates.add(cb.equal(root.get("department"), dep));
                // The domain id is read from ShiroUtils while the query is being built, unlike
                // listJob, which reads it once before building.
                predicates.add(cb.equal(root.get("domain").get("id"), ShiroUtils.getDomain()));
                if (dto.getName() != null)
                    predicates.add(cb.like(root.get("name"), "%" + dto.getName() + "%"));
                if (dto.getUserId() != null)
                    predicates.add(cb.equal(root.get("user").get("id"), dto.getUserId()));
                // The request field named image is matched with a LIKE against frameType, not
                // against the stored image string.
                if (dto.getImage() != null)
                    predicates.add(cb.like(root.get("frameType"), "%" + dto.getImage() + "%"));
                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };

        Pageable pageable;
        // Pages are 1-based as in listJob. timeSort 0 sorts newest first by createdAt, other
        // values oldest first, and with no timeSort the order is id descending.
        if (dto.getTimeSort() != null)
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(),
                    dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.Direction.ASC, "createdAt");
        else pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, "id");

        Page<JobParams> page = jobParamsRepository.findAll(spec, pageable);

        if (null != page) {
            List<JobParams> jobParams = page.getContent();
            res.setPages(page.getTotalPages());
            res.setSize(page.getTotalElements());

            List<JobParamModel> models = new ArrayList<>(jobParams.size());
            for (JobParams params : jobParams) {
                JobParamModel model = new JobParamModel();
                model.setId(params.getId());
                model.setName(params.getName());
                // Only the part after the last slash is shown, the same shortening used in
                // listJob.
                model.setImage(params.getImage().substring(params.getImage().lastIndexOf("/") + 1));
                model.setCreateTime(params.getCreatedAt());
                PricePackage pack = params.getPack();
                model.setSeq(params.getSequence());
                model.setUsername(params.getUser().getUsername());
                // The full name falls back to the username when the user has no name.
                model.setFullName((params.getUser().getName() == null) ? params.getUser().getUsername() : params.getUser().getName());
                model.setReplicas(params.getReplicas());
                PackageInfoModel packageInfoModel = BeanMapper.map(pack, PackageInfoModel.class);
                if (null != pack.getGpu() && !Strings.isNullOrEmpty(pack.getGpu().getChargeItem())) {
                    packageInfoModel.setGpuType(pack.getGpu().getChargeItem());
                }
                model.setPack(packageInfoModel);
                // creatorQuited is 1 when the set's owner no longer has a membership row in the
                // caller's department.
                DepUsers resourceDepUser = depUsersRepository.findByUserAndDepartment(params.getUser(), dep);
                if (resourceDepUser != null) {
                    model.setCreatorQuited(0);
                } else {
                    model.setCreatorQuited(1);
                }
                models.add(model);
            }
            res.setList(models);
        }
        return res;
    }

    /**
     * Removes saved parameter sets. The response entity lists their names joined by commas. Every
     * found set must pass the job:paramsdelete check for the caller's membership type and
     * ownership, and one refusal throws before anything is removed.
     */
    @LogAnnotation(type = 1, msgExpression = "msg.remove.params.job")
    @ApiOperation(value = "删除参数")
    @Transactional
    @DeleteMapping("/api/job/params")
    public ResultResponse removeParams(@RequestBody @Valid IdsRequest dto,
                                       HttpServletRequest request) {
        ResultResponse res = new ResultResponse();

        // An empty result passes this check and still reaches removeByIds, with no names in the
        // entity.
        List<JobParams> paramsList = jobParamsRepository.findByIdInAndDeleted(dto.getIds(), 0);
        if (null == paramsList) {
            return res;
        }
        StringBuilder resourceNames = new StringBuilder();
        for (JobParams params : paramsList) {
            resourceNames.append("," + params.getName());
        }
        if (resourceNames.length() > 1) {
            res.setEntity(String.valueOf(resourceNames).substring(1));
        }
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            throw new MessageCodeException(null, null, "msg.account.dep.unauthenticated");
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // Permission is checked only for sets that were found and not deleted. Ids with no such
        // row are not checked, yet they are still passed to removeByIds below.
        if (null != dto.getIds() && dto.getIds().size() > 0) {
            for (JobParams jobParams : paramsList) {
                boolean isPermiss = DepartmentController.isMemberDepPermission(
                        depUsers.getType(), userId.equals(jobParams.getUser().getId()), "job:paramsdelete", depId);
                if (!isPermiss) {
                    throw new MessageCodeException(null, null, "msg.account.unauthorized");
                }
            }
        }
        // removeByIds receives the request's id list as given. What it changes is defined in the
        // repository.
        jobParamsRepository.removeByIds(dto.getIds());
        return res;
    }

    /**
     * Returns a saved parameter set for a caller in its department, resolving its storages and
     * params into response form. It also rebuilds the start command as the stored command followed
     * by one --name=value argument per parameter. Two stored layouts are accepted for storages and
     * two for params, so sets written in either shape can be read.
     */
    @ApiOperation(value = "获取任务参数详情", notes = "v3.6修改:startCommand取值变动;webUrl为相对地址")
    @Transactional(readOnly = true)
    @GetMapping("/api/job/param/{id}")
    public JobParamResponse getParam(@PathVariable("id") Long id) {
        JobParams params = jobParamsRepository.findOne(id);
        // A missing set and a set from another department both give the same unauthorized error.
        if (null == params || !params.getDepartment().getId().equals(ShiroUtils.getDepartmentId())) {
            throw new MessageCodeException(null, null, "msg.account.unauthorized");
        }
        JobParamResponse res = new JobParamResponse();
        BeanUtils.copyProperties(params, res);
        // Drops only the part up to the first slash, keeping the repository path. For example,
        // registry/team/resnet:v2 becomes team/resnet:v2.
        res.setImage(params.getImage().substring(params.getImage().indexOf("/") + 1));
        res.setUsername(params.getUser().getUsername());
        res.setFullName(params.getUser().getName());
        PricePackage pack = params.getPack();
        PackageInfoModel packageInfoModel = BeanMapper.map(pack, PackageInfoModel.class);
        if (null != pack.getGpuNum() && pack.getGpuNum() > 0) {
            packageInfoModel.setGpuType(pack.getGpu().getChargeItem());
        }
        res.setPack(packageInfoModel);
        List<JobStorageModel> storageModels = new ArrayList<>();
        // Storages are stored either as a JSON object mapping storage id to mount path, which
        // createJob and updateJobParam write, or as a JSON array of storage ids. The map form is
        // tried first.
        if (!StringUtils.isEmpty(params.getStorages())) {
            try {
                // Example: {"3":"/data"} gives storage 3 mounted at /data. A parse failure is
                // logged at info level and leaves the list empty, which sends control to the array
                // form.
                Map<Long, String> storageMap = JSONObject.parseObject(params.getStorages(), new TypeReference<Map<Long,
                        String>>() {
                });
                storageMap.forEach((k, v) -> {
                    JobStorageModel model = new JobStorageModel();
                    Storage storage = storageRepository.findOne(k);
                    model.setId(storage.getId());
                    model.setName(storage.getName());
                    model.setPassword(EncodeUtil.rawInput(storage.getPassword()));
                    model.setWebUrl("k8s/" + storage.getWebPort() + "/index.php?user/loginSubmit");
                    model.setMountPath(v);
                    storageModels.add(model);
                });
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
            // The array form is tried only when the map form produced no entries. An empty map
            // therefore also leads to a second parse.
            if (storageModels.isEmpty()) {
                try {
                    List<Long> list = JSONObject.parseObject(params.getStorages(), new TypeReference<List<Long>>() {
                    });
                    for (Long sid : list) {
                        JobStorageModel model = new JobStorageModel();
                        Storage storage = storageRepository.findOne(sid);
                        model.setId(storage.getId());
                        model.setName(storage.getName());
                        model.setPassword(EncodeUtil.rawInput(storage.getPassword()));
                        model.setWebUrl("k8s/" + storage.getWebPort() + "/index.php?user/loginSubmit");
                        // The array form stores no paths, so each storage mounts at /ai/ followed
                        // by its own mount path, the default getVersion also uses.
                        model.setMountPath("/ai/" + storage.getMountPath());
                        storageModels.add(model);
                    }
                } catch (Exception e) {
                    logger.info(e.getMessage());
                }
            }
        }
        res.setStorages(storageModels);
        List<String> args = new ArrayList<>();
        // Params are stored either as a JSON array of objects with name and value, or as a flat
        // JSON object mapping names to values. A leading [ selects the array form.
        if (!Strings.isNullOrEmpty(params.getParams())) {
            Map<String, String> paramsMap = new HashMap<>();
            // Only a leading [ with no whitespace before it selects the array form. Any other text
            // is parsed as an object.
            if (params.getParams().startsWith("[")) {
                JSONArray jsonArray = JSONArray.parseArray(params.getParams());
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject param = jsonArray.getJSONObject(i);
                    paramsMap.put(param.getString("name"),
                            param.getString("value"));

                    // Each array entry becomes --name=value. Example: name lr and value 0.1 give
                    // --lr=0.1. The stored array is returned unchanged as params.
                    String paramValue = "--" + param.getString("name") + "=" + param.getString("value");
                    args.add(paramValue);
                }
                res.setParams(params.getParams());
            } else {
                // The object form is converted into the array shape, so the client receives the
                // same structure either way.
                paramsMap = JSON.parseObject(params.getParams(), Map.class);
                JSONArray jsonArray = new JSONArray();
                paramsMap.forEach((k, v) -> {
                    JSONObject object = new JSONObject();
                    object.put("name", k);
                    String param = "--" + k;
                    if (null != v) {
                        // A value containing :/ keeps only the text between its first and second
                        // colons. Example: s3:/bucket/x gives /bucket/x. A null value gives a bare
                        // --name with no value key.
                        if (v.contains(":/")) {
                            param = param + "=" + v.split(":")[1];
                            object.put("value", v.split(":")[1]);
                        } else {
                            param = param + "=" + v;
                            object.put("value", v);
                        }
                    }
                    // Converted entries get an empty remark, because the object form stores none.
                    object.put("remark", "");
                    jsonArray.add(object);
                    args.add(param);
                });
                res.setParams(jsonArray.toJSONString());
            }
        }
        // The list holds the stored command followed by the parameter arguments; the capacity of 4
        // is only the initial size.
        List<String> command = new ArrayList<>(4);
        command.add(params.getCommand());
        command.addAll(args);
        // List.toString joins the items with ", ". Stripping the brackets and deleting commas
        // leaves single spaces. Example: [python train.py, --lr=0.1] becomes python train.py
        // --lr=0.1. A comma inside a value is also deleted.
        res.setStartCommand(StringUtils.strip(command.toString(), "[]").replace(",", ""));
        // creatorQuited is judged against the set's own department.
        DepUsers resourceDepUser = depUsersRepository.findByUserAndDepartment(params.getUser(), params.getDepartment());
        if (resourceDepUser != null) {
            res.setCreatorQuited(0);
        } else {
            res.setCreatorQuited(1);
        }
        return res;
    }

    /**
     * Creates a parameter set or edits one named by dto.id. Edits need job:paramsedit for the
     * caller's type and ownership, and creation by type-3 members needs job:param. Names must be
     * unique per user and department. Progress is recorded in request attributes: resourceType 1,
     * the name, an operation message for edits, errorMessage on some refusals, and result true on
     * success.
     */
    @ApiOperation(value = "编辑训练任务参数", notes = "v3.6修改:添加参数command")
    @Transactional
    @PostMapping("/api/job/param")
    public ResultResponse updateJobParam(@RequestBody @Valid JobParamRequest dto,
                                         HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        // These attributes are set before any check, so they are present even when the request is
        // refused.
        request.setAttribute("resourceType", 1);
        request.setAttribute("resourceName", dto.getName());
        if (dto.getId() != null) {
            request.setAttribute("operation", messageUtil.getMessageJson("msg.edit.param"));
        }
        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);


        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.domain.unavailable"));
            return res;
        }


        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthenticated"));
            return res;
        }
        User user = userRepository.findOne(userId);
        JobParams params = null;
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        //修改参数
        if (dto.getId() != null) {
            // An id with no row leaves params null. The code then skips the permission check and
            // falls through to create a new set with a new id.
            params = jobParamsRepository.findOne(dto.getId());
            // Permission is checked only when the set exists, and it uses the caller's membership
            // type and ownership of that set.
            if (null != params) {
                boolean isPermiss = DepartmentController.isMemberDepPermission(depUsers.getType(),
                        userId.equals(params.getUser().getId()), "job:paramsedit", depId);
                if (!isPermiss) {
                    res.setCode(Constants.SC_MSG);
                    res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
                    return res;
                }
            }

            // The edited set's own id is excluded, so keeping the current name is allowed, while a
            // name used by another set of this user and department is refused.
            Integer paramNameCount = jobParamsRepository.countByNameAndUserAndDepartmentAndDeletedAndIdNot(dto.getName(),
                    user, dep, 0, dto.getId());

            if (null != paramNameCount && paramNameCount > 0) {
                res.setMessage(messageUtil.getMessage("msg.job.param.name.exist"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.job.param.name.exist"));
                return res;
            }
        } else {
            //创建参数
            if (depUsers.getType() == 3 && !DepartmentController.isDepPermission("job:param", depId)) {
                // Only type-3 members without job:param end up here. Other member types may create
                // sets freely.
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
                return res;
            }
            // For a new set, any non-deleted set of this user and department with the same name
            // blocks creation.
            Integer paramNameCount = jobParamsRepository.countByNameAndUserAndDepartmentAndDeleted(dto.getName(), user, dep, 0);
            if (null != paramNameCount && paramNameCount > 0) {
                res.setMessage(messageUtil.getMessage("msg.job.param.name.exist"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.job.param.name.exist"));
                return res;
            }
        }

        // A new set is saved first so that it gets an id. The sequence is the last 12 characters
        // of a fresh UUID, as in createJob.
        if (params == null) {
            params = new JobParams();
            params.setUser(userRepository.findOne(userId));
            params.setDepartment(dep);
            params.setDomain(domain);
            params.setSequence(UUID.randomUUID().toString().substring(24));
            jobParamsRepository.save(params);
            // dto.id is set to the new id because copyProperties below copies the request id onto
            // the entity. Without this step, the id would be overwritten with null.
            dto.setId(params.getId());
        }
        // Every matching request field overwrites the entity, including null ones. This happens
        // before the image, package, params and storages are set explicitly.
        BeanUtils.copyProperties(dto, params);

        // The image is rebuilt as harborDomain/repository:tag for the session domain, the same
        // format createJob uses.
        String image = FactoryCollection.harborDomain(domainId) + "/" + dto.getRepository() + ":" + dto.getTag();
        params.setImage(image);

        // The package is looked up by id without checking its status, unlike createJob.
        params.setPack(pricePackageRepository.findOne(dto.getPack()));
        if (dto.getParams() != null) {
            // The names must match the same 1-to-64 word-character-or-hyphen pattern createJob
            // uses. The raw request string is stored, not a re-serialized form.
            JSONArray jsonArray = JSONArray.parseArray(dto.getParams());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject param = jsonArray.getJSONObject(i);
                String name = param.getString("name");
                if (!name.matches("^[\\w-]{1,64}$")) {
                    throw new MessageCodeException(dto.getName(), null, "msg.job.params.name.not.match");
                }
            }
            // The params string is stored in the array form, which getParam recognises by its
            // leading [.
            params.setParams(dto.getParams());
        }
        if (dto.getStorages() != null) {
            params.setStorages(JSON.toJSONString(dto.getStorages()));
        }
        // Setting deleted to 0 also applies to edits, so editing a deleted set by id brings it
        // back.
        params.setDeleted(0);
        // result true is set only on this success path; the early returns above leave it unset.
        request.setAttribute("result", "true");
        return res;
    }


    /**
     * Renames a saved parameter set. The domain, the user and the department must all resolve, the
     * name must be unused among the caller's non-deleted sets in the department, and the set must
     * belong to the caller's department and pass job:paramsedit. The new name is written by dirty
     * checking at commit.
     */
    @ApiOperation("编辑训练任务参数名称")
    @Transactional
    @PutMapping("api/job/param/{id}/name/{name}")
    public ResultResponse updateJobParamName(@NotNull @PathVariable("id") Long id,
                                             @NotNull @PathVariable("name") String name) {
        ResultResponse res = new ResultResponse();

        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            return res;
        }


        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);


        // The set's own current name is counted too, so renaming to the same name is refused. The
        // check runs before the set is loaded.
        Integer paramNameCount = jobParamsRepository.countByNameAndUserAndDepartmentAndDeleted(name, user, dep, 0);
        if (null != paramNameCount && paramNameCount > 0) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.job.param.name.exist"));
            return res;
        }

        JobParams params = jobParamsRepository.findOne(id);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // A missing set, a set from another department and a failed permission check all give the
        // same unauthorized response.
        if (null == params || !depId.equals(params.getDepartment().getId()) || !DepartmentController.isMemberDepPermission(
                depUsers.getType(), userId.equals(params.getUser().getId()), "job:paramsedit", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }
        params.setName(name);
        return res;
    }

    /**
     * Sets a parameter set's remark for a caller in its department. No ownership or permission key
     * is checked. The remark comes from the URL path and is written at commit.
     */
    @LogAnnotation(type = 1, msgExpression = "msg.update.remark")
    @ApiOperation("编辑训练任务参数备注")
    @Transactional
    @PutMapping("/api/job/param/{id}/remark/{remark}")
    public ResultResponse updateJobParamRemark(@NotNull @PathVariable("id") Long id,
                                               @NotNull @PathVariable("remark") String remark,
                                               HttpServletRequest request) {
        ResultResponse res = new ResultResponse();

        JobParams params = jobParamsRepository.findOne(id);
        // A missing set and a set from another department throw the same unauthorized exception.
        if (null == params || !params.getDepartment().getId().equals(ShiroUtils.getDepartmentId())) {
            throw new MessageCodeException(null, null, "msg.account.unauthorized");
        }
        res.setEntity(params.getName());
        params.setRemark(remark);
        return res;
    }

    /**
     * Reports whether the caller could create a job right now. It repeats createJob's domain,
     * user, department, organization quota, organization job count and department quota checks,
     * but answers SC_MSG with the reason instead of throwing. Package, balance, GPU, resource and
     * image checks are not made here.
     */
    @ApiOperation(value = "训练任务-资源是否可用")
    @Transactional
    @RequestMapping(value = "/api/job/quota", method = RequestMethod.GET)
    public ResultResponse jobQuota() {
        ResultResponse res = new ResultResponse();

        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        //获取用户信息
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        //获取部门id
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        //判断组织,部门,用户资源
        //获取组织信息
        Organization org = dep.getOrgConfig().getOrganization();
        // A missing quota row or a status other than 1 refuses, as in createJob.
        OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, domainId);
        if (null == orgQuotas) {
            res.setMessage(messageUtil.getMessage("msg.domain.resource.quota.unset"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        if (orgQuotas.getStatus() != 1) {
            //服务已停用,请联系客服或前往管理后台启用
            res.setMessage(messageUtil.getMessage("msg.account.org.domain.disabled"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        //获取组织限额信息
        Integer jobLimit = orgQuotas.getJobCount();
        // A null or -1 limit means unlimited. Otherwise, the organization's non-deleted jobs must
        // number fewer than the limit. For example, 9 jobs under a limit of 10 pass.
        if ((null != jobLimit) && (jobLimit != -1)) {
            Integer orgCount = jobRepository.countByDepOrganizationAndDeleted(org, 0);
            if (orgCount >= jobLimit) {
                //组织下的训练任务额度不足，请联系客服
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.job.org.insufficient"));
                return res;
            }
        }

        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // Department quotas are checked against the caller's own membership, and only for type-3
        // members that have a DepQuotas row.
        if (depUsers != null && depUsers.getType() == 3) {
            DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, domainId);
            if (null != depQuotas) {
                String depName = messageUtil.getMessage("msg.dep").toLowerCase();
                for (OrgConfig config : org.getOrgConfigs()) {
                    if (config.getLevel() == 1) {
                        depName = config.getName();
                        break;
                    }
                }
                // Unlike createJob, the job count is always checked here, because this endpoint
                // does not distinguish new versions.
                if (null != depQuotas.getJobCount() && depQuotas.getJobCount() != -1) {
                    Integer userCount = jobRepository.countByDepartmentAndDeletedAndDomainAndUser(dep,
                            0, domain, user);
                    if (null != userCount && userCount >= depQuotas.getJobCount()) {
                        res.setMessage(messageUtil.getMessage("msg.dep.resource.insufficient.error", new String[]{depName}));
                        res.setCode(Constants.SC_MSG);
                        return res;
                    }
                }
                // As in createJob, jobTime hours are compared with summed refer-type-1 seconds
                // since timeStart. For example, 2 hours allow up to 7199 used seconds.
                if (null != depQuotas.getJobTime() && depQuotas.getJobTime() != -1) {
                    Long rUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(
                            1, userId, depId, domainId, depQuotas.getTimeStart().getTime() / 1000);
                    if (rUserDuration == null) {
                        rUserDuration = 0L;
                    }
                    if (rUserDuration >= depQuotas.getJobTime() * 60 * 60) {
                        res.setMessage(messageUtil.getMessage("msg.dep.resource.time.insufficient.error", new String[]{depName}));
                        res.setCode(Constants.SC_MSG);
                        return res;
                    }
                }
            }
        }

        // SC_OK is reached only after every check has passed.
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Compares the versions of a non-deleted job, newest first. Each version reports its params
     * string and the F1, recall, precision and accuracy of its newest non-deleted ModelVersion.
     * Versions with no model leave those metrics null. A missing or deleted job gives SC_REDIRECT.
     */
    @ApiOperation("版本对比")
    @Transactional
    @RequestMapping(value = "/api/job/compare/{id}", method = RequestMethod.GET)
    public ListResultResponse<JobCompareModel> compare(@NotNull @PathVariable("id") Long id) {
        ListResultResponse<JobCompareModel> res = new ListResultResponse<>();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        Job job = jobRepository.findByIdAndDeleted(id, 0);
        if (null == job) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.job.not.exist"));
            return res;
        }

        // The versions come in id descending order, so the comparison list starts with the newest
        // version.
        List<JobVersion> versions = jobVersionRepository.getByJobAndDeletedOrderByIdDesc(job, 0);
        if (null != versions && versions.size() > 0) {
            List<JobCompareModel> models = new ArrayList<>();
            for (JobVersion version : versions) {
                JobCompareModel model = new JobCompareModel();
                model.setId(version.getId());
                model.setVersion(version.getVersion());
                model.setParams(version.getParams());
                // Only the newest non-deleted ModelVersion of each version is used. Older models
                // for the same version are ignored.
                ModelVersion modelVersion = modelVersionRepository.findTopByJobVersionAndDeletedOrderByIdDesc(version, 0);
                if (null != modelVersion) {
                    model.setF1(modelVersion.getF1());
                    model.setRecall(modelVersion.getRecall());
                    model.setPrecision(modelVersion.get_precision());
                    model.setAccuracy(modelVersion.getAccuracy());
                }
                models.add(model);
            }
            res.setList(models);
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Turns TensorBoard on or off for one version and records the state and log directory. It then
     * hands the TensorBoard work to jobService with volumes and mounts that are filled only when
     * turning it on. Errors carry the job name and the version guid.
     */
    @LogAnnotation(type = 1, msgExpression = "msg.job.tensorboard.enable")
    @ApiOperation(value = "tensorboard开关", notes = "v3.5新增")
    @Transactional
    @PostMapping("/api/job/{id}/tensorboard")
    public ResultResponse tensorboard(@ApiParam("jobVersion id") @PathVariable("id") Long id, @RequestBody @Valid TensorboardRequest dto, HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();

        JobVersion jobVersion = jobVersionRepository.findOne(id);
        res.setEntity(jobVersion.getJob().getName());
        res.setGuid(jobVersion.getGuid());
        // Turning TensorBoard on needs a non-empty log directory. Turning it off accepts an empty
        // one, which is then stored.
        if (dto.getState() == 1 && StringUtils.isEmpty(dto.getLogDir())) {
            throw new MessageCodeException(res.getEntity(), res.getGuid(), "msg.tensorboard.logdir.empty");
        }
        // The state and log directory go onto the managed version before the cluster calls, and
        // are written at commit.
        jobVersion.setTensorboardState(dto.getState());
        jobVersion.setLogDir(dto.getLogDir());

        K8sFactory k8sFactory = FactoryCollection.k8sFactory(ShiroUtils.getDomain());
        List<V1VolumeMount> volumeMounts = new ArrayList<>();
        List<V1Volume> volumes = new ArrayList<>();
        // Storage volumes and mounts are prepared only when turning TensorBoard on. When turning
        // it off, both lists stay empty.
        if (dto.getState() == 1) {
            jobService.storage(jobVersion, k8sFactory, volumeMounts, volumes);
        }
        // jobService.tensorboard is called in both states. The cluster is the one for the
        // session's domain, and the volumes and mounts go in after the version and factory.
        jobService.tensorboard(jobVersion, k8sFactory, volumes, volumeMounts);
        return res;
    }

}
