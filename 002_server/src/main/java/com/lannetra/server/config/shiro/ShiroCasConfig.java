/*
 * Secures the server with Apache Shiro backed by CAS single sign-on. At startup, the realm, the
 * CAS filter and the Shiro filter bean each read the CAS server URL prefix and this application's
 * server name from the system config table. They combine the two into the CAS service and login
 * URLs, so later database changes take effect only when these beans are rebuilt. Requests reach
 * Shiro through a servlet filter proxy that looks up the shiroFilter bean. That bean applies an
 * ordered path-to-filter chain over a security manager holding the realm, a CAS subject factory
 * and a session listener. A separate servlet listener handles CAS single sign-out on session
 * events.
 */
package com.lannetra.server.config.shiro;

import com.lannetra.server.aop.ShiroSessionListener;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.SystemConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;

import org.apache.shiro.cas.CasFilter;
import org.apache.shiro.cas.CasSubjectFactory;
import org.apache.shiro.session.SessionListener;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.config.ShiroFilterConfiguration;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.jasig.cas.client.session.SingleSignOutHttpSessionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.filter.DelegatingFilterProxy;

@Configuration
@AutoConfigureAfter({ShiroLifecycleBeanPostProcessorConfig.class})
public class ShiroCasConfig {
    private static final Logger log = LoggerFactory.getLogger(ShiroCasConfig.class);

    // Queried while beans are being created, so the system config table must be readable at
    // startup.
    @Autowired
    private SystemConfigRepository systemConfigRepository;


    /** CAS的service名称，唯一标识同url */
   public static final String casFilterUrlPattern = "/proxyApi/shiro-cas";

    /**
     * 统一认证Realm，支持CAS
     */
    @Bean
    public UnifiedRealm unifiedRealm() {
        UnifiedRealm realm = new UnifiedRealm();
        realm.setName("unifiedRealm");
        
        // 从数据库获取CAS Server URL和Service Name
        String casServerUrlPrefix = getCasServerUrlPrefixFromDb();
        String serverName = getServerNameFromDb();
        
        // 设置CAS Server URL前缀和Service
        realm.setCasServerUrlPrefix(casServerUrlPrefix);
        // With both config rows missing, the prefix is empty and the service becomes just
        // /proxyApi/shiro-cas.
        realm.setCasService(serverName + casFilterUrlPattern);
        
        log.info("Initialize UnifiedRealm - CAS Server URL: {}, Service: {}", 
                casServerUrlPrefix, realm.getCasService());
        
        return realm;
    }

    /**
     * 安全管理器
     */
    @Bean
    public org.apache.shiro.mgt.SecurityManager securityManager(UnifiedRealm unifiedRealm) {
        DefaultWebSecurityManager defaultWebSecurityManager = new DefaultWebSecurityManager();
        defaultWebSecurityManager.setRealm(unifiedRealm);
        // CAS SubjectFactory，用于处理CAS认证
        defaultWebSecurityManager.setSubjectFactory(new CasSubjectFactory());
        // 替换session管理器
        DefaultWebSessionManager sessionManager = new DefaultWebSessionManager();
        // sessionListener() is routed through the configuration proxy, so the listener added here
        // is the same singleton bean Spring registers.
        Collection<SessionListener> listeners = new ArrayList<>();
        listeners.add(sessionListener());
        sessionManager.setSessionListeners(listeners);
        // The DefaultWebSessionManager gives Shiro its own web sessions in place of container
        // sessions.
        defaultWebSecurityManager.setSessionManager(sessionManager);
        return defaultWebSecurityManager;
    }
    /**
     * 注册session监听类，用于管理session范围内的对象
     */
    @Bean(value = "sessionListener")
    public ShiroSessionListener sessionListener(){
        return new ShiroSessionListener();
    }

