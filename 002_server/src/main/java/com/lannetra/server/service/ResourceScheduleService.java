/*
 * Polls the Kubernetes state of one resource and brings its database status and billing records in
 * line with it. scheduleResource loads the resource and lists the pods in the namespace named by
 * its guid. It then walks pod phases and container states to decide whether the resource failed,
 * stopped or came up; the static probe map carries per-namespace counts of unscheduled pods from
 * one call to the next. Once every inspected container is ready and a start time is known, it
 * opens or rolls over Materials rows, closes and opens ReferDuration periods, marks pending
 * expansions and the linked project, and writes the SSH public key into the pod. packageType turns
 * a duration prefix into the package type code stored on billing rows.
 */
package com.lannetra.server.service;

import com.google.common.base.Strings;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.dao.ExpansionRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceExpansion;
import com.lannetra.server.entity.ResourceStorage;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStateTerminated;
import io.kubernetes.client.openapi.models.V1ContainerStateWaiting;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1PodStatus;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@AllArgsConstructor
@Slf4j
public class ResourceScheduleService {

    final ResourceRepository resourceRepository;
    final ResourceService resourceService;
    final MaterialsRepository materialsRepository;
    final AsyncPayService payService;
    final ExpansionRepository expansionRepository;
    final ReferDurationRepository referDurationRepository;

    /**
     * Static, so one map is shared by every instance and every call, keyed by namespace. An entry
     * is removed only when its count reaches 5.
     */
    private static final Map<String, Integer> probe = new HashMap<>();


