/*
 * Answers unauthenticated requests with a JSON body holding code 401 and a text message instead of
 * a redirect. The message is looked up under key "401" in /messages.properties on the classpath,
 * read as UTF-8 on the first denial. The loaded properties are cached in a static field shared by
 * all instances of this filter.
 */
package com.lannetra.server.config.shiro;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.web.filter.authc.AuthenticationFilter;

/**
 * REST 认证过滤器：未登录时不跳转登录页，返回 JSON {"code":401,"message":...}（消息取 messages.properties 的 "401"）
 */
public class RestShiroAuthzFilter extends AuthenticationFilter {

    /**
     * Null until the first lookup; written and read only inside the synchronized message method.
     */
    private static Properties messages;

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws IOException {
        response.setContentType("application/json; charset=utf-8");
        response.setCharacterEncoding("UTF-8");
        JSONObject result = new JSONObject();
        result.put("message", message("401"));
        result.put("code", 401);
        PrintWriter out = response.getWriter();
        out.println(result);
        out.flush();
        // Returning false stops the filter chain, so the request never reaches its handler.
        return false;
    }

    private static synchronized String message(String key) throws IOException {
        if (messages == null) {
            Properties p = new Properties();
            try (InputStream in = RestShiroAuthzFilter.class.getResourceAsStream("/messages.properties")) {
                // With no resource found the cache holds empty properties, so every lookup returns
                // null and the file is not retried.
                if (in != null) {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
            messages = p;
        }
        return messages.getProperty(key);
    }
}
