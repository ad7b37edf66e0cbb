/*
 * Authenticates users through Shiro from three kinds of token: username/password, API token and
 * CAS ticket. doGetAuthenticationInfo sends each to its own handler, which looks up the User and
 * rejects it unless its status and state are 1. On success the handler stores a UserContext
 * through ShiroUtils and returns the principal as the username. Password logins first stop other
 * active sessions of the same username, while token and CAS logins write a LoginHistory row
 * instead, and CAS creates missing users through the lazily injected UserService. Authorization
 * rebuilds per-department permission strings of the form permission:departmentId from the user's
 * level in each department.
 */
package com.lannetra.server.config.shiro;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.RandomUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.UserContext;
import com.lannetra.server.dao.DepPermissionRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.LoginHistoryRepository;
import com.lannetra.server.dao.PermissionRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepPermission;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.LoginHistory;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Permission;
import com.lannetra.server.entity.User;
import com.lannetra.server.service.UserService;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cas.CasAuthenticationException;
import org.apache.shiro.cas.CasRealm;
import org.apache.shiro.cas.CasToken;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.apache.shiro.util.StringUtils;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.TicketValidationException;
import org.jasig.cas.client.validation.TicketValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Extends CasRealm so the ticket validator, CAS service URL and remember-me attribute name come
 * from the parent's configuration, while supports() widens the tokens this realm accepts.
 */
public class UnifiedRealm extends CasRealm {
    private static final Logger   log = LoggerFactory.getLogger(UnifiedRealm.class);

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private DepUsersRepository depUsersRepository;
    @Autowired
    private PermissionRepository permissionRepository;
    @Autowired
    private DepPermissionRepository depPermissionRepository;
    // lazy: the realm is built early (for the Shiro filter bean post-processor); an eager UserService would miss its @Transactional proxy
    @Autowired
    @Lazy
    private UserService userService;
    
    @Autowired
    private LoginHistoryRepository loginHistoryRepository;
    
    @Autowired
    private MessageUtil messageUtil;

    /**
     * 支持Password、Token和CAS三种认证方式
     */
    @Override
    public boolean supports(AuthenticationToken token) {
        // Shiro's authenticator asks this before handing a token to the realm, so other token
        // types never reach doGetAuthenticationInfo that way.
        return token instanceof UsernamePasswordToken 
            || token instanceof TokenAuthenticationToken 
            || token instanceof CasToken;
    }

    /**
     * 认证入口 - 根据Token类型分发
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        if (token instanceof CasToken) {
            return doCasAuthentication((CasToken) token);
        }
        // Tested before UsernamePasswordToken so that, should TokenAuthenticationToken be a
        // subtype of it, it still takes the API-token path.
        if (token instanceof TokenAuthenticationToken) {
            return doTokenAuthentication((TokenAuthenticationToken) token);
        }
        if (token instanceof UsernamePasswordToken) {
            return doPasswordAuthentication((UsernamePasswordToken) token);
        }
        throw new AuthenticationException("Unsupported token type: " + token.getClass().getName());
    }

    // ==================== Password 认证 ====================

    /**
     * 密码认证
     */
    private AuthenticationInfo doPasswordAuthentication(UsernamePasswordToken token) 
            throws AuthenticationException {
        String username = token.getUsername();
        String password = String.valueOf(token.getPassword());
        
        log.info("密码认证 - 用户: {}", username);
        
        // Username and password are matched together, so a wrong password and an unknown user both
        // end in the same UnknownAccountException.
        User user = userRepository.findByUsernameAndPassword(username, password);
        if (null == user) {
            throw new UnknownAccountException(messageUtil.getMessage("msg.account.unknown"));
        }
        
        // A null status or state counts as 1 and is written onto the entity before the checks;
        // status other than 1 means disabled, state other than 1 means locked.
        if (user.getStatus() == null) {
            user.setStatus(1);
        }
        if (user.getState() == null) {
            user.setState(1);
        }
        if (user.getStatus() != 1) {
            throw new UnknownAccountException(messageUtil.getMessage("msg.account.disabled"));
        }
        if (user.getState() != 1) {
            throw new UnknownAccountException(messageUtil.getMessage("msg.account.isLocked"));
        }
        
        // 销毁同用户的其他Session
        destroyOtherSessions(username);
        
        // 设置用户上下文
        setUserContext(user, "password");
        
        // The credential returned is the submitted password itself, so the credentials matcher
        // compares it with itself; the real check is the repository lookup above.
        return new SimpleAuthenticationInfo(username, password, getName());
    }

    // ==================== Token 认证 ====================

