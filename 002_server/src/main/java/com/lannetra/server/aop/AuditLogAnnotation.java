package com.lannetra.server.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 项目审计日志：标注在项目设置等操作的控制器方法上
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AuditLogAnnotation {

    /**
     * 操作类型：CREATE、UPDATE、DELETE
     */
    String operationType();

    /**
     * 所属模块
     */
    String module();

    /**
     * 操作描述
     */
    String description();
}
