// Stand-in for the Ping++ payment SDK: only the members this project calls.
package com.pingplusplus.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pingplusplus.Pingpp;
import com.pingplusplus.exception.PingppException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A payment charge as the payment endpoint returns it. Whether it is paid is only what the
 * endpoint says; nothing here marks a charge paid.
 */
public class Charge {

    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private String id;
    private Boolean paid;
    private String channel;
    private String orderNo;
    private Integer amount;
    private String currency;
    private String clientIp;
    private String subject;
    private String body;
    private String description;
    private Map<String, Object> metadata;
    private Map<String, Object> credential;

    /**
     * Creates a charge: POST {apiBase}/v1/charges with the parameters as JSON and the API key as
     * bearer token.
     */
    public static Charge create(Map<String, Object> params) throws PingppException {
        String url = Pingpp.apiBase + "/v1/charges";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(80000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Authorization", "Bearer " + Pingpp.apiKey);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(GSON.toJson(params).getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            InputStream in = code < 300 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    is.transferTo(buf);
                }
            }
            String text = buf.toString(StandardCharsets.UTF_8);
            if (code < 200 || code >= 300) {
                // Any status outside 200–299 gives a plain PingppException carrying the raw
                // response body in this stub, while the Ping++ SDK throws a typed subclass, such
                // as InvalidRequestException or AuthenticationException, built from the error
                // JSON.
                throw new PingppException("charge request to " + url + " failed: HTTP " + code + " " + text, null);
            }
            return GSON.fromJson(text, Charge.class);
        } catch (IOException | RuntimeException e) {
            // Network failures and JSON parse errors are both wrapped in a plain PingppException
            // in this stub, while the Ping++ SDK reports connection failures as
            // APIConnectionException.
            throw new PingppException("charge request to " + url + " failed: " + e.getMessage(), e);
        }
    }

    public String getId() {
        return id;
    }

    public Boolean getPaid() {
        return paid;
    }

    public String getChannel() {
        return channel;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public Integer getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getClientIp() {
        return clientIp;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public Map<String, Object> getCredential() {
        return credential;
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
