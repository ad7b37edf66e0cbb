/*
 * Pushes live metrics for one notebook resource over WebSocket. On connect, the "id" attribute
 * from the handshake is resolved to a Resource, and its ids, guid (used as the namespace), CPU and
 * memory are cached in the session attributes. If the id or the resource is missing, the session
 * is closed with code 1000. Each incoming message then acts as a poll for sendMessage, which works
 * only from those cached attributes. A poll touches the linked MLab project, computes total usage
 * duration and remaining quota time, and reads pod CPU, memory, disk and optional GPU figures. The
 * result goes back as Jackson JSON, or the session is closed when the pod is not ready or gone.
 */
package com.lannetra.server.ws;

import com.alibaba.fastjson.JSONArray;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.MLabProjectRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.InstantMetricModel;
import com.lannetra.server.model.response.NotebookMetricResponse;

import io.kubernetes.client.openapi.models.V1Pod;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
@AllArgsConstructor
public class WsNotebookMetricsHandler extends TextWebSocketHandler {
    final ResourceRepository resourceRepository;
    final ReferDurationRepository referDurationRepository;
    final DepUsersRepository depUsersRepository;
    final DepQuotasRepository depQuotasRepository;
    final MLabProjectRepository mLabProjectRepository;

    /**
     * Shared across sessions, since it is used here only to serialise responses.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        Map<String, Object> attributes = session.getAttributes();
        Object id = attributes.get("id");
        if (null != id) {
            // The handshake stores id as a String, so it is re-parsed here, and a non-numeric id
            // makes parseLong throw.
            Resource resource = resourceRepository.findOne(Long.parseLong(String.valueOf(id)));
            if (null != resource) {
                // Replaces the String id with the entity's Long id, which sendMessage later casts
                // directly to Long.
                attributes.put("id", resource.getId());
                attributes.put("guid", resource.getGuid());
                attributes.put("userId", resource.getUser().getId());
                attributes.put("depId", resource.getDepartment().getId());
                attributes.put("domainId", resource.getDomain().getId());
                PricePackage pack = resource.getPack();
                attributes.put("cpu", pack.getCpuNum());
                attributes.put("mem", pack.getMemoryNum());
                if (resource.getMLabProject() != null) {
                    attributes.put("mLabId",  resource.getMLabProject().getId());
                }
            } else {
                session.close(new CloseStatus(1000, "resource not found"));
            }
        } else {
            session.close(new CloseStatus(1000, "id not found"));
        }
    }

    @Override
    public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
        // The message content is ignored: any message from the client triggers one metrics reply.
        sendMessage(session);
    }

    public void sendMessage(WebSocketSession session) throws Exception {
        Map<String, Object> attributes = session.getAttributes();
        Long userId = (Long) attributes.get("userId");
        Long depId = (Long) attributes.get("depId");
        Long domainId = (Long) attributes.get("domainId");
        Object mLabId = attributes.get("mLabId");
        // Each poll stamps the linked MLab project with the current time in milliseconds and saves
        // it.
        if (mLabId != null) {
            MLabProject project = mLabProjectRepository.findOne((Long) mLabId);
            if (project != null) {
                project.setLastProbe(System.currentTimeMillis());
                mLabProjectRepository.save(project);
            }
        }
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);

        NotebookMetricResponse res = new NotebookMetricResponse();

        Long all = referDurationRepository.
                calculateAllByReferTypeAndReferenceAndDepAndDomain(0, (Long) attributes.get("id"), depId, domainId);
        res.setDuration(all);
        // -1 remains unless the user's department membership has type 3 and the department quota's
        // resourceTime is not -1.
        res.setTimeRemain(-1L);

        DepUsers depUser = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);
        if (null != depUser && depUser.getType() == 3) {
            DepQuotas depQuotas = depQuotasRepository.findByDepartmentIdAndDomainId(depId, domainId);
            if (null != depQuotas && depQuotas.getResourceTime() != -1) {
                Long calculate = referDurationRepository.
                        calculateByReferTypeAndUserAndDepAndDomain(0, userId, depId, domainId, depQuotas.getTimeStart().getTime() / 1000);
                calculate = null == calculate ? 0 : calculate;
                // resourceTime is scaled by 3600; e.g. resourceTime 2 and calculate 5400 give 7200
                // - 5400 = 1800, while a negative result is clamped to 0.
                double remainedTime = depQuotas.getResourceTime()*60.0*60.0 - calculate;
                res.setTimeRemain(remainedTime > 0 ? (long)remainedTime : 0);
            }
        }

        String namespace = (String) attributes.get("guid");
        int cpuCores = (int)attributes.get("cpu");
        List<V1Pod> podList = k8sFactory.listPods(namespace);
        if (null != podList && podList.size() > 0) {
            // Only the first listed pod and its first container status are considered.
            V1Pod pod = podList.get(0);
            if (pod.getStatus().getContainerStatuses() == null || !pod.getStatus().getContainerStatuses().get(0).getReady()) {
                // A pod that is not ready closes the socket without sending metrics, so the client
                // must reconnect.
                session.close(new CloseStatus(1000, "resource is not ready"));
            } else {
                InstantMetricModel model = k8sFactory.podCpuMemoryUsage(pod.getMetadata().getUid(), cpuCores);
                res.setCpuUsage(model.getCpuUsage());
                res.setMemUsage(model.getMemUsage());

                String container = pod.getSpec().getContainers().get(0).getName();
                // The %s placeholder is filled with the metric name, so one template serves both
                // the usage query and the limit query.
                String query = "/api/v1/query?query=%s{namespace=\"" + namespace  + "\",container=\"" + container + "\"}";
                JSONArray result = k8sFactory.parsePromResult(String.format(query, "container_fs_usage_bytes"));
                // Prometheus instant results hold [timestamp, "value"], so index 1 is the sample.
                // Disk usage is set only when both the usage series and the limit series are
                // non-empty.
                if (!result.isEmpty()) {
                    String fsUsage = SizeConverter.convertBytes(Float.parseFloat(result.getJSONObject(0).getJSONArray("value").getString(1)), true);
                    result = k8sFactory.parsePromResult(String.format(query, "container_fs_limit_bytes"));
                    if (!result.isEmpty()) {
                        String fsLimit = SizeConverter.convertBytes(Float.parseFloat(result.getJSONObject(0).getJSONArray("value").getString(1)), true);
                        res.setDiskUsage(fsUsage + "/" + fsLimit);
                    }
                }
                Map<String, String> nodeSelector = pod.getSpec().getNodeSelector();
                // GPU metrics are fetched only for pods scheduled with a "gpu" node selector key.
                if (nodeSelector.containsKey("gpu")) {
                    res.setGpuUsage(k8sFactory.podGpusMetrics(namespace, pod.getMetadata().getName(), pod.getSpec().getNodeName()));
                }
                session.sendMessage(new TextMessage(mapper.writeValueAsString(res)));
            }
        } else {
            // An empty or null pod list means the resource's namespace has no pods left, so the
            // socket is closed.
            session.close(new CloseStatus(1000, "resource has been reclaimed"));
        }
    }
}
