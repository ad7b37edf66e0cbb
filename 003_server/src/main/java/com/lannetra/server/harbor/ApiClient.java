/*
 * Setters are chained to configure the client, then invoke performs each call. invoke joins
 * basePath and path, adds the non-null query pairs, sets the basic auth header from the current
 * credentials, sends the body as Gson JSON, and turns non-2xx answers and I/O failures into
 * ApiException. The OkHttp client is built on first use and kept until setVerifyingSsl clears it.
 */
package com.lannetra.server.harbor;

import com.google.gson.Gson;
import com.lannetra.server.harbor.auth.Authentication;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client of the Harbor REST API: sends JSON with HTTP basic authentication and reads the
 * answers into the models.
 */
public class ApiClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Used until setBasePath is called.
     */
    private String basePath = "http://localhost/api/v2.0";
    private boolean verifyingSsl = true;
    private String username;
    private String password;
    private OkHttpClient httpClient;
    private final Gson gson = new Gson();
    /**
     * A header is added when either credential is set, with the missing one sent as empty;
     * username "admin" with no password is encoded as "admin:". The query parameters are not
     * touched.
     */
    private final Authentication basicAuth = (queryParams, headerParams) -> {
        if (username != null || password != null) {
            headerParams.put("Authorization", Credentials.basic(username == null ? "" : username, password == null ? "" : password));
        }
    };

    /**
     * The root of the API, for example http://harbor.local/api/v2.0; paths are appended to it.
     */
    public ApiClient setBasePath(String basePath) {
        // Only one trailing slash is removed, so a base ending in "/" still gives "/users" with a
        // single slash; a base ending in "//" keeps one.
        this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
        return this;
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * With false, any server certificate is accepted.
     */
    public ApiClient setVerifyingSsl(boolean verifyingSsl) {
        this.verifyingSsl = verifyingSsl;
        // Clearing the client makes the next httpClient() call build one with the new setting.
        this.httpClient = null;
        return this;
    }

    public ApiClient setUsername(String username) {
        this.username = username;
        return this;
    }

    public ApiClient setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Sends one call. The path must already be escaped; query parameters with a null value are left
     * out. An answer outside 2xx becomes an ApiException with its code and body. The answer is read
     * as returnType (String gives the raw text); a null returnType discards it.
     */
    public <T> T invoke(String method, String path, List<Pair> queryParams, Object body, Type returnType) throws ApiException {
        Map<String, String> headerParams = new HashMap<>();
        // Headers are built per call, so credentials changed after an earlier call apply to the
        // next one.
        basicAuth.applyToParams(queryParams, headerParams);
        HttpUrl parsed = HttpUrl.parse(basePath + path);
        // HttpUrl.parse returns null for text it cannot read as an http or https URL; that failure
        // is reported with code 0, like a transport failure.
        if (parsed == null) {
            throw new ApiException(0, "Invalid URL: " + basePath + path, null, null);
        }
        HttpUrl.Builder url = parsed.newBuilder();
        // queryParams must not be null, because it is iterated here.
        for (Pair pair : queryParams) {
            if (pair.getValue() != null) {
                url.addQueryParameter(pair.getName(), pair.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(url.build()).header("Accept", "application/json");
        headerParams.forEach(request::header);
        RequestBody requestBody = null;
        // OkHttp rejects POST and PUT without a body, so those get an empty JSON body. GET and
        // DELETE without a body send none.
        if (body != null) {
            requestBody = RequestBody.create(gson.toJson(body), JSON);
        } else if ("POST".equals(method) || "PUT".equals(method)) {
            requestBody = RequestBody.create(new byte[0], JSON);
        }
        request.method(method, requestBody);
        try (Response response = httpClient().newCall(request.build()).execute()) {
            // The body is read before the status check, so an error answer carries its text in the
            // exception.
            String text = response.body() == null ? null : response.body().string();
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), response.message(), response.headers().toMultimap(), text);
            }
            // An empty answer gives null even when a returnType is set.
            if (returnType == null || text == null || text.isEmpty()) {
                return null;
            }
            // The text is returned as it came, without going through Gson.
            if (returnType == String.class) {
                @SuppressWarnings("unchecked")
                T result = (T) text;
                return result;
            }
            return gson.fromJson(text, returnType);
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one client. Later calls reuse it
     * until setVerifyingSsl clears it.
     */
    private synchronized OkHttpClient httpClient() throws ApiException {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (!verifyingSsl) {
                X509TrustManager trustAll = new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                try {
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                    builder.sslSocketFactory(context.getSocketFactory(), trustAll).hostnameVerifier((host, session) -> true);
                } catch (Exception e) {
                    throw new ApiException(e);
                }
            }
            httpClient = builder.build();
        }
        return httpClient;
    }
}