    /**
     * 监听session生命周期，用于CAS单点登出
     */
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public ServletListenerRegistrationBean<SingleSignOutHttpSessionListener> casSessionListener() {
        ServletListenerRegistrationBean<SingleSignOutHttpSessionListener> servletListenerRegistrationBean = new ServletListenerRegistrationBean<SingleSignOutHttpSessionListener>();
        // Registered with the servlet container so that session destruction reaches the CAS
        // client's single sign-out handling.
        servletListenerRegistrationBean.setListener(new SingleSignOutHttpSessionListener());
        servletListenerRegistrationBean.setEnabled(true);
        return servletListenerRegistrationBean;
    }

    /**
     * 注册FilterRegistrationBean,添加shiroFilter
     */

    @Bean
    public FilterRegistrationBean shiroFilterRegistrationBean() {
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean();
        // The proxy resolves the filter bean by name, so "shiroFilter" must match the @Bean name
        // on getShiroFilterFactoryBean.
        filterRegistrationBean.setFilter(new DelegatingFilterProxy("shiroFilter"));
        //该值缺省为false,表示生命周期由SpringApplicationContext管理,设置为true则表示由ServletContainer管理
        filterRegistrationBean.addInitParameter("targetFilterLifecycle", "true");
        filterRegistrationBean.setEnabled(true);
        filterRegistrationBean.addUrlPatterns("/*");
        // One step after the CORS filter in AppConfig, so cross-origin preflight requests are
        // handled before Shiro checks authentication.
        filterRegistrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 1);
        return filterRegistrationBean;
    }

    /**
     * 开启AOP代理目标
     */
    @Bean
    public DefaultAdvisorAutoProxyCreator getDefaultAdvisorAutoProxyCreator() {
        DefaultAdvisorAutoProxyCreator daap = new DefaultAdvisorAutoProxyCreator();
        // Class-based proxies let Shiro annotations be advised on classes that implement no
        // interface.
        daap.setProxyTargetClass(true);
        return daap;
    }

    /**
     * 开启Shiro注解授权
     */
    @Bean
    public AuthorizationAttributeSourceAdvisor attributeSourceAdvisor(org.apache.shiro.mgt.SecurityManager securityManager) {
        AuthorizationAttributeSourceAdvisor aasa = new AuthorizationAttributeSourceAdvisor();
        // The advisor checks Shiro authorization annotations on proxied methods against this
        // security manager.
        aasa.setSecurityManager(securityManager);
        return aasa;
    }

    /**
     * CAS认证过滤器
     *
     * @return returns {@link CasFilter}
     */
    @Bean(name = "casFilter")
    public CasFilter getCasFilter() {
        // Created as the ShiroCasFilter subclass but exposed under the CasFilter type that
        // getShiroFilterFactoryBean expects.
        CasFilter casFilter = new ShiroCasFilter();
        casFilter.setName("casFilter");
        casFilter.setEnabled(true);
        
        // 从数据库获取CAS Server URL和Service Name
        String casServerUrlPrefix = getCasServerUrlPrefixFromDb();
        String serverName = getServerNameFromDb();
        
        casFilter.setSuccessUrl(serverName);
        // Built the same way as the login URL in getShiroFilterFactoryBean: prefix P and name N
        // give P/login?service=N/proxyApi/shiro-cas, so a failed ticket check sends the user back
        // to the CAS login.
        String failureUrl = casServerUrlPrefix + "/login?service=" + serverName + casFilterUrlPattern;
        casFilter.setFailureUrl(failureUrl);
        
        log.info("Initialize CAS Filter - Failure URL: {}", failureUrl);
        
        return casFilter;
    }

    @Bean(name = "shiroFilter")
    public ShiroFilterFactoryBean getShiroFilterFactoryBean(org.apache.shiro.mgt.SecurityManager securityManager, CasFilter casFilter) {
        ShiroFilterFactoryBean shiroFilterFactoryBean = new ShiroFilterFactoryBean();

        // 必须设置securityManager(官方：该值必须注入)
        shiroFilterFactoryBean.setSecurityManager(securityManager);
        // the filter is registered twice (shiroFilterRegistrationBean and the bean itself); Shiro 1.10+ runs it on each pass unless once-per-request is set
        ShiroFilterConfiguration filterConfiguration = new ShiroFilterConfiguration();
        filterConfiguration.setFilterOncePerRequest(true);
        shiroFilterFactoryBean.setShiroFilterConfiguration(filterConfiguration);
        
        // 从数据库获取CAS Server URL和Service Name
        String casServerUrlPrefix = getCasServerUrlPrefixFromDb();
        String serverName = getServerNameFromDb();
        
        // 设置登录未验证情况下跳转的url，当登录未验证即当前应用未建立CAS会话
        String loginUrl = casServerUrlPrefix + "/login?service=" + serverName + casFilterUrlPattern;
        // Filters that redirect to login send the user to this CAS login URL.
        shiroFilterFactoryBean.setLoginUrl(loginUrl);
        
        // 设置登录验证后跳转地址
        shiroFilterFactoryBean.setSuccessUrl(serverName);

        // 自定义拦截器
        Map<String, Filter> filtersMap = shiroFilterFactoryBean.getFilters();
        // The chain definitions refer to filters by these names; putting "authc" replaces Shiro's
        // built-in authentication filter with RestShiroAuthzFilter in every chain that lists it.
        filtersMap.put("casFilter", casFilter);
        filtersMap.put("authc", new RestShiroAuthzFilter());
        filtersMap.put("token", new TokenAuthFilter());

        // 拦截器链条，authc代表需要认证才能请求
        loadShiroFilterChain(shiroFilterFactoryBean);
        return shiroFilterFactoryBean;
    }

    private void loadShiroFilterChain(ShiroFilterFactoryBean shiroFilterFactoryBean) {

        Map<String, String> filterChainDefinitionMap = new LinkedHashMap<>();
        filterChainDefinitionMap.put("/shiro-cas", "casFilter");
        filterChainDefinitionMap.put("/oapi/**", "anon");
        //所有未认证用户都能访问的路径
        filterChainDefinitionMap.put("/api/anon/**", "anon");
        //配置模型部署的POST接口
        filterChainDefinitionMap.put("/api/service/deploy/**", "anon");
        filterChainDefinitionMap.put("/css/**", "anon");
        filterChainDefinitionMap.put("/js/**", "anon");
        filterChainDefinitionMap.put("/api/logout", "anon");
        // Listed filters run left to right: the token filter first, then authc.
        filterChainDefinitionMap.put("/api/**", "token, authc");
        filterChainDefinitionMap.put("/ws/**", "token, authc");
        filterChainDefinitionMap.put("/user/**", "token, authc");
        // 过滤链定义，从上向下顺序执行，一般将/**放在最为下边
        // authc:所有url都必须认证通过才可以访问; anon:所有url都都可以匿名访问

        shiroFilterFactoryBean.setFilterChainDefinitionMap(filterChainDefinitionMap);
    }

    /**
     * 从数据库获取CAS Server URL前缀
     */
    private String getCasServerUrlPrefixFromDb() {
        SystemConfig systemConfig = systemConfigRepository.findByConfigName("CAS_SERVER_URL_PREFIX");
        // A missing row or a null value logs a warning and yields an empty string; an empty stored
        // value is returned as it is.
        if (systemConfig != null && systemConfig.getConfigValue() != null) {
            return systemConfig.getConfigValue();
        }
        log.warn("CAS_SERVER_URL_PREFIX not found in database");
        return "";
    }

    /**
     * 从数据库获取Service Name
     */
    private String getServerNameFromDb() {
        SystemConfig systemConfig = systemConfigRepository.findByConfigName("CAS_SERVER_NAME");
        // Same lookup and fallback as the CAS prefix, applied to the server name.
        if (systemConfig != null && systemConfig.getConfigValue() != null) {
            return systemConfig.getConfigValue();
        }
        log.warn("CAS_SERVER_NAME not found in database");
        return "";
    }
}
