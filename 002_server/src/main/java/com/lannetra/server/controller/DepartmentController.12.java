package com.lannetra.server.controller;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OperationLogRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceExpansion;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.ServiceDeployRecord;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.kubeflow.kserve.V1beta1InferenceService;
import com.lannetra.server.kubeflow.kserve.V1beta1InferenceServiceList;
import com.lannetra.server.model.request.DepStorageInfoRequest;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.StorageUsageModel;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.util.generic.GenericKubernetesApi;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import javax.validation.Valid;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "团队相关")
public class DepartmentController {
    final UserRepository userRepository;
    final DepUsersRepository depUsersRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final ResourceRepository resourceRepository;
    final JobRepository jobRepository;
    final ServiceRepository serviceRepository;
    final StorageRepository storageRepository;
    final MaterialsRepository materialsRepository;
    final DepQuotasRepository depQuotasRepository;
    final ReferDurationRepository referDurationRepository;
    final JobVersionRepository jobVersionRepository;
    final Scheduler scheduler;
    final OperationLogRepository operationLogRepository;
    final MessageSource messageSource;
    final MessageUtil messageUtil;
    final StorageServiceFactory storageServiceFactory;

    private static final Logger logger = LoggerFactory.getLogger(DepartmentController.class);

    @ApiOperation(value = "总览-存储使用量统计", notes = "v3.3新增")
    @Transactional
    @RequestMapping(value = "/api/dep/overview/storage", method = RequestMethod.POST)
    public ListResultResponse<StorageUsageModel> overviewStorage(@RequestBody @Valid DepStorageInfoRequest dto) throws Exception {
        ListResultResponse<StorageUsageModel> res = new ListResultResponse<>();
        Long domainId = ShiroUtils.getDomain();

        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depOwner = depUsersRepository.findByUserAndDepartment(user, dep);
        // A member of type 3 in the current team gets an empty response with no code set, so such
        // a member sees no storage statistics at all.
        if (depOwner != null && depOwner.getType() == 3) {
            return res;
        }

        List<DepUsers> dus = depUsersRepository.findByDepartment(dep);
        List<StorageUsageModel> list = new ArrayList();
        // An empty or null member list skips the Kubernetes lookup and returns an empty,
        // successfully coded list.
        if (dus != null && dus.size() > 0) {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
            for (DepUsers du : dus) {
                User storageUser = du.getUser();
                StorageUsageModel model = new StorageUsageModel();
                model.setUserId(storageUser.getId());
                model.setUsername(storageUser.getUsername());
                model.setFullName(storageUser.getName() == null ? storageUser.getUsername() : storageUser.getName());
                Integer capacity = 0;
                float used = 0;
                List<Storage> userStorageList = storageRepository.findByUserAndDepartmentAndDeleted(storageUser, dep, 0);
                if (userStorageList != null && !userStorageList.isEmpty()) {
                    for (Storage storage : userStorageList) {
                        // Storages whose name equals their guid are counted only when the storage
                        // owner's organization matches the team's organization; otherwise they add
                        // neither capacity nor usage to this member.
                        if (storage.getName().equals(storage.getGuid()) && !storage.getUser().getOrganization().getId().equals(dep.getOrgConfig().getOrganization().getId())) {
                            continue;
                        }
                        capacity = capacity + storage.getCapacity();
                        String volumeUsed = storageServiceFactory.getVolumeUsed(storage, k8sFactory);
                        // A null volume reading counts as zero bytes, so a member whose volumes
                        // cannot be measured still appears with used 0 rather than failing the
                        // whole list.
                        used = used + Float.parseFloat(volumeUsed == null ? "0" : volumeUsed);
                    }
                }
                model.setCapacity(capacity);
                // Usage is summed as raw bytes in a float and converted once at the end, so the
                // per-member figure is formatted after all volumes are added.
                model.setUsed(SizeConverter.convertBytes(used, true));

                list.add(model);
            }
        }
        // usedSort 1 sorts ascending by the converted used value; any other value, including null,
        // sorts descending. Both compare the converted value returned by getUsed, not the raw byte
        // count.
        if (dto.getUsedSort() != null && dto.getUsedSort() == 1) {
            list.sort(Comparator.comparing(StorageUsageModel::getUsed));
        } else {
            list.sort((a1, a2) -> a2.getUsed().compareTo(a1.getUsed()));
        }

        res.setList(list);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * The permission string is built as "permission:depId", so a permission granted for one team
     * does not match another team's id.
     */
    public static boolean isDepPermission(String permission, Long depId) {
        Subject subject = SecurityUtils.getSubject();
        return subject.isPermitted(permission + ":" + depId);
    }

    /**
     * Level null is treated as 3. At level 3 a resource that is not the caller's own is always
     * refused; at level 2 the caller's own resource is always allowed; any other level is always
     * allowed. The remaining cases fall through to the permission check on "permission:depId".
     * isMine is unboxed, so a null isMine throws when level is 2 or 3.
     */
    public static boolean isMemberDepPermission(Integer level, Boolean isMine, String permission, Long depId) {
        Subject subject = SecurityUtils.getSubject();
        if (level == null) {
            level = 3;
        }
        if (level == 3) {
            if (!isMine) {
                return false;
            } else {
                subject.isPermitted(permission + ":" + depId);
            }
        } else if (level == 2) {
            if (isMine) {
                return true;
            } else {
                subject.isPermitted(permission + ":" + depId);
            }
        } else {
            return true;
        }
        return subject.isPermitted(permission + ":" + depId);
    }

    /**
     * Returns 3 when the user has no membership row in the team or the row has no type, so an
     * unknown membership is given the same level as type 3.
     */
    Integer getDepUserLevel(User user, OrgConfigDepartment department) {
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, department);
        Integer level = 3;
        if (depUsers == null) return level;
        level = depUsers.getType();
        if (level == null) level = 3;
        return level;
    }

