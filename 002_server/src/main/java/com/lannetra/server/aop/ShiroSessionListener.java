/*
 * Logs, at debug level, the id of each Shiro session when it starts, stops or expires; it keeps no
 * state of its own.
 */
package com.lannetra.server.aop;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shiro 会话监听：记录会话的创建、停止与过期
 */
public class ShiroSessionListener implements SessionListener {

    private static final Logger logger = LoggerFactory.getLogger(ShiroSessionListener.class);

    @Override
    public void onStart(Session session) {
        logger.debug("session started: {}", session.getId());
    }

    @Override
    public void onStop(Session session) {
        logger.debug("session stopped: {}", session.getId());
    }

    @Override
    public void onExpiration(Session session) {
        logger.debug("session expired: {}", session.getId());
    }
}
