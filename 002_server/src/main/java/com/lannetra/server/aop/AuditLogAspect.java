/*
 * Writes an audit log after a method annotated with AuditLogAnnotation returns, using flags that
 * the method left in the HTTP session. A log is saved only when "success" is Boolean.TRUE. The log
 * takes its project id from the session, its module from the annotation, its description from
 * "detailMsg" (falling back to the annotation's description) and its operator from ShiroUtils.
 * Whether a log is written or not, and whether the method returns or throws, the three session
 * attributes are removed, so flags from one call never reach the next call in the same session.
 */
package com.lannetra.server.aop;

import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.entity.AuditLog;
import com.lannetra.server.service.AuditLogService;

import javax.servlet.http.HttpSession;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 项目审计日志切面：带 AuditLogAnnotation 的方法返回后，若方法在会话中标记了 success，
 * 按会话中的 projectId（及 detailMsg）写一条审计日志
 */
@Aspect
@Component
public class AuditLogAspect {

    private final AuditLogService auditLogService;

    public AuditLogAspect(AuditLogService auditLogService) {
        this.auditLogService = auditLogService;
    }

    @AfterReturning("@annotation(annotation)")
    public void afterReturning(AuditLogAnnotation annotation) {
        HttpSession session = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getSession();
        try {
            if (Boolean.TRUE.equals(session.getAttribute("success"))) {
                Object detail = session.getAttribute("detailMsg");
                AuditLog log = new AuditLog();
                // With no projectId in the session, String.valueOf stores the text "null".
                log.setProjectId(String.valueOf(session.getAttribute("projectId")));
                log.setModule(annotation.module());
                log.setDescription(detail == null ? annotation.description() : detail.toString());
                log.setOperatorId(String.valueOf(ShiroUtils.getUserId()));
                log.setOperatorName(ShiroUtils.getName());
                auditLogService.save(log);
            }
        } finally {
            // Clearing inside finally also runs when saving the log fails.
            clear();
        }
    }

    /** 方法抛出异常时也清除会话中的标记，以免记到下一次调用上 */
    @AfterThrowing("@annotation(com.lannetra.server.aop.AuditLogAnnotation)")
    public void clear() {
        HttpSession session = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getSession();
        session.removeAttribute("success");
        session.removeAttribute("detailMsg");
        session.removeAttribute("projectId");
    }
}
