/*
 * Streams the log of a pod chosen by namespace to a WebSocket client. The namespace, the domain id
 * and an optional container name come from the handshake parameters. The pod lookup works as in
 * the job log handler: it waits up to about 60 seconds for pods and takes the first one labelled
 * "log". The stream carries the last 1000 lines without timestamps. A socket read timeout ends the
 * stream quietly, and the stream and session are closed afterwards.
 */
package com.lannetra.server.ws;

import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;

import io.kubernetes.client.PodLogs;
import io.kubernetes.client.openapi.models.V1Pod;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class WsK8sPodLogHandler extends TextWebSocketHandler {

    private static final Logger logger = LoggerFactory.getLogger(WsK8sPodLogHandler.class);

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        // Each attribute is the servlet parameter String array, and its first value is used. If no
        // container is given, it is passed as null.
        String namespace = ((String[])session.getAttributes().get("namespace"))[0];
        String domain = ((String[])session.getAttributes().get("domain"))[0];
        String container = session.getAttributes().get("container") != null? ((String[])session.getAttributes().get("container"))[0] : null;
        // The domain parameter must be numeric; otherwise Long.valueOf throws before any pod is
        // listed.
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(Long.valueOf(domain));
        List<V1Pod> pods = k8sFactory.coreV1Api.listNamespacedPod(namespace, null, null, null, null, null, null, null, null, null, null).getItems();
        if (null == pods || pods.isEmpty()) {
            // Each pass sleeps one second and lists the pods again, for at most 60 retries.
            for (int i = 0; i < 60; i++) {
                if (null != pods && !pods.isEmpty()) {
                    break;
                }
                Thread.sleep(1000);
                pods = k8sFactory.coreV1Api.listNamespacedPod(namespace, null, null, null, null, null, null, null, null, null, null).getItems();
            }
        }
        String pod_name = null;
        for (V1Pod pod : pods) {
            if (pod.getMetadata().getLabels() != null && pod.getMetadata().getLabels().containsKey("log")) { //取锁定的日志容器
                pod_name = pod.getMetadata().getName();
                break;
            }
        }
        // The stream is opened before the try, so the finally block below runs only once a stream
        // exists.
        InputStream stream = new PodLogs(k8sFactory.client).streamNamespacedPodLog(namespace, pod_name, container, null, 1000, false);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while (session.isOpen() && (line = reader.readLine()) != null) {
                session.sendMessage(new TextMessage(line));
            }
        } catch (SocketTimeoutException e) {
            return;
        } finally {
            stream.close();
            if (session.isOpen()) {
                session.close();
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
        // Closing the session here makes the isOpen check in the streaming loop fail, so
        // forwarding stops.
        if (session.isOpen()) {
            session.close();
        }
    }

}
