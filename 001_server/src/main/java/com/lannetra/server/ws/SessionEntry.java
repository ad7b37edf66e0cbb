package com.lannetra.server.ws;

import org.springframework.web.socket.WebSocketSession;

import lombok.Data;

/**
 * A websocket session with the SSH host it reads the log of guid from.
 */
@Data
class SessionEntry {

    private WebSocketSession session;

    /**
     * Host and port of the SSH login, used with username and password.
     */
    private String ip;

    private int port;

    private String username;

    private String password;

    private String guid;
}