    /**
     * REQUIRES_NEW suspends any caller transaction, so this poll commits or rolls back on its own.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void scheduleResource(Long resourceId) {

        // An unknown id returns quietly, outside the try, with nothing logged.
        Resource resource = resourceRepository.findOne(resourceId);
        if (null == resource) {
            return;
        }

        try {
            // The Kubernetes client is picked by the resource's domain id, and the namespace is
            // the resource guid.
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
            String namespace = resource.getGuid();
            //check status of all pods
            List<V1Pod> pods = k8sFactory.listPods(namespace);
            // A null or empty pod list is stored as 0 pods.
            resource.setPods(CollectionUtils.isEmpty(pods) ? 0 : pods.size());

            // Above 100 pods, the error message is taken from the first pod's status and the
            // resource is reclaimed. The status walk below still runs afterwards in the same call.
            if (resource.getPods() > 100) {
                //more than 100 pods: reclaim the resource
                resource.setErrorMessage("System reclaims due to [" + pods.get(0).getStatus().getMessage() + "]");
                resourceService.doReclaim(k8sFactory, resource);
            }

            // startTime stays null unless a ready container reports a running start. ready starts
            // true, and any non-running pod or non-ready container clears it.
            Date startTime = null;
            Integer status = resource.getStatus();
            boolean ready = true;
            if (!CollectionUtils.isEmpty(pods)) {
                for (V1Pod pod : pods) {
                    V1PodStatus podStatus = pod.getStatus();
                    if (!"Running".equals(podStatus.getPhase())) {
                        ready = false;
                        // Pending pods are not probed once the status is already -9 or -6, so a
                        // resource already marked failed is not counted again.
                        if ("Pending".equals(podStatus.getPhase())
                                && status != -9 && status != -6) {
                            //  Pending status can be caused by an unknown reason during scheduling,

                            // Pending:InsufficientCPU OutinsufficientMemory  Unschedulable:Insufficient cpu
                            List<V1PodCondition> conditions = podStatus.getConditions();
                            if (null != conditions && conditions.size() > 0) {
                                for (V1PodCondition condition : conditions) {
                                    if ("PodScheduled".equals(condition.getType())) {
                                        if (!"True".equals(condition.getStatus())) {
                                            // Each pending pod with a PodScheduled condition that
                                            // is not "True" adds one per call. For example, on the
                                            // fifth such observation the count reaches 5, the
                                            // entry is dropped, and the status becomes -6 if it
                                            // was 6, or -9 for any other value.
                                            probe.put(namespace, probe.getOrDefault(namespace, 0) + 1);
                                            //That means that probes have been done many times but the pod is still failed to start. we must recall the resource
                                            if (probe.get(namespace) >= 5) {
                                                probe.remove(namespace);
                                                //Failed to start up.
                                                if (status == 6) {
                                                    resource.setStatus(-6);
                                                } else {
                                                    resource.setStatus(-9);
                                                }
                                                resource.setErrorMessage(condition.getMessage());
                                            }
                                            //only the first unscheduled condition is counted
                                            break;
                                        }
                                    }
                                }
                            }

                        }
                    }
                    // Container statuses are read for every pod, running or not, so a running pod
                    // with an unready container still clears ready.
                    List<V1ContainerStatus> containerStatuses = podStatus.getContainerStatuses();
                    if (!CollectionUtils.isEmpty(containerStatuses)) {
                        for (V1ContainerStatus containerStatus : containerStatuses) {

                            if (!containerStatus.getReady()) {
                                ready = false;
                                String message = null;
                                // The current state is preferred; the last state is used only when
                                // the current one is null.
                                V1ContainerState state = containerStatus.getState() != null ? containerStatus.getState()
                                        : containerStatus.getLastState();
                                if (state != null) {
                                    V1ContainerStateWaiting waiting = state.getWaiting();
                                    if (waiting != null) {
                                        // The message is "reason:message" when a message exists,
                                        // otherwise just the reason. For example, reason
                                        // ImagePullBackOff with message "x" gives
                                        // "ImagePullBackOff:x".
                                        message = null != waiting.getMessage() ? waiting.getReason() + ":" + waiting.getMessage()
                                                : waiting.getReason();
                                    } else {
                                        V1ContainerStateTerminated terminated = state.getTerminated();
                                        if (terminated != null) {
                                            message = null != terminated.getMessage() ? terminated.getReason() + ":" + terminated.getMessage()
                                                    : terminated.getReason();
                                        }
                                    }

                                    // Only these three substrings set status -2 and record the
                                    // message. Other waiting or terminated reasons leave the
                                    // status as it was.
                                    if (null != message && (message.contains("CrashLoopBackOff") ||
                                            message.contains("Error") || message.contains("ImagePullBackOff"))) {
                                        resource.setErrorMessage(message);
                                        resource.setStatus(-2);
                                    }
                                }

                                // Stops at this pod's first unready container; the remaining
                                // containers of that pod are skipped, but the loop goes on to the
                                // next pod.
                                break;
                            }

                            // Each ready container overwrites startTime, so it ends as the start
                            // of the last ready container visited.
                            Instant dateTime = containerStatus.getState().getRunning().getStartedAt().toInstant();
                            startTime = Date.from(dateTime);

                        }
                    }
                }
            } else if (status == 1) {
                try {
                    // With no pods and status 1, a deployment named deploy-resource scaled to 0
                    // replicas, or a namespace in Terminating phase, ends the call with no
                    // changes.
                    V1Deployment deploy = k8sFactory.appsV1Api.readNamespacedDeployment("deploy-resource", namespace, null);
                    if (deploy.getSpec().getReplicas() == 0) {
                        return;
                    }
                    V1Namespace ns = k8sFactory.coreV1Api.readNamespace(namespace, null);
                    if ("Terminating".equals(ns.getStatus().getPhase())) {
                        return;
                    }
                } catch (ApiException e) {
                    log.warn("schedule resource[{}]-[{}] with exception {}", resource.getName(), resource.getGuid(), e.getResponseBody());
                    resourceService.doRemove(resource);
                    return;
                }
                //结束该资源下的消费
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(),
                        0);
                // Open type-0 records are closed at the current time and their operation cleared.
                // The status then becomes 4.
                if (null != materials && !materials.isEmpty()) {
                    Date now = new Date();
                    for (Materials material : materials) {
                        material.setLastedAt(now);
                        material.setOperation(null);
                    }
                }
                resource.setStatus(4);
                return;
            }

            // Billing runs only when every inspected container was ready, a start time was found
            // and the status is not already 1. Setting status 1 below therefore keeps later polls
            // from billing again.
            if (ready && null != startTime && status != 1) {

                OrgConfigDepartment department = resource.getDepartment();
                Organization organization = department.getOrgConfig().getOrganization();

                // If several attached storages have type 2, the last one in the list is used.
                Storage cephStorage = null;
                List<ResourceStorage> storages = resource.getStorages();
                if (null != storages && storages.size() > 0) {
                    for (ResourceStorage rs : storages) {
                        Storage storage = rs.getStorage();
                        if (storage.getType() == 2) {
                            cephStorage = storage;
                        }
                    }
                }
                // Storage billing starts only for status -9 or 4, and only when that storage id
                // has no open type-2 record, so repeated polls do not add duplicates. Marking the
                // storage status 1 follows the new record.
                if (null != cephStorage && (status == -9 || status == 4)) {
                    List<Materials> cephMaterials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(cephStorage.getId()
                            , 2);
                    if (null == cephMaterials || cephMaterials.isEmpty()) {
                        //开始计费
                        Materials cephMaterial = new Materials();
                        cephMaterial.setUser(cephStorage.getUser());
                        cephMaterial.setDepartment(department);
                        cephMaterial.setOrganization(organization);
                        cephMaterial.setResourceId(cephStorage.getId());
                        cephMaterial.setType(2);
                        cephMaterial.setPackageType(2);
                        cephMaterial.setCreatedAt(startTime);
                        cephMaterial.setCostTime(startTime);
                        // The storage capacity is recorded as the billed amount.
                        cephMaterial.setStorageNum(cephStorage.getCapacity().doubleValue());
                        cephMaterial.setDomain(cephStorage.getDomain());

                        materialsRepository.save(cephMaterial);

                        cephStorage.setStatus(1);
                    }
                }
                User user = resource.getUser();
                // Open type-0 records for the resource are fetched once and serve both package
                // branches below.
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
                if (resource.getPackageType() == 0) {
                    // A first deployment under package type 0, with status -9, 4 or 5 and no open
                    // record, is handed to payService rather than saved here.
                    if ((status == -9 || status == 4 || status == 5)
                            && (null == materials || materials.isEmpty())) {
                        Materials material = new Materials();
                        material.setDomain(resource.getDomain());
                        material.setResourceId(resource.getId());
                        //该资源首次部署成功
                        material.setUser(user);
                        material.setDepartment(department);
                        material.setOrganization(organization);
                        material.setType(0);
                        material.setCostTime(startTime);
                        material.setCreatedAt(startTime);
                        material.setRenewal(resource.getRenewal());
                        material.setPack(resource.getPack());
                        material.setPackageType(packageType(resource.getPackageDuration()));
                        material.setResourceInstance(resource.getReplicas());
                        // The duration string holds a two-character prefix and a number. For
                        // example, "m_3" gives package type 1 through packageType and duration 3
                        // from substring(2). A tail that is not numeric throws, and the outer
                        // catch logs it.
                        material.setPackageDuration(Integer.valueOf(resource.getPackageDuration().substring(2)));
                        //开始计费
                        payService.pay(material);

                    }

                    // Status 6 or -6 rolls the billing over: every open record is closed at
                    // startTime, and each one gets a child record whose creation and end are both
                    // startTime, sent to payService.
                    if (status == -6 || status == 6) {
                        //回收了资源之后再起资源，上一周期的费用末之前已金额为基准计算
                        Materials material_new = null;
                        if (materials != null && materials.size() > 0) {
                            for (Materials m : materials) {
                                m.setLastedAt(startTime);
                                //取ID较大者
                                if (null == material_new || material_new.getId() < m.getId()) {
                                    material_new = m;
                                }

                                Materials material = new Materials();
                                material.setDomain(resource.getDomain());
                                material.setResourceId(resource.getId());
                                material.setUser(m.getUser());
                                material.setOrganization(m.getOrganization());
                                material.setDepartment(m.getDepartment());
                                material.setType(0);
                                material.setCreatedAt(startTime);
                                material.setLastedAt(startTime);
                                material.setParentMaterials(m);
                                material.setRenewal(resource.getRenewal());
                                material.setPack(resource.getPack());
                                material.setPackageType(m.getPackageType());
                                material.setResourceInstance(resource.getReplicas());
                                material.setPackageDuration(m.getPackageDuration());
                                //开始计费
                                payService.pay(material);

                            }
                        }

                        if (null != material_new) {
                            //开始新的下一周期账户
                            material_new = BeanMapper.map(material_new, Materials.class);
                            material_new.setLastedAt(null);
                            material_new.setId(null);
                            material_new.setPack(resource.getPack());
                            material_new.setGuid(UUID.randomUUID().toString());
                            material_new.setDepartment(resource.getDepartment());
                            material_new.setResourceInstance(resource.getReplicas());//找的资源最新实例数
                            materialsRepository.save(material_new);
                        }
                    }

                } else {
                    // Any package type other than 0 closes every open record at startTime and
                    // saves a new type-0 row with package type 2 directly, without payService.
                    if (materials != null && materials.size() > 0) {
                        for (Materials m : materials) {
                            m.setLastedAt(startTime);
                        }
                    }
                    Materials material = new Materials();
                    material.setDomain(resource.getDomain());
                    material.setResourceId(resource.getId());
                    material.setUser(user);
                    material.setDepartment(department);
                    material.setOrganization(organization);
                    material.setType(0);
                    material.setCostTime(startTime);
                    material.setCreatedAt(startTime);
                    material.setRenewal(resource.getRenewal());
                    material.setPack(resource.getPack());
                    material.setPackageType(2);
                    material.setResourceInstance(resource.getReplicas());
                    materialsRepository.save(material);

                }

                // For status 6, -4 or -6, the newest expansion still at status 0 is marked 1.
                if (status == 6 || status == -4 || status == -6) {
                    ResourceExpansion expansion = expansionRepository.findTopByResourceAndStatusOrderByIdDesc(resource, 0);
                    if (null != expansion) {
                        expansion.setStatus(1);
                    }
                }

                // The resource is now status 1 with its error cleared, which is what the guard
                // above checks on later polls.
                resource.setStartedAt(startTime);
                resource.setStatus(1);
                resource.setErrorMessage(null);

                if (null != resource.getMLabProject()) {
                    MLabProject mLabProject = resource.getMLabProject();
                    mLabProject.setStatus(1);
                }

                // Open refer-type-0 periods for this resource are closed at startTime before a new
                // period starting at startTime is saved.
                List<ReferDuration> list = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);

                for (ReferDuration duration : list) {
                    duration.setEnd(startTime);
                }

                ReferDuration duration = new ReferDuration();
                duration.setStart(startTime);
                duration.setReference(resource.getId());
                duration.setUser(user);
                duration.setDepartment(resource.getDepartment());
                duration.setReferType(0);
                duration.setDomain(resource.getDomain());
                referDurationRepository.save(duration);

                if (null != resource.getTKeyPair()) {
                    // The command runs through sh -c, so the key is wrapped by shellQuote and
                    // reaches the shell as a single literal word.
                    String[] cmd = new String[]{
                            "sh",
                            "-c",
                            "mkdir -p /root/.ssh && echo " + shellQuote(resource.getTKeyPair().getPublicKey()) + " > /root/.ssh/authorized_keys"
                    };
                    try {
                        // Success sets key pair status 1. An IOException sets 0 and is logged;
                        // other exceptions fall through to the outer catch.
                        k8sFactory.exec(namespace, cmd, false);
                        resource.setKeyPairStatus(1);
                    } catch (IOException e) {
                        resource.setKeyPairStatus(0);
                        log.error(e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception after the resource was loaded is logged here and not rethrown. Changes
            // made before the failure are still in the transaction when it ends.
            log.error("schedule", e);
        }
    }

    // wraps a value in single quotes so the shell treats it as one literal word
    private static String shellQuote(String value) {
        // Each embedded quote is closed, escaped and reopened. For example, a'b becomes 'a'\''b'.
        // A null value becomes the quoted word null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Maps "w_" to 3, "m_" to 1 and "y_" to 0. Null, empty or any other prefix gives 2.
     */
    private Integer packageType(String duration) {
        if (!Strings.isNullOrEmpty(duration)) {
            if (duration.startsWith("w_")) {
                return 3;
            }
            if (duration.startsWith("m_")) {
                return 1;
            }
            if (duration.startsWith("y_")) {
                return 0;
            }
        }
        return 2;
    }
}
