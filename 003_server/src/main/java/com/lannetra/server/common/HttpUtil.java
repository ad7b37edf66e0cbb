/*
 * Sends GET or JSON POST requests through the single OkHttpClient in Constants and returns the
 * response body as text. Both public methods go through execute, which turns any non-2xx status
 * into an IOException carrying the URL and the status code.
 */
package com.lannetra.server.common;

import com.lannetra.server.Constants.Constants;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 简单 HTTP 请求（okhttp）；非 2xx 应答抛 IOException
 */
public class HttpUtil {

    public static String get(String url) throws IOException {
        return execute(new Request.Builder().url(url).get().build());
    }

    public static String postJsonWithBearer(String url, String token, String json) throws IOException {
        // The token is sent unchanged after "Bearer ".
        return execute(new Request.Builder().url(url)
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(json, MediaType.parse("application/json")))
                .build());
    }

    private static String execute(Request request) throws IOException {
        // try-with-resources closes the response, which returns its connection to the shared pool
        // even when the status check throws.
        try (Response response = Constants.HTTP_CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(request.url() + " answered " + response.code());
            }
            return response.body().string();
        }
    }
}
