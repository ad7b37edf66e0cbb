/*
 * Streams Kubernetes pod logs to a WebSocket client, reading namespace, domain and container from
 * the attributes set during the handshake. On connect, the blocking work is moved to a pool
 * thread. sendLog looks up the domain's Kubernetes client and picks the first pod in the namespace
 * that carries a "log" label. It then follows that pod's log line by line until the stream ends or
 * the client goes away. If no labelled pod exists, it instead sends a single Elasticsearch query
 * result and closes.
 */
package com.lannetra.server.ws;

import com.lannetra.server.common.ElasticsearchUtils;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.response.LogResponse;

import io.kubernetes.client.PodLogs;
import io.kubernetes.client.openapi.models.V1Pod;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class WsK8sPodLogHandler extends TextWebSocketHandler {
    private static final Logger logger = LoggerFactory.getLogger(WsK8sPodLogHandler.class);
    /**
     * A cached pool grows as needed, so each open log socket can hold its own thread for as long
     * as its stream lasts.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        // sendLog blocks for the whole life of the log stream, so running it inline would tie up
        // the container thread that delivered the connect event.
        EXECUTOR_SERVICE.execute(() -> {
            try {
                sendLog(session);
            } catch (Exception e) {
                // Failures end up only in the log, and nothing is sent to the client about them.
                logger.info(e.getMessage());
            }
        });
    }

    void sendLog(WebSocketSession session) throws Exception {
        String namespace = (String) session.getAttributes().get("namespace");
        Long domain = (Long) session.getAttributes().get("domain");
        String container = session.getAttributes().get("container") != null ? (String) session.getAttributes().get("container") : null;

        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain);
        List<V1Pod> pods = k8sFactory.listPods(namespace);
        String pod_name = null;
        for (V1Pod pod : pods) {
            // Pods with null labels are skipped, and the first labelled pod in the order listPods
            // returns is used.
            if (pod.getMetadata().getLabels() != null && pod.getMetadata().getLabels().containsKey("log")) {
                pod_name = pod.getMetadata().getName();
                break;
            }
        }
        if (null != pod_name) {
            BufferedReader reader = null;
            try {
                // Passes tailLines 1000 and no sinceSeconds, so the stream starts with up to the
                // last 1000 lines and then keeps delivering new output.
                InputStream inputStream = new PodLogs(k8sFactory.client).streamNamespacedPodLog(namespace, pod_name, container, null, 1000, false);
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                // Session state is checked before each read, but readLine blocks, so a client
                // disconnect is noticed only after the next log line arrives or the stream ends.
                while (session.isOpen() && null != (line = reader.readLine())) {
                    // readLine strips line terminators, so one is appended to keep lines separated
                    // on the client side.
                    session.sendMessage(new TextMessage(line + "\r\n"));
                }
            } finally {
                if (null != reader) reader.close();
                if (session.isOpen()) session.close();
            }
        } else {
            // This fallback path sends the query result as one message and closes immediately
            // instead of streaming.
            LogResponse logResponse = ElasticsearchUtils.query(domain, namespace,container,null,null,null,null,1000);
            session.sendMessage(new TextMessage(logResponse.getLog()));
            session.close();
        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        logger.info("socket is closed with status code:{}; reason:{}", status.getCode(), status.getReason());
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        logger.error(exception.getMessage());
    }
}