    /*
     * 团队时长配额，开发中任务 根据设置时间到时后会被停止
     * */
    @Transactional
    public void resourceSchedule() {
        Date now = new Date();
        List<DepQuotas> rDepQuotasList = depQuotasRepository.getScheduledResource();
        if (null != rDepQuotasList && rDepQuotasList.size() > 0) {
            for (DepQuotas depQuota : rDepQuotasList) {
                List<User> usersList = depUsersRepository.findUserByDep(depQuota.getDepartment());
                if (null != usersList && usersList.size() > 0) {
                    // An ApiException from any patch ends processing for the remaining users of
                    // this quota only; the next quota is still handled. Changes already made in
                    // this transaction are not rolled back by the catch.
                    try {
                        K8sFactory k8sFactory = FactoryCollection.k8sFactory(depQuota.getDomain().getId());
                        AppsV1Api appsV1Api = k8sFactory.appsV1Api;
                        for (User user : usersList) {
                            // timeStart is passed in epoch seconds, dividing its millisecond value
                            // by 1000, so only usage recorded from the start of the quota window
                            // is counted.
                            Long rUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(0, user.getId(), depQuota.getDepartment().getId(), depQuota.getDomain().getId(), depQuota.getTimeStart().getTime() / 1000);
                            rUserDuration = rUserDuration == null ? 0L : rUserDuration;
                            // The quota is kept in hours and the summed duration in seconds, so
                            // the quota is multiplied by 3600 before comparing; for example a
                            // 2-hour quota stops resources once 7200 seconds are used since
                            // timeStart.
                            if (rUserDuration>=(depQuota.getResourceTime()* 60.00 * 60.00)) {
                                List<Resource> resourceStopList = resourceRepository.findStopResource(depQuota.getDomain(), user, depQuota.getDepartment().getId());
                                if (resourceStopList != null && !resourceStopList.isEmpty()) {
                                    for (Resource resource : resourceStopList) {
                                        // k8s patch 方式，修改副本数为0
                                        V1Patch array = new V1Patch("[{\"op\": \"replace\", \"path\": \"/spec/replicas\",\"value\": 0}]");
                                        // The main deployment is scaled to zero replicas rather
                                        // than deleted, so the resource is stopped without
                                        // removing it.
                                        appsV1Api.patchNamespacedDeployment("deploy-resource", resource.getGuid(), array, null, null, null, null, null);
                                        // Resources with more than one replica also have workers:
                                        // a horovod image uses a StatefulSet, any other image uses
                                        // a worker Deployment, and both are scaled to zero with
                                        // the same patch.
                                        if (resource.getReplicas() > 1) {
                                            if (resource.getImage().contains("horovod")) {
                                                appsV1Api.patchNamespacedStatefulSet("mnist-horovod", resource.getGuid(), array, null, null, null, null, null);
                                            } else {
                                                appsV1Api.patchNamespacedDeployment("deploy-worker", resource.getGuid(), array, null, null, null, null, null);
                                            }
                                        }
                                        resource.setStatus(3);
                                        resource.setErrorMessage(messageSource.getMessage("msg.time.used.up", null, null));
                                        OperationLog log = new OperationLog();
                                        OrgConfigDepartment dep = resource.getDepartment();
                                        log.setDepartment(dep);
                                        log.setOrganization(dep.getOrgConfig().getOrganization());
                                        log.setDomain(resource.getDomain());
                                        log.setUsername(messageSource.getMessage("msg.system", null, null));
                                        log.setResourceGuid(resource.getGuid());
                                        log.setResourceName(resource.getName());
                                        log.setResourceType(0);
                                        // Duration is measured from the start of this scheduling
                                        // run, not from the start of this resource's stop.
                                        log.setDuration(new Date().getTime() - now.getTime());
                                        log.setRes(Constants.SC_OK);
                                        log.setCreatedAt(new Date());
                                        log.setContent(messageUtil.getMessageJson("msg.reclaim.auto"));
                                        operationLogRepository.save(log);

                                        if (null != resource.getMLabProject()) {
                                            MLabProject mLabProject = resource.getMLabProject();
                                            mLabProject.setStatus(0);
                                        }
                                        // Reclaim time, material end time and duration end all use
                                        // the same run timestamp, so every record closed in one
                                        // run shows the same moment.
                                        resource.setReclaimedAt(now);
                                        List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
                                        if (null != materials && !materials.isEmpty()) {
                                            for (Materials material : materials) {
                                                material.setLastedAt(now);
                                                material.setOperation(null);
                                            }
                                        }
                                        List<ResourceExpansion> expansions = resource.getExpansions();
                                        if (expansions != null) {
                                            for (ResourceExpansion expansion : expansions) {
                                                // Only expansions still in status 0 are marked -1;
                                                // expansions already in another state are left
                                                // unchanged.
                                                if (expansion.getStatus() != null && expansion.getStatus() == 0)
                                                    expansion.setStatus(-1);
                                            }
                                        }
                                        // Open duration records are closed so that this resource
                                        // no longer adds to the user's summed usage in later runs.
                                        List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
                                        if (durations != null) {
                                            for (ReferDuration duration : durations) {
                                                duration.setEnd(now);
                                            }
                                        }
                                        resourceRepository.save(resource);
                                    }
                                }
                            }
                        }
                    } catch (ApiException e) {
                        logger.error(e.getResponseBody(), e);
                    }
                }
            }
        }
    }

