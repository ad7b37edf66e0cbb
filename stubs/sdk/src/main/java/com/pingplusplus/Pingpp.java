// Stand-in for the Ping++ payment SDK: only the members this project calls.
package com.pingplusplus;

/**
 * Keys set by the caller before a request, and the payment endpoint the requests go to.
 */
public abstract class Pingpp {

    public static volatile String apiKey;

    /** Kept as the SDK keeps it; this stand-in does not sign its requests. */
    public static volatile String privateKey;

    /**
     * Payment endpoint: system property {@code pingpp.api.base}, else environment variable
     * {@code PINGPP_API_BASE}, else the local billing stand-in.
     */
    public static volatile String apiBase = System.getProperty("pingpp.api.base",
            System.getenv().getOrDefault("PINGPP_API_BASE", "http://127.0.0.1:18090"));
}
