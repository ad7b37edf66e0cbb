/*
 * Unchecked exception that holds a resource, guid, message code and arguments for callers to read
 * through getters. It passes no detail message to RuntimeException, so getMessage returns null.
 */
package com.lannetra.server.exception;

public class MessageCodeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String guid;
    private final String resource;
    private final String code;
    private final String[] args;

    /**
     * Takes resource before guid. args is the varargs array itself and is empty when no arguments
     * are passed.
     */
    public MessageCodeException(String resource, String guid, String code, String... args) {
        this.resource=resource;
        this.guid=guid;
        this.code=code;
        this.args=args;
    }

    public String getGuid() {
        return guid;
    }

    public String getResource() {
        return resource;
    }

    public String getCode() {
        return code;
    }

    public String[] getArgs() {
        return args;
    }

}
