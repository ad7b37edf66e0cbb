// Stand-in for the Ping++ payment SDK: only the members this project calls.
package com.pingplusplus.exception;

/**
 * A payment request that failed: the endpoint was unreachable or answered with an error.
 */
public class PingppException extends Exception {

    private static final long serialVersionUID = 1L;

    public PingppException(String message, Throwable cause) {
        super(message, cause);
    }
}
