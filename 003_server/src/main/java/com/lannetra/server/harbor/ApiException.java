package com.lannetra.server.harbor;

import java.util.List;
import java.util.Map;

/**
 * Thrown when a Harbor call fails: an error answer carries its HTTP code and body, a transport
 * failure has code 0 and no body.
 */
public class ApiException extends Exception {
    /**
     * Stays 0 for the throwable constructor and for invalid URLs, which is how transport failures
     * differ from HTTP errors.
     */
    private int code = 0;
    private Map<String, List<String>> responseHeaders = null;
    private String responseBody = null;

    public ApiException(Throwable throwable) {
        super(throwable);
    }

    /**
     * For error answers, message is the HTTP reason phrase and responseBody the answer text, which
     * may be null.
     */
    public ApiException(int code, String message, Map<String, List<String>> responseHeaders, String responseBody) {
        super(message);
        this.code = code;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    public int getCode() {
        return code;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
