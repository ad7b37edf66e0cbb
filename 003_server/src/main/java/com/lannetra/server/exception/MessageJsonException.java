/*
 * Unchecked exception that holds a resource, guid, code and string arguments, exposed only through
 * getters. It has no detail message of its own, so getMessage returns null.
 */
package com.lannetra.server.exception;

public class MessageJsonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String guid;
    private final String resource;
    private final String code;
    private final String[] args;

    /**
     * The parameter order puts resource before guid, unlike the field order. With no trailing
     * arguments, args is an empty array, never null.
     */
    public MessageJsonException(String resource, String guid, String code, String... args) {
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
