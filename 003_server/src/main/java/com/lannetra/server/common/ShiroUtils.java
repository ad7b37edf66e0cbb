/*
 * Wraps Shiro's current Subject and Session so callers can read and write the logged-in user's
 * details as session attributes under fixed keys. Each UserContext field is stored under its own
 * key, and the whole object is also cached under KEY_USER_CONTEXT. getUserContext prefers that
 * cached object and otherwise rebuilds one from the separate attributes and the principal. Readers
 * use getSession(false) and so never create a session, while setSessionAttribute and
 * setUserContext call getSession(), which can create one. Session failures are caught and logged,
 * and readers then return null.
 */
package com.lannetra.server.common;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shiro 工具类
 * 提供统一的 Session 访问方式
 */
public class ShiroUtils {

    private static final Logger log = LoggerFactory.getLogger(ShiroUtils.class);

    // Session 属性键
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_NAME = "name";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_GUID = "guid";
    public static final String KEY_DEPARTMENT_ID = "departmentId";
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_AUTH_TYPE = "authType";
    /**
     * setUserContext caches the whole UserContext under this key, alongside the separate
     * attributes.
     */
    public static final String KEY_USER_CONTEXT = "userContext";

    /**
     * 获取当前 Subject
     */
    public static Subject getSubject() {
        return SecurityUtils.getSubject();
    }

    /**
     * 获取当前 Session
     */
    public static Session getSession() {
        return getSubject().getSession();
    }

    /**
     * 获取当前 Session（由 create 决定是否自动创建）
     */
    public static Session getSession(boolean create) {
        return getSubject().getSession(create);
    }

    /**
     * 判断是否已认证
     */
    public static boolean isAuthenticated() {
        Subject subject = getSubject();
        // Requires a non-null principal as well as Shiro's authenticated flag.
        return subject != null && subject.isAuthenticated() && subject.getPrincipal() != null;
    }

    /**
     * 获取当前用户名
     */
    public static String getUsername() {
        Subject subject = getSubject();
        if (subject != null && subject.getPrincipal() != null) {
            // The username comes from the principal's string form, not from the KEY_USERNAME
            // attribute.
            return subject.getPrincipal().toString();
        }
        return null;
    }

    /**
     * 获取当前用户邮箱
     */
    public static String getEmail() {
        return (String) getSessionAttribute(KEY_EMAIL);
    }

    /**
     * 获取当前用户ID
     */
    public static Long getUserId() {
        return (Long) getSessionAttribute(KEY_USER_ID);
    }

    /**
     * 获取当前用户姓名
     */
    public static String getName() {
        return (String) getSessionAttribute(KEY_NAME);
    }

    /**
     * 获取当前用户GUID
     */
    public static String getGuid() {
        return (String) getSessionAttribute(KEY_GUID);
    }

    /**
     * 获取当前部门ID
     */
    public static Long getDepartmentId() {
        return (Long) getSessionAttribute(KEY_DEPARTMENT_ID);
    }

    /**
     * 获取当前域ID
     */
    public static Long getDomain() {
        return (Long) getSessionAttribute(KEY_DOMAIN);
    }

    /**
     * 获取认证类型
     */
    public static String getAuthType() {
        return (String) getSessionAttribute(KEY_AUTH_TYPE);
    }

    /**
     * 从 Session 获取属性
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSessionAttribute(String key) {
        try {
            // Passing false means a caller without a session gets null instead of a new empty
            // session.
            Session session = getSession(false);
            if (session == null) {
                return null;
            }
            // The cast is unchecked, so a stored value of another type fails only where the caller
            // assigns or casts it, outside this try block.
            return (T) session.getAttribute(key);
        } catch (Exception e) {
            log.debug("Failed to get session attribute {}: {}", key, e.getMessage());
            return null;
        }
    }

    /**
     * 设置 Session 属性
     */
    public static void setSessionAttribute(String key, Object value) {
        try {
            Session session = getSession();
            // A null value is ignored, so this cannot clear an attribute; clearUserContext removes
            // them instead.
            if (session != null && value != null) {
                session.setAttribute(key, value);
            }
        } catch (Exception e) {
            log.error("Failed to set session attribute {}: {}", key, e.getMessage());
        }
    }

