package com.lannetra.server.config;

import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.shiro.ShiroRealm;
import com.lannetra.server.utils.PropertiesUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.filter.AccessControlFilter;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Shiro for the management server: ShiroRealm logs a MgrUser in (/oapi/v1.1/mgr/login); the Shiro
 * session is the HTTP session, so the realm's session attributes ("user", "userId", ...) are read
 * from request.getSession() too. /oapi/** is anonymous, every other route needs a logged-in user
 * (else code 401), and @RequiresPermissions checks the permissions the realm grants.
 */
@Configuration
public class ShiroConfig {

    /**
     * Exposed as a bean so the security manager below receives it by parameter injection and
     * Spring manages its lifecycle.
     */
    @Bean
    public ShiroRealm shiroRealm() {
        return new ShiroRealm();
    }

    /**
     * Taking the realm as a parameter ties every subject lookup and permission check to
     * ShiroRealm's answers.
     */
    @Bean
    public DefaultWebSecurityManager securityManager(ShiroRealm shiroRealm) {
        return new DefaultWebSecurityManager(shiroRealm);
    }

    @Bean(name = "shiroFilter")
    public ShiroFilterFactoryBean shiroFilter(SecurityManager securityManager) {
        ShiroFilterFactoryBean factory = new ShiroFilterFactoryBean();
        factory.setSecurityManager(securityManager);
        // Registered under the name "login" so the chain map below can refer to this anonymous
        // filter by that string.
        factory.getFilters().put("login", new AccessControlFilter() {
            @Override
            protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
                // OPTIONS requests pass without a session, so browser CORS preflight calls are not
                // answered with the 401 body before the real request is sent.
                return getSubject(request, response).isAuthenticated()
                        || "OPTIONS".equalsIgnoreCase(((HttpServletRequest) request).getMethod());
            }

            @Override
            protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
                JSONObject result = new JSONObject();
                result.put("message", PropertiesUtil.getProperty("401"));
                result.put("code", 401);
                response.setContentType("application/json; charset=utf-8");
                response.getWriter().println(result);
                return false;
            }
        });
        Map<String, String> chain = new LinkedHashMap<>();
        chain.put("/oapi/**", "anon");
        chain.put("/**", "login");
        factory.setFilterChainDefinitionMap(chain);
        return factory;
    }

    /**
     * Without this advisor the permission annotations on controller methods are not enforced, even
     * though the filter chain still requires a login.
     */
    @Bean
    public AuthorizationAttributeSourceAdvisor authorizationAttributeSourceAdvisor(SecurityManager securityManager) {
        AuthorizationAttributeSourceAdvisor advisor = new AuthorizationAttributeSourceAdvisor();
        advisor.setSecurityManager(securityManager);
        return advisor;
    }
}
