/*
 * Lists the two result forms an HTTP call can produce: text or raw bytes.
 */
package com.lannetra.server.common.alipay.httpClient;

public enum HttpResultType {
    STRING,
    BYTES;

    private HttpResultType() {
    }
}
