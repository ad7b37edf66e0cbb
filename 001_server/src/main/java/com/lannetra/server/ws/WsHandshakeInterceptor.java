/*
 * Copies every request parameter of a servlet handshake into the WebSocket session attributes, and
 * accepts every handshake. Each value is the servlet parameter map's String array, which is why
 * the log handlers read element [0].
 */
package com.lannetra.server.ws;

import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

public class WsHandshakeInterceptor implements HandshakeInterceptor {

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                   WebSocketHandler wsHandler, Map<String, Object> attributes) throws Exception {
        if (request instanceof ServletServerHttpRequest) { // 是servlet类型的请求
            // Requests of any other type add no attributes but are still accepted.
            attributes.putAll(((ServletServerHttpRequest) request).getServletRequest().getParameterMap());
        }
        return true;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response,
                               WebSocketHandler wsHandler, Exception exception) {
    }
}
