/*
 * For each matched request that carries an Authorization header while the current subject is not
 * yet authenticated, tries a Shiro login with the header's token. The filter never blocks a
 * request: a failed login is only logged and the chain always continues, so rejection is left to
 * filters later in the chain.
 */
package com.lannetra.server.config.shiro;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.PathMatchingFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API Token 过滤器：请求头 Authorization: Bearer {apiToken} 时以该 Token 登录；
 * 无 Token 或 Token 无效时交给后面的 authc 过滤器判断
 */
public class TokenAuthFilter extends PathMatchingFilter {

    private static final Logger log = LoggerFactory.getLogger(TokenAuthFilter.class);

    @Override
    protected boolean onPreHandle(ServletRequest request, ServletResponse response, Object mappedValue) {
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        Subject subject = SecurityUtils.getSubject();
        if (header != null && !subject.isAuthenticated()) {
            try {
                // Removes every "Bearer " occurrence, not only a leading one, then trims; a header
                // without that prefix is used whole as the token.
                subject.login(new TokenAuthenticationToken(header.replace("Bearer ", "").trim()));
            } catch (AuthenticationException e) {
                log.warn("Token认证失败: {}", e.getMessage());
            }
        }
        // Always true, whether or not a login was tried or succeeded.
        return true;
    }
}
