/*
 * Each method looks up the K8sFactory of the host's domain through FactoryCollection and calls its
 * CoreV1 API directly; nothing is kept between calls. podNode lists the pods placed on one node
 * and matches each pod's namespace against the workload lists the caller passes in, with build
 * filling one response row per match. drainNode marks the node unschedulable before deleting its
 * pods, so nothing new lands there while it empties. deleteNode removes the Node object and
 * getPodStatus reads one pod's phase.
 */
package com.lannetra.server.service;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.response.EngineResourceResponse;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Kubernetes operations on the computing hosts (nodes) of the management server.
 */
@org.springframework.stereotype.Service
public class EngineService {

    private static final Logger logger = Logger.getLogger(EngineService.class);

    /**
     * build uses this to resolve the localized type label of each row.
     */
    @Autowired
    private MessageUtil messageUtil;

    /**
     * The platform workloads running on the engine's node: type 1 development environments, 2 training
     * jobs, 3 model services, 4 annotations, null all of them. A workload's namespace is its guid.
     */
    public List<EngineResourceResponse> podNode(K8sEngine engine, Integer type, List<Resource> resources, List<Job> jobs,
                                                List<Service> models, List<Annotation> annotations) throws ApiException {
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(engine.getDomain().getId());
        // The spec.nodeName field selector restricts the list, across every namespace, to pods
        // placed on this node.
        List<V1Pod> pods = k8sFactory.coreV1Api.listPodForAllNamespaces(null, null, "spec.nodeName=" + engine.getNode(),
                null, null, null, null, null, null, null).getItems();
        List<EngineResourceResponse> list = new ArrayList<>();
        for (V1Pod pod : pods) {
            String ns = pod.getMetadata().getNamespace();
            // The four checks run in this order and each match overwrites dto. If a namespace
            // appears in more than one list, the later one wins: annotation over model over job
            // over resource, and within a list the last match wins.
            EngineResourceResponse dto = null;
            if (null == type || 1 == type) {
                for (Resource r : resources) {
                    if (ns.equals(r.getGuid())) {
                        dto = build(1, "msg.frame.type.resource", r.getName(), r.getGuid(), r.getCreatedAt(), r.getUser(), r.getDepartment());
                    }
                }
            }
            if (null == type || 2 == type) {
                for (Job j : jobs) {
                    // Jobs and services match by the guid of their current run, so one without a
                    // current run never matches.
                    if (null != j.getCurrent() && ns.equals(j.getCurrent().getGuid())) {
                        // The row's guid and creation time come from the current run, not from the
                        // job itself; the same holds for services below.
                        dto = build(2, "msg.frame.type.job", j.getName(), ns, j.getCurrent().getCreatedAt(), j.getUser(), j.getDepartment());
                    }
                }
            }
            if (null == type || 3 == type) {
                for (Service s : models) {
                    if (null != s.getCurrent() && ns.equals(s.getCurrent().getGuid())) {
                        dto = build(3, "msg.frame.type.model", s.getName(), ns, s.getCurrent().getCreatedAt(), s.getUser(), s.getDepartment());
                    }
                }
            }
            if (null == type || 4 == type) {
                for (Annotation a : annotations) {
                    if (ns.equals(a.getGuid())) {
                        dto = build(4, "msg.type.annotation", a.getName(), a.getGuid(), a.getCreatedAt(), a.getUser(), a.getDepartment());
                    }
                }
            }
            // Pods whose namespace matches no given workload are left out of the result.
            if (null == dto) {
                continue;
            }
            // id, guid and engine_name describe the host, not the workload, so every row from one
            // call carries the same host fields.
            dto.setId(engine.getId());
            dto.setGuid(engine.getGuid());
            dto.setEngine_name(engine.getNode());
            dto.setPodName(pod.getMetadata().getName());
            dto.setPodState(pod.getStatus().getPhase());
            // The GPU card id is looked up only on hosts with a GPU type. If the lookup fails, the
            // failure is logged and the row is still returned, just without accId.
            if (null != engine.getGpuType()) {
                try {
                    dto.setAccId(k8sFactory.getPodGpuUid(ns, pod.getMetadata().getName()));
                } catch (Exception e) {
                    logger.warn("gpu of pod " + ns + "/" + pod.getMetadata().getName() + ": " + e.getMessage());
                }
            }
            list.add(dto);
        }
        return list;
    }

