/*
 * Runs the scheduled billing and expiry work for Materials records, both pay-as-you-go and
 * prepaid. It charges organization balances, sends reminders and reclaim or delete notices, and
 * stops or deletes the matching Kubernetes workloads. chekMaterial routes a record by package type
 * and resource type to xlhj_demand for per-minute billing or to xlhj_regular for prepaid periods.
 * Those call the reminding and recycling checks, which take notice templates through sendMsg and
 * send them through saveNoticeNew and saveAccountNoticePush. demandPay and pay turn usage time
 * into a Payment using checkMaterials' period data and saveBlance, which debits balances in type
 * order. Notices are deduplicated by a remark string that includes remindAt, so resetting remindAt
 * starts a new series.
 */
package com.lannetra.server.service;

import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AccountNoticePushRepository;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.MLabProjectRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.MgrOperationLogRepository;
import com.lannetra.server.dao.NoticeRepository;
import com.lannetra.server.dao.OperationLogRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ReferTrialDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceDeployRecordRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.TemplateSmsRepository;
import com.lannetra.server.entity.AccountNoticePush;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.Balance;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.MgrOperationLog;
import com.lannetra.server.entity.Notice;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.Payment;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.ReferTrialDuration;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ServiceDeployRecord;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.TemplateSms;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.kubeflow.kserve.V1beta1InferenceService;
import com.lannetra.server.kubeflow.kserve.V1beta1InferenceServiceList;
import com.lannetra.server.model.response.BlancesInfo;
import com.lannetra.server.model.response.RecoveryAlarm;
import com.lannetra.server.common.DateUtil;
import com.lannetra.server.utils.JsonUtil;
import com.lannetra.server.utils.LogUtil;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1JobList;
import io.kubernetes.client.util.generic.GenericKubernetesApi;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method called through the Spring proxy runs in the "transactionManager" transaction,
 * so all entity changes and repository saves made in one call commit or roll back together. Calls
 * from one method of this class to another stay inside the caller's transaction, because they do
 * not pass through the proxy.
 */
@Service
@Transactional("transactionManager")
public class AsyncPayService {

    /**
     * Stored in Materials.operation to mark a record whose resource is being reclaimed.
     * quartz_Delete deletes the environment when it sees this value. xlhj_demand runs the
     * balance-based recycling check whenever operation is non-empty.
     */
    private static String System_Recycling = "System_Recycling";
    /**
     * Suffix of the notice remark key for expiry-reclaim notices. aiRecycling and
     * quantityaiRecycling search existing notices by the full key so that a reminder already
     * stored is not sent twice.
     */
    private static String _Expiry_recovery = "_Expiry_recovery";
    /**
     * Suffix of the remark key for balance and expiry reminders, built by quantityReminding,
     * checkReminding and quartz_xlhj_Reminding.
     */
    private static String _Reminding = "_Reminding";

    /**
     * Resource-type labels substituted for #resourcetype# in station-message templates. The step
     * variants are used when an environment or a job version has more than one replica.
     */
    private static String AI_RESOURCE = "开发环境";
    private static String STEP_AI_RESOURCE = "分步式开发环境";
    private static String AI_JOB = "模型训练";
    private static String STEP_AI_JOB = "分步式模型训练";
    private static String AI_SERVICE = "模型服务";
    private static String AI_STORAGE = "存储服务";
    private static String AI_AOTOML = "AuToML";
    private static String AI_ANNOTATION = "数据标注";

    private static final Logger logger = Logger.getLogger(AsyncPayService.class);
    @Autowired
    private MaterialsRepository materialsRepository;
    @Autowired
    private PaymentRepository paymentRepository;
    @Autowired
    private ResourceRepository resourceRepository;

    @Autowired
    private SystemConfigRepository systemConfigRepository;
    @Autowired
    private NoticeRepository noticeRepository;
    @Autowired
    private NoticeService noticeService;
    @Autowired
    private ServiceRepository serviceRepository;
    @Autowired
    private StorageRepository storageRepository;
    @Autowired
    private ExperimentRepository experimentRepository;
    @Autowired
    private PriceRepository priceRepository;

    @Autowired
    private AccountNoticePushRepository accountNoticePushRepository;
    @Autowired
    private MgrOperationLogRepository mgrOperationLogRepository;

    @Autowired
    private ReferDurationRepository referDurationRepository;

    @Autowired
    private JobVersionRepository jobVersionRepository;

    @Autowired
    private JobRepository jobRepository;
    @Autowired
    private ServiceDeployRecordRepository serviceDeployRecordRepository;
    @Autowired
    private OperationLogRepository operationLogRepository;
    @Autowired
    private  TemplateSmsRepository templateSmsRepository;
    @Autowired
    private MLabProjectRepository mLabProjectRepository;
    @Autowired
    private ReferTrialDurationRepository referTrialDurationRepository;
    @Autowired
    private AnnotationRepository annotationRepository;
    @Autowired
    private OrgService orgService;

    /**
     * Quartz scheduler bean qualified as scheduler2. stopTrigger unschedules inference-service
     * triggers on this scheduler, so the triggers must have been registered on the same bean.
     */
    @Autowired
    @Qualifier("scheduler2")
    private Scheduler scheduler;
    @Autowired
    private QuartzService quartzService;

    /**
     * 删除环境
     *
     * @param materials
     * @param resource
     * @param platform
     * @param email_temp
     * @param email_title
     * @param sms_temp
     * @throws Exception
     */
    public void deleteResource(Materials materials, Resource resource, String platform, String email_temp, String email_title, String sms_temp) throws Exception {
        // Deletes the environment's Kubernetes namespace, which is named by the resource guid, so
        // every object inside it goes too. It then marks the resource and its active project
        // deleted, closes open usage durations and writes an operation log. The namespace deletion
        // is best effort: a failure is logged and the database rows are still marked deleted. The
        // resource itself is not saved here; aiRecycling and quartz_Delete save it right after
        // this call.
        Long start = System.currentTimeMillis();
        try {
            // FactoryCollection returns the Kubernetes client registered for the resource's
            // domain, so each resource is deleted through its own domain's client.
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
            k8sFactory.deleteNamespace(resource.getGuid());
        } catch (Exception e) {
            if (materials != null) {
                logger.error("deleteAI() delete resource [materials.id=" + materials.getId() + " resource.id=" + resource.getId() + "] " + e.getMessage());
            } else {
                logger.error("deleteAI() delete resource [resource.id=" + resource.getId() + "] " + e.getMessage());
            }
            LogUtil.exception(logger, e);
        }
        // 删除环境
        resource.setDeleted(1);
        // The linked project is marked deleted only while it is still active, and its storage
        // links are cleared first so that the deleted project no longer points at any storage.
        MLabProject mLabProject = resource.getMLabProject();
        if (null != mLabProject && mLabProject.getDeleted() == 0) {
            mLabProject.getStorages().clear();
            mLabProject.setDeleted(1);
        }
        logger.info("deleteAI() Resource delete by System " + "name=" + resource.getName() + " guid=" + resource.getGuid());
        /// 修改引用记录，修改结束时间
        List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
        if (durations != null)
            for (ReferDuration duration : durations)
                duration.setEnd(new Date());
        referDurationRepository.save(durations);
        // The log step reads the user, department, org config and organization through a chain of
        // getters. Any failure there is swallowed, so logging can never undo the deletion done
        // above.
        try {
            Long end = System.currentTimeMillis() - start;
            savsOperatorLog(resource.getUser().getName(), resource.getUser().getUsername(), "{\"zh\":\"\u81EA\u52A8\u5220\u9664\u73AF\u5883\",\"en\":\"Automatically delete resource\"}", resource.getGuid(), resource.getName(), 0, end, resource.getDepartment().getOrgConfig().getOrganization(), resource.getDepartment(), resource.getDomain());
        } catch (Exception e) {

        }
    }

    /**
     * 删除任务
     *
     * @param materials
     * @param version
     * @param platform
     * @param email_temp
     * @param email_title
     * @param sms_temp
     * @throws Exception
     */
    public void DeleteJob(Materials materials, JobVersion version, SystemConfig platform, SystemConfig email_temp, SystemConfig email_title, SystemConfig sms_temp) throws Exception {
        // Deletes every version of the job, not just the version passed in. Each version's
        // namespace is removed and the version is flagged deleted. A per-version try means one
        // failing namespace does not stop the rest. The job row is then flagged deleted.
        Long start = System.currentTimeMillis();
        Job job = version.getJob();
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(job.getDomain().getId());
            // A namespace-deletion failure is logged, and the version is still flagged deleted and
            // saved.
            for (JobVersion ver : job.getVersions()) {
                try {
                    logger.info("delete job id=" + job.getId());
                    k8sFactory.deleteNamespace(ver.getGuid());
                } catch (Exception e) {
                    logger.error("delete job" + "[" + ver.getName() + "] " + e.getMessage());
                    LogUtil.exception(logger, e);
                }
                ver.setDeleted(1);
                jobVersionRepository.save(ver);
            }
            // 删除任务
            job.setDeleted(1);
            jobRepository.save(job);
        } catch (Exception e) {
            // Reached only when getting the factory or saving a row fails. The ids logged are the
            // passed version's ids, not the job's.
            if (materials != null) {
                logger.error("DeleteJob() delete job [materials.id=" + materials.getId() + " job.id=" + version.getId() + "] " + e.getMessage());
            } else {
                logger.error("DeleteJob() delete job [job.id=" + version.getId() + "] " + e.getMessage());
            }
            LogUtil.exception(logger, e);
        }

        logger.info("DeleteJob() Job delete by System " + "name=" + version.getName() + " guid=" + version.getGuid());
        {
            /// 修改引用记录，修改结束时间
            Integer[] types = {1, 3, 4};
            Date now = new Date();
            // Only open durations of the passed-in version are closed, and only those with
            // reference types 1, 3 or 4. They all share one end timestamp taken just before the
            // lookup.
            List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeInAndEndIsNull(version.getId(), types);
            if (durations != null)
                for (ReferDuration duration : durations)
                    duration.setEnd(now);
            referDurationRepository.save(durations);
        }

