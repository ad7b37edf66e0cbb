/*
 * Runtime-kept marker for methods or parameters; LogOperation reads it from the intercepted method
 * to get the resource type and message key stored in each operation log.
 */
package com.lannetra.server.aop.log;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LogAnnotation {

    /**
     * 资源类型
     */
    int type();

    /**
     * 描述
     */
    String msgExpression();
}
