/*
 * Copies WebSocket handshake query parameters into the session attribute map so that the socket
 * handlers can read them later. The parameters "namespace", "domain", "container" and "id" are
 * copied; domain is stored as a Long and the others as Strings. The interceptor never rejects a
 * handshake.
 */
package com.lannetra.server.ws;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

@Component
public class WsHandshakeInterceptor implements HandshakeInterceptor {

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Map<String, Object> attributes) {
        if (request instanceof ServletServerHttpRequest) {
            HttpServletRequest httpRequest = ((ServletServerHttpRequest) request).getServletRequest();
            String namespace = httpRequest.getParameter("namespace");
            if (null != namespace) {
                attributes.put("namespace", namespace);
                // Whenever namespace is given, domain must also be present and numeric, because
                // Long.parseLong throws NumberFormatException on null or non-numeric text and that
                // aborts the handshake.
                attributes.put("domain", Long.parseLong(httpRequest.getParameter("domain")));
                String container = httpRequest.getParameter("container");
                if (null != container) attributes.put("container", container);
            }
            // "id" is read independently of namespace, so a metrics socket can pass only an id.
            String id = httpRequest.getParameter("id");
            if (id != null) attributes.put("id", id);
        }
        // Always true, so every handshake proceeds even when no parameters were copied.
        return true;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Exception exception) {}
}
