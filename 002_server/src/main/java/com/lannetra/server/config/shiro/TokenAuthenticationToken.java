/*
 * Carries an API token through a Shiro login; the principal is the token until a username is set,
 * after which it is the username.
 */
package com.lannetra.server.config.shiro;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * API Token 认证令牌，认证成功后由 UnifiedRealm 填入用户名
 */
public class TokenAuthenticationToken implements AuthenticationToken {

    private final String token;
    /**
     * Null until setUsername is called; while null, getPrincipal falls back to the token.
     */
    private String username;

    public TokenAuthenticationToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public Object getPrincipal() {
        return username != null ? username : token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }
}
