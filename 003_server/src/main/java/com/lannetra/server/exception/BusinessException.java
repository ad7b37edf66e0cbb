/*
 * Unchecked exception whose message ExceptionHandler returns to the client unchanged.
 */
package com.lannetra.server.exception;

public class BusinessException extends RuntimeException{
    private static final long serialVersionUID = 9026334685471354531L;
    public BusinessException(String message) {
        super(message);
    }
}