    /**
     * Token认证
     */
    private AuthenticationInfo doTokenAuthentication(TokenAuthenticationToken tokenAuth) 
            throws AuthenticationException {
        String apiToken = tokenAuth.getToken();
        
        // A missing or empty token returns null instead of throwing; Shiro's authenticator then
        // reports the login as failed.
        if (apiToken == null || apiToken.isEmpty()) {
            log.warn("Token认证 - Token为空");
            return null;
        }
        
        // Only a prefix is logged: a 40-character token logs its first 8 characters, a 5-character
        // one all 5, each followed by '...'.
        log.info("Token认证 - 验证Token: {}", 
                apiToken.substring(0, Math.min(8, apiToken.length())) + "...");
        
        // 通过Token查询用户
        User user = userRepository.findByApiToken(apiToken);
        if (user == null) {
            log.warn("Token认证 - 无效的Token");
            throw new UnknownAccountException("Invalid API Token");
        }
        
        // 检查用户状态
        if ((user.getStatus() != null && user.getStatus() != 1)
                || (user.getState() != null && user.getState() != 1)) {
            // Unlike the password path, a null status or state passes here; either one set to a
            // value other than 1 ends in LockedAccountException.
            log.warn("Token认证 - 用户已被禁用: username={}", user.getUsername());
            throw new LockedAccountException("User is disabled");
        }
        
        // 记录登录历史
        recordLoginHistory(user);
        
        // 设置用户上下文
        setUserContext(user, "token");
        
        // 更新TokenAuthenticationToken中的用户名
        String username = user.getUsername();
        // The token arrives holding only the API token; the resolved account name is copied onto
        // it before the username becomes the principal.
        tokenAuth.setUsername(username);
        
        // The API token is both the submitted and the stored credential, so credential matching
        // compares it with itself.
        return new SimpleAuthenticationInfo(username, apiToken, getName());
    }

    // ==================== CAS 认证 ====================

    /**
     * CAS认证
     */
    private AuthenticationInfo doCasAuthentication(CasToken casToken) throws AuthenticationException {
        // A CasToken carries the service ticket as its credentials.
        String ticket = (String) casToken.getCredentials();
        if (!StringUtils.hasText(ticket)) {
            log.warn("CAS认证 - Ticket为空");
            return null;
        }

        TicketValidator ticketValidator = ensureTicketValidator();

        try {
            // The ticket is checked against getCasService(), the service URL it was issued for; a
            // rejected ticket throws TicketValidationException, which is rethrown below as
            // CasAuthenticationException.
            Assertion casAssertion = ticketValidator.validate(ticket, getCasService());
            AttributePrincipal casPrincipal = casAssertion.getPrincipal();
            String username = casPrincipal.getName();
            // This runs before the null check further down, so a null name is still copied onto
            // the token.
            casToken.setUserId(username);
            
            log.info("CAS认证 - 验证Ticket成功: {}", username);

            Map<String, Object> attributes = casPrincipal.getAttributes();
            // cn becomes the display name if the user has to be created below.
            String cn = (String) attributes.get("cn");
            log.debug("CAS认证 - 用户属性 cn: {}", cn);
            
            // remember me
            String rememberMeAttributeName = getRememberMeAttributeName();
            String rememberMeStringValue = (String) attributes.get(rememberMeAttributeName);
            // Remember-me is switched on only when the configured attribute holds text that parses
            // as true, such as 'true' or 'TRUE'; a missing attribute or 'yes' leaves it off.
            boolean isRemembered = rememberMeStringValue != null && Boolean.parseBoolean(rememberMeStringValue);
            if (isRemembered) {
                casToken.setRememberMe(true);
            }

            if (username == null) {
                log.error("CAS认证 - 用户名为空");
                return null;
            }

            // 查询主数据库中的用户
            User user = userRepository.findByUsername(username);
            if (null == user) {
                log.info("CAS认证 - 创建新用户: {}", username);
                String password = RandomUtil.random(32);
                // A user not yet in the database is created on first CAS login with cn as name, or
                // the username when cn is absent, and a value from RandomUtil.random(32) as
                // password.
                user = userService.createUser(username, cn == null ? username : cn, password, 0);
            }
            
            // 检查用户状态
            if (user.getStatus() != null && user.getStatus() != 1) {
                // As on the token path, a null status or state is accepted; only a value other
                // than 1 rejects the login, using the same messages as password login.
                throw new UnknownAccountException(messageUtil.getMessage("msg.account.disabled"));
            }
            if (user.getState() != null && user.getState() != 1) {
                throw new UnknownAccountException(messageUtil.getMessage("msg.account.isLocked"));
            }
            
            // 记录登录历史
            recordLoginHistory(user);
            
            // 设置用户上下文
            setUserContext(user, "cas");

            // 构建认证信息
            SimplePrincipalCollection principalCollection = new SimplePrincipalCollection(username, getName());
            
            // The ticket is the stored credential, matching what the CasToken reports as its
            // credentials.
            return new SimpleAuthenticationInfo(principalCollection, ticket);
        } catch (TicketValidationException e) {
            throw new CasAuthenticationException("Unable to validate ticket [" + ticket + "]", e);
        }
    }

