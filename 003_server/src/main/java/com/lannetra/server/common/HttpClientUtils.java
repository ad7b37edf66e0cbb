/*
 * Sends a GET through HttpUtil, adding "?" and the query string only when the query string is
 * non-empty.
 */
package com.lannetra.server.common;

import java.io.IOException;

/**
 * HTTP GET，查询串拼在地址后
 */
public class HttpClientUtils {

    public static String getByHttp(String url, String param) throws IOException {
        return HttpUtil.get(param == null || param.isEmpty() ? url : url + "?" + param);
    }
}
