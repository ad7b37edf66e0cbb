/*
 * Streams a Kubernetes pod's log to a WebSocket client for one job version. On connect it reads
 * the jobId handshake parameter, looks up the version by guid, and closes the session if the
 * version is missing or marked deleted. It then lists the pods in the namespace named by the
 * version guid, waiting up to about 60 seconds for one to appear. It picks the first pod labelled
 * "log" and forwards each log line as a text message until the stream ends or the session closes.
 * The error and close callbacks only make sure the session is closed.
 */
package com.lannetra.server.ws;

import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.utils.LogUtil;

import io.kubernetes.client.PodLogs;
import io.kubernetes.client.openapi.models.V1Pod;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Transactional(value = "transactionManager")
public class WsK8sLogHandler extends TextWebSocketHandler {

    @Autowired
    private JobVersionRepository jobVersionRepository;

    private static final Logger logger = Logger.getLogger(WsK8sLogHandler.class);

    /**
     * NOT_SUPPORTED overrides the class-level transaction, so the possibly long log stream runs
     * with no transaction open.
     */
    @Override
    @Transactional(value = "transactionManager", propagation = Propagation.NOT_SUPPORTED)
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        // The attribute holds the String array taken from the handshake parameters. If the
        // parameter is repeated, only the first value is used.
        Object[] jobId = (Object[]) session.getAttributes().get("jobId");
        JobVersion version = jobVersionRepository.findByGuid(jobId[0].toString());
        if (null == version || 1 == version.getDeleted()) {
            session.close();
            return;
        }
        BufferedReader reader = null;
        InputStream stream = null;
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(version.getJob().getDomain().getId());
            List<V1Pod> pods = k8sFactory.coreV1Api.listNamespacedPod(version.getGuid(), null, null, null, null, null, null, null, null, null, null).getItems();
            if (null == pods || pods.isEmpty()) {
                // Each pass sleeps one second and lists the pods again, for at most 60 retries. If
                // no pod appears, the selection loop below finds nothing.
                for (int i = 0; i < 60; i++) {
                    if (null != pods && !pods.isEmpty()) {
                        break;
                    }
                    Thread.sleep(1000);
                    pods = k8sFactory.coreV1Api.listNamespacedPod(version.getGuid(), null, null, null, null, null, null, null, null, null, null).getItems();
                }
            }
            String pod_name = null;
            for (V1Pod pod : pods) {
                // Only the presence of the "log" label key matters, not its value. The first match
                // wins. If no pod has the label, pod_name stays null.
                if (pod.getMetadata().getLabels() != null && pod.getMetadata().getLabels().containsKey("log")) { //取锁定的日志容器
                    pod_name = pod.getMetadata().getName();
                    break;
                }
            }
            // Uses the default container, no time limit, the last 3000 lines, and timestamps on
            // each line.
            stream = new PodLogs(k8sFactory.client).streamNamespacedPodLog(version.getGuid(), pod_name, null, null, 3000, true);
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            // The open check runs before each read, so a closed client stops the forwarding once
            // the next line arrives or the stream ends.
            while (session.isOpen() && null != (line = reader.readLine())) {
                session.sendMessage(new TextMessage(line));
            }
        } catch (Exception e) {
            // Errors are logged but not sent to the client. The finally block closes the reader,
            // the session and the stream.
            LogUtil.exception(logger, e);
        } finally {
            if (null != reader) {
                reader.close();
            }
            if (session.isOpen()) {
                session.close();
            }
            if (null != stream) {
                stream.close();
            }
        }
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        if (session.isOpen()) {
            session.close();
        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        logger.info("websocket connection closed...................");
        // Closing the session here makes the isOpen check in the streaming loop fail, so the loop
        // stops.
        if (session.isOpen()) {
            session.close();
        }
    }
}
