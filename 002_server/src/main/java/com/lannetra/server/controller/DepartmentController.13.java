package com.lannetra.server.controller;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.dao.AccountInviteRepository;
import com.lannetra.server.dao.AccountNoticePushRepository;
import com.lannetra.server.dao.AccountUserRegisterRepository;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepPermissionRepository;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUserQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.JobParamsRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.ModelRepository;
import com.lannetra.server.dao.ModelVersionRepository;
import com.lannetra.server.dao.OperationLogRepository;
import com.lannetra.server.dao.OrgConfigDepPackageRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrgConfigRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.OrganizationRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.PermissionRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ReferTrialDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.ReferTrialDuration;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.service.AccountService;
import com.lannetra.server.service.NoticeUserService;
import io.kubernetes.client.openapi.ApiException;
import io.swagger.annotations.Api;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.List;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RestController;

@Api(tags="团队相关")
@RestController
public class DepartmentController {
    final UserRepository userRepository;
    final AccountInviteRepository accountInviteRepository;
    final AccountUserRegisterRepository accountUserRegisterRepository;
    final DepUsersRepository depUsersRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final OrgConfigRepository orgConfigRepository;
    final ResourceRepository resourceRepository;
    final JobRepository jobRepository;
    final ServiceRepository serviceRepository;
    final StorageRepository storageRepository;
    final MaterialsRepository materialsRepository;
    final PaymentRepository paymentRepository;
    final PermissionRepository permissionRepository;
    final DepPermissionRepository depPermissionRepository;
    final OrgConfigDepPackageRepository orgConfigDepPackageRepository;
    final PricePackageRepository pricePackageRepository;
    final NoticeUserService noticeUserService;
    final AccountNoticePushRepository accountNoticePushRepository;
    final OrganizationRepository organizationRepository;
    final HarborProjectRepository harborProjectRepository;
    final BalancesRepository balancesRepository;
    final AnnotationRepository annotationRepository;
    final OrganizationQuotasRepository organizationQuotasRepository;
    final DomainRepository domainRepository;
    final DepQuotasRepository depQuotasRepository;
    final ReferDurationRepository referDurationRepository;
    final JobVersionRepository jobVersionRepository;
    final JobParamsRepository jobParamsRepository;
    final ModelRepository modelRepository;
    final ModelVersionRepository modelVersionRepository;
    final Scheduler scheduler;
    final PriceRepository priceRepository;
    final DepUserQuotasRepository depUserQuotasRepository;
    /**
     * This field has the same type as organizationQuotasRepository and is filled from its own
     * constructor parameter.
     */
    final OrganizationQuotasRepository quotasRepository;
    final OperationLogRepository operationLogRepository;
    final MessageSource messageSource;
    final ExperimentRepository experimentRepository;
    final ReferTrialDurationRepository referTrialDurationRepository;
    final AccountService accountService;
    final MessageUtil messageUtil;
    final StorageServiceFactory storageServiceFactory;
    private static final Logger logger = LoggerFactory.getLogger(DepartmentController.class);
    // 定时自动停止自动学习任务
    @Transactional
    public void automlSchedule() {
        // One timestamp is taken for the whole run, so every stop time, material release and
        // closed duration written in this pass carries the same instant.
        Date date = new Date();
        List<DepQuotas> rDepQuotasList = depQuotasRepository.getScheduledAutoml();

        if (null != rDepQuotasList && rDepQuotasList.size() > 0) {
            for (DepQuotas depQuota : rDepQuotasList) {
                List<User> usersList = depUsersRepository.findUserByDep(depQuota.getDepartment());
                if (null != usersList && usersList.size() > 0) {
                    // A single catch covers the loop over all users of this department. An
                    // unchecked failure for one user is logged and skips the remaining users of
                    // the same department, but the next department is still processed.
                    try {
                        for (User user : usersList) {
                            // 通过团队、域和用户查找到实验列表
                            List<String> namespaces = experimentRepository.findGuidByDepartmentAndDomainAndUser(depQuota.getDepartment(), depQuota.getDomain(), user);

                            // 计算用户单独消耗的时长
                            Long rUserDuration = 0L;
                            // With no experiment GUIDs, the usage query is skipped entirely and
                            // the user counts as having used nothing.
                            if (null != namespaces && !namespaces.isEmpty()) {
                                // The quota start is converted from milliseconds to seconds before
                                // the query, so recorded durations are compared in seconds; for
                                // example, a start of 1,700,000,000,000 ms is passed as
                                // 1,700,000,000.
                                rUserDuration = referTrialDurationRepository.calculateByNamespaceIn(namespaces, depQuota.getTimeStart().getTime() / 1000);
                            }
                            // The sum query can return null when no rows match; null is treated as
                            // zero usage so the comparison below cannot throw on unboxing.
                            if (rUserDuration == null) rUserDuration = 0L;
                            // 如果消耗时长已经大于分配的时长，就暂停所有任务
                            if (rUserDuration >= (depQuota.getResourceTime() * 60.0 * 60.0)) {
                                List<Experiment> experiments = experimentRepository.findWorkExperiment(depQuota.getDomain(), user, depQuota.getDepartment());
                                // A user over quota who has no working experiments has nothing to
                                // stop, so the loop moves on to the next user.
                                if (experiments == null || experiments.isEmpty()) continue;
                                for (Experiment experiment : experiments) {
                                    experiment.setStopAt(date);
                                    // 删除 automl 实验
                                    try {
                                        // The cluster client is chosen by the experiment's own
                                        // domain id, not by the quota's domain.
                                        FactoryCollection.k8sFactory(experiment.getDomain().getId()).experimentApi.delete(experiment.getGuid(), "exp").throwsApiException();
                                        experiment.setStatus(3);
                                        // 释放 automl 物料占用版本
                                        List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(experiment.getId(), 6);
                                        for (Materials material : materials) {
                                            material.setLastedAt(date);
                                        }
                                    } catch (ApiException e) {
                                        logger.error(e.getMessage(), e);
                                    }
                                    // 关闭 automl 实例时长使用记录
                                    List<ReferTrialDuration> durations = referTrialDurationRepository.findByNamespaceAndEndIsNull(experiment.getGuid());
                                    // Only records with no end are returned, so durations that are
                                    // already closed keep their original end time.
                                    if (durations != null) {
                                        for (ReferTrialDuration duration : durations) {
                                            duration.setEnd(date);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            }
        }
    }

    /**
     * The names listed here must stay in the same order as the constructor parameters, since each
     * name is matched to the parameter in that position.
     */
    @ConstructorProperties({"userRepository", "accountInviteRepository", "accountUserRegisterRepository",
            "depUsersRepository", "orgConfigDepartmentRepository", "orgConfigRepository", "resourceRepository",
            "jobRepository", "serviceRepository", "storageRepository", "materialsRepository", "paymentRepository",
            "permissionRepository", "depPermissionRepository", "orgConfigDepPackageRepository",
            "pricePackageRepository", "noticeUserService", "accountNoticePushRepository", "organizationRepository",
            "harborProjectRepository", "balancesRepository", "annotationRepository", "organizationQuotasRepository",
            "domainRepository", "depQuotasRepository", "referDurationRepository", "jobVersionRepository",
            "jobParamsRepository", "modelRepository", "modelVersionRepository", "scheduler", "priceRepository",
            "depUserQuotasRepository", "quotasRepository", "operationLogRepository", "messageSource",
            "experimentRepository", "referTrialDurationRepository", "accountService", "messageUtil",
            "storageServiceFactory"})
    public DepartmentController(UserRepository userRepository, AccountInviteRepository accountInviteRepository,
            AccountUserRegisterRepository accountUserRegisterRepository, DepUsersRepository depUsersRepository,
            OrgConfigDepartmentRepository orgConfigDepartmentRepository, OrgConfigRepository orgConfigRepository,
            ResourceRepository resourceRepository, JobRepository jobRepository, ServiceRepository serviceRepository,
            StorageRepository storageRepository, MaterialsRepository materialsRepository,
            PaymentRepository paymentRepository, PermissionRepository permissionRepository,
            DepPermissionRepository depPermissionRepository,
            OrgConfigDepPackageRepository orgConfigDepPackageRepository, PricePackageRepository pricePackageRepository,
            NoticeUserService noticeUserService, AccountNoticePushRepository accountNoticePushRepository,
            OrganizationRepository organizationRepository, HarborProjectRepository harborProjectRepository,
            BalancesRepository balancesRepository, AnnotationRepository annotationRepository,
            OrganizationQuotasRepository organizationQuotasRepository, DomainRepository domainRepository,
            DepQuotasRepository depQuotasRepository, ReferDurationRepository referDurationRepository,
            JobVersionRepository jobVersionRepository, JobParamsRepository jobParamsRepository,
            ModelRepository modelRepository, ModelVersionRepository modelVersionRepository, Scheduler scheduler,
            PriceRepository priceRepository, DepUserQuotasRepository depUserQuotasRepository,
            OrganizationQuotasRepository quotasRepository, OperationLogRepository operationLogRepository,
            MessageSource messageSource, ExperimentRepository experimentRepository,
            ReferTrialDurationRepository referTrialDurationRepository, AccountService accountService,
            MessageUtil messageUtil, StorageServiceFactory storageServiceFactory) {
        this.userRepository = userRepository;
        this.accountInviteRepository = accountInviteRepository;
        this.accountUserRegisterRepository = accountUserRegisterRepository;
        this.depUsersRepository = depUsersRepository;
        this.orgConfigDepartmentRepository = orgConfigDepartmentRepository;
        this.orgConfigRepository = orgConfigRepository;
        this.resourceRepository = resourceRepository;
        this.jobRepository = jobRepository;
        this.serviceRepository = serviceRepository;
        this.storageRepository = storageRepository;
        this.materialsRepository = materialsRepository;
        this.paymentRepository = paymentRepository;
        this.permissionRepository = permissionRepository;
        this.depPermissionRepository = depPermissionRepository;
        this.orgConfigDepPackageRepository = orgConfigDepPackageRepository;
        this.pricePackageRepository = pricePackageRepository;
        this.noticeUserService = noticeUserService;
        this.accountNoticePushRepository = accountNoticePushRepository;
        this.organizationRepository = organizationRepository;
        this.harborProjectRepository = harborProjectRepository;
        this.balancesRepository = balancesRepository;
        this.annotationRepository = annotationRepository;
        this.organizationQuotasRepository = organizationQuotasRepository;
        this.domainRepository = domainRepository;
        this.depQuotasRepository = depQuotasRepository;
        this.referDurationRepository = referDurationRepository;
        this.jobVersionRepository = jobVersionRepository;
        this.jobParamsRepository = jobParamsRepository;
        this.modelRepository = modelRepository;
        this.modelVersionRepository = modelVersionRepository;
        this.scheduler = scheduler;
        this.priceRepository = priceRepository;
        this.depUserQuotasRepository = depUserQuotasRepository;
        this.quotasRepository = quotasRepository;
        this.operationLogRepository = operationLogRepository;
        this.messageSource = messageSource;
        this.experimentRepository = experimentRepository;
        this.referTrialDurationRepository = referTrialDurationRepository;
        this.accountService = accountService;
        this.messageUtil = messageUtil;
        this.storageServiceFactory = storageServiceFactory;
    }
}
