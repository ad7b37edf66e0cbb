/*
 * Keeps a per-thread copy of the current UserContext, loaded on demand from the Shiro session
 * through ShiroUtils.getUserContext and reused by every later getter on the same thread. A value
 * stays on the thread until clearContext is called, so a thread reused across requests keeps the
 * previous user's context unless it is cleared.
 */
package com.lannetra.server.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户上下文持有者（基于 ThreadLocal）
 * 提供线程安全的用户上下文访问
 */
public class UserContextHolder {

    private static final Logger log = LoggerFactory.getLogger(UserContextHolder.class);

    // ThreadLocal 存储用户上下文
    private static final ThreadLocal<UserContext> CONTEXT_HOLDER = new ThreadLocal<>();

    /**
     * 设置当前线程的用户上下文
     */
    public static void setContext(UserContext context) {
        // A null argument is ignored, so only clearContext empties the slot.
        if (context != null) {
            CONTEXT_HOLDER.set(context);
            log.debug("UserContext set in ThreadLocal: userId={}, username={}",
                    context.getUserId(), context.getUsername());
        }
    }

    /**
     * 获取当前线程的用户上下文
     */
    public static UserContext getContext() {
        UserContext context = CONTEXT_HOLDER.get();
        // On first use per thread the context is loaded from the session and cached, and later
        // session changes are not seen here until clearContext.
        if (context == null) {
            // 尝试从 ShiroUtils 获取并缓存
            context = ShiroUtils.getUserContext();
            if (context != null) {
                CONTEXT_HOLDER.set(context);
            }
        }
        return context;
    }

    /**
     * 清除当前线程的用户上下文
     */
    public static void clearContext() {
        CONTEXT_HOLDER.remove();
        log.debug("UserContext cleared from ThreadLocal");
    }

    /**
     * 判断是否存在有效的用户上下文
     */
    public static boolean hasContext() {
        // The second getContext call reads the value the first one cached.
        return getContext() != null && getContext().isAuthenticated();
    }

    /**
     * 获取当前用户ID
     */
    public static Long getUserId() {
        UserContext context = getContext();
        // Each getter returns null when no context can be loaded.
        return context != null ? context.getUserId() : null;
    }

    /**
     * 获取当前用户名
     */
    public static String getUsername() {
        UserContext context = getContext();
        return context != null ? context.getUsername() : null;
    }

    /**
     * 获取当前用户姓名
     */
    public static String getName() {
        UserContext context = getContext();
        return context != null ? context.getName() : null;
    }

    /**
     * 获取当前用户邮箱
     */
    public static String getEmail() {
        UserContext context = getContext();
        return context != null ? context.getEmail() : null;
    }

    /**
     * 获取当前部门ID
     */
    public static Long getDepartmentId() {
        UserContext context = getContext();
        return context != null ? context.getDepartmentId() : null;
    }

    /**
     * 获取当前域ID
     */
    public static Long getDomain() {
        UserContext context = getContext();
        return context != null ? context.getDomain() : null;
    }

    /**
     * 获取认证类型
     */
    public static String getAuthType() {
        UserContext context = getContext();
        return context != null ? context.getAuthType() : null;
    }

    /**
     * 初始化上下文（从 Session 加载）
     */
    public static void initContext() {
        // An unauthenticated subject leaves the slot as it was, including any earlier value.
        if (!ShiroUtils.isAuthenticated()) {
            return;
        }

        UserContext context = ShiroUtils.getUserContext();
        if (context != null) {
            setContext(context);
        }
    }
}