    // ==================== 授权 ====================

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principalCollection) {
        // Every login path above makes the username this realm's principal, so that is what comes
        // back here.
        String username = (String) super.getAvailablePrincipal(principalCollection);
        log.debug("权限认证 - PrimaryPrincipal: {}", username);
        
        User user = null;
        // 优先按当前用户ID查询
        Long userId = ShiroUtils.getUserId();
        if (userId != null) {
            user = userRepository.findOne(userId);
        }
        // 否则根据username查询
        if (user == null && username != null) {
            user = userRepository.findByUsername(username);
        }
        
        // Only state is checked here, with null counted as active; a locked or unknown user gets
        // null and so no permissions from this realm.
        if (null != user && (user.getState() == null || user.getState() == 1)) {
            return buildAuthorizationInfo(user);
        }
        return null;
    }

    /**
     * 构建授权信息
     */
    private SimpleAuthorizationInfo buildAuthorizationInfo(User user) {
        SimpleAuthorizationInfo authzInfo = new SimpleAuthorizationInfo();
        // Each department adds its own strings suffixed with its id, so one permission held in two
        // departments yields two strings.
        List<OrgConfigDepartment> departments = user.getDepartments();
        
        if (departments != null && !departments.isEmpty()) {
            for (OrgConfigDepartment dep : departments) {
                DepUsers depUsers = depUsersRepository.findByUserAndDepartmentAndState(user, dep, 1);
                // Without an active (state 1) membership row the level defaults to 3, the member
                // level.
                Integer level = depUsers != null ? depUsers.getType() : 3;
                
                // Level 1 grants every stored permission for this department, e.g. 'order:view'
                // becomes 'order:view:12' for department 12.
                if (level == 1) {
                    // 级别1：获取所有权限
                    List<Permission> permissions = permissionRepository.findAll();
                    if (null != permissions && !permissions.isEmpty()) {
                        for (Permission permission : permissions) {
                            authzInfo.addStringPermission(permission.getPermission() + ":" + dep.getId());
                        }
                    }
                } else if (level == 2) {
                    // 级别2：根据部门获取关联权限
                    List<Permission> permissions = dep.getPermissions();
                    if (null != permissions && !permissions.isEmpty()) {
                        for (Permission permission : permissions) {
                            authzInfo.addStringPermission(permission.getPermission() + ":" + dep.getId());
                        }
                    }
                } else if (level == 3) {
                    // 级别3：获取部门开放的成员权限
                    List<Permission> memberPermissions = permissionRepository.findByPermissionLike("%member:%");
                    if (null != memberPermissions && !memberPermissions.isEmpty()) {
                        for (Permission permission : memberPermissions) {
                            // One query per member permission per department.
                            DepPermission depPermission = depPermissionRepository.findByDepartmentAndPermission(dep, permission);
                            if (depPermission != null) {
                                authzInfo.addStringPermission(
                                    permission.getPermission().substring(permission.getPermission().indexOf(":") + 1) 
                                        + ":" + dep.getId());
                            }
                        }
                    }
                }
            }
        }
        // A user with no departments, or with levels other than 1 to 3, gets an empty info and so
        // passes no permission check.
        return authzInfo;
    }

    // ==================== 私有方法 ====================

    /**
     * 设置用户上下文
     */
    private void setUserContext(User user, String authType) {
        UserContext userContext = UserContext.builder()
                .userId(user.getId())
                .username(user.getUsername())
                .name(user.getName())
                .email(user.getEmail())
                .guid(user.getGuid())
                .authType(authType)
                .build();
        // Each path reaches this only after all its checks pass, so a rejected login never stores
        // a context; authType records which path admitted the user.
        ShiroUtils.setUserContext(userContext);
        log.debug("设置用户上下文: userId={}, username={}, authType={}", 
                user.getId(), user.getUsername(), authType);
    }

    /**
     * 记录登录历史
     */
    private void recordLoginHistory(User user) {
        // Start and end get the same instant; nothing here updates the end later.
        Date now = new Date();
        LoginHistory loginHistory = new LoginHistory();
        loginHistory.setUser(user);
        loginHistory.setStart(now);
        loginHistory.setEnd(now);
        loginHistoryRepository.save(loginHistory);
    }

    /**
     * 销毁同用户的其他Session
     */
    private void destroyOtherSessions(String username) {
        // Stops every active session whose stored principals, rendered with String.valueOf, equal
        // the username; any failure, including a ClassCastException when the managers are of other
        // types, is only logged so the login goes on.
        try {
            DefaultWebSessionManager sessionManager = (DefaultWebSessionManager) 
                ((DefaultWebSecurityManager) SecurityUtils.getSecurityManager()).getSessionManager();
            Collection<Session> sessions = sessionManager.getSessionDAO().getActiveSessions();
            
            if (null != sessions && !sessions.isEmpty()) {
                for (Session session : sessions) {
                    Object principal = session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY);
                    if (username.equals(String.valueOf(principal))) {
                        // Stopping the session forces whoever holds it to log in again.
                        session.stop();
                        log.debug("销毁用户 {} 的其他Session", username);
                    }
                }
            }
        } catch (Exception e) {
            log.warn("销毁其他Session失败: {}", e.getMessage());
        }
    }
}
