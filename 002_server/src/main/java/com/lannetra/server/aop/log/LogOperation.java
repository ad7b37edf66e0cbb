/*
 * Builds and saves one operation-log record for a method that carries LogAnnotation, given the
 * join point and the call's outcome object. addOperationLog reads the annotation through
 * getAnnotationLog. It then takes the current servlet request and session from
 * RequestContextHolder to fill in the user, client IP and location, duration, department,
 * organization and domain. Next it sorts the outcome into a result code and error message,
 * translating message keys through MessageUtil, and saves the record through OperationLogService.
 * The QQWry lookup object is static, so every call shares it.
 */
package com.lannetra.server.aop.log;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.IpUtils;
import com.lannetra.server.common.IPAddress.QQWry;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.OperationLogService;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.AllArgsConstructor;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 操作日志记录
 *
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"operationLogService", "userRepository", "orgConfigDepartmentRepository",
    "domainRepository", "messageUtil",})))
@Component
public class LogOperation {

    final OperationLogService operationLogService;

    final UserRepository userRepository;

    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;

    final DomainRepository domainRepository;

    final MessageUtil messageUtil;

    private final static Logger LOGGER = LoggerFactory.getLogger(LogAspect.class);

    // Created once when the class loads. If construction throws IOException, the error is only
    // logged and the field stays null; the catch around the address lookup then absorbs the
    // resulting failure.
    private static QQWry qqwry;

    static {
        try {
            qqwry = new QQWry();
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }
    }


    // REQUIRES_NEW suspends any surrounding transaction, so the log row commits or rolls back on
    // its own and is not undone when the logged operation's transaction rolls back.
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void addOperationLog(JoinPoint joinPoint, Object object) {
        LogAnnotation myLog = getAnnotationLog(joinPoint);
        // Methods without LogAnnotation produce no record.
        if (myLog == null) {
            return;
        }
        // Needs a servlet request bound to the current thread. The session's userId attribute is
        // cast to Long and must name an existing user, because that user's name fields are copied
        // below.
        RequestAttributes ra = RequestContextHolder.getRequestAttributes();
        ServletRequestAttributes sra = (ServletRequestAttributes) ra;
        HttpServletRequest request = sra.getRequest();
        HttpSession session = request.getSession();
        Object userId = session.getAttribute("userId");
        User user = userRepository.findOne((Long) userId);
        OperationLog log = new OperationLog();
        // 记录外网ip及其归属地
        try {
            String ip = IpUtils.getOuterNetIp(request);
            log.setOperationIp(ip);
            // findIP runs twice, once for the null check and once to read the main info. Any
            // exception in this block leaves the IP or address unset and does not stop the log
            // from being saved.
            log.setAddress(qqwry.findIP(ip) == null ? null : qqwry.findIP(ip).getMainInfo());
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        log.setName(user.getName());
        log.setUsername(user.getUsername());
        // startTime is the Date that UserStateInterceptor puts on the request; without it the
        // duration becomes the current epoch time in milliseconds.
        Date startTime = (Date) ra.getAttribute("startTime", RequestAttributes.SCOPE_REQUEST);
        log.setDuration(System.currentTimeMillis() - (startTime == null ? 0L : startTime.getTime()));
        log.setCreatedAt(new Date());
        // Department and organization are optional: with no departmentId in the session both stay
        // unset. When it is present, the department is loaded and its config's organization is
        // copied.
        Long depId = (Long) session.getAttribute("departmentId");
        if (depId != null) {
            OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
            log.setDepartment(dep);
            log.setOrganization(dep.getOrgConfig().getOrganization());
        }
        Long domainId = (Long) session.getAttribute("domain");
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        log.setDomain(domain);
        log.setResourceType(myLog.type());
        // 操作描述,多语言使用
        log.setContent(messageUtil.getMessageJson(myLog.msgExpression()));

        // 操作结果
        if (null == object) {
            log.setRes(Constants.SC_OK);
        } else if (object instanceof Exception) {
            log.setRes(Constants.SC_ERROR);
            // 错误信息
            if (object instanceof MessageJsonException) {
                MessageJsonException exception = (MessageJsonException) object;
                String[] args = exception.getArgs();
                if (null != args) {
                    //判断占位参数是否为国际化内容
                    StringBuilder sb = new StringBuilder(8);
                    StringBuilder sbEN = new StringBuilder(8);
                    for (String arg : args) {
                        if (arg.startsWith("msg")) {
                            sb.append(messageUtil.getMessageZh(arg));
                            sbEN.append(messageUtil.getMessageEn(arg));
                        } else {
                            sb.append(arg);
                            sbEN.append(arg);
                        }
                    }
                    log.setErrorMessage(messageUtil.getMessageJson(exception.getCode(), new String[]{sb.toString()}, new String[]{sbEN.toString()}));
                } else {
                    // Without args, the code's message is built with no placeholder values.
                    log.setErrorMessage(messageUtil.getMessageJson(exception.getCode()));
                }
                log.setResourceGuid(exception.getGuid());
                log.setResourceName(exception.getResource());
            } else if (object instanceof MessageCodeException) {
                MessageCodeException ex = (MessageCodeException) object;
                // MessageCodeException args go to MessageUtil unchanged, without the per-language
                // msg-key translation used above.
                log.setErrorMessage(messageUtil.getMessageJson(ex.getCode(), ex.getArgs()));
                log.setResourceGuid(ex.getGuid());
                log.setResourceName(ex.getResource());
            } else {
                // Any other exception adds only its raw message and sets no resource guid or name.
                log.setErrorMessage(((Exception) object).getMessage());
            }
        } else {
            ResultResponse res = (ResultResponse) object;
            // Any code other than SC_OK is stored as SC_ERROR. The response's message, entity and
            // guid become the error message, resource name and resource guid.
            log.setRes(res.getCode().equals(Constants.SC_OK) ? Constants.SC_OK : Constants.SC_ERROR);
            log.setErrorMessage(res.getMessage());
            log.setResourceName(res.getEntity());
            log.setResourceGuid(res.getGuid());
        }
        operationLogService.save(log);
    }

    // Returns the method's LogAnnotation, or null when it is absent. The signature is cast to
    // MethodSignature, so the join point must be a method join point.
    private LogAnnotation getAnnotationLog(JoinPoint joinPoint) {
        Signature signature = joinPoint.getSignature();
        MethodSignature methodSignature = (MethodSignature) signature;
        Method method = methodSignature.getMethod();
        if (method != null) {
            return method.getAnnotation(LogAnnotation.class);
        }
        return null;
    }

}
