/*
 * Registers two WebSocket endpoints for streaming logs, /ws/task/log and /ws/model/service/log. It
 * also exposes their handlers, the handshake interceptor and a MessageUtil as Spring beans.
 */
package com.lannetra.server.config;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.ws.WsHandshakeInterceptor;
import com.lannetra.server.ws.WsK8sLogHandler;
import com.lannetra.server.ws.WsK8sPodLogHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * WebSocket配置类，注册日志处理类和握手拦截器。
 */

@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {
    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // Both handlers join one registration, so the handshake interceptor and the *
        // allowed-origins setting apply to both paths. Calling the @Bean methods here yields the
        // container's singleton instances.
        registry.addHandler(jobLogHandler(), "/ws/task/log")
                .addHandler(modelServiceHandler(), "/ws/model/service/log")
                .addInterceptors(MyHandshakeInterceptor())
                // 允许跨域
                .setAllowedOrigins("*");
    }

    @Bean
    public WebSocketHandler jobLogHandler() {
        return new WsK8sLogHandler();
    }

    @Bean
    public WebSocketHandler modelServiceHandler() {
        return new WsK8sPodLogHandler();
    }

    @Bean
    public WsHandshakeInterceptor MyHandshakeInterceptor() {
        return new WsHandshakeInterceptor();
    }

    @Bean
    public MessageUtil messageUtil() {
        return new MessageUtil();
    }
}
