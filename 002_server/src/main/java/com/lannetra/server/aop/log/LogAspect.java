/*
 * Passes every completion of a LogAnnotation method to LogOperation.addOperationLog, together with
 * the join point and either the returned value or the thrown exception. Neither advice changes the
 * outcome: the result is still returned and the exception still propagates.
 */
package com.lannetra.server.aop.log;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

/**
 * 操作日志切面：带 LogAnnotation 的方法执行后由 LogOperation 写操作日志
 */
@Aspect
@Component
public class LogAspect {

    private final LogOperation logOperation;

    public LogAspect(LogOperation logOperation) {
        this.logOperation = logOperation;
    }

    @AfterReturning(pointcut = "@annotation(com.lannetra.server.aop.log.LogAnnotation)", returning = "result")
    public void afterReturning(JoinPoint joinPoint, Object result) {
        logOperation.addOperationLog(joinPoint, result);
    }

    /**
     * Binding the parameter as Exception means a thrown Error does not match this advice and is
     * not logged.
     */
    @AfterThrowing(pointcut = "@annotation(com.lannetra.server.aop.log.LogAnnotation)", throwing = "e")
    public void afterThrowing(JoinPoint joinPoint, Exception e) {
        logOperation.addOperationLog(joinPoint, e);
    }
}