    /**
     * This fills the workload fields of one row; owner reads as name--username, so name Admin and
     * username admin give "Admin--admin". user must be non-null. The department is optional, and
     * when present it also supplies its organization's guid and name.
     */
    private EngineResourceResponse build(int type, String typeKey, String name, String guid, Date createdAt, User user,
                                         OrgConfigDepartment dep) {
        EngineResourceResponse dto = new EngineResourceResponse();
        dto.setResource_type(type);
        dto.setResource_type_value(messageUtil.getMessage(typeKey));
        dto.setResource_name(name);
        dto.setResource_guid(guid);
        dto.setCreateAt(createdAt);
        dto.setOwner(user.getName() + "--" + user.getUsername());
        dto.setUserGuid(user.getGuid());
        dto.setUserName(user.getUsername());
        if (null != dep) {
            dto.setDepartmentsGuid(dep.getGuid());
            dto.setDepartmentsName(dep.getName());
            dto.setOrgGuid(dep.getOrgConfig().getOrganization().getGuid());
            dto.setOrgName(dep.getOrgConfig().getOrganization().getName());
        }
        return dto;
    }

    /**
     * Removes the node from the cluster (kubectl delete node).
     */
    public void deleteNode(K8sEngine engine) throws ApiException {
        // Only the Node object is deleted, with default options; its pods are not drained first,
        // since that is drainNode's job.
        FactoryCollection.k8sFactory(engine.getDomain().getId()).coreV1Api.deleteNode(engine.getNode(), null, null, null, null, null, null);
    }

    /**
     * Cordons the node and deletes its pods except those of DaemonSets (kubectl drain).
     */
    public void drainNode(K8sEngine engine) throws ApiException {
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(engine.getDomain().getId());
        // This JSON Patch sets spec.unschedulable to true before the pods are listed, so the
        // scheduler places nothing new here while the existing pods are deleted.
        k8sFactory.coreV1Api.patchNode(engine.getNode(), new V1Patch("[{\"op\":\"add\",\"path\":\"/spec/unschedulable\",\"value\":true}]"),
                null, null, null, null, null);
        List<V1Pod> pods = k8sFactory.coreV1Api.listPodForAllNamespaces(null, null, "spec.nodeName=" + engine.getNode(),
                null, null, null, null, null, null, null).getItems();
        for (V1Pod pod : pods) {
            List<V1OwnerReference> owners = pod.getMetadata().getOwnerReferences();
            // DaemonSet pods are skipped because their controller would recreate them on the same
            // node.
            if (null != owners && owners.stream().anyMatch(o -> "DaemonSet".equals(o.getKind()))) {
                continue;
            }
            // Pods are deleted directly rather than evicted. An ApiException on one pod stops the
            // loop, leaving the node cordoned with the remaining pods still on it.
            k8sFactory.coreV1Api.deleteNamespacedPod(pod.getMetadata().getName(), pod.getMetadata().getNamespace(),
                    null, null, null, null, null, null);
        }
    }

    /**
     * The phase of the pod (Pending, Running, Succeeded, Failed, Unknown).
     */
    public String getPodStatus(String namespace, String podName, Integer domainId) throws ApiException {
        // domainId is widened to long for the factory lookup, so a null domainId throws
        // NullPointerException.
        return FactoryCollection.k8sFactory(domainId.longValue()).coreV1Api.readNamespacedPod(podName, namespace, null)
                .getStatus().getPhase();
    }
}