        try {
            Long end = System.currentTimeMillis() - start;
            // Logged as resource type 1, under the passed version's guid and the job's name.
            savsOperatorLog(job.getUser().getName(), job.getUser().getUsername(), "{\"zh\":\"\u81EA\u52A8\u5220\u9664\u4EFB\u52A1\",\"en\":\"Automatically delete job\"}", version.getGuid(), job.getName(), 1, end, job.getDepartment().getOrgConfig().getOrganization(), job.getDepartment(), job.getDomain());
        } catch (Exception e) {

        }
    }

    /**
     * 删除服务
     *
     * @param materials
     * @param current
     * @throws Exception
     */
    public void DeleteService(Materials materials, ServiceDeployRecord current, SystemConfig platform, SystemConfig email_temp, SystemConfig email_title, SystemConfig sms_temp) throws Exception {
        // Removes the namespace of every deploy record of the service, then marks each record
        // deleted and finally the service. There is no per-record try here, unlike DeleteJob. The
        // first failing namespace deletion ends the loop and skips marking the service deleted.
        // The current record below is still flagged deleted in that case.
        Long start = System.currentTimeMillis();
        com.lannetra.server.entity.Service service = current.getService();
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(service.getDomain().getId());
            for (ServiceDeployRecord deployRecords : service.getDeployRecords()) {
                k8sFactory.deleteNamespace(deployRecords.getGuid());
                deployRecords.setDeleted(1);
                serviceDeployRecordRepository.save(deployRecords);
                /// 修改引用记录，修改结束时间
                List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(service.getId(), 2);
                if (durations != null)
                    for (ReferDuration duration : durations)
                        duration.setEnd(new Date());
            }
            service.setDeleted(1);
            serviceRepository.save(service);
        } catch (Exception e) {
            if (materials != null) {
                logger.error("DeleteService() delete Service [m.id=" + materials.getId() + " service=" + current.getId() + "] " + e.getMessage());
            } else {
                logger.error("DeleteService() delete Service [service=" + current.getId() + "] " + e.getMessage());
            }
            LogUtil.exception(logger, e);
        }

        // 删除
        current.setDeleted(1);
        logger.info("DeleteService() Service delete by System " + "name=" + current.getService().getName() + " guid=" + current.getGuid());
        /// 修改引用记录，修改结束时间
        List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(current.getId(), 2);
        if (durations != null)
            for (ReferDuration duration : durations)
                duration.setEnd(new Date());
        referDurationRepository.save(durations);

        try {
            Long end = System.currentTimeMillis() - start;
            // Logged as resource type 5, under the current deploy record's guid.
            savsOperatorLog(service.getUser().getName(), service.getUser().getUsername(), "{\"zh\":\"\u81EA\u52A8\u5220\u9664\u670D\u52A1\",\"en\":\"Automatically delete service\"}", current.getGuid(), service.getName(), 5, end, service.getDepartment().getOrgConfig().getOrganization(), service.getDepartment(), service.getDomain());
        } catch (Exception e) {

        }
    }

    /**
     * 删除存储
     *
     * @param materials
     * @param storage
     * @param platform
     * @param email_temp
     * @param email_title
     * @param sms_temp
     * @throws Exception
     */
    public void DeleteStorage(Materials materials, Storage storage, SystemConfig platform, SystemConfig email_temp, SystemConfig email_title, SystemConfig sms_temp) throws Exception {
        // Storage that is already deleted is skipped entirely, so repeated calls write no second
        // log entry. Namespace errors are logged with the message only, without the stack trace,
        // and the storage is still flagged deleted. The flag is set on the entity without a
        // repository save in this method.
        if (storage.getDeleted() == 0) {
            Long start = System.currentTimeMillis();
            try {
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getDomain().getId());
                k8sFactory.deleteNamespace(storage.getGuid());
            } catch (Exception e) {
                if (materials != null) {
                    logger.error("DeleteStorage() delete Storage [m.id=" + materials.getId() + " storage.id=" + storage.getName() + "] " + e.getMessage());
                } else {
                    logger.error("DeleteStorage() delete Storage [storage.id=" + storage.getName() + "] " + e.getMessage());
                }
            }
            storage.setDeleted(1);
            logger.info("DeleteStorage() Storage delete by System " + "name=" + storage.getName() + " guid=" + storage.getGuid());

            try {
                Long end = System.currentTimeMillis() - start;
                // Storage deletions are logged as resource type 2.
                savsOperatorLog(storage.getUser().getName(), storage.getUser().getUsername(), "{\"zh\":\"\u81EA\u52A8\u5220\u9664\u5B58\u50A8\",\"en\":\"Automatically delete storage\"}", storage.getGuid(), storage.getName(), 2, end, storage.getDepartment().getOrgConfig().getOrganization(), storage.getDepartment(), storage.getDomain());
            } catch (Exception e) {

            }
        }
    }

    /**
     * 删除超参调优实验
     *
     * @param materials
     * @param experiment
     * @throws Exception
     */
    public void DeleteAuToML(Materials materials, Experiment experiment) throws Exception {
        // The Kubernetes client comes from the materials' domain, not from the experiment's. With
        // null materials, the dereference fails inside the try and is logged under the null
        // branch. The namespace is then left in place, while the experiment is still flagged
        // deleted and saved.
        Long start = System.currentTimeMillis();
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(materials.getDomain().getId());
            k8sFactory.deleteNamespace(experiment.getGuid());
        } catch (Exception e) {
            if (materials != null) {
                logger.error("DeleteAuToML() delete experiment [m.id=" + materials.getId() + " storage.id=" + experiment.getName() + "] " + e.getMessage());
            } else {
                logger.error("DeleteAuToML() delete experiment [storage.id=" + experiment.getName() + "] " + e.getMessage());
            }
        }
        experiment.setDeleted(1);
        experimentRepository.save(experiment);

        //修改引用记录，修改结束时间
        List<ReferTrialDuration> durations = referTrialDurationRepository.findByNamespaceAndEndIsNull(experiment.getGuid());
        if (durations != null)
            for (ReferTrialDuration duration : durations)
                duration.setEnd(new Date());

        logger.info("DeleteAuToML() experiment delete by System name=" + experiment.getName() + " guid=" + experiment.getGuid());
        try {
            Long end = System.currentTimeMillis() - start;
            // Logged with resource type 2, the same code that storage deletion uses.
            savsOperatorLog(experiment.getUser().getName(), experiment.getUser().getUsername(), "{\"zh\":\"\u81EA\u52A8\u5220\u9664\u8D85\u53C2\u8C03\u4F18\",\"en\":\"Automatically delete AuToML\"}", experiment.getGuid(), experiment.getName(), 2, end, experiment.getDepartment().getOrgConfig().getOrganization(), experiment.getDepartment(), experiment.getDomain());
        } catch (Exception e) {

        }
    }

    /**
     * 删除数据标注
     *
     * @param materials
     * @param annotation
     * @throws Exception
     */
    public void DeleteAnnotation(Materials materials, Annotation annotation) throws Exception {
        // Follows DeleteAuToML step by step. The client comes from the materials' domain, the
        // namespace delete is best effort, and the annotation is then flagged deleted and saved.
        // No duration records are closed for annotations.
        Long start = System.currentTimeMillis();
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(materials.getDomain().getId());
            k8sFactory.deleteNamespace(annotation.getGuid());
        } catch (Exception e) {
            if (materials != null) {
                logger.error("DeleteAnnotation() delete annotation [m.id=" + materials.getId() + " annotation.id=" + annotation.getName() + "] " + e.getMessage());
            } else {
                logger.error("DeleteAnnotation() delete annotation [annotation.id=" + annotation.getName() + "] " + e.getMessage());
            }
        }
        annotation.setDeleted(1);
        annotationRepository.save(annotation);

        logger.info("DeleteAnnotation() annotation delete by System name=" + annotation.getName() + " guid=" + annotation.getGuid());
        try {
            Long end = System.currentTimeMillis() - start;
            savsOperatorLog(annotation.getUser().getName(), annotation.getUser().getUsername(), "{\"zh\":\"\u81EA\u52A8\u5220\u9664\u6570\u636E\u6807\u6CE8\",\"en\":\"Automatically delete Annotation\"}", annotation.getGuid(), annotation.getName(), 2, end, annotation.getDepartment().getOrgConfig().getOrganization(), annotation.getDepartment(), annotation.getDomain());
        } catch (Exception e) {

        }
    }

    /**
     * 判断 包年包月  包小时
     *
     * @param materials
     * @return
     */
    public Map<String, Object> checkMaterials(Materials materials) {
        // Turns the record's package type into the period data used by pay, checkMoney and the
        // reminder checks. It returns the billing remarks, the Calendar field and count for the
        // purchased span, the renewal step, and two scale factors. Yearly and monthly prices are
        // charged per period (unit 1), and difference_unit turns them into per-minute prices.
        // Weekly, daily and hourly packages store a per-minute price, so unit is the minutes in
        // one period and difference_unit is 1.
        String remark = "";//购买，续费，多环境补差价
        String renew_remark = ""; //自动续费
        String refund_remark = ""; //多环境退回差价
        String relet_remark = "";//多环境购买
        String relet_refund_remark = "";//多环境续费货补差价
        int packageDuration = 1;//购买包时间
        int calendar_type = 0; //Calendar 变量类型
        int time_interval = 1;//时间
        int renew_type = 0;//到期时间
        long time_minute = 0;//按分钟付费使用情况
        long unit = 0;//timeMinute 转时间 (比如时间：月，时间粒度就为 1 月；时间是季度，时间粒度就为 3 月；时间是半年，时间粒度就为 6 月；也就是转换为月级别)
        long difference_unit = 0;//差价情况下，由不同转换为相同单位。如时间：月，那么转换后的：分钟->月
        // A missing duration becomes 0. A first purchase with no duration then gets time_interval
        // 0, and pay stops at its zero billing span without creating a Payment.
        packageDuration = materials.getPackageDuration() == null ? 0 : materials.getPackageDuration();
        if (0 == materials.getPackageType()) {//包年
            remark = "包年-" + packageDuration + "年";
            relet_remark = "续租-" + packageDuration + "年";
            renew_remark = "自动续费-1年";
            refund_remark = "包年-补差价";
            relet_refund_remark = "续租" + packageDuration + "年" + "-补差价";
            calendar_type = 5; //Calendar.DATE
            // Example: a 2-year package gives time_interval 730 days, and each renewal adds 365
            // days. A year counts as 525600 minutes when price differences are worked out.
            time_interval = packageDuration * 365;
            renew_type = 365;
            time_minute = 60 * 24 * 365;
            unit = 1;
            difference_unit = 60 * 24 * 365;
        } else if (1 == materials.getPackageType()) {//包月 30计算
            remark = "包月-" + packageDuration + "月";
            relet_remark = "续租-" + packageDuration + "月";
            renew_remark = "自动续费-1月";
            refund_remark = "包月-补差价";
            relet_refund_remark = "续租" + packageDuration + "月" + "-补差价";
            calendar_type = 5; //Calendar.DATE
            // Months are fixed at 30 days, so a 3-month package spans 90 days whatever the
            // calendar month lengths are. One month counts as 43200 minutes.
            time_interval = packageDuration * 30;
            renew_type = 30;
            time_minute = 60 * 24 * 30;
            unit = 1;
            difference_unit = 60 * 24 * 30;
        } else if (2 == materials.getPackageType()) {//按量
        } else if (3 == materials.getPackageType()) {//包周
            remark = "包周-" + packageDuration + "周";
            relet_remark = "续租-" + packageDuration + "周";
            renew_remark = "自动续费-1周";
            refund_remark = "包周-补差价";
            relet_refund_remark = "续租" + packageDuration + "周" + "-补差价";
            calendar_type = 5; //Calendar.DATE
            // Example: 2 weeks gives 14 days. pay and checkMoney multiply the per-minute price by
            // 10080, the minutes in one week.
            time_interval = packageDuration * 7;
            renew_type = 7;
            time_minute = 60 * 24 * 7;
            unit = 60 * 24 * 7;
            difference_unit = 1;
        } else if (4 == materials.getPackageType()) {//包天
            remark = "包天-" + packageDuration + "天";
            relet_remark = "续租-" + packageDuration + "天";
            renew_remark = "自动续费-1天";
            refund_remark = "包天-补差价";
            relet_refund_remark = "续租" + packageDuration + "天" + "-补差价";
            calendar_type = 5; //Calendar.DATE
            time_interval = packageDuration;
            renew_type = 1;
            time_minute = 60 * 24;
            unit = 60 * 24;
            difference_unit = 1;
        } else if (5 == materials.getPackageType()) {//包小时
            remark = "包小时-" + packageDuration + "小时";
            relet_remark = "续租-" + packageDuration + "小时";
            renew_remark = "自动续费-1小时";
            refund_remark = "包小时-补差价";
            relet_refund_remark = "续租" + packageDuration + "小时" + "-补差价";
            // Hourly packages count in hours, not days: 5 hours gives time_interval 5 on
            // Calendar.HOUR. renew_type 24 means an automatic renewal in pay moves the cost time
            // forward 24 hours.
            calendar_type = 10; //Calendar.HOUR
            time_interval = packageDuration;
            renew_type = 24;
            time_minute = 60;
            unit = 60;
            difference_unit = 1;
        }
        // The values are boxed into one map. pay and checkMoney read them back with
        // Integer.valueOf or Long.valueOf on their string form, so the keys here must match the
        // keys those reads use.
        Map<String, Object> map = new HashMap<>();
        map.put("packageDuration", packageDuration);
        map.put("remark", remark);
        map.put("renew_remark", renew_remark);
        map.put("refund_remark", refund_remark);
        map.put("calendar_type", calendar_type);
        map.put("time_interval", time_interval);
        map.put("time_minute", time_minute);
        map.put("unit", unit);
        map.put("difference_unit", difference_unit);
        map.put("relet_remark", relet_remark);
        map.put("relet_refund_remark", relet_refund_remark);
        map.put("renew_type", renew_type);
        return map;
    }

    /**
     * 查询一条系统设置数据
     *
     * @param defaultValue
     * @param key
     * @return
     */
    public SystemConfig config(String defaultValue, String key) {
        // Returns the stored row, with the default written into it when its value is null. If no
        // row exists, the null lookup result throws inside the try. The catch then returns a new,
        // unsaved SystemConfig holding only the default. Callers therefore always receive a
        // non-null object.
        SystemConfig config = systemConfigRepository.findByConfigName(key);
        try {
            config.setConfigValue(config.getConfigValue() == null ? defaultValue : config.getConfigValue());
        } catch (Exception e) {
            config = new SystemConfig();
            config.setConfigValue(defaultValue);
        }
        return config;
    }

    /**
     * 保存通知
     *
     * @param materials
     * @param email
     * @param title
     * @param platform
     * @param sms_template
     * @param sms_params
     * @param frequency
     * @param type
     * @param flag
     * @param remark
     */
    public void saveNotice(Materials materials, String email, String title, String platform, String sms_template, List<String> sms_params, Integer frequency, String type, Boolean flag, String remark) {
        // Builds one Notice for the materials' owner, but only when NOTICE_SEND_USER is non-empty.
        // That value defaults to "1,2" and is split on commas into the JSON send-type list, so
        // "1,2" becomes ["1","2"].
        String tmp_user = "1,2";
        SystemConfig notice_send_user = config(tmp_user, "NOTICE_SEND_USER");
        //构造一个 notice 的对象
        String sendUser = notice_send_user.getConfigValue();
        if (!StringUtils.isEmpty(sendUser)) {//若是为空，不发送信息
            String resource_name = ""; //材料的 名称，也通知使用
            // The type is tested on its string form with StringUtils.isEmpty, the idiom this class
            // uses for every nullable field. Type 0 selects the Resource lookup. Types other than
            // 0 to 3 leave the notice name empty.
            if (StringUtils.isEmpty(materials.getType() + "") || 0 == materials.getType()) {
                Resource resource = (Resource) resourceRepository.findOne(materials.getResourceId());
                resource_name = resource.getName();
            } else if (1 == materials.getType()) {//任务
                JobVersion resource = (JobVersion) jobVersionRepository.findOne(materials.getResourceId());
                resource_name = resource.getName();
            } else if (3 == materials.getType()) {//服务
                com.lannetra.server.entity.Service resource = (com.lannetra.server.entity.Service) serviceRepository.findOne(materials.getResourceId());
                resource_name = resource.getName();
            } else if (2 == materials.getType()) {//存储服务
                Storage resource = (Storage) storageRepository.findOne(materials.getResourceId());
                resource_name = resource.getName();
            }

            Notice t_notic = new Notice();
            t_notic.setEmail(materials.getUser().getEmail());//设置邮箱
            t_notic.setUser(materials.getUser());
            t_notic.setName(resource_name);
            t_notic.setPhone(materials.getUser().getPhone());
            Map<String, Object> content_map = new HashMap<>();
            Map<String, Object> sms_p = new HashMap<>();
            sms_p.put("number", sms_template);
            sms_p.put("param", sms_params);
            content_map.put("phone", sms_p);//设置短信内容
            content_map.put("type", remark);
            content_map.put("email", email);//邮件内容 & 标题
            t_notic.setSendComplete(0); //设置完成状态
            t_notic.setSendContentEmailContent(email);
            t_notic.setSendContentEmailTitle(title);
            t_notic.setSendContent(JsonUtil.toJson(content_map));
            t_notic.setCreatedAt(new Date());
            //设置发送类型
            List<String> list = Arrays.asList(sendUser.split(","));
            t_notic.setSendType(JSONArray.fromObject(list).toString());
            // Frequency is the number of sends per day. The cycle is 24 / frequency in integer
            // arithmetic: 3 gives 8, 5 gives 4, and 0 throws ArithmeticException.
            t_notic.setSendCycle(24 / frequency);
            t_notic.setSendTimes(frequency);
            // The remark is the deduplication key that the reminder and recycling methods later
            // search with noticeRepository.findByRemark.
            t_notic.setRemark(type);//统一，若是修改需要修改调用（搜索调用）
            // true passes the notice to NoticeService.notice; false only stores it through the
            // repository.
            if (flag) {
                noticeService.notice(t_notic);
            } else {
                noticeRepository.save(t_notic);
            }

        }
    }

    /**
     * 按邮件和短信模板保存通知，并生成站内消息
     *
     * @param materials
     * @param emailTemplateName
     * @param emailParams
     * @param smsTemplateCode
     * @param frequency
     * @param smsParams
     * @param type
     * @param remark
     */
    public void saveNoticeNew(Materials materials, String emailTemplateName, Map<String, String> emailParams, String smsTemplateCode, Map<String, String> smsParams, Integer frequency, String type, Boolean flag, String remark) {
        // Builds a template-driven Notice. Its content holds the SMS template code and the email
        // template name, each with its own parameter map. It then always writes a station message
        // for the organization, even when NOTICE_SEND_USER is empty and no Notice is created.
        String tmp_user = "1,2";
        SystemConfig notice_send_user = config(tmp_user, "NOTICE_SEND_USER");
        //构造一个 notice 的对象
        String sendUser = notice_send_user.getConfigValue();

        Map<String, Object> contentMap = new HashMap<>();
        Map<String, Object> smsMap = new HashMap<>();
        smsMap.put("templateCode", smsTemplateCode);
        smsMap.put("param", smsParams);
        contentMap.put("phone", smsMap);//设置短信内容
        Map<String, Object> emailMap = new HashMap<>();
        emailMap.put("templateName", emailTemplateName);
        emailMap.put("param", emailParams);
        contentMap.put("email", emailMap);//邮件内容 & 标题


        // The resource name lookup by materials type follows saveNotice; types other than 0 to 3
        // leave the name empty.
        if (!StringUtils.isEmpty(sendUser)) {//若是为空，不发送信息
            String resource_name = ""; //材料的 名称，也通知使用
            if (StringUtils.isEmpty(materials.getType() + "") || 0 == materials.getType()) {
                Resource resource = (Resource) resourceRepository.findOne(materials.getResourceId());
                resource_name = resource.getName();
            } else if (1 == materials.getType()) {//任务
                JobVersion resource = (JobVersion) jobVersionRepository.findOne(materials.getResourceId());
                resource_name = resource.getName();
            } else if (3 == materials.getType()) {//服务
                com.lannetra.server.entity.Service resource = (com.lannetra.server.entity.Service) serviceRepository.findOne(materials.getResourceId());
                resource_name = resource.getName();
            } else if (2 == materials.getType()) {//存储服务
                Storage resource = (Storage) storageRepository.findOne(materials.getResourceId());
                resource_name = resource.getName();
            }

            Notice notice = new Notice();
            notice.setEmail(materials.getUser().getEmail());//设置邮箱
            notice.setUser(materials.getUser());
            notice.setName(resource_name);
            notice.setPhone(materials.getUser().getPhone());
            notice.setSendComplete(0); //设置完成状态
            notice.setSendContent(JsonUtil.toJson(contentMap));//设置发送内容
            notice.setCreatedAt(new Date());
            //设置发送类型
            List<String> list = Arrays.asList(sendUser.split(","));
            notice.setSendType(JSONArray.fromObject(list).toString());
            // Same per-day arithmetic as saveNotice: frequency 1 gives a 24-hour cycle with one
            // send.
            notice.setSendCycle(24 / frequency);
            notice.setSendTimes(frequency);
            notice.setRemark(type);//统一，若是修改需要修改调用（搜索调用）
            if (flag) {
                noticeService.notice(notice);
            } else {
                noticeRepository.save(notice);
            }
        }

        // The station message reuses the SMS template text. The ${ and } markers are stripped,
        // ##platform## becomes the PLATFORM value, and each SMS parameter key is replaced by its
        // value. Example: "Hi ${resourceName}" becomes "Hi resourceName", then "Hi nb1".
        // replaceAll treats keys as regular expressions and values as replacement patterns. Any
        // other place where the key text occurs in the template is replaced too.
        SystemConfig platform = systemConfigRepository.findByConfigName("PLATFORM");
        TemplateSms templateSms = templateSmsRepository.findTemplateContentByCode(smsTemplateCode);
        String content = templateSms.getTemplateContent();

        content = content.replaceAll("\\$\\{", "").replaceAll("\\}", "").replaceAll("##platform##", platform.getConfigValue());
        for (String key : smsParams.keySet()) {
            content = content.replaceAll(key, smsParams.get(key));
        }
        // The SMS template's remark becomes the station-message title, and the message goes to the
        // materials' organization.
        saveAccountNoticePushNew(content, templateSms.getRemark(), materials.getOrganization());
    }

    /**
     * 回收 资源
     *
     * @param materials
     * @param platform
     * @param now
     * @param delete_time_list
     * @param recovery_email_temp
     * @param recovery_email_title
     * @param sms_temp
     * @param del_email_temp
     * @param delete_email_title
     * @param del_sms_temp
     * @param zn
     * @return
     */
    public boolean aiRecycling(Materials materials, SystemConfig platform, Date now, List<RecoveryAlarm> delete_time_list, SystemConfig recovery_email_temp, SystemConfig recovery_email_title, SystemConfig sms_temp, SystemConfig del_email_temp, SystemConfig delete_email_title, SystemConfig del_sms_temp, SystemConfig zn, SystemConfig accessKeyId) throws Exception {
        //判断时间 1、删除环境 2、回收一次（提示 n次 同时存储）
        Resource ai = (Resource) resourceRepository.findOne(materials.getResourceId());
        //判断 资源 type
        String resource_type = AI_RESOURCE;
        // An environment with more than one replica is labelled with the step environment type in
        // the station message.
        if (!StringUtils.isEmpty(ai.getReplicas() + "") && 1 < ai.getReplicas()) {//分步
            resource_type = STEP_AI_RESOURCE;
        }
        // For each recovery alarm, a 24-hour window is built that ends alarm.time hours after the
        // cost time, which is the prepaid expiry. Example: alarm time 72 gives a window from cost
        // time + 48 h to cost time + 72 h.
        List<Map<String, Object>> d_list = new ArrayList<>();
        for (RecoveryAlarm alarm : delete_time_list) {
            Calendar date = Calendar.getInstance();
            date.setTime(materials.getCostTime());
            date.add(Calendar.HOUR_OF_DAY, alarm.getTime());
            Map<String, Object> map = new HashMap<>();
            map.put("time", alarm.getTime());//时间
            map.put("frequency", alarm.getFrequency());//频率
            map.put("end_date", date.getTime());
            date.add(Calendar.HOUR_OF_DAY, -24);
            map.put("strat_date", date.getTime());
            map.put("expire", alarm.getExpire());
            d_list.add(map);
        }
        Calendar date = Calendar.getInstance();
        date.setTime(materials.getCostTime());
        // The first entry of delete_time_list sets the deletion deadline, so the list must be
        // non-empty and ordered with the deletion time first.
        date.add(Calendar.HOUR_OF_DAY, delete_time_list.get(0).getTime());
        // Once now passes cost time plus that many hours, the environment is deleted. The method
        // then returns true without sending any notice.
        if (now.getTime() > date.getTime().getTime()) {//超过最后时间 需要删除资源
            deleteResource(materials, ai, platform.getConfigValue(), del_email_temp.getConfigValue(), delete_email_title.getConfigValue(), del_sms_temp.getConfigValue());
            resourceRepository.save(ai);
            // The record is closed with lastedAt and its recycling marker is cleared, so this
            // deletion path does not run again for it.
            materials.setOperation(null);
            materials.setLastedAt(new Date());
            return true;
        }
        // Before the deadline, the environment is scaled down once. Status 3 is the reclaimed
        // state, so later runs skip this step and only send notices.
        if (3 != ai.getStatus()) {//回收时间未到 --》 要进行回收操作
            reclaimResource(ai);
            ai.setReclaimedAt(new Date());
            ai.setStatus(3);
            resourceRepository.save(ai);
            materials.setOperation(System_Recycling);
        }
        String tm_remark = "";
        for (Map<String, Object> tmp_m : d_list) {
            // Only the first window that contains now is handled. The method returns true there
            // whether or not a notice goes out.
            if (((Date) tmp_m.get("end_date")).getTime() > now.getTime() && now.getTime() > ((Date) tmp_m.get("strat_date")).getTime()) {
                // remindAt is fixed when the first notice of a series is sent, and it is part of
                // the dedupe key. Every later run in the same window therefore builds the same
                // key.
                if (StringUtils.isEmpty(materials.getRemindAt() + "")) {
                    materials.setRemindAt(new Date());
                }
                // Key layout: alarmTime_materialsId_resourceId_resourceName_remindAtMillis
                // followed by the expiry suffix. Example: 72_15_8_nb1_<millis>_Expiry_recovery. If
                // a Notice with this remark already exists, nothing is resent.
                tm_remark = tmp_m.get("time") + "_" + materials.getId() + "_" + materials.getResourceId() + "_" + ai.getName() + "_" + materials.getRemindAt().getTime() + _Expiry_recovery;
                List<Notice> t_notice_list = noticeRepository.findByRemark(tm_remark);
                String time = "";
                if (t_notice_list.isEmpty()) {
                    //在处理 发送提示
                    List<String> param = new ArrayList<>();
                    param.add(platform.getConfigValue());
                    param.add(ai.getName());
                    // An expire value that is over 24 and a multiple of 24 is shown in days;
                    // anything else is shown in hours. So 48 gives 2 days, while 24 and 36 stay as
                    // 24 and 36 hours.
                    if ((Integer) tmp_m.get("expire") > 24 && (Integer) tmp_m.get("expire") % 24 == 0) {
                        param.add(((Integer) tmp_m.get("expire") / 24) + "天");
                        param.add(((Integer) tmp_m.get("expire") / 24) + "天");
                        time = ((Integer) tmp_m.get("expire") / 24) + "天";
                    } else {
                        param.add(((Integer) tmp_m.get("expire")) + "小时");
                        param.add(((Integer) tmp_m.get("expire")) + "小时");
                        time = ((Integer) tmp_m.get("expire")) + "小时";
                    }

                    Map<String, String> emailParams = new HashMap<>();
                    emailParams.put("platform", platform.getConfigValue());
                    emailParams.put("resourcename", ai.getName());

                    Map<String, String> smsParams = new HashMap<>();
                    smsParams.put("resourceName1", ai.getName());
                    smsParams.put("resourceName2", ai.getName());

                    // The SMS template is looked up by the configured access key id and the
                    // template name. Without an active template no Notice is created, but the
                    // station message below is still pushed.
                    TemplateSms templateSms = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(accessKeyId.getConfigValue(), "resource_expiration_reclaim", 0);
                    if (templateSms != null)
                        saveNoticeNew(materials, "resource_expiration_reclaim", emailParams, templateSms.getTemplateCode(), smsParams, (Integer) tmp_m.get("frequency"), tm_remark, true, "预付费资源回收");

                    // The #time# placeholder takes the same day or hour text built above.
                    String znContent = zn.getConfigValue().replaceAll("#platform#", platform.getConfigValue()).replaceAll("#resourcetype#", resource_type)
                            .replaceAll("#resourcename#", ai.getName()).replaceAll("#time#", time);
                    saveAccountNoticePush(znContent, recovery_email_title.getConfigValue(), materials);
                }
                return true;
            }
        }

        // false means now is in no notice window and the deletion deadline has not passed.
        // xlhj_regular then clears operation and remindAt.
        return false;
    }

    /**
     * 按量资源回收
     *
     * @param materials
     * @param platform
     * @param now
     * @param delete_time_list
     * @param recovery_email_temp
     * @param recovery_email_title
     * @param sms_temp
     * @param delete_email_temp
     * @param delete_email_title
     * @param del_sms_temp
     * @param zn
     * @param logo
     * @return
     */
    public boolean quantityaiRecycling(Materials materials, SystemConfig platform, Date now, List<RecoveryAlarm> delete_time_list, SystemConfig recovery_email_temp, SystemConfig recovery_email_title, SystemConfig sms_temp, SystemConfig delete_email_temp, SystemConfig delete_email_title, SystemConfig del_sms_temp, SystemConfig zn, SystemConfig logo, SystemConfig accessKeyId) throws Exception {
        // Builds the same 24-hour windows as aiRecycling, anchored on the cost time, one for each
        // delete alarm.
        List<Map<String, Object>> d_list = new ArrayList<>();
        for (RecoveryAlarm alarm : delete_time_list) {
            Calendar date = Calendar.getInstance();
            date.setTime(materials.getCostTime());
            date.add(Calendar.HOUR_OF_DAY, alarm.getTime());
            Map<String, Object> map = new HashMap<>();
            map.put("time", alarm.getTime());//时间
            map.put("frequency", alarm.getFrequency());//频率
            map.put("end_date", date.getTime());
            date.add(Calendar.HOUR_OF_DAY, -24);
            map.put("strat_date", date.getTime());
            map.put("expire", alarm.getExpire());
            d_list.add(map);
        }
        // date is the planned stop time: the cost time (or the created time when the cost time is
        // empty) plus the first alarm's hours. It fills #expend# in the station message. Unlike
        // aiRecycling, this method never deletes anything; it only stops workloads and sends
        // station messages.
        Calendar date = Calendar.getInstance();
        date.setTime(StringUtils.isEmpty(materials.getCostTime() + "") ? materials.getCreatedAt() : materials.getCostTime());
        date.add(Calendar.HOUR_OF_DAY, delete_time_list.get(0).getTime());//计划任务资源变更在截止时间

        String resource_name = ""; //资源名称
        String resource_type = ""; //资源类型
        int type = 0;//0开发环境、1模型训练、2存储服务、3模型服务、6超参调优,7数据标注
        // Each branch stops its workload once, guarded by that type's stopped status. It then
        // stamps lastedAt and the recycling marker, which makes demandPay bill only up to now.
        // Storage is the exception and gets neither stamp.
        if (StringUtils.isEmpty(materials.getType() + "") || 0 == materials.getType()) {//开发环境
            type = 0;
            resource_type = AI_RESOURCE;
            Resource resource = (Resource) resourceRepository.findOne(materials.getResourceId());
            if (!StringUtils.isEmpty(resource.getReplicas() + "") && 1 < resource.getReplicas()) {
                resource_type = STEP_AI_RESOURCE;
            }

            resource_name = resource.getName();
            // Status 3 is the reclaimed state for environments, and the same value is used for
            // jobs and experiments below.
            if (3 != resource.getStatus()) {//回收时间未到 --》 要进行回收操作
                reclaimResource(resource);
                resource.setReclaimedAt(now);
                resource.setStatus(3);
                resourceRepository.save(resource);
                materials.setLastedAt(now);
                materials.setOperation(System_Recycling);
            }
        } else if (1 == materials.getType()) {//任务
            type = 1;
            resource_type = AI_JOB;
            JobVersion resource = (JobVersion) jobVersionRepository.findOne(materials.getResourceId());
            if (!StringUtils.isEmpty(resource.getReplicas() + "") && 1 < resource.getReplicas()) {
                resource_type = STEP_AI_JOB;
            }

            resource_name = resource.getName();

            if (3 != resource.getStatus()) {//回收时间未到 --》 要进行回收操作
                stopJob(resource);
                resource.setStopAt(now);
                resource.setStatus(3);
                jobVersionRepository.save(resource);
                materials.setLastedAt(now);
                materials.setOperation(System_Recycling);
            }

        } else if (3 == materials.getType()) {//服务
            type = 3;
            resource_type = AI_SERVICE;
            com.lannetra.server.entity.Service resource = (com.lannetra.server.entity.Service) serviceRepository.findOne(materials.getResourceId());
            resource_name = resource.getName();

            // A service's status lives on its current deploy record. stopService removes the
            // inference service and sets that record to -2.
            if (-2 != resource.getCurrent().getStatus()) {//回收时间未到 --》 要进行回收操作
                stopService(resource.getCurrent());
                resource.getCurrent().setStatus(-2);
                serviceRepository.save(resource);
                materials.setLastedAt(now);
                materials.setOperation(System_Recycling);
            }
        } else if (2 == materials.getType()) {//存储服务
            // 存储服务 到期时间 需要主动设置，回收提醒时间 给了起始时间，回收时候 给结束时间
            Calendar s_date = Calendar.getInstance();
            s_date.setTime(StringUtils.isEmpty(materials.getRemindAt() + "") ? materials.getCreatedAt() : materials.getRemindAt());//Re 时间 如果没有就是创建时间
            s_date.add(Calendar.HOUR_OF_DAY, delete_time_list.get(0).getTime());//计划任务资源变更在截止时间
            type = 2;
            resource_type = AI_STORAGE;
            Storage resource = (Storage) storageRepository.findOne(materials.getResourceId());
            resource_name = resource.getName();

            // Storage and annotations use status 2 as their stopped state. In the storage branch,
            // lastedAt and the recycling marker are left untouched.
            if (2 != resource.getStatus()) {//回收时间未到 --》 要进行回收操作
                stopStorage(resource);
                resource.setStatus(2);
                storageRepository.save(resource);
            }
        } else if (6 == materials.getType()) {//超参调优
            type = 6;
            resource_type = AI_AOTOML;
            Experiment experiment = (Experiment) experimentRepository.findOne(materials.getResourceId());
            resource_name = experiment.getName();
            if (3 != experiment.getStatus()) {//回收时间未到 --》 要进行回收操作
                stopAuToML(experiment);
                experiment.setStatus(3);
                experimentRepository.save(experiment);
                materials.setLastedAt(now);
                materials.setOperation(System_Recycling);
            }
        }else if (7 == materials.getType()) {//数据标注
            type = 7;
            resource_type = AI_ANNOTATION;
            Annotation annotation = (Annotation) annotationRepository.findOne(materials.getResourceId());
            resource_name = annotation.getName();
            if (2 != annotation.getStatus()) {//回收时间未到 --》 要进行回收操作
                stopAnnotation(annotation);
                annotation.setStatus(2);
                annotationRepository.save(annotation);
                materials.setLastedAt(now);
                materials.setOperation(System_Recycling);
            }
        }
        // Every type except storage gets lastedAt set to now here, if it is still empty.
        if (2 != materials.getType() && StringUtils.isEmpty(materials.getLastedAt() + "")) {
            materials.setLastedAt(now);
        }


        // end_date is taken from the first window in the list and written as yyyy-MM-dd HH:mm:ss.
        // It is used in the template parameters of the non-environment types.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String tm_remark = "";
        String end_date = "";
        boolean flag = true;
        for (Map<String, Object> tmp_m : d_list) {
            if (flag) {//获取过期时间
                end_date = format.format((Date) tmp_m.get("end_date"));
                flag = false;
            }
            // As in aiRecycling, only the first window containing now is processed, and the method
            // returns true there.
            if (((Date) tmp_m.get("end_date")).getTime() > now.getTime() && now.getTime() > ((Date) tmp_m.get("strat_date")).getTime()) {//获取自己的频率时间
                if (StringUtils.isEmpty(materials.getRemindAt() + "")) {
                    materials.setRemindAt(new Date());
                }
                // Here remindAt enters the key in seconds, unlike aiRecycling, which uses
                // milliseconds.
                tm_remark = tmp_m.get("time") + "_" + materials.getId() + "_" + materials.getResourceId() + "_" + resource_name + "_" + (materials.getRemindAt().getTime() / 1000) + _Expiry_recovery;
                List<Notice> t_notice_list = noticeRepository.findByRemark(tm_remark);
                String time = "";
                if (t_notice_list.isEmpty()) {
                    //在处理 发送提示
                    List<String> param = new ArrayList<>();
                    param.add(platform.getConfigValue());
                    if (0 == type) {//开发环境:0资源类型 1资源名称 2资源类型 3资源名称
                        param.add(resource_type);
                        param.add(resource_name);
                        param.add(resource_type);
                        param.add(resource_name);
                    } else if (1 == type) {//模型训练:0组织、1资源类型 2资源名称
                        param.add(materials.getOrganization().getName());
                        param.add(resource_type);
                        param.add(resource_name);

                    } else if (3 == type) {//模型服务     0组织、1资源类型 2资源名称
                        param.add(materials.getOrganization().getName());
                        param.add(resource_type);
                        param.add(resource_name);

                    } else {//其他:0组织、1资源类型 2资源名称
                        param.add(materials.getOrganization().getName());
                        param.add(resource_type);
                        param.add(resource_name);
                    }

                    // Same rule for days versus hours as in aiRecycling: 72 gives 3 days, 24 stays
                    // 24 hours.
                    if ((Integer) tmp_m.get("expire") > 24 && (Integer) tmp_m.get("expire") % 24 == 0) {
                        if (0 == type) {
                            param.add(((Integer) tmp_m.get("expire") / 24) + "天");
                            param.add(((Integer) tmp_m.get("expire") / 24) + "天");
                            param.add(resource_type);
                            param.add(resource_name);
                        } else if (1 == type) {
                            param.add(((Integer) tmp_m.get("expire") / 24) + "天");
                            param.add(((Integer) tmp_m.get("expire") / 24) + "天");
                            param.add(resource_type);
                            param.add(resource_name);
                        } else if (3 == type) {
                            param.add(((Integer) tmp_m.get("expire") / 24) + "天");
                            param.add(((Integer) tmp_m.get("expire") / 24) + "天");
                            param.add(resource_type);
                            param.add(resource_name);
                        } else {
                            param.add(((Integer) tmp_m.get("expire") / 24) + "天");
                            param.add(end_date);
                            param.add(end_date);
                        }

                        time = ((Integer) tmp_m.get("expire") / 24) + "天";
                    } else {
                        if (0 == type) {
                            param.add(((Integer) tmp_m.get("expire")) + "小时");
                            param.add(((Integer) tmp_m.get("expire")) + "小时");
                            param.add(resource_type);
                            param.add(resource_name);
                        } else if (1 == type) {
                            param.add(((Integer) tmp_m.get("expire")) + "小时");
                            param.add(((Integer) tmp_m.get("expire")) + "小时");
                            param.add(resource_type);
                            param.add(resource_name);
                        } else if (3 == type) {
                            param.add(((Integer) tmp_m.get("expire")) + "小时");
                            param.add(((Integer) tmp_m.get("expire")) + "小时");
                            param.add(resource_type);
                            param.add(resource_name);
                        } else {
                            param.add(((Integer) tmp_m.get("expire")) + "小时");
                            param.add(end_date);
                            param.add(end_date);
                        }

                        time = ((Integer) tmp_m.get("expire")) + "小时";
                    }

                    // Station-message placeholders: #org#, #platform#, #expend# (the planned stop
                    // time), #resourcetype#, #resourcename# and #time#. Only the station message
                    // is sent in this method, and no Notice carrying the remark key is created.
                    String znContent = zn.getConfigValue().replaceAll("#org#", materials.getOrganization().getName()).replaceAll("#platform#", platform.getConfigValue())
                            .replaceAll("#expend#", format.format(date.getTime()) + "").replaceAll("#resourcetype#", resource_type).replaceAll("#resourcename#", resource_name)
                            .replaceAll("#time#", time);

                    saveAccountNoticePush(znContent, recovery_email_title.getConfigValue(), materials);

                }

                return true;
            }
        }

        return false;

    }

    /**
     * 按量 余额不足提醒
     *
     * @param ra_list
     * @param now
     * @param materials
     * @param platform
     * @param balance_not_enough_email_tem
     * @param balance_not_enough_email_title
     * @param sms_temp
     * @param zn
     * @param logo
     * @return
     */
    public boolean quantityReminding(List<RecoveryAlarm> ra_list, Date now, Materials materials, SystemConfig platform, SystemConfig balance_not_enough_email_tem, SystemConfig balance_not_enough_email_title, SystemConfig sms_temp, SystemConfig zn, SystemConfig logo, SystemConfig accesskeyId) throws Exception {
        // Checks each alarm in turn: does the organization's total balance cover the per-minute
        // charge for the next alarm.time hours? The first alarm that is not covered triggers one
        // reminder and decides the result.
        Map<String, Object> map = checkMaterials(materials);//获取付费类型
        for (RecoveryAlarm alarm : ra_list) {
            Calendar date = Calendar.getInstance();
            date.setTime(StringUtils.isEmpty(materials.getCostTime() + "") ? materials.getCreatedAt() : materials.getCostTime());
            date.add(Calendar.HOUR_OF_DAY, alarm.getTime());
            // new_date over a span of exactly alarm.time hours yields that many milliseconds; 24
            // gives 86,400,000 ms, which checkMoney reads as 1440 minutes. Example: a cost of 0.01
            // per minute needs 14.4, so a balance of 10 triggers the reminder.
            Map<String, Object> date_map = new_date(StringUtils.isEmpty(materials.getCostTime() + "") ? materials.getCreatedAt() : materials.getCostTime(), date.getTime());
            long dateTime = Long.valueOf(date_map.get("used_time").toString());
            // checkMoney returns false when the balance falls short, so the reminder is built only
            // inside this branch.
            if (!checkMoney(materials, dateTime, map)) {//提醒时间段内 余额是否能够支撑 计费
                String resource_name = ""; //资源名称
                String resource_type = ""; //资源类型
                if (StringUtils.isEmpty(materials.getType() + "") || 0 == materials.getType()) {//开发环境
                    Resource resource = (Resource) resourceRepository.findOne(materials.getResourceId());
                    resource_name = resource.getName();
                    resource_type = AI_RESOURCE;
                    if (!StringUtils.isEmpty(resource.getReplicas() + "") && 1 < resource.getReplicas()) {
                        resource_type = STEP_AI_RESOURCE;
                    }
                } else if (1 == materials.getType()) {//任务
                    JobVersion resource = (JobVersion) jobVersionRepository.findOne(materials.getResourceId());
                    resource_name = resource.getName();
                    resource_type = AI_JOB;
                    if (!StringUtils.isEmpty(resource.getReplicas() + "") && 1 < resource.getReplicas()) {//分步
                        resource_type = STEP_AI_JOB;
                    }
                } else if (3 == materials.getType()) {//服务
                    com.lannetra.server.entity.Service resource = (com.lannetra.server.entity.Service) serviceRepository.findOne(materials.getResourceId());
                    resource_name = resource.getName();
                    resource_type = AI_SERVICE;
                } else if (2 == materials.getType()) {//存储服务
                    Storage resource = (Storage) storageRepository.findOne(materials.getResourceId());
                    resource_name = resource.getName();
                    resource_type = AI_STORAGE;
                } else if (6 == materials.getType()) {//超参调优
                    Experiment experiment = (Experiment) experimentRepository.findOne(materials.getResourceId());
                    resource_name = experiment.getName();
                    resource_type = AI_AOTOML;
                }else if (7 == materials.getType()) {//数据标注
                    Annotation annotation = (Annotation) annotationRepository.findOne(materials.getResourceId());
                    resource_name = annotation.getName();
                    resource_type = AI_ANNOTATION;
                }

                //判断 组织是否存在待发送信息
                if (StringUtils.isEmpty(materials.getRemindAt() + "")) {
                    materials.setRemindAt(now);
                }
                // In this key the alarm time follows the resource name and remindAt is in seconds:
                // id_resourceId_name_alarmTime_seconds plus the reminding suffix.
                String tm_remark = materials.getId() + "_" + materials.getResourceId() + "_" + resource_name + "_" + alarm.getTime() + "_" + materials.getRemindAt().getTime() / 1000 + _Reminding;
                List<Notice> t_notice_list = noticeRepository.findByRemark(tm_remark);

                String time = "";
                if (t_notice_list.isEmpty()) {
                    List<String> param = new ArrayList<>();
                    param.add(platform.getConfigValue());
                    // A missing organization is tolerated only for this parameter. The email and
                    // SMS parameters below read the organization name directly.
                    try {
                        param.add(materials.getOrganization().getName());
                    } catch (Exception e) {
                        param.add("");
                    }
                    param.add(resource_type);
                    param.add(resource_name);

                    // Alarm hours over 24 that are a multiple of 24 are written as days (48 gives
                    // 2 days); otherwise as hours.
                    if (alarm.getTime() > 24 && alarm.getTime() % 24 == 0) {
                        param.add((alarm.getTime() / 24) + "天");
                        time = (alarm.getTime() / 24) + "天";
                    } else {
                        param.add(alarm.getTime() + "小时");
                        time = alarm.getTime() + "小时";
                    }

                    Map<String, String> emailParams = new HashMap<>();
                    emailParams.put("platform", platform.getConfigValue());
                    emailParams.put("org", materials.getOrganization().getName());
                    emailParams.put("time", time);

                    Map<String, String> smsParams = new HashMap<>();
                    smsParams.put("orgName", materials.getOrganization().getName());
                    smsParams.put("time", time);

                    // Uses the template named org_balance_Insufficient, with the alarm's frequency
                    // as the number of sends per day.
                    TemplateSms templateSms = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(accesskeyId.getConfigValue(), "org_balance_Insufficient", 0);
                    if (templateSms != null)
                        saveNoticeNew(materials, "org_balance_Insufficient", emailParams, templateSms.getTemplateCode(), smsParams, alarm.getFrequency(), tm_remark, true, "按量余额不足提醒");

                    String znContent = zn.getConfigValue().replaceAll("#platform#", platform.getConfigValue())
                            .replaceAll("#org#", materials.getOrganization().getName())
                            .replaceAll("#resourcetype#", resource_type)
                            .replaceAll("#resourcename#", resource_name).replaceAll("#time#", time);
                    saveAccountNoticePush(znContent, balance_not_enough_email_title.getConfigValue(), materials);

                }
                // Returns true once an alarm is not covered, even when its notice already existed.
                // That makes xlhj_demand mark the record as recycling.
                return true;
            }
        }
        return false;
    }

    /**
     * 消息通知
     *
     * @param znContent 内容 通知的信息，通知的邮件标题
     */
    public void saveAccountNoticePush(String znContent, String title, Materials materials) {
        // Creates one type-1 station message from the system creator for the materials'
        // organization.
        AccountNoticePush push = new AccountNoticePush();
        push.setContent(znContent);
        push.setTitle(title);
        push.setCreator("系统");
        push.setType(1);
        push.setCreatedAt(new Date());
        try {
            logger.info("saveAccountNoticePush() m.id=" + materials.getId() + " org_id=" + materials.getOrganization().getId());
            push.setOrganization(materials.getOrganization());
            // Each pass of this loop overwrites the user, so the saved push carries only the last
            // user returned by getUsers(). With no users, no user is set.
            for (User user : materials.getOrganization().getUsers()) {
                push.setUser(user);
            }
        } catch (Exception e) {
            // A failure is logged and the push is still saved, possibly without an organization or
            // a user.
            logger.error("saveAccountNoticePush() error m.id=" + materials.getId() + " org_id=" + materials.getOrganization().getId());
            LogUtil.exception(logger, e);
        }

        accountNoticePushRepository.save(push);
    }

    /**
     * Works like saveAccountNoticePush but takes the organization directly, and also sets deleted
     * and state to 0. The push again ends up with only the last user of the organization.
     */
    public void saveAccountNoticePushNew(String content, String title, Organization org1) {
        AccountNoticePush push = new AccountNoticePush();
        push.setContent(content);
        push.setTitle(title);
        push.setCreator("系统");
        push.setType(1);
        push.setDeleted(0);
        push.setState(0);
        push.setCreatedAt(new Date());
        try {
            logger.info("saveAccountNoticePushNew() org_id=" + org1.getId());
            push.setOrganization(org1);
            for (User user : org1.getUsers()) {
                push.setUser(user);
            }
        } catch (Exception e) {
            logger.error("saveAccountNoticePushNew() error  org_id=" + org1.getId());
            LogUtil.exception(logger, e);
        }
        accountNoticePushRepository.save(push);
    }


    /**
     * 预付费资源回收提醒
     *
     * @param ra_list
     * @param now
     * @param materials
     * @param platform
     * @param recovery_reminding_email_temp
     * @param recovery_reminding_email_title
     * @param sms_temp
     * @param zn
     * @return
     */
    public boolean checkReminding(List<RecoveryAlarm> ra_list, Date now, Materials materials, SystemConfig platform, SystemConfig recovery_reminding_email_temp, SystemConfig recovery_reminding_email_title, SystemConfig sms_temp, SystemConfig zn, SystemConfig accesskeyId) {
        // Reminds before a prepaid expiry. For each alarm, the window opens alarm.time hours
        // before the cost time and stays open 24 hours. Example: alarm 72 covers the span from 72
        // h to 48 h before expiry. The first matching window decides the result.
        for (RecoveryAlarm alarm : ra_list) {
            //提醒时间段：到期前 alarm 小时起 24 小时内
            Calendar date = Calendar.getInstance();
            date.setTime(materials.getCostTime());
            date.add(Calendar.HOUR_OF_DAY, -alarm.getTime());
            Date start_date = date.getTime();
            date.add(Calendar.HOUR_OF_DAY, 24);
            Date end_date = date.getTime();
            if (now.getTime() > start_date.getTime() && end_date.getTime() > now.getTime()) {
                //符合提醒要求
                String resource_name = ""; //资源名称
                String resource_type = ""; //资源类型
                if (StringUtils.isEmpty(materials.getType() + "") || 0 == materials.getType()) {//开发环境过期 提示
                    Resource resource = (Resource) resourceRepository.findOne(materials.getResourceId());
                    resource_name = resource.getName();
                    resource_type = AI_RESOURCE;
                    if (!StringUtils.isEmpty(resource.getReplicas() + "") && 1 < resource.getReplicas()) {
                        resource_type = STEP_AI_RESOURCE;
                    }
                    // An environment that is already reclaimed returns false, which makes
                    // xlhj_regular clear the reminder state.
                    if (3 == resource.getStatus()) {//已经被回收，就不需要再进行回收提醒操作
                        return false;
                    }

                } else if (1 == materials.getType()) {//任务
                    JobVersion resource = (JobVersion) jobVersionRepository.findOne(materials.getResourceId());
                    resource_name = resource.getName();
                    resource_type = AI_JOB;
                    if (!StringUtils.isEmpty(resource.getReplicas() + "") && 1 < resource.getReplicas()) {//分步
                        resource_type = STEP_AI_JOB;
                    }

                } else if (3 == materials.getType()) {//服务
                    com.lannetra.server.entity.Service resource = (com.lannetra.server.entity.Service) serviceRepository.findOne(materials.getResourceId());
                    resource_name = resource.getName();
                    resource_type = AI_SERVICE;
                } else if (2 == materials.getType()) {//存储服务
                    Storage resource = (Storage) storageRepository.findOne(materials.getResourceId());
                    resource_name = resource.getName();
                    resource_type = AI_STORAGE;
                } else if (6 == materials.getType()) {//超参调优
                    Experiment experiment = (Experiment) experimentRepository.findOne(materials.getResourceId());
                    resource_name = experiment.getName();
                    resource_type = AI_AOTOML;
                } else if (7 == materials.getType()) {//数据标注
                    Annotation annotation = (Annotation) annotationRepository.findOne(materials.getResourceId());
                    resource_name = annotation.getName();
                    resource_type = AI_ANNOTATION;
                }
                if (StringUtils.isEmpty(materials.getRemindAt() + "")) {
                    materials.setRemindAt(new Date());
                }
                // The key uses remindAt in milliseconds, with the alarm time placed after the
                // resource name.
                String tm_ramark = materials.getId() + "_" + materials.getResourceId() + "_" + resource_name + "_" + alarm.getTime() + "_" + materials.getRemindAt().getTime() + _Reminding;
                List<Notice> t_notice_list = noticeRepository.findByRemark(tm_ramark);
                String time = "";
                if (t_notice_list.isEmpty()) {
                    List<String> param = new ArrayList<>();
                    param.add(platform.getConfigValue());
                    param.add(resource_name);
                    if (alarm.getTime() > 24 && alarm.getTime() % 24 == 0) {
                        param.add((alarm.getTime() / 24) + "天");
                        time = (alarm.getTime() / 24) + "天";
                    } else {
                        param.add(alarm.getTime() + "小时");
                        time = alarm.getTime() + "小时";
                    }

                    Map<String, String> emailParams = new HashMap<>();
                    emailParams.put("platform", platform.getConfigValue());
                    emailParams.put("resourcename", resource_name);
                    emailParams.put("time", time);

                    Map<String, String> smsParams = new HashMap<>();
                    smsParams.put("resourceName", resource_name);
                    smsParams.put("time", time);

                    TemplateSms smsTemplate = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(accesskeyId.getConfigValue(), "resource_expiration_reminder", 0);
                    if (smsTemplate != null) {
                        saveNoticeNew(materials, "resource_expiration_reminder", emailParams, smsTemplate.getTemplateCode(), smsParams, alarm.getFrequency(), tm_ramark, true, "预付费回收提醒");
                    }

                    String znContent = zn.getConfigValue().replaceAll("#platform#", platform.getConfigValue())
                            .replaceAll("#resourcetype#", resource_type)
                            .replaceAll("#resourcename#", resource_name).replaceAll("#time#", time);
                    saveAccountNoticePush(znContent, recovery_reminding_email_title.getConfigValue(), materials);

                }
                // Returns true for any matching window, whether or not a new notice was saved.
                return true;
            }
        }
        return false;
    }

    /**
     * 汇总组织所有余额
     *
     * @param materials
     * @return
     */
    public Double findMoneyByOrg(Materials materials) {
        // Sums every balance of the materials' organization. With no balances the result is 0.0,
        // and a negative balance lowers the sum.
        Double money = 0.0;
        for (Balance b : materials.getOrganization().getBalances()) {
            money += b.getMoney();
        }
        return money;
    }

    /**
     * 判断 环境的用户金额是否欠费
     * 放入 下一时间段要使用的情况
     *
     * @param materials 判断类型
     * @param dateTime
     * @param map
     * @return
     */
    public boolean checkMoney(Materials materials, long dateTime, Map<String, Object> map) throws Exception {
        // packageDuration stays 1 in this method, so prepaid checks cover one period, not the
        // whole purchase.
        int packageDuration = 1;//购买包时间
        long unit = 1;//timeMinute 转时间 (比如时间：月，时间粒度就为 1 月；时间是季度，时间粒度就为 3 月；时间是半年，时间粒度就为 6 月；也就是转换为月级别)

        // unit comes from checkMaterials: minutes per period for weekly, daily and hourly
        // packages, 1 for yearly and monthly, and 0 for pay-as-you-go.
        unit = Long.valueOf(map.get("unit") + "");

        double total = 0;
        // Pay-as-you-go is the per-minute price times the whole minutes in dateTime. The
        // milliseconds are trimmed to whole seconds, then integer division drops the partial
        // minute. Example: 125,000 ms is 2 minutes, so a cost of 0.05 gives 0.10.
        if (!StringUtils.isEmpty(materials.getPackageType() + "") && 2 == materials.getPackageType()) {//包按量
            if (StringUtils.isEmpty(materials.getType() + "") || 0 == materials.getType()) {//开发环境
                total = materials.getPack().getCost() * ((dateTime - (dateTime % 1000)) / (1000 * 60));
            } else if (1 == materials.getType()) {//任务
                total = materials.getPack().getCost() * ((dateTime - (dateTime % 1000)) / (1000 * 60));
            } else if (3 == materials.getType()) {//服务
                // Services multiply by the instance count, which defaults to 1.
                int instance = StringUtils.isEmpty(materials.getResourceInstance() + "") ? 1 : materials.getResourceInstance();
                total = materials.getPack().getCost() * instance * ((dateTime - (dateTime % 1000)) / (1000 * 60));
            } else if (2 == materials.getType()) {//存储服务
                Storage resource = (Storage) storageRepository.findOne(materials.getResourceId());
                // 按存储容量 每分钟计费
                Price price = priceRepository.findTopByDomainAndTypeAndDeleted(resource.getDomain(), 4, 0);
                if (!StringUtils.isEmpty(materials.getStorageNum() + "") && null != price) {
                    total = price.getPrice() * materials.getStorageNum() * ((dateTime - (dateTime % 1000)) / (1000 * 60));
                }
            } else if (6 == materials.getType()) {//AuToML
                total = materials.getPack().getCost() * ((dateTime - (dateTime % 1000)) / (1000 * 60));
            }else if (7 == materials.getType()) {//annotation
                total = materials.getPack().getCost() * ((dateTime - (dateTime % 1000)) / (1000 * 60));
            }
        } else {
            // Prepaid needs one period's price. Example: a weekly package at 0.01 per minute needs
            // 0.01 × 10080 = 100.8, and a yearly environment needs yearCost × 1. Storage has no
            // prepaid branch, so its total stays 0.
            if (StringUtils.isEmpty(materials.getType() + "") || 0 == materials.getType()) {//开发环境
                if (StringUtils.isEmpty(materials.getPackageType() + "") || 0 == materials.getPackageType()) {
                    total = materials.getPack().getYearCost() * packageDuration * unit;
                } else if (1 == materials.getPackageType()) {
                    total = materials.getPack().getMonthCost() * packageDuration * unit;
                } else{
                    total = materials.getPack().getCost() * packageDuration * unit;
                }
            } else if (1 == materials.getType()) {//任务
                total = materials.getPack().getCost() * packageDuration * unit;
            } else if (3 == materials.getType()) {//服务
                int instance = StringUtils.isEmpty(materials.getResourceInstance() + "") ? 1 : materials.getResourceInstance();
                total = materials.getPack().getCost() * instance * packageDuration * unit;
            } else if (6 == materials.getType()) {//AuToML
                total = materials.getPack().getCost() * packageDuration * unit;
            }else if (7 == materials.getType()) {//Annotation
                total = materials.getPack().getCost() * packageDuration * unit;
            }
        }

        Double money = findMoneyByOrg(materials);//获取组织的资金
        // Returns false when the summed balance is below the total, for example 100 against 100.8.
        if ((money - total) < 0) {//小于0 余额少了需要提醒
            logger.info("checkMoney() materials.id=" + materials.getId() + " materials.resource_id=" + materials.getResourceId() + " money=" + money + " total=" + total);
            return false;
        }
        return true;
    }

    /**
     * 同一个组织中，多余额的 获取规则
     *
     * @param materials
     * @param total     需要扣除的金额
     * @param payment   新增的环境，这里是 新生产的
     * @return
     * @throws Exception
     */
    private Payment saveBlance(Materials materials, double total, Payment payment) throws Exception {
        // Debits total from the organization's balances in ascending type order. Each step is
        // recorded as a BlancesInfo entry in the payment's balance info. A negative total is a
        // refund credited to the type-0 balance. Payment.balance becomes the sum before the charge
        // minus the charge.
        double all_money = 0;//扣费前的总余额
        double temp_total = total;//最开始 冲抵的费用
        List<BlancesInfo> infos = new ArrayList<>();
        // Sorting by type sets the debit order. Lower types are drained first, and the balance
        // with the highest type absorbs any shortfall.
        List<Balance> blances = materials.getOrganization().getBalances().stream().sorted(Comparator.comparing(Balance::getType)).collect(Collectors.toList());//按类型排序
        for (int i = 0; i < blances.size(); i++) {
            Balance balance = blances.get(i);
            BlancesInfo info = new BlancesInfo();
            info.setCost_at(new Date());//扣费时间
            info.setId(balance.getId());
            info.setTotal_money(balance.getMoney());//总余额
            all_money = all_money + balance.getMoney();//总金额
            // Refund path: only type-0 balances receive it, since subtracting a negative total
            // adds to the money. total then drops to 0, and the later balances go through the
            // debit path with nothing left to take.
            if (total < 0) {//负金额（退差价）退回到类型为0的资金包
                if (0 == balance.getType()) {

                    info.setCost(total);
                    balance.setMoney(balance.getMoney() - total);
                    total = 0;
                    info.setBlances(balance.getMoney());
                    infos.add(info);
                }

            } else {
                //普通情况，按排序依次扣取费用
                info.setCost_at(new Date());//扣费时间
                info.setId(balance.getId());
                info.setTotal_money(balance.getMoney());//总余额
                // The last balance takes whatever remains and may go negative. Example: balances
                // of 50 (type 0) and 30 (type 1) with a charge of 100. The first is emptied,
                // leaving 50; the last falls to -20, and Payment.balance is 80 - 100 = -20.
                if (i == (blances.size() - 1)) {//最后一个资金包 -》剩余费用全部扣除
                    info.setCost(total);
                    // The arrears notice and organization recovery run only when this balance
                    // crosses from zero or above to below zero. A balance that is already negative
                    // does not repeat them.
                    if (balance.getMoney() >= 0 && (balance.getMoney() - total) < 0) {
                        //金额减为负数，发送欠费通知并回收组织资源
                        SystemConfig platform = config("", "PLATFORM");
                        SystemConfig accessKeyId = config("", "NOTICE_SMS_ACCESSKEY_ID");
                        Map<String, String> emailParams = new HashMap<>();
                        emailParams.put("platform", platform.getConfigValue());
                        emailParams.put("org", materials.getOrganization().getName());
                        Map<String, String> smsParams = new HashMap<>();
                        smsParams.put("orgName", materials.getOrganization().getName());
                        TemplateSms templateSms = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(accessKeyId.getConfigValue(), "org_balance_owe", 0);
                        if (templateSms != null) {
                            // The 24-hour time parameters are added only when the parent template
                            // text contains "time".
                            if (templateSms.getParentTemplate().getTemplateContent().contains("time")) {


                                emailParams.put("time", "24小时");
                                smsParams.put("time1", "24小时");
                                smsParams.put("time2", "24小时");
                            }
                            saveNoticeNew(materials, "org_balance_owe", emailParams, templateSms.getTemplateCode(), smsParams, 1, "组织欠费", true, "组织欠费");
                        }
                        orgService.orgRecovery(balance.getOrganization());//资源回收
                    }
                    balance.setMoney(balance.getMoney() - total);// 剩余费用直接扣除，可扣为负数
                    total = 0;
                    info.setBlances(balance.getMoney());
                } else if ((balance.getMoney() - total) <= 0) {//不足以抵扣 剩余费用
                    info.setCost(total);
                    total = total - balance.getMoney();
                    balance.setMoney(0.0);
                    info.setBlances(0.0);
                } else {
                    //大于剩余费用 =》 扣除抵扣费用
                    info.setCost(total);
                    balance.setMoney(balance.getMoney() - total);
                    total = 0;
                    info.setBlances(balance.getMoney());
                }
                infos.add(info);
            }

        }
        // all_money is summed before any change and temp_total is the original charge. The
        // recorded balance therefore equals the total across all balances after the debit.
        payment.setBalance(all_money - temp_total);
        payment.setBalanceInfo(JsonUtil.toJson(infos));
        return payment;
    }

    /**
     * 资源回收
     *
     * @param resource
     * @return
     */
    public Boolean reclaimResource(Resource resource) {
        // Scales the environment to zero replicas instead of deleting it, marks it reclaimed
        // (status 3), sets its project to status 0, and closes open usage durations. A Kubernetes
        // failure is logged and leaves the status unchanged. The durations are still closed and
        // the log still written. Every completed run returns true.
        Long start = System.currentTimeMillis();
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
            // A JSON Patch that replaces /spec/replicas with 0. The same patch object is reused
            // for every object scaled below, in the namespace named by the resource guid.
            V1Patch array = new V1Patch("[{\"op\": \"replace\", \"path\": \"/spec/replicas\",\"value\": 0}]");
            logger.info("resource reclaim id=" + resource.getId());
            k8sFactory.appsV1Api
                    .patchNamespacedDeployment("deploy-resource", resource.getGuid(), array, null, null, null, null, null);
            // Multi-replica environments also have workers. Images containing "horovod" run them
            // as the mnist-horovod StatefulSet; other images patch deploy-resource a second time.
            if (resource.getReplicas() > 1) {
                if (resource.getImage().contains("horovod")) {
                    k8sFactory.appsV1Api
                            .patchNamespacedStatefulSet("mnist-horovod", resource.getGuid(), array, null, null, null, null, null);
                } else {
                    k8sFactory.appsV1Api
                            .patchNamespacedDeployment("deploy-resource", resource.getGuid(), array, null, null, null, null, null);
                }
            }
            resource.setStatus(3);
            resource.setReclaimedAt(new Date());
            // An attached project is set to status 0 and saved together with the environment.
            if (null != resource.getMLabProject()){//回收环境时，项目一起回收
                MLabProject mlab = resource.getMLabProject();
                mlab.setStatus(0);
                mLabProjectRepository.save(mlab);
            }
            resourceRepository.save(resource);
        } catch (Exception e) {
            logger.error("reclaimResource() resource reclaim guid=" + resource.getGuid());
            LogUtil.exception(logger, e);
        }
        /// 修改引用记录，修改结束时间
        List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
        if (durations != null)
            for (ReferDuration duration : durations)
                duration.setEnd(new Date());
        referDurationRepository.save(durations);

        try {
            Long end = System.currentTimeMillis() - start;
            savsOperatorLog(resource.getUser().getName(), resource.getUser().getUsername(), "{\"zh\":\"\u81EA\u52A8\u56DE\u6536\u73AF\u5883\",\"en\":\"Automatic recycling resource\"}", resource.getGuid(), resource.getName(), 0, end, resource.getDepartment().getOrgConfig().getOrganization(), resource.getDepartment(), resource.getDomain());
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Stop Job
     * @param version --> job
     */
    public void stopJob(JobVersion version) {
        // Stops a training version without deleting it. The version gets status 3 and a stop time
        // only when every patch succeeds. Open type-1 durations are closed either way, and the
        // operation log uses the job's name under the version's guid.
        Long start = System.currentTimeMillis();
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(version.getJob().getDomain().getId());
            // Lists every Kubernetes Job in the version's namespace, so that each one can get
            // parallelism 0 and stop running pods.
            V1JobList jobList = k8sFactory.batchV1Api.listNamespacedJob(version.getGuid(),
                    null, null, null, null, null, null, null, null, null, null);
            //停止 任务
            V1Patch patch = new V1Patch("[{\"op\": \"replace\", \"path\": \"/spec/parallelism\",\"value\": 0}]");
            {
                //Job 停止
                for (V1Job j : jobList.getItems()) {
                    k8sFactory.batchV1Api
                            .patchNamespacedJob(j.getMetadata().getName(), version.getGuid(), patch, null, null, null, null, null);
                }
            }
            {
                // Multi-replica versions also scale the mnist-horovod StatefulSet to zero replicas
                // with a fresh patch.
                if (version.getReplicas() > 1) {
                    patch = new V1Patch("[{\"op\": \"replace\", \"path\": \"/spec/replicas\",\"value\": 0}]");
                    //分布式停止
                    k8sFactory.appsV1Api
                            .patchNamespacedStatefulSet("mnist-horovod", version.getGuid(), patch, null, null, null, null, null);
                }
            }
            //状态变更
            version.setStatus(3);//停止
            version.setStopAt(new Date());//停止时间
            jobVersionRepository.save(version);
        } catch (Exception e) {
            logger.error("stopJob() Stop job error [" + version.getId() + " name=" + version.getName() + "] " + e.getMessage());
            LogUtil.exception(logger, e);
        }

        logger.info("stopJob() Stop job by System " + "name=" + version.getName() + " guid=" + version.getGuid());
        /// 修改引用记录，修改结束时间
        List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(version.getId(), 1);
        if (durations != null)
            for (ReferDuration duration : durations)
                duration.setEnd(new Date());
        referDurationRepository.save(durations);

        try {
            Long end = System.currentTimeMillis() - start;
            savsOperatorLog(version.getJob().getUser().getName(), version.getJob().getUser().getUsername(), "{\"zh\":\"\u81EA\u52A8\u505C\u6B62\u8BAD\u7EC3\",\"en\":\"Automatically stop job\"}", version.getGuid(), version.getJob().getName(), 1, end, version.getJob().getDepartment().getOrgConfig().getOrganization(), version.getJob().getDepartment(), version.getJob().getDomain());
        } catch (Exception e) {

        }
    }

    /**
     * Stop Service
     */
    public void stopService(ServiceDeployRecord svcDeploy) {
        // deleteK8sInferenceService already sets the service's current record to -2 and removes
        // the inference service. The record passed in is then updated and saved here. Errors are
        // logged, and type-2 durations keyed by the service id are closed in any case.
        Long start = System.currentTimeMillis();
        try {
            deleteK8sInferenceService(svcDeploy.getService());
            svcDeploy.setStatus(-2);
            serviceDeployRecordRepository.save(svcDeploy);
        } catch (Exception e) {
            logger.error("stopService() service stop error [" + svcDeploy.getService().getId() + " name=" +
                    svcDeploy.getService().getName() + "]" + e.getMessage());
            LogUtil.exception(logger, e);
        }

        logger.info("stopService() Stop Service by System " + "name=" + svcDeploy.getService().getName() + " guid=" + svcDeploy.getGuid());

        /// 修改引用记录，修改结束时间
        List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(svcDeploy.getService().getId(), 2);
        if (durations != null)
            for (ReferDuration duration : durations)
                duration.setEnd(new Date());
        referDurationRepository.save(durations);

        try {
            Long end = System.currentTimeMillis() - start;
            savsOperatorLog(svcDeploy.getService().getUser().getName(), svcDeploy.getService().getUser().getUsername(), "{\"zh\":\"\u81EA\u52A8\u505C\u6B62\u670D\u52A1\",\"en\":\"Automatically stop service\"}", svcDeploy.getGuid(), svcDeploy.getService().getName(), 5, end, svcDeploy.getService().getDepartment().getOrgConfig().getOrganization(), svcDeploy.getService().getDepartment(), svcDeploy.getService().getDomain());
        } catch (Exception e) {

        }
    }

    /**
     * Stop AuToML
     */
    public void stopAuToML(Experiment experiment) {
        Long start = System.currentTimeMillis();
        try {
            // Deletes the experiment object named "exp" in the experiment's namespace.
            // throwsApiException turns a failed response into an ApiException, so on failure the
            // status update below is skipped.
            FactoryCollection.k8sFactory(experiment.getDomain().getId()).experimentApi
                    .delete(experiment.getGuid(), "exp").throwsApiException();
            experiment.setStatus(3);
            experiment.setStopAt(new Date());
            // Open type-6 Materials rows for the experiment get lastedAt set to now, so demandPay
            // bills them only up to this moment.
            List<Materials> materials=materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(experiment.getId(), 6);
            for(Materials material:materials){
                material.setLastedAt(new Date());//并且设置最后使用时间
            }
            experimentRepository.save(experiment);
        } catch (Exception e) {
            logger.error("stopAuToML() experiment stop error [" + experiment.getId() + " name=" +
                    experiment.getName() + "]" + e.getMessage());
            LogUtil.exception(logger, e);
        }

        logger.info("stopAuToML() Stop experiment by System " + "name=" + experiment.getName() + " guid=" + experiment.getGuid());

        try {
            Long end = System.currentTimeMillis() - start;
            savsOperatorLog(experiment.getUser().getName(), experiment.getUser().getUsername(), "{\"zh\":\"\u81EA\u52A8\u505C\u6B62\u8D85\u53C2\u8C03\u4F18\",\"en\":\"Automatically stop experiment\"}", experiment.getGuid(), experiment.getName(), 7, end, experiment.getDepartment().getOrgConfig().getOrganization(), experiment.getDepartment(), experiment.getDomain());
        } catch (Exception e) {

        }
    }

    /**
     * Stop Storage
     */
    public void stopStorage(Storage storage) {
        // Scales deploy-storage to zero and deletes the pods in the storage namespace. Status 2 is
        // set only on success. The entity is not saved here; quantityaiRecycling saves it
        // afterwards.
        Long start = System.currentTimeMillis();
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getDomain().getId());
            k8sFactory.editDeploymentReplicas("deploy-storage", storage.getGuid(), 0);
            k8sFactory.deletePods(storage.getGuid());
            storage.setStatus(2);
        } catch (Exception e) {
            logger.error("stopStorage() storage stop error [" + storage.getId() + " name=" + storage.getName() + "]" + e.getMessage());
            LogUtil.exception(logger, e);
        }
        logger.info("stopStorage() Stop storage by System " + "name=" + storage.getName() + " guid=" + storage.getGuid());

        try {
            Long end = System.currentTimeMillis() - start;
            savsOperatorLog(storage.getUser().getName(), storage.getUser().getUsername(), "{\"zh\":\"\u81EA\u52A8\u505C\u6B62\u5B58\u50A8\",\"en\":\"Automatically stop storage\"}", storage.getGuid(), storage.getName(), 2, end, storage.getDepartment().getOrgConfig().getOrganization(), storage.getDepartment(), storage.getDomain());
        } catch (Exception e) {

        }
    }
    /**
     * Stop Annotation
     */
    public void stopAnnotation(Annotation annotation) {
        // Uses the same steps as stopStorage, with the deploy-annotation deployment. Its log lines
        // reuse the stopStorage wording, and the operation log uses resource type 3.
        Long start = System.currentTimeMillis();
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(annotation.getDomain().getId());
            k8sFactory.editDeploymentReplicas("deploy-annotation", annotation.getGuid(), 0);
            k8sFactory.deletePods(annotation.getGuid());
            annotation.setStatus(2);
        } catch (Exception e) {
            logger.error("stopStorage() storage stop error [" + annotation.getId() + " name=" + annotation.getName() + "]" + e.getMessage());
            LogUtil.exception(logger, e);
        }
        logger.info("stopStorage() Stop storage by System " + "name=" + annotation.getName() + " guid=" + annotation.getGuid());

        try {
            Long end = System.currentTimeMillis() - start;
            savsOperatorLog(annotation.getUser().getName(), annotation.getUser().getUsername(), "{\"zh\":\"\u81EA\u52A8\u6570\u636E\u6807\u6CE8\",\"en\":\"Automatically stop annotation\"}", annotation.getGuid(), annotation.getName(), 3, end, annotation.getDepartment().getOrgConfig().getOrganization(), annotation.getDepartment(), annotation.getDomain());
        } catch (Exception e) {

        }
    }

    /**
     * Delete inferenceService
     *
     * @param service
     * @throws ApiException
     */
    @Transactional
    public void deleteK8sInferenceService(com.lannetra.server.entity.Service service) throws ApiException {
        // The current record is set to -2 before anything else, so it stays marked even if the
        // deletion fails.
        ServiceDeployRecord current = service.getCurrent();
        current.setStatus(-2);
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(service.getDomain().getId());
        GenericKubernetesApi<V1beta1InferenceService, V1beta1InferenceServiceList> inferenceServiceApi = k8sFactory.inferenceServiceApi;
        // Deployments with a positive duration have a Quartz trigger named after the inference
        // value. It is unscheduled so that it does not fire after the stop.
        if (current.getDuration() != null && current.getDuration() > 0) {
            //quartz 的 trigger停止掉
            stopTrigger(current.getInference());
        }
        try {
            // GenericKubernetesApi.delete takes the namespace first, here the record guid, and the
            // object name second, here the inference value. Exceptions are only logged.
            inferenceServiceApi.delete(current.getGuid(), current.getInference());
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Stop Trigger
     *
     * @param triggerName
     */
    public void stopTrigger(String triggerName) {
        // TriggerKey.triggerKey(name) uses Quartz's default group. A missing trigger is ignored,
        // and scheduler errors are only logged.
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
     * 计算两个时间之间的使用时长（不足一分钟按一分钟计）
     *
     * @param start
     * @param now
     * @return
     */
    public Map<String, Object> new_date(Date start, Date now) throws Exception {
        // Measures start to now at whole-second precision: both dates are formatted and parsed
        // back, which drops milliseconds. A span that is not a whole number of minutes gets one
        // minute added to its end. Callers then truncate to whole minutes, so a partial minute is
        // billed as a full one. Example: 10:00:00 to 10:02:30 is 150,000 ms; the end becomes
        // 10:03:30, giving 210,000 ms, which callers read as 3 minutes.
        Map<String, Object> map = new HashMap<>();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s = format.format(start);
        String end = format.format(now);
        long dateTime = (format.parse(end).getTime() - format.parse(s).getTime());
        try {
            if (dateTime % (1000 * 60) == 0) {
                map.put("used_time", dateTime);
                // used_remark is the unrounded "start~end" text that payments store as their
                // billed time span.
                map.put("used_remark", s + "~" + end);
            } else {
                Calendar c_date = Calendar.getInstance();
                c_date.setTime(format.parse(end));
                c_date.add(Calendar.MINUTE, 1);
                dateTime = (c_date.getTime().getTime() - format.parse(s).getTime());
                map.put("used_time", dateTime);
                map.put("used_remark", s + "~" + end);
            }
        } catch (Exception e) {
            // The catch repeats the rounding path, so a map is still returned if the first attempt
            // throws.
            Calendar c_date = Calendar.getInstance();
            c_date.setTime(format.parse(end));
            c_date.add(Calendar.MINUTE, 1);
            dateTime = (c_date.getTime().getTime() - format.parse(s).getTime());
            map.put("used_time", dateTime);
            map.put("used_remark", s + "~" + end);
        }
        return map;
    }

    /**
     * Bills pay-as-you-go usage since the last billed point. The span starts at the cost time, or
     * the created time if none is set. It ends at now while the resource runs, or at lastedAt once
     * it has stopped. costTime then moves to that end, so each run bills a separate span, and
     * after a stop the next run finds a zero span.
     */
    public void demandPay(Materials materials) throws Exception {
        logger.info("demandPay() materials.id = " + materials.getId() + " materials.getCostTime = " + materials.getCostTime() + " materials.getLastedAt = " + materials.getLastedAt() + " materials.getRemindAt = " + materials.getRemindAt());
        Date now = new Date();
        // The record is reloaded by id before any of its times are read.
        materials = materialsRepository.findOne(materials.getId());
        long dateTime = 0;
        String dateString = "";
        String costValue = "";
        if (StringUtils.isEmpty(materials.getLastedAt() + "")) {//不存在最后一次使用时间
            if (StringUtils.isEmpty(materials.getCostTime() + "")) {
                Map<String, Object> date_map = new_date(materials.getCreatedAt(), now);
                dateString = date_map.get("used_remark").toString();
                dateTime = Long.valueOf(date_map.get("used_time").toString());
            } else {
                Map<String, Object> date_map = new_date(materials.getCostTime(), now);
                dateString = date_map.get("used_remark").toString();
                dateTime = Long.valueOf(date_map.get("used_time").toString());
            }
            materials.setCostTime(now);
        } else {
            if (StringUtils.isEmpty(materials.getCostTime() + "")) {
                Map<String, Object> date_map = new_date(materials.getCreatedAt(), materials.getLastedAt());
                dateString = date_map.get("used_remark").toString();
                dateTime = Long.valueOf(date_map.get("used_time").toString());
            } else {
                Map<String, Object> date_map = new_date(materials.getCostTime(), materials.getLastedAt());
                dateString = date_map.get("used_remark").toString();
                dateTime = Long.valueOf(date_map.get("used_time").toString());
            }
            materials.setCostTime(materials.getLastedAt());
        }
        // A zero span returns before any Payment is built or any balance is debited.
        if (dateTime <= 0) {
            return;//没有计费时长，不生成账单
        }
        double total = 0;
        Integer resource_status = 0;
        double cost = 0;
        int type = 0;
        // The per-minute charge is unit price × replicas × whole minutes. Example: 0.02 per
        // minute, 2 replicas and 3 minutes give 0.12. Multi-replica environments are billed with
        // type 5, and multi-replica jobs with type 4.
        if (StringUtils.isEmpty(materials.getType() + "") || 0 == materials.getType()) {//开发环境
            type = 0;
            Resource resource = (Resource) resourceRepository.findOne(materials.getResourceId());
            resource_status = resource.getStatus();
            int replicas = StringUtils.isEmpty(materials.getResourceInstance() + "") ? 1 : materials.getResourceInstance();
            if (replicas > 1) {
                type = 5;
            }
            total = materials.getPack().getCost() * replicas * ((dateTime - (dateTime % 1000)) / (1000 * 60));
            cost = materials.getPack().getCost();
        } else if (1 == materials.getType()) {//任务 type
            type = 1; //models version
            JobVersion resource = (JobVersion) jobVersionRepository.findOne(materials.getResourceId());
            resource_status = resource.getStatus();
            int replicas = StringUtils.isEmpty(materials.getResourceInstance() + "") ? 1 : materials.getResourceInstance();
            if (replicas > 1) {
                type = 4;//jobs
            }
            total = materials.getPack().getCost() * replicas * ((dateTime - (dateTime % 1000)) / (1000 * 60));

            cost = materials.getPack().getCost();//单价
        } else if (3 == materials.getType()) {//服务 type
            type = 3;
            // For services, the resource id refers to a ServiceDeployRecord here. The reminder and
            // recycling methods load a Service by the same id.
            ServiceDeployRecord resource = (ServiceDeployRecord) serviceDeployRecordRepository.findOne(materials.getResourceId());
            resource_status = resource.getStatus();
            int instance = StringUtils.isEmpty(materials.getResourceInstance() + "") ? 1 : materials.getResourceInstance();
            total = materials.getPack().getCost() * instance * ((dateTime - (dateTime % 1000)) / (1000 * 60));
            cost = materials.getPack().getCost();//单价
        } else if (2 == materials.getType()) {//存储服务type
            type = 2;
            Storage resource = (Storage) storageRepository.findOne(materials.getResourceId());
            // Storage uses the domain's type-4 price times the storage amount. Without a price or
            // an amount, both the total and the unit price stay 0.
            Price price = priceRepository.findTopByDomainAndTypeAndDeleted(resource.getDomain(), 4, 0);
            resource_status = resource.getStatus();
            // 按存储容量 每分钟计费
            if (!StringUtils.isEmpty(materials.getStorageNum() + "") && null != price) {
                total = price.getPrice() * materials.getStorageNum() * ((dateTime - (dateTime % 1000)) / (1000 * 60));
                cost = price.getPrice() * materials.getStorageNum();//单价
            }
        }else if (6 == materials.getType()) {//AuToML
            type = 6;
            Experiment resource = (Experiment) experimentRepository.findOne(materials.getResourceId());
            resource_status = resource.getStatus();
            int replicas = StringUtils.isEmpty(materials.getResourceInstance() + "") ? 1 : materials.getResourceInstance();
            total = materials.getPack().getCost() * replicas * ((dateTime - (dateTime % 1000)) / (1000 * 60));
            cost = materials.getPack().getCost();//单价
        }else if (7 == materials.getType()) {//Annotation
            type = 7;
            Annotation resource = (Annotation) annotationRepository.findOne(materials.getResourceId());
            resource_status = resource.getStatus();
            int replicas = StringUtils.isEmpty(materials.getResourceInstance() + "") ? 1 : materials.getResourceInstance();
            total = materials.getPack().getCost() * replicas * ((dateTime - (dateTime % 1000)) / (1000 * 60));
            cost = materials.getPack().getCost();//单价
        }
        // The unit price is written with six decimals per minute: 0.0125 becomes 0.012500.
        costValue = "--元/分钟";
        if (!StringUtils.isEmpty(cost + "")) {
            costValue = new DecimalFormat("0.000000").format(cost) + "元/分钟";
        }
        double temp_total = total;
        Payment payment = new Payment();
        // saveBlance debits the organization before the payment is saved. Payment.money records
        // the full charge, and Payment.balance what is left across all balances.
        payment = saveBlance(materials, total, payment);
        payment.setCost(costValue); //单价
        payment.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
        // The trade number joins DateUtil.getOrderNum() with a random int below 99999999.
        payment.setTradeNo(DateUtil.getOrderNum() + new Random().nextInt(99999999));//订单号
        payment.setResourceStatus(resource_status);
        payment.setMoney(temp_total);//实际费用
        // Package type 2 marks the payment as pay-as-you-go.
        payment.setPackageType(2);
        payment.setCreatedAt(new Date());
        payment.setCostTime(dateString);
        payment.setType(type);//按量付费类型
        payment.setMaterial(materials);
        paymentRepository.save(payment);
        materialsRepository.save(materials);
    }

    /**
     * 计算 支付金额
     *
     * @param materials
     * @throws Exception
     */
    public void pay(Materials materials) throws Exception {
        // Bills prepaid periods in three cases: a first purchase, an automatic renewal after
        // expiry, or a price-difference charge for a child record that replaces a parent package.
        // A record whose period has not ended returns without a charge. An expired record without
        // renewal is closed by setting lastedAt to now.
        materials = materialsRepository.findOne(materials.getId());
        Date now = new Date();
        long dateTime = 0;
        String dateString = "";
        String remark = "";
        String renew_remark = ""; //自动续费
        String refund_remark = ""; //退回差价
        String relet_remark = "";//多环境购买
        int packageDuration = 1;//购买包时间
        int calendar_type = 0; //Calendar 变量类型
        int time_interval = 1;//时间
        int renew_type = 0;//到期时间
        long unit = 1;//1 月
        long difference_unit = 1;//差价情况下，由不同转换为相同单位。如时间：月，那么转换后的：分钟->月
        // The period data comes from checkMaterials. Renewals below override packageDuration to 1.
        Map<String, Object> map = checkMaterials(materials);
        packageDuration = Integer.valueOf(map.get("packageDuration") + "");
        remark = map.get("remark") + "";
        renew_remark = map.get("renew_remark") + "";
        refund_remark = map.get("refund_remark") + "";
        calendar_type = Integer.valueOf(map.get("calendar_type") + "");
        time_interval = Integer.valueOf(map.get("time_interval") + "");
        unit = Long.valueOf(map.get("unit") + "");
        difference_unit = Long.valueOf(map.get("difference_unit") + "");
        relet_remark = map.get("relet_remark") + "";
        renew_type = Integer.valueOf(map.get("renew_type") + "");

        double total = 0;
        double temp_total = 0;//实际费用
        int tmp_package_type = 0; //账单的包类型
        int type = 0;//{0开发环境 1模型训练 2存储服务 3模型服务
        Integer resource_status = 0;
        if (StringUtils.isEmpty(materials.getLastedAt() + "")) {//没有最后使用时间：租赁期内
            if (null==materials.getParentMaterials()){
                // Equal created and cost times mark a first purchase that has not been charged
                // yet. The span is the created time plus time_interval Calendar units; for
                // example, 2 months is 60 days.
                if (materials.getCreatedAt().getTime() == materials.getCostTime().getTime()) {//购买环境
                    //第一次支付
                    Date start = materials.getCreatedAt();
                    Calendar date = Calendar.getInstance();
                    date.setTime(materials.getCreatedAt());
                    date.add(calendar_type, time_interval);
                    Date end = date.getTime();//作为结束时间
                    dateTime = (end.getTime() - start.getTime());
                    dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start) + "~" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end);
                    materials.setCostTime(end);
                } else {
                    // Later runs charge nothing until the cost time has passed.
                    if (materials.getCostTime().getTime() >= now.getTime()) {
                        return;//计费时间未到，不续费
                    }
                    // Without auto-renewal, the record is ended at now and saved.
                    if (1 != materials.getRenewal()) {
                        //未开启自动续费 --》 终止
                        materials.setLastedAt(now);//终止任务
                        materialsRepository.save(materials);
                        return;
                    } else {
                        //已过期，自动续费开启
                        Date start = materials.getCostTime();
                        // A renewal charges exactly one renew_type step from the old expiry and
                        // resets the stored duration to 1. For example, a monthly package moves
                        // its cost time 30 days forward.
                        Calendar date = Calendar.getInstance();
                        date.setTime(materials.getCostTime());
                        date.add(calendar_type, renew_type);
                        Date end = date.getTime();//作为结束时间
                        packageDuration = 1;//每次续费一个周期
                        dateTime = (end.getTime() - start.getTime());
                        dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start) + "~" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end);

                        materials.setPackageDuration(packageDuration);
                        materials.setCostTime(end);
                        remark = renew_remark;
                    }

                }
            }else{
                //多环境情况
                if (materials.getCreatedAt().getTime() == materials.getCostTime().getTime()) {//创建时间 == 计费时间 （多环境续租逻辑）
                    // Child (multi-environment) records are charged once at first. The span starts
                    // at the parent's cost time when the parent is still running, otherwise at the
                    // child's creation, and runs for time_interval units.
                    Calendar date = Calendar.getInstance();
                    if (StringUtils.isEmpty(materials.getParentMaterials().getLastedAt() + "")) {
                        date.setTime(materials.getParentMaterials().getCostTime());
                    } else {
                        date.setTime(materials.getCreatedAt());
                    }
                    Date start = date.getTime();//设置起始时间
                    date.add(calendar_type, time_interval);
                    Date end = date.getTime();//作为结束时间
                    dateTime = (end.getTime() - start.getTime());
                    dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start) + "~" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end);
                    materials.setCostTime(end);
                    remark = relet_remark;
                } else {

                    // Only the newest record for the resource and type may renew. An older one is
                    // ended at its own cost time.
                    Materials tmp_m = materialsRepository.findTopByResourceIdAndTypeOrderByIdDesc(materials.getResourceId(), materials.getType());//保证本id为最新
                    if (tmp_m.getId().longValue() != materials.getId().longValue()) {//不是最新的记录，跳过
                        materials.setLastedAt(materials.getCostTime());
                        materialsRepository.save(materials);
                        return;
                    }
                    if (materials.getCostTime().getTime() >= now.getTime()) {
                        return;//计费时间未到，不续费
                    }
                    if (1 != materials.getRenewal()) {
                        //未开启自动续费 --》 终止
                        materials.setLastedAt(now);//终止任务
                        materialsRepository.save(materials);
                        return;
                    } else {
                        //已过期，自动续费开启
                        Date start = materials.getCostTime();
                        Calendar date = Calendar.getInstance();
                        date.setTime(materials.getCostTime());
                        date.add(calendar_type, renew_type);
                        Date end = date.getTime();//作为结束时间
                        packageDuration = 1;//每次续费一个周期
                        dateTime = (end.getTime() - start.getTime());
                        dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start) + "~" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end);

                        materials.setPackageDuration(packageDuration);
                        materials.setCostTime(end);
                        remark = renew_remark;
                    }
                }
            }
            // A zero or negative span, for example from a zero package duration, produces no
            // payment.
            if (dateTime <= 0) {
                return;//没有计费时长，不生成账单
            }

            //计算 总费用
            if (StringUtils.isEmpty(materials.getType() + "") || 0 == materials.getType()) {//开发环境
                // Period price: yearly and monthly environments use the year or month price. Other
                // periods use the per-minute price times the minutes per period. Example: a
                // monthly price of 300 for 2 months gives 600, and 0.01 per minute for 1 week
                // gives 100.8. Services multiply by instances, and AuToML stays 0.
                type = 0;
                Resource resource = (Resource) resourceRepository.findOne(materials.getResourceId());
                resource_status = resource.getStatus();
                if (StringUtils.isEmpty(materials.getPackageType() + "") || 0 == materials.getPackageType()) {
                    total = materials.getPack().getYearCost() * packageDuration * unit;
                } else if (1 == materials.getPackageType()) {
                    total = materials.getPack().getMonthCost() * packageDuration * unit;
                } else {
                    total = materials.getPack().getCost() * packageDuration * unit;
                }
                int replicas = StringUtils.isEmpty(materials.getResourceInstance() + "") ? 1 : materials.getResourceInstance();
                if (replicas > 1) {
                    type = 5;
                }
            } else if (1 == materials.getType()) {//任务 type
                type = 1; //models version
                JobVersion resource = (JobVersion) jobVersionRepository.findOne(materials.getResourceId());
                resource_status = resource.getStatus();
                int replicas = StringUtils.isEmpty(materials.getResourceInstance() + "") ? 1 : materials.getResourceInstance();
                total = materials.getPack().getCost() * packageDuration * unit;
                if (replicas > 1) {
                    type = 4;//jobs
                }
            } else if (3 == materials.getType()) {//服务 type
                type = 3;
                ServiceDeployRecord resource = (ServiceDeployRecord) serviceDeployRecordRepository.findOne(materials.getResourceId());
                resource_status = resource.getStatus();
                int instance=StringUtils.isEmpty(materials.getResourceInstance() + "") ? 1 : materials.getResourceInstance();
                total = materials.getPack().getCost() * instance * packageDuration * unit;
            }else if (6 == materials.getType()) {//AuToML
            }
            temp_total = total;
            //包类型周期 packType
            {
                // Each period has two bill codes: the first for a single purchase, the second when
                // the record has a parent.
                if (0 == materials.getPackageType()) {//包年
                    tmp_package_type = 0;
                    if (!StringUtils.isEmpty(materials.getParentMaterials() + "")) {//多环境
                        tmp_package_type = 8;
                    }

                } else if (1 == materials.getPackageType()) {//包月
                    tmp_package_type = 1;
                    if (!StringUtils.isEmpty(materials.getParentMaterials() + "")) {
                        tmp_package_type = 9;
                    }
                } else if (3 == materials.getPackageType()) {//包周
                    tmp_package_type = 6;
                    if (!StringUtils.isEmpty(materials.getParentMaterials() + "")) {
                        tmp_package_type = 10;
                    }
                } else if (4 == materials.getPackageType()) {//包天
                    tmp_package_type = 14;
                    if (!StringUtils.isEmpty(materials.getParentMaterials() + "")) {
                        tmp_package_type = 20;
                    }
                } else if (5 == materials.getPackageType()) {//包小时
                    tmp_package_type = 15;
                    if (!StringUtils.isEmpty(materials.getParentMaterials() + "")) {
                        tmp_package_type = 21;
                    }
                }
            }

        } else {
            //已有最后使用时间：多环境补差价
            remark = refund_remark;
            // Only a child record without a cost time goes on, as judged by StringUtils.isEmpty on
            // the string forms of those two fields. Any other record returns without a charge.
            if (StringUtils.isEmpty(materials.getParentMaterials() + "") || !StringUtils.isEmpty(materials.getCostTime() + "")) {
                //不是多环境情况，或已计费，直接返回
                return;
            }
            long dateTimeTemp = 0;
            // The overlap runs from the child's creation to the parent's paid-up cost time. If the
            // parent ends first, the span is negative and is measured the other way round.
            Map<String, Object> date_map = new_date(materials.getCreatedAt(), materials.getParentMaterials().getCostTime());
            dateTimeTemp = Long.valueOf(date_map.get("used_time").toString());
            dateString = date_map.get("used_remark").toString();
            if (dateTimeTemp < 0) {
                date_map = new_date(materials.getParentMaterials().getCostTime(), materials.getCreatedAt());
                dateTimeTemp = Long.valueOf(date_map.get("used_time").toString());
                dateString = date_map.get("used_remark").toString();
            }
            // The child is marked as both costed and ended at once, so later runs stop at the
            // guard above.
            materials.setCostTime(now);
            materials.setLastedAt(new Date());//并且设置最后使用时间
            double totalTemp = 0;
            double first_cost = 0;
            // The old per-minute price comes from the parent's package. Yearly and monthly prices
            // are divided by the minutes per period (525600 or 43200); other periods already store
            // a per-minute price.
            if (StringUtils.isEmpty(materials.getType() + "") || 0 == materials.getType()) {//开发环境
                type = 0;
                if (StringUtils.isEmpty(materials.getPackageType() + "") || 0 == materials.getPackageType()) {
                    first_cost = materials.getParentMaterials().getPack().getYearCost() / difference_unit;
                } else if (1 == materials.getPackageType()) {
                    first_cost = materials.getParentMaterials().getPack().getMonthCost() / difference_unit;
                } else {
                    first_cost = materials.getParentMaterials().getPack().getCost();
                }
                totalTemp = first_cost * ((dateTimeTemp - (dateTimeTemp % 1000)) / (1000 * 60));
                int replicas = StringUtils.isEmpty(materials.getResourceInstance() + "") ? 1 : materials.getResourceInstance();
                if (replicas > 1) {
                    type = 5;
                }
            } else if (1 == materials.getType()) {//任务 type
                first_cost = materials.getParentMaterials().getPack().getCost();
                totalTemp = first_cost * ((dateTimeTemp - (dateTimeTemp % 1000)) / (1000 * 60));
                int replicas = StringUtils.isEmpty(materials.getResourceInstance() + "") ? 1 : materials.getResourceInstance();
                if (replicas > 1) {
                    type = 4;
                }
            } else if (3 == materials.getType()) {//服务 type
                type = 3;
                first_cost = materials.getParentMaterials().getPack().getCost();
                totalTemp = first_cost * ((dateTimeTemp - (dateTimeTemp % 1000)) / (1000 * 60));
            }else if (6 == materials.getType()) {//AuToML
            }
            double total_old = 0;
            double second_cost = 0;
            // The new per-minute price comes from this record's own package and is worked out the
            // same way.
            if (StringUtils.isEmpty(materials.getType() + "") || 0 == materials.getType()) {//开发环境
                Resource resource = (Resource) resourceRepository.findOne(materials.getResourceId());
                resource_status = resource.getStatus();
                if (StringUtils.isEmpty(materials.getPackageType() + "") || 0 == materials.getPackageType()) {
                    second_cost = materials.getPack().getYearCost() / difference_unit;
                } else if (1 == materials.getPackageType()) {
                    second_cost = materials.getPack().getMonthCost() / difference_unit;
                } else {
                    second_cost = materials.getPack().getCost();
                }
                total_old = second_cost * ((dateTimeTemp - (dateTimeTemp % 1000)) / (1000 * 60));
            } else if (1 == materials.getType()) {//任务 type
                JobVersion resource = (JobVersion) jobVersionRepository.findOne(materials.getResourceId());
                resource_status = resource.getStatus();
                second_cost = materials.getPack().getCost();
                total_old = second_cost * ((dateTimeTemp - (dateTimeTemp % 1000)) / (1000 * 60));
            } else if (3 == materials.getType()) {//服务 type
                ServiceDeployRecord resource = (ServiceDeployRecord) serviceDeployRecordRepository.findOne(materials.getResourceId());
                resource_status = resource.getStatus();
                second_cost = materials.getPack().getCost();
                total_old = second_cost * ((dateTimeTemp - (dateTimeTemp % 1000)) / (1000 * 60));
            }else if (6 == materials.getType()) {//AuToML
            }
            // The charge is (new − old per-minute price) × overlap minutes. A cheaper new package
            // gives a negative total, which saveBlance refunds. Example: month prices of 300 then
            // 600 over 14400 minutes: 0.013889 × 14400 − 0.006944 × 14400 ≈ 200 − 100 = 100.
            total = total_old - totalTemp;
            temp_total = total;

            {
                // Difference bills get their own codes. For yearly, monthly and weekly packages,
                // the second code applies when the parent itself has a parent.
                if (0 == materials.getPackageType()) {//包年
                    tmp_package_type = 3;
                    if (!StringUtils.isEmpty(materials.getParentMaterials().getParentMaterials() + "")) {
                        tmp_package_type = 11;
                    }
                } else if (1 == materials.getPackageType()) {//包月
                    tmp_package_type = 4;
                    if (!StringUtils.isEmpty(materials.getParentMaterials().getParentMaterials() + "")) {
                        tmp_package_type = 12;
                    }
                } else if (3 == materials.getPackageType()) {//包周
                    tmp_package_type = 7;
                    if (!StringUtils.isEmpty(materials.getParentMaterials().getParentMaterials() + "")) {
                        tmp_package_type = 13;
                    }
                } else if (4 == materials.getPackageType()) {//包天
                    tmp_package_type = 22;
                    if (!StringUtils.isEmpty(materials.getParentMaterials() + "")) {
                        tmp_package_type = 17;
                    }
                } else if (5 == materials.getPackageType()) {//包小时
                    tmp_package_type = 23;
                    if (!StringUtils.isEmpty(materials.getParentMaterials() + "")) {
                        tmp_package_type = 18;
                    }
                }
            }

        }

        //按资金包依次扣取
        Payment payment = new Payment();
        // The organization is debited before the payment is saved; a refund is added to the type-0
        // balance.
        payment = saveBlance(materials, total, payment);
        payment.setTradeNo(DateUtil.getOrderNum() + new Random().nextInt(99999999));
        payment.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
        payment.setResourceStatus(resource_status);
        payment.setMoney(temp_total);//实际费用
        payment.setPackageType(tmp_package_type);
        payment.setMaterial(materials);
        payment.setCreatedAt(new Date());
        payment.setCostTime(dateString);
        payment.setRemark(remark);
        payment.setType(type);
        paymentRepository.save(payment);

        // Clearing remindAt starts a new reminder series, because every reminder key includes it.
        materials.setRemindAt(null);//重置
        materialsRepository.save(materials);
    }

    /**
     * 检测 环境费用
     *
     * @param materials
     * @param map
     * @param ra_list
     * @param delete_time_list
     * @throws Exception
     */
    public void chekMaterial(Materials materials, Map<String, SystemConfig> map, List<RecoveryAlarm> ra_list, List<RecoveryAlarm> delete_time_list) throws Exception {
        Date now = new Date();
        materials = materialsRepository.findOne(materials.getId());//重新查询，避免使用旧的 materials
        try {
            // A record that has ended and already has child records is skipped. Errors from the
            // count are swallowed, and checking continues.
            Integer count = materialsRepository.countByParentMaterials(materials);
            if (!StringUtils.isEmpty(materials.getLastedAt() + "") && count > 0) {//已经到期并且被其他 多环境订单占用。
                return;//直接跳过检测
            }
        } catch (Exception e) {
        }
        Map<String, Object> m_map = checkMaterials(materials);//获取付费类型
        // flag is true for prepaid packages, meaning any package type except 2. Non-environment
        // types are handled only when pay-as-you-go, so prepaid jobs, storage, services and the
        // rest are not checked here. Environments, including a null type, go to xlhj_demand or
        // xlhj_regular.
        boolean flag = false;
        if (!StringUtils.isEmpty(materials.getPackageType() + "") && 2 != materials.getPackageType()) {//不是按量 -- 》 都是 包周期类型
            flag = true;
        }
        if (null != materials.getType() && 0 != materials.getType()) {
            if (1 == materials.getType()) {//任务
                if (!flag) {//按量 --》余额检测
                    xlhj_demand(materials, now, ra_list, delete_time_list, m_map, map);
                }
            } else if (2 == materials.getType()) {//存储服务
                if (!flag) {
                    xlhj_demand(materials, now, ra_list, delete_time_list, m_map, map);
                }
            } else if (3 == materials.getType()) {//模型服务
                if (!flag) {
                    xlhj_demand(materials, now, ra_list, delete_time_list, m_map, map);
                }
            }else if (6 == materials.getType()) {//automl
                if (!flag) {
                    xlhj_demand(materials, now, ra_list, delete_time_list, m_map, map);
                }
            }else if (7 == materials.getType()) {//annotation
                if (!flag) {
                    xlhj_demand(materials, now, ra_list, delete_time_list, m_map, map);
                }
            }
        } else {
            if (!flag) {//按量计费--》扣费
                xlhj_demand(materials, now, ra_list, delete_time_list, m_map, map);
            } else {
                //开发环境 包周期
                xlhj_regular(materials, now, ra_list, delete_time_list, m_map, map);
            }
        }
    }

    /**
     * 按量计费 余额不足提醒及回收
     *
     * @param materials
     * @param now
     * @param ra_list           提醒时间
     * @param delete_time_list  回收时间
     * @param m_map
     * @param all_system
     * @throws Exception
     */
    private void xlhj_demand(Materials materials, Date now, List<RecoveryAlarm> ra_list, List<RecoveryAlarm> delete_time_list, Map<String, Object> m_map, Map<String, SystemConfig> all_system) throws Exception {
        //余额不足提醒
        if (materials.getLastedAt() == null) {
            // Reminders are sent only while the record is still running. Template set 0 is the
            // pay-as-you-go reminder set.
            Map<String, SystemConfig> map = sendMsg(materials, 0, all_system);
            boolean flag = quantityReminding(ra_list, now, materials, map.get("platform"), map.get("email_value"), map.get("email_title"), map.get("sms"), map.get("zn"), map.get("logo"),map.get("notice_sms_accesskey_id"));
            if (flag) {
                materials.setOperation(System_Recycling);//设置状态 回收中
            }
        }
        // After a reminder has marked the record, the resource is reclaimed as soon as the
        // organization's summed balance goes below zero, for example -0.5. A balance of exactly 0
        // does not trigger it. Template sets 2 and 1 supply the reclaim and delete texts.
        if (!StringUtils.isEmpty(materials.getOperation())) {//有过提醒
            // 余额不足 --> 执行回收
            Double money = findMoneyByOrg(materials);
            if (null == money || money < 0) {
                logger.info("xlhj_demand() materials.id=" + materials.getId() + " materials.resource_id=" + materials.getResourceId() + " materials.type=" + materials.getType() + " money=" + money);

                Map<String, SystemConfig> map = sendMsg(materials, 2, all_system);
                Map<String, SystemConfig> del_map = sendMsg(materials, 1, all_system);
                //回收
                quantityaiRecycling(materials, map.get("platform"), now, delete_time_list, map.get("email_value"), map.get("email_title"), map.get("sms"), del_map.get("email_value"), del_map.get("email_title"), del_map.get("sms"), map.get("zn"), map.get("logo"),map.get("notice_sms_accesskey_id"));
            }
        }
        // The record is saved on every call, keeping the operation marker and any remindAt or
        // lastedAt set above.
        materialsRepository.save(materials);
    }

    /**
     * 定时删除开发环境
     *
     * @param id
     */
    public void quartz_Delete(Long id, String platform, String sms, String email_content, String email_title, String zn, String alarm_time, String logo) {
        // Scheduled deletion of a prepaid environment, run only when this record is the newest
        // Materials row for its resource and type. An environment the user already deleted only
        // gets lastedAt set. Otherwise it is deleted when the record is still open or marked
        // System_Recycling, and a platform operation-log entry is written.
        Materials materials = materialsRepository.findOne(id);
        Materials tmp = materialsRepository.findTopByResourceIdAndTypeOrderByIdDesc(materials.getResourceId(), materials.getType());//保证本id为最新
        if (materials.getId().longValue() == tmp.getId().longValue()) {
            Resource ai = (Resource) resourceRepository.findOne(materials.getResourceId());
            if (1 == ai.getDeleted()) {
                if (StringUtils.isEmpty(materials.getLastedAt() + "")) {//设置到期时间
                    materials.setLastedAt(new Date());
                    materialsRepository.save(materials);
                }
                return;
            }
            try {
                if (StringUtils.isEmpty(materials.getLastedAt() + "") || System_Recycling.equals(materials.getOperation())) {
                    deleteResource(materials, ai, platform, email_content, email_title, sms);
                    resourceRepository.save(ai);
                    materials.setLastedAt(new Date());
                    materialsRepository.save(materials);

                    try {
                    //记录日志
                    MgrOperationLog log = new MgrOperationLog();
                    // The admin log uses message keys with ##-separated parameters: name##id, and
                    // name##id##cost time in yyyy-MM-dd HH:mm:ss. If formatting fails, the raw
                    // cost time is used instead.
                    log.setOperator("Scheduled"); // 操作者名称
                    log.setCreatedAt(new Date());
                    log.setUpdatedAt(new Date());
                    log.setDuration(1l); // 保存耗时
                    log.setOperatorRole(1); // 1-平台管理员
                    log.setRes(0);  //  0 成功   1  失败
                    log.setContent("msg.operationloginterceptor.2.0.system.delete.resource");
                    log.setParam(ai.getName() + "##" + ai.getId());
                    log.setContentDetails("msg.operationloginterceptor.2.0.system.delete.resource.details");
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        String dt = format.format(materials.getCostTime());
                        log.setParamDetails(ai.getName() + "##" + ai.getId() + "##" + dt); // 资源名##资源id##计费时间
                    } catch (Exception e) {
                        log.setParamDetails(ai.getName() + "##" + ai.getId() + "##" + materials.getCostTime()); // 资源名##资源id##计费时间
                    }
                    log.setMenu(null); //操作菜单
                    mgrOperationLogRepository.save(log);
                    logger.info("quartz_Delete() Resource System Delete " + "name=" + ai.getName() + " guid=" + ai.getGuid() + " materials.id=" + materials.getId());
                } catch (Exception e) {

                }
                }
            } catch (Exception e) {
                // Errors from the deletion are logged. Errors while writing the log entry are
                // swallowed by the inner catch.
                LogUtil.exception(logger, e);
            }
        }

    }

    /**
     * 预付费到期回收
     *
     * @param id
     * @throws Exception
     */
    public void quartz_Recycling(Long id, String platform, String sms, String email_content, String email_title, String zn, String alarm_time, String logo) throws Exception {
        // Handles a prepaid environment reaching expiry, for the newest record of its resource
        // only. With auto-renewal and a balance that covers one period, it renews through pay and
        // returns. Otherwise it reclaims the environment once and, if renewal was on, sends a
        // renewal-failed notice. It then sends the expiry-reclaim notice.
        Materials materials = materialsRepository.findOne(id);
        Materials tmp = materialsRepository.findTopByResourceIdAndTypeOrderByIdDesc(materials.getResourceId(), materials.getType());//保证本id为最新
        if (materials.getId().longValue() == tmp.getId().longValue()) {
            // 回收操作，并提醒
            boolean flag = false;//是否回收
            Resource ai = (Resource) resourceRepository.findOne(materials.getResourceId());
            if (1 == ai.getDeleted()) {//被用户手动删除了，不进行 费用触发
                if (StringUtils.isEmpty(materials.getLastedAt() + "")) {//设置到期时间
                    materials.setLastedAt(new Date());
                    materialsRepository.save(materials);
                }
                return;
            }
            //判断操作
            String resource_type = AI_RESOURCE;
            if (!StringUtils.isEmpty(ai.getReplicas() + "") && 1 < ai.getReplicas()) {//分步
                resource_type = STEP_AI_RESOURCE;
            }
            if (1 == materials.getRenewal()) {//自动续费开启
                Map<String, Object> map = checkMaterials(materials);//获取付费类型
                // checkMoney with dateTime 0 checks whether the balance covers one prepaid period.
                if (checkMoney(materials, 0, map)) {//余额足够 --》 续费
                    // lastedAt is cleared first because pay re-reads the row by id and takes its
                    // renewal path only while lastedAt is empty.
                    materials.setLastedAt(null);
                    pay(materials);
                    return;
                } else {
                    flag = true;
                }
            } else {
                flag = true;
            }
            // Status 3 means already reclaimed, so a repeated run neither scales down again nor
            // resends the renewal-failed notice.
            if (flag && 3 != ai.getStatus()) {//回收资源
                reclaimResource(ai);
                ai.setReclaimedAt(new Date());
                ai.setStatus(3);
                resourceRepository.save(ai);
                // 设置标记
                materials.setLastedAt(new Date());
                materials.setOperation(System_Recycling);//设置状态 回收中
                //自动续费余额不足提醒
                if (1 == materials.getRenewal()) {
                    SystemConfig title = config("", "NOTICE_RENEWAL_RESOURCE_NOT_ENOUGH_EMAIL_TITLE");
                    SystemConfig znx = config("", "NOTICE_RENEWAL_RESOURCE_NOT_ENOUGH_ZN");
                    String t_znx = znx.getConfigValue().replaceAll("#platform#", platform).replaceAll("#resourcetype#", resource_type).replaceAll("#resourcename#", ai.getName());
                    Map<String, String> emailParams = new HashMap<>();
                    emailParams.put("resourcename", ai.getName());

                    Map<String, String> smsParams = new HashMap<>();
                    smsParams.put("resourceName", ai.getName());

                    SystemConfig notice_sms_accesskey_id = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID");
                    TemplateSms templateSms = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(notice_sms_accesskey_id.getConfigValue(), "org_automatic_renewal_failed", 0);
                    if (templateSms != null)
                        saveNoticeNew(materials, "org_automatic_renewal_failed", emailParams, templateSms.getTemplateCode(), smsParams, 1, "", true, "自动续费(余额不足)资源回收");
                    saveAccountNoticePush(t_znx, title.getConfigValue(), materials);
                }
            }
            // alarm_time must be a decimal integer string; it becomes the day or hour text. For
            // example, "72" gives 3 days and "24" stays 24 hours.
            Integer temp_time = Integer.valueOf(alarm_time);
            String tm_remark = "";
            {
                // 提醒
                if (StringUtils.isEmpty(materials.getRemindAt() + "")) {//设置提醒时间
                    materials.setRemindAt(new Date());
                }
                // This reclaim notice is sent every time the method reaches this point, including
                // runs where the environment was already reclaimed. The key is never looked up
                // first.
                tm_remark = alarm_time + "_" + materials.getId() + "_" + materials.getResourceId() + "_" + ai.getName() + "_" + materials.getRemindAt().getTime() / 1000 + _Expiry_recovery;
                String time = "";
                //在处理 发送提示
                List<String> param = new ArrayList<>();
                param.add(platform);//1、平台名称
                param.add(resource_type);//2、资源类型
                param.add(ai.getName());
                if (temp_time > 24 && temp_time % 24 == 0) {
                    param.add((temp_time / 24) + "天");
                    param.add((temp_time / 24) + "天");
                    time = (temp_time / 24) + "天";
                } else {
                    param.add(temp_time + "小时");
                    param.add(temp_time + "小时");
                    time = temp_time + "小时";
                }
                param.add(resource_type);
                param.add(ai.getName());
                Map<String, String> emailParams = new HashMap<>();
                emailParams.put("resourcename", ai.getName());

                Map<String, String> smsParams = new HashMap<>();
                smsParams.put("resourceName1", ai.getName());
                smsParams.put("resourceName2", ai.getName());

                SystemConfig notice_sms_accesskey_id = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID");
                TemplateSms templateSms = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(notice_sms_accesskey_id.getConfigValue(), "resource_expiration_reclaim", 0);
                if (templateSms != null)
                    saveNoticeNew(materials, "resource_expiration_reclaim", emailParams, templateSms.getTemplateCode(), smsParams, 1, tm_remark, true, "预付费资源回收");
                String znContent = zn.replaceAll("#platform#", platform).replaceAll("#org#", materials.getOrganization().getName())
                        .replaceAll("#resourcetype#", resource_type).replaceAll("#resourcename#", ai.getName()).replaceAll("#time#", time);
                saveAccountNoticePush(znContent, email_title, materials);
            }
            materialsRepository.save(materials);
        }
    }

    /**
     * 预付费到期回收提醒
     *
     * @param id
     * @param platform
     * @param sms
     * @param email_content
     * @param email_title
     * @param zn
     * @param alarm_time
     * @param logo
     */
    public void quartz_xlhj_Reminding(Long id, String platform, String sms, String email_content, String email_title, String zn, String alarm_time, String logo) {
        Materials materials = materialsRepository.findOne(id);//查看最新信息
        Materials tmp = materialsRepository.findTopByResourceIdAndTypeOrderByIdDesc(materials.getResourceId(), materials.getType());//保证本id为最新
        // Sends the prepaid expiry reminder for the newest record of a resource, unless the record
        // has ended or auto-renewal is on. A resource the user deleted closes the record instead,
        // and an environment that is already reclaimed is skipped. The record is marked
        // System_Recycling before the notices go out.
        if (materials.getId().longValue() == tmp.getId().longValue()) {
            if (!StringUtils.isEmpty(materials.getLastedAt() + "")) {
                return;//已经结束使用
            }
            if (1 == materials.getRenewal()) {//已经开启自动续费的，不提醒
                return;
            }

            String resource_name = ""; //资源名称
            String resource_type = ""; //资源类型
            if (StringUtils.isEmpty(materials.getType() + "") || 0 == materials.getType()) {//开发环境过期 提示
                Resource resource = (Resource) resourceRepository.findOne(materials.getResourceId());
                if (1 == resource.getDeleted()) {//被用户手动删除了，不进行 费用触发
                    if (StringUtils.isEmpty(materials.getLastedAt() + "")) {
                        materials.setLastedAt(new Date());
                        materialsRepository.save(materials);
                    }
                    return;
                }
                resource_name = resource.getName();
                resource_type = AI_RESOURCE;
                if (!StringUtils.isEmpty(resource.getReplicas() + "") && 1 < resource.getReplicas()) {
                    resource_type = STEP_AI_RESOURCE;
                }
                if (3 == resource.getStatus()) {//已经被回收
                    return;
                }
            } else if (1 == materials.getType()) {//任务
                JobVersion resource = (JobVersion) jobVersionRepository.findOne(materials.getResourceId());
                if (1 == resource.getDeleted()) {//被用户手动删除了，不进行 费用触发
                    if (StringUtils.isEmpty(materials.getLastedAt() + "")) {
                        materials.setLastedAt(new Date());
                        materialsRepository.save(materials);
                    }
                    return;
                }
                resource_name = resource.getName();
                resource_type = AI_JOB;
                if (!StringUtils.isEmpty(resource.getReplicas() + "") && 1 < resource.getReplicas()) {//分步
                    resource_type = STEP_AI_JOB;
                }

            } else if (3 == materials.getType()) {//服务
                com.lannetra.server.entity.Service resource = (com.lannetra.server.entity.Service) serviceRepository.findOne(materials.getResourceId());
                if (1 == resource.getDeleted()) {//被用户手动删除了，不进行 费用触发
                    if (StringUtils.isEmpty(materials.getLastedAt() + "")) {
                        materials.setLastedAt(new Date());
                        materialsRepository.save(materials);
                    }
                    return;
                }
                resource_name = resource.getName();
                resource_type = AI_SERVICE;
            } else if (2 == materials.getType()) {//存储服务
                Storage resource = (Storage) storageRepository.findOne(materials.getResourceId());
                if (1 == resource.getDeleted()) {//被用户手动删除了，不进行 费用触发
                    if (StringUtils.isEmpty(materials.getLastedAt() + "")) {
                        materials.setLastedAt(new Date());
                        materialsRepository.save(materials);
                    }
                    return;
                }
                resource_name = resource.getName();
                resource_type = AI_STORAGE;
            }else if (6 == materials.getType()) {//automl
            }

            // AuToML and annotation records reach this point with an empty name and type, yet
            // still get the marker and the notices.
            materials.setOperation(System_Recycling);//设置状态 回收中

            if (StringUtils.isEmpty(materials.getRemindAt() + "")) {//设置提醒时间
                materials.setRemindAt(new Date());
            }
            // 提醒
            Integer temp_time = Integer.valueOf(alarm_time);
            // The key uses remindAt in seconds. It is not looked up here, so each call sends again
            // whenever a template exists.
            String tm_ramark = materials.getId() + "_" + materials.getResourceId() + "_" + resource_name + "_" + alarm_time + "_" + materials.getRemindAt().getTime() / 1000 + _Reminding;
            String time = "";
            {
                //在处理 发送提示
                List<String> param = new ArrayList<>();
                param.add(platform);//1、平台名称
                param.add(resource_type);//2、资源类型
                param.add(resource_name);
                if (temp_time > 24 && temp_time % 24 == 0) {
                    param.add((temp_time / 24) + "天");
                    time = (temp_time / 24) + "天";
                } else {
                    param.add(temp_time + "小时");
                    time = temp_time + "小时";
                }

                Map<String, String> emailParams = new HashMap<>();
                emailParams.put("resourcename", resource_name);
                emailParams.put("time", time);

                Map<String, String> smsParams = new HashMap<>();
                smsParams.put("resourceName", resource_name);
                smsParams.put("time", time);

                SystemConfig notice_sms_accesskey_id = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID");
                TemplateSms templateSms = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(notice_sms_accesskey_id.getConfigValue(), "resource_expiration_reminder", 0);
                if (templateSms != null)
                    saveNoticeNew(materials, "resource_expiration_reminder", emailParams, templateSms.getTemplateCode(), smsParams, 1, tm_ramark, true, "预付费回收提醒");

                String znContent = zn.replaceAll("#platform#", platform).replaceAll("#org#", materials.getOrganization().getName())
                        .replaceAll("#resourcetype#", resource_type).replaceAll("#resourcename#", resource_name).replaceAll("#time#", time);
                saveAccountNoticePush(znContent, email_title, materials);
            }
            materialsRepository.save(materials);
        }
    }

    /**
     * 预付费回收
     * <p>
     * ra_list  提醒时间
     *
     * @param materials
     * @param now
     * @param ra_list
     * @param delete_time_list
     * @param m_map
     * @param all_system
     * @throws Exception
     */
    private void xlhj_regular(Materials materials, Date now, List<RecoveryAlarm> ra_list, List<RecoveryAlarm> delete_time_list, Map<String, Object> m_map, Map<String, SystemConfig> all_system) throws Exception {
        // Checks a prepaid environment. flag tells whether it will lapse: auto-renewal is off, or
        // it is on but the balance does not cover one period. Before expiry it sends reminders;
        // after expiry it runs recycling and closes older records of the same resource.
        Map<String, Object> check_map = checkMaterials(materials);//获取付费类型
        Map<String, SystemConfig> map = new HashMap<>();
        boolean flag = false;//是否回收
        if (1 == materials.getRenewal()) {//自动续费开启，余额不足就进行回收
            if (!checkMoney(materials, 0, check_map)) {
                flag = true;
            }
        } else {
            //关闭自动续费
            flag = true;
        }
        // Before expiry, a reminder keeps the System_Recycling marker. Outside every reminder
        // window, the marker and remindAt are cleared.
        if (materials.getCostTime().getTime() > now.getTime()) {//过期时间（cost_time）还没到
            if (flag) {
                //到期提醒
                map = sendMsg(materials, 3, all_system);
                boolean isRemind = checkReminding(ra_list, now, materials, map.get("platform"), map.get("email_value"), map.get("email_title"), map.get("sms"), map.get("zn"),map.get("notice_sms_accesskey_id"));
                if (isRemind) {
                    materials.setOperation(System_Recycling);//设置状态 回收中
                } else {
                    materials.setRemindAt(null);
                    materials.setOperation(null);
                }
            }
        } else {
            //已经过期
            if (flag) {
                //资源回收
                Map<String, SystemConfig> del_map = sendMsg(materials, 5, all_system);//删除环境资源模板
                map = sendMsg(materials, 4, all_system);
                // aiRecycling deletes the environment after the deadline and reclaims it before
                // that. It returns true when the deletion happened or now lies in a notice window.
                boolean recy = aiRecycling(materials, map.get("platform"), now, delete_time_list, map.get("email_value"), map.get("email_title"), map.get("sms"), del_map.get("email_value"), del_map.get("email_title"), del_map.get("sms"), map.get("zn"),map.get("notice_sms_accesskey_id"));
                // Older records of the same resource and type that are still open are closed at
                // now.
                List<Materials> list = materialsRepository.findByResourceIdAndTypeAndIdLessThanOrderByIdDesc(materials.getResourceId(), materials.getType(), materials.getId());
                //之前的记录 都设置最后使用时间
                for (Materials m : list) {
                    if (StringUtils.isEmpty(m.getLastedAt() + "")) {
                        m.setLastedAt(now);
                    }
                }
                materialsRepository.save(list);
                // Outside every window and before the deadline, the reminder state is reset.
                if (!recy) {
                    materials.setOperation(null);
                    materials.setRemindAt(null);
                }
            }

        }
        materialsRepository.save(materials);
    }

    /**
     * 按类型取出对应的短信、邮件、站内信模板
     *
     * @param materials
     * @param type
     * @param all_ts     所有模板配置
     * @return 模板配置
     * 0 按量付费发送提醒：sms=>hf_yebz_sms_资源类型  email_value=>hf_yebz_email_value_资源类型  email_title=>hf_yebz_email_title_资源类型  zn=>hf_yebz_zn_资源类型
     * 1 按量付费发送删除：sms=>hf_sc_sms_资源类型  email_value=>hf_sc_email_value_资源类型  email_title=>hf_sc_email_title_资源类型  zn=>hf_sc_zn_资源类型
     * 2 按量付费发送回收：sms=>hf_hs_sms_资源类型  email_value=>hf_hs_email_value_资源类型  email_title=>hf_hs_email_title_资源类型  zn=>hf_hs_zn_资源类型
     * 3 包周期付费发送提醒：sms=>yf_hstx_sms_资源类型  email_value=>yf_hstx_email_value_资源类型  email_title=>yf_hstx_email_title_资源类型  zn=>yf_hstx_zn_资源类型
     * 4 包周期付费发送回收：sms=>yf_hs_sms_资源类型  email_value=>yf_hs_email_value_资源类型  email_title=>yf_hs_email_title_资源类型  zn=>yf_hs_zn_资源类型
     * 5 包周期付费发送删除：sms=>yf_sc_sms_资源类型  email_value=>yf_sc_email_value_资源类型  email_title=>yf_sc_email_title_资源类型  zn=>yf_sc_zn_资源类型
     */
    private Map<String, SystemConfig> sendMsg(Materials materials, int type, Map<String, SystemConfig> all_ts) {
        // Looks up four templates by key prefix plus material type. For example, type 1 with set 2
        // reads hf_hs_sms_1, hf_hs_email_value_1, hf_hs_email_title_1 and hf_hs_zn_1. A missing
        // key gives a null entry. A set number outside 0 to 5 returns only the three shared
        // entries added at the end.
        Map<String, SystemConfig> map = new HashMap<>();
        // An empty type counts as 0, the environment type.
        int m_type = StringUtils.isEmpty(materials.getType() + "") ? 0 : materials.getType();
        // 资源类型
        if (0 == type) {//按量提醒
            map.put("sms", all_ts.get("hf_yebz_sms_" + m_type));
            map.put("email_value", all_ts.get("hf_yebz_email_value_" + m_type));
            map.put("email_title", all_ts.get("hf_yebz_email_title_" + m_type));
            map.put("zn", all_ts.get("hf_yebz_zn_" + m_type));
        } else if (1 == type) {//按量删除
            map.put("sms", all_ts.get("hf_sc_sms_" + m_type));
            map.put("email_value", all_ts.get("hf_sc_email_value_" + m_type));
            map.put("email_title", all_ts.get("hf_sc_email_title_" + m_type));
            map.put("zn", all_ts.get("hf_sc_zn_" + m_type));
        } else if (2 == type) {//按量回收
            map.put("sms", all_ts.get("hf_hs_sms_" + m_type));
            map.put("email_value", all_ts.get("hf_hs_email_value_" + m_type));
            map.put("email_title", all_ts.get("hf_hs_email_title_" + m_type));
            map.put("zn", all_ts.get("hf_hs_zn_" + m_type));
        } else if (3 == type) {//包周期 提醒
            map.put("sms", all_ts.get("yf_hstx_sms_" + m_type));
            map.put("email_value", all_ts.get("yf_hstx_email_value_" + m_type));
            map.put("email_title", all_ts.get("yf_hstx_email_title_" + m_type));
            map.put("zn", all_ts.get("yf_hstx_zn_" + m_type));
        } else if (4 == type) {//包周期 回收
            map.put("sms", all_ts.get("yf_hs_sms_" + m_type));
            map.put("email_value", all_ts.get("yf_hs_email_value_" + m_type));
            map.put("email_title", all_ts.get("yf_hs_email_title_" + m_type));
            map.put("zn", all_ts.get("yf_hs_zn_" + m_type));
        } else if (5 == type) {//包周期 删除环境
            map.put("sms", all_ts.get("yf_sc_sms_" + m_type));
            map.put("email_value", all_ts.get("yf_sc_email_value_" + m_type));
            map.put("email_title", all_ts.get("yf_sc_email_title_" + m_type));
            map.put("zn", all_ts.get("yf_sc_zn_" + m_type));
        }
        // platform, logo and notice_sms_accesskey_id are copied into every set, whatever its
        // number.
        map.put("platform", all_ts.get("platform"));
        map.put("logo", all_ts.get("logo"));
        map.put("notice_sms_accesskey_id", all_ts.get("notice_sms_accesskey_id"));
        return map;
    }

    /**
     * 保存系统自动操作的操作日志
     *
     * @param name
     * @param username
     * @param content
     * @param resourceGuid
     * @param resourceName
     * @param resourceType
     * @param duration
     * @param org
     * @param dep
     * @param domain
     */
    public void savsOperatorLog(String name, String username, String content, String resourceGuid, String resourceName, Integer resourceType, Long duration, Organization org, OrgConfigDepartment dep, Domain domain) {
        // Writes an OperationLog for an automatic action. The username is the fixed system label,
        // IP and address are "-", and res is 1. content is a JSON string with zh and en texts.
        // resourceType is the code each caller passes: 0 for environments, 1 for jobs, 2 for
        // storage, AuToML and annotation deletion, 3 for annotation stop, 5 for services and 7 for
        // experiment stop.
        OperationLog log = new OperationLog();
        log.setUsername("系统");// 只为原先设计必填值
        log.setOperationIp("-");
        log.setAddress("-");
        log.setContent(content);
        log.setResourceGuid(resourceGuid);
        log.setResourceName(resourceName);
        log.setResourceType(resourceType);
        log.setDuration(duration);
        log.setRes(1);
        log.setCreatedAt(new Date());
        log.setOrganization(org);
        log.setDepartment(dep);
        log.setDomain(domain);
        operationLogRepository.save(log);
    }

}
