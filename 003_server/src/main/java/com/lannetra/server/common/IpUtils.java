/*
 * Picks the client address from the first of four proxy headers that has a usable value, and falls
 * back to the socket's peer address.
 */
package com.lannetra.server.common;

import javax.servlet.http.HttpServletRequest;

/**
 * 取请求方的 IP（经代理时取转发头中的第一个地址）
 */
public class IpUtils {

    /**
     * Order matters: X-Forwarded-For is checked first.
     */
    private static final String[] HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};

    public static String getRemoteIpAddr(HttpServletRequest request) {
        for (String header : HEADERS) {
            String ip = request.getHeader(header);
            if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
                // A forwarding list such as "a, b" gives "a", the first entry.
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }

    public static String getOuterNetIp(HttpServletRequest request) {
        return getRemoteIpAddr(request);
    }
}