    @Transactional
    public void jobSchedule() {
        List<DepQuotas> jDepQuotasList = depQuotasRepository.getScheduledJob();
        if (null != jDepQuotasList && jDepQuotasList.size() > 0) {
            Date now = new Date();
            // types holds the duration reference types closed for a job version and mTypes the
            // material types; both are used only for stopped versions.
            Integer[] types = {1, 3, 4};
            Integer[] mTypes = {1, 8, 9};
            for (DepQuotas depQuota : jDepQuotasList) {
                List<User> usersList = depUsersRepository.findUserByDep(depQuota.getDepartment());
                if (null != usersList && usersList.size() > 0) {
                    try {
                        K8sFactory k8sFactory = FactoryCollection.k8sFactory(depQuota.getDomain().getId());
                        for (User user : usersList) {
                            Long jUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(1, user.getId(), depQuota.getDepartment().getId(), depQuota.getDomain().getId(), depQuota.getTimeStart().getTime() / 1000);
                            jUserDuration = jUserDuration == null ? 0L : jUserDuration;
                            // The job quota is also in hours, compared against seconds; for
                            // example a 1-hour quota trips at 3600 seconds.
                            if (jUserDuration >= (depQuota.getJobTime() * 60.00 * 60.00)) {
                                List<Job> joblist = jobRepository.findByDomainAndDepartmentAndUserAndDeleted(depQuota.getDomain(), depQuota.getDepartment(), user, 0);
                                if (joblist != null && !joblist.isEmpty()) {
                                    for (Job job : joblist) {
                                        // Versions in status 3 are excluded by the query, and of
                                        // the remainder only status 1 or -9 are stopped, so
                                        // already stopped versions are neither logged again nor
                                        // deleted.
                                        List<JobVersion> versions = jobVersionRepository.getByJobAndDeletedAndStatusNot(job, 0, 3);
                                        if (versions != null) {
                                            for (JobVersion version : versions) {
                                                if (version.getStatus() == 1 || version.getStatus() == -9) {
                                                    version.setStatus(3);
                                                    version.setErrorMessage(messageSource.getMessage("msg.time.used.up", null, null));
                                                    version.setStopAt(now);
                                                    OperationLog log = new OperationLog();
                                                    log.setDepartment(version.getJob().getDepartment());
                                                    log.setOrganization(version.getJob().getDepartment().getOrgConfig().getOrganization());
                                                    log.setDomain(version.getJob().getDomain());
                                                    log.setUsername(messageSource.getMessage("msg.system", null, null));
                                                    log.setResourceGuid(version.getGuid());
                                                    log.setResourceName(version.getName());
                                                    log.setResourceType(1);
                                                    log.setDuration(new Date().getTime() - now.getTime());
                                                    log.setRes(Constants.SC_OK);
                                                    log.setCreatedAt(new Date());
                                                    log.setContent(messageUtil.getMessageJson("msg.stop.auto"));
                                                    operationLogRepository.save(log);
                                                    List<Materials> materials = materialsRepository.findByResourceIdAndTypeInAndLastedAtIsNull(version.getId(), mTypes);
                                                    if (null != materials) {
                                                        for (Materials material : materials) {
                                                            material.setLastedAt(now);
                                                            material.setOperation(null);
                                                        }
                                                    }
                                                    // The version's namespace is deleted after its
                                                    // materials are closed. If the deletion throws
                                                    // ApiException, the rest of this quota's users are
                                                    // skipped, but the version's status change is
                                                    // already applied in the transaction.
                                                    k8sFactory.deleteNamespace(version.getGuid());
                                                    List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeInAndEndIsNull(version.getId(), types);
                                                    if (durations != null) {
                                                        for (ReferDuration duration : durations) {
                                                            duration.setEnd(now);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (ApiException e) {
                        logger.error(e.getResponseBody());
                    }
                }
            }
        }
    }

    @Transactional
    public void modelSchedule() {
        Date now = new Date();
        List<DepQuotas> sDepQuotasList = depQuotasRepository.getScheduledService();
        if (null != sDepQuotasList && sDepQuotasList.size() > 0) {
            for (DepQuotas depQuota : sDepQuotasList) {
                List<User> usersList = depUsersRepository.findUserByDep(depQuota.getDepartment());
                if (null != usersList && usersList.size() > 0) {
                    for (User user : usersList) {

                        Long sUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(2, user.getId(), depQuota.getDepartment().getId(), depQuota.getDomain().getId(), depQuota.getTimeStart().getTime() / 1000);
                        sUserDuration = sUserDuration == null ? 0L : sUserDuration;
                        // The model quota uses the same hours-to-seconds conversion as resources
                        // and jobs.
                        if (sUserDuration >= (depQuota.getModelTime() * 60.00 * 60.00)) {
                            List<Service> serviceStopList = serviceRepository.findStopService(depQuota.getDomain(), user, depQuota.getDepartment());
                            if (serviceStopList != null && !serviceStopList.isEmpty()) {
                                for (Service service : serviceStopList) {
                                    ServiceDeployRecord current = service.getCurrent();
                                    // Only the current deploy record is marked -2; older deploy
                                    // records of the service are not touched.
                                    current.setStatus(-2);
                                    current.setErrorMessage(messageSource.getMessage("msg.time.used.up", null, null));
                                    OperationLog log = new OperationLog();
                                    log.setDepartment(service.getDepartment());
                                    log.setOrganization(service.getDepartment().getOrgConfig().getOrganization());
                                    log.setDomain(service.getDomain());
                                    log.setUsername(messageSource.getMessage("msg.system", null, null));
                                    log.setResourceGuid(service.getCurrent().getGuid());
                                    log.setResourceName(service.getName());
                                    log.setResourceType(5);
                                    log.setDuration(new Date().getTime() - now.getTime());
                                    log.setRes(Constants.SC_OK);
                                    log.setCreatedAt(new Date());
                                    log.setContent(messageUtil.getMessageJson("msg.stop.auto"));
                                    operationLogRepository.save(log);
                                    List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(service.getId(), 3);
                                    if (null != materials) {
                                        for (Materials material : materials) {
                                            material.setLastedAt(now);
                                            material.setOperation(null);
                                        }
                                    }
                                    List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(service.getId(), 2);
                                    if (durations != null) {
                                        for (ReferDuration duration : durations) {
                                            duration.setEnd(now);
                                        }
                                    }
                                    // A scheduled trigger exists only for deployments with a
                                    // positive duration, so unscheduling is attempted just for
                                    // those. Failures here are logged and do not stop the
                                    // inference service from being deleted.
                                    if (current.getDuration() != null && current.getDuration() > 0) {
                                        try {
                                            TriggerKey triggerKey = TriggerKey.triggerKey(current.getInference());
                                            if (scheduler.checkExists(triggerKey)) scheduler.unscheduleJob(triggerKey);
                                        } catch (Exception e) {
                                            logger.error(e.getMessage(), e);
                                        }
                                    }
                                    // Deletion errors are caught per service, so one failing
                                    // deletion neither rolls back the status change nor stops the
                                    // remaining services from being processed.
                                    try {
                                        GenericKubernetesApi<V1beta1InferenceService, V1beta1InferenceServiceList> inferenceServiceApi = FactoryCollection.k8sFactory(service.getDomain().getId()).inferenceServiceApi;
                                        inferenceServiceApi.delete(current.getGuid(), current.getInference());
                                    } catch (Exception e) {
                                        logger.error(e.getMessage(), e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