    /**
     * 获取完整的用户上下文
     */
    public static UserContext getUserContext() {
        try {
            // 首先尝试从 Session 获取缓存的 UserContext
            Session session = getSession(false);
            if (session != null) {
                // A cached context is returned without being compared to the separate attributes,
                // so attributes changed through setSessionAttribute alone do not show up in it.
                UserContext cachedContext = (UserContext) session.getAttribute(KEY_USER_CONTEXT);
                if (cachedContext != null) {
                    return cachedContext;
                }
            }

            // 从 Shiro Principal 和 Session 属性构建 UserContext
            return UserContext.builder()
                    .userId(getUserId())
                    .username(getUsername())
                    .name(getName())
                    .email(getEmail())
                    .guid(getGuid())
                    .departmentId(getDepartmentId())
                    .domain(getDomain())
                    .authType(getAuthType())
                    .build();
        } catch (Exception e) {
            log.debug("Failed to get user context: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 设置用户上下文到 Session
     */
    public static void setUserContext(UserContext userContext) {
        if (userContext == null) {
            log.warn("Attempted to set null UserContext");
            return;
        }

        try {
            // getSession() starts a session if the subject has none, so the attributes below
            // always have somewhere to go.
            Session session = getSession();
            // 设置各个属性
            if (userContext.getUserId() != null) {
                session.setAttribute(KEY_USER_ID, userContext.getUserId());
            }
            if (userContext.getUsername() != null) {
                session.setAttribute(KEY_USERNAME, userContext.getUsername());
            }
            if (userContext.getName() != null) {
                session.setAttribute(KEY_NAME, userContext.getName());
            }
            if (userContext.getEmail() != null) {
                session.setAttribute(KEY_EMAIL, userContext.getEmail());
            }
            if (userContext.getGuid() != null) {
                session.setAttribute(KEY_GUID, userContext.getGuid());
            }
            if (userContext.getDepartmentId() != null) {
                session.setAttribute(KEY_DEPARTMENT_ID, userContext.getDepartmentId());
            }
            if (userContext.getDomain() != null) {
                session.setAttribute(KEY_DOMAIN, userContext.getDomain());
            }
            if (userContext.getAuthType() != null) {
                session.setAttribute(KEY_AUTH_TYPE, userContext.getAuthType());
            }

            // 存储整个 UserContext 对象
            session.setAttribute(KEY_USER_CONTEXT, userContext);

            log.debug("UserContext set successfully: userId={}, username={}, authType={}",
                    userContext.getUserId(), userContext.getUsername(), userContext.getAuthType());
        } catch (Exception e) {
            log.error("Failed to set user context: {}", e.getMessage(), e);
        }
    }

    /**
     * 更新用户上下文（部分属性）
     */
    public static void updateUserContext(Long departmentId, Long domain) {
        try {
            // Does nothing without a session, and a null argument leaves that field unchanged.
            Session session = getSession(false);
            if (session != null) {
                if (departmentId != null) {
                    session.setAttribute(KEY_DEPARTMENT_ID, departmentId);
                }
                if (domain != null) {
                    session.setAttribute(KEY_DOMAIN, domain);
                }

                // 更新缓存的 UserContext
                UserContext userContext = getUserContext();
                if (userContext != null) {
                    if (departmentId != null) {
                        userContext.setDepartmentId(departmentId);
                    }
                    if (domain != null) {
                        userContext.setDomain(domain);
                    }
                    session.setAttribute(KEY_USER_CONTEXT, userContext);
                }
            }
        } catch (Exception e) {
            log.error("Failed to update user context: {}", e.getMessage());
        }
    }

    /**
     * 清除用户上下文
     */
    public static void clearUserContext() {
        try {
            Session session = getSession(false);
            if (session != null) {
                // Removes the cached object and all eight separate keys; the session itself and
                // the Shiro login remain.
                session.removeAttribute(KEY_USER_CONTEXT);
                session.removeAttribute(KEY_USER_ID);
                session.removeAttribute(KEY_USERNAME);
                session.removeAttribute(KEY_NAME);
                session.removeAttribute(KEY_EMAIL);
                session.removeAttribute(KEY_GUID);
                session.removeAttribute(KEY_DEPARTMENT_ID);
                session.removeAttribute(KEY_DOMAIN);
                session.removeAttribute(KEY_AUTH_TYPE);
            }
        } catch (Exception e) {
            log.debug("Failed to clear user context: {}", e.getMessage());
        }
    }
}
