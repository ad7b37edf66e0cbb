/*
 * Spring MVC interceptor that gates every request that is not under an /anon/ path and records an
 * audit trail after each request completes. preHandle resolves the domain and checks the user
 * account and, for most endpoints, an active department membership, then writes the chosen domain
 * and department into the user context through ShiroUtils. Any failed check writes a JSON error
 * body, logs the Shiro subject out and returns false so the controller never runs. afterCompletion
 * reads the request start time and the attributes set during the request to stamp the latest login
 * history and, for matched URI and method pairs, save an OperationLog. It then clears the user
 * context that preHandle set up.
 */
package com.lannetra.server.aop;

import com.alibaba.fastjson.JSON;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.IpUtils;
import com.lannetra.server.common.IPAddress.QQWry;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.UserContextHolder;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.LoginHistoryRepository;
import com.lannetra.server.dao.OperationLogRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.LoginHistory;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.LicenseService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Registered as a bean so Spring can inject the repositories below; it still has to be added to
 * the MVC interceptor registry for its callbacks to run.
 */
@Component
public class UserStateInterceptor extends HandlerInterceptorAdapter {

    private final Logger logger=LoggerFactory.getLogger(UserStateInterceptor.class);

    /**
     * Repositories used to load domains, users, departments and memberships during the checks, and
     * to save login history and operation logs afterwards.
     */
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    @Autowired
    private DepUsersRepository depUsersRepository;
    @Autowired
    private DomainRepository domainRepository;
    @Autowired
    private LoginHistoryRepository loginHistoryRepository;
    @Autowired
    private OperationLogRepository operationLogRepository;
    /**
     * Turns message keys into text, either plain for error responses (getMessage) or as JSON for
     * log content (getMessageJson).
     */
    @Autowired
    private MessageUtil messageUtil;
    /**
     * Only licenseCheck is called, once per non-anon request, after the domain is placed in the
     * context.
     */
    @Autowired
    private LicenseService licenseService;

    /**
     * 在请求发送到控制器之前执行，用于对请求做预处理和过滤。用户状态检查，usercontext线程变量创建、存储。
     * 排除anon请求。
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        // Stored on the request so afterCompletion can compute the duration in milliseconds;
        // afterCompletion reads it back as a Date.
        request.setAttribute("startTime", new Date(System.currentTimeMillis()));

        // The context is set up for every request, anon ones included, so afterCompletion can
        // always clear it.
        UserContextHolder.initContext();
        String uri = request.getRequestURI();
        // Adding a trailing slash lets a path that ends in the segment match too: "/api/anon"
        // becomes "/api/anon/" and is skipped, while "/api/anonymous" becomes "/api/anonymous/"
        // and is still checked.
        if (!(uri + "/").contains("/anon/")) {
            // The header is optional; when it is missing or holds the literal text "null", the
            // fallback branch below picks a domain.
            String domainId = request.getHeader("domain");
            Subject subject = SecurityUtils.getSubject();
            if (null != domainId && !"null".equals(domainId)) {
                // Long.parseLong throws NumberFormatException for a non-numeric header, and that
                // exception leaves preHandle without any JSON response being written. Only a
                // domain that is not deleted (deleted 0) and has status 1 is accepted.
                Domain domain = domainRepository.findByIdAndDeleted(Long.parseLong(domainId), 0);
                if (null == domain || domain.getStatus() != 1) {
                    returnResponse(subject, response, "msg.domain.unavailable");
                    return false;
                }
                // The first argument is the department slot (see the call with depId below), so
                // only the domain id is being supplied here.
                ShiroUtils.updateUserContext(null, domain.getId());
            }else {
                // With no header, the first non-deleted domain with status 1 is used, in whatever
                // order the repository returns them; if none exists the request is refused.
                List<Domain> domains = domainRepository.findByDeletedAndStatus(0, 1);
                if (domains== null || domains.isEmpty()){
                    returnResponse(subject, response, "msg.domain.unavailable");
                    return false;
                }
                ShiroUtils.updateUserContext(null, domains.get(0).getId());
            }
            licenseService.licenseCheck();
            // The user id comes from the Shiro session; a request with no logged-in user stops
            // here with the unauthenticated message.
            Long userId = ShiroUtils.getUserId();
            if (null == userId) {
                returnResponse(subject, response, "msg.account.unauthenticated");
                return false;
            }
            User user = (User) userRepository.findOne(userId);
            // If no user row is found, none of these checks apply and the request goes on.
            // Otherwise a state or status that is set to anything other than 1, or a deleted flag
            // of 1, rejects the account.
            if (user != null && ((user.getState() != null && user.getState() != 1) || (user.getStatus() != null && user.getStatus() != 1) || user.getDeleted() == 1)) {
                returnResponse(subject, response, "msg.account.unauthenticated");
                return false;
            }
            // These endpoints need only a valid domain and an active account, so they skip the
            // department membership checks below.
            if (uri.contains("api/logout") || uri.contains("api/user/info") || uri.contains("api/org/info") || uri.contains("api/dep/mine")
                    || uri.contains("api/domain/list") || uri.contains("api/account/user/notices") || uri.contains("api/pay/balance/") || uri.contains("api/account/user/notice/state")
                    || uri.contains("api/dep/resource/count") || uri.contains("api/overview/payment") || uri.contains("api/reference/statistics") || uri.contains("api/dep/create")
                    || uri.contains("api/user/payment") || uri.contains("api/user/recharge")|| uri.contains("api/user/ticket/") || uri.contains("api/module")) {
                return super.preHandle(request, response, handler);
            }

            // Active memberships (state 1) of this user; they are used both to allow the members
            // endpoint and to choose a default department.
            List<DepUsers> dus = depUsersRepository.findByUserAndState(user, 1);
            // A user with no active department may still call the members endpoint; any other
            // department-scoped call falls through to the checks below.
            if (uri.contains("api/dep/members") && (null == dus || dus.isEmpty())) {
                return super.preHandle(request, response, handler);
            }
            Long depId = ShiroUtils.getDepartmentId();
            // The department id is the last path segment: "/api/account/dep/choose/42" splits to
            // [..., "42"], so depId becomes 42 and is stored in the context before the membership
            // check below. A non-numeric last segment throws NumberFormatException.
            if (uri.contains("api/account/dep/choose")) {
                String[] split = uri.split("/");
                depId = Long.parseLong(split[split.length - 1]);
                ShiroUtils.updateUserContext(depId, null);
            }
            // When no department is in the context yet, the first active membership supplies one;
            // a user without any active membership is rejected.
            if (!uri.contains("api/account/dep/choose") && null == depId) {
                if (null == dus || dus.isEmpty()) {
                    returnResponse(subject, response, "msg.account.unauthenticated");
                    return false;
                }
                depId = dus.get(0).getDepartment().getId();
                ShiroUtils.updateUserContext(depId, null);
            }
            // Whichever way depId was chosen, from the context, the choose URI or the default, it
            // is checked here against the user's actual membership.
            OrgConfigDepartment dep = (OrgConfigDepartment) orgConfigDepartmentRepository.findOne(depId);
            DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);

            // Passes only if the membership row exists and has state 1, and the department is not
            // disabled; a null department status counts as enabled and only status 0 blocks.
            if ((null == depUsers || depUsers.getState() != 1 || (null != dep.getStatus() && dep.getStatus() == 0))) {
                returnResponse(subject, response, "msg.account.unauthenticated");
                return false;
            }
        }

        return super.preHandle(request, response, handler);
    }

    /**
     * Writes a JSON ResultResponse with code Constants.SC_MSG and the localized text for
     * msgExpress, then logs out an authenticated subject so the refused session does not stay
     * active.
     */
    private void returnResponse(Subject subject, HttpServletResponse response, String msgExpress) throws IOException {
        // Encoding and content type must be set before getWriter is called, or the writer will not
        // use UTF-8.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json;charset=UTF-8");
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_MSG);
        res.setMessage(messageUtil.getMessage(msgExpress));
        // The writer is flushed and closed in finally, so the body is committed even if
        // serialization throws; closing it also means nothing else can be written to this
        // response.
        PrintWriter writer = null;
        try {
            writer = response.getWriter();
            writer.println(JSON.toJSONString(res));
        } finally {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }
        // Logging out comes after the body is written, so the client still receives the message
        // for the failed check.
        if (subject.isAuthenticated()) {
            subject.logout();
        }
    }

    /**
     * Called by Spring after the handler and view finish, whether or not an exception occurred; ex
     * is the handler's exception or null.
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        Long userId = null;
        // Unauthenticated requests, including most anon calls and those logged out by
        // returnResponse, only have their context cleared and are never audited.
        if (!SecurityUtils.getSubject().isAuthenticated()) {
            UserContextHolder.clearContext();
            return;
        }
        //获取当前用户
        try {
            // Errors whose message contains "no session" are expected, for example after a logout
            // during this request, and are not logged; userId then stays null and auditing is
            // skipped.
            userId = ShiroUtils.getUserId();
        } catch (Exception e) {
            if (!e.getLocalizedMessage().contains("no session")) {
                logger.error(e.getLocalizedMessage(), e);
            }
        }
        // Written to the request during handling; when it is absent, only the login history is
        // touched and no operation log is built.
        Integer resourceType = (Integer) request.getAttribute("resourceType");
        if (userId != null) {
            // The login record with the highest id for this user is treated as the current
            // session, and its end time moves forward on every authenticated request.
            LoginHistory loginHistory = loginHistoryRepository.findTopByUserIdOrderByIdDesc(userId);
            loginHistory.setEnd(new Date());
            loginHistoryRepository.saveAndFlush(loginHistory);
            if (null != resourceType) {
                User user = (User) userRepository.findOne(userId);
                OperationLog log = new OperationLog();
                // HandlerMethod means the request was mapped to a controller method; other handler
                // types are never logged.
                if (handler instanceof HandlerMethod) {
                    Long depId = ShiroUtils.getDepartmentId();
                    if (depId != null) {
                        OrgConfigDepartment dep = (OrgConfigDepartment) orgConfigDepartmentRepository.findOne(depId);
                        log.setDepartment(dep);
                        // The organization is reached through the department's org config, so a
                        // log carries both only when a department is in the context.
                        log.setOrganization(dep.getOrgConfig().getOrganization());
                    }
                    Long domainIdVal = ShiroUtils.getDomain();
                    if (null != domainIdVal) {
                        Domain domain = domainRepository.findByIdAndDeleted(domainIdVal, 0);
                        log.setDomain(domain);
                    }
                    // Name and username are copied into the log so the entry keeps them as they
                    // were at the time of the operation.
                    log.setName(user.getName());
                    log.setUsername(user.getUsername());

                    String resourceGuid = (String) request.getAttribute("resourceGuid");
                    String resourceName = (String) request.getAttribute("resourceName");
                    log.setResourceGuid(resourceGuid);
                    log.setResourceName(resourceName);
                    log.setResourceType(resourceType);
                    Date startTime = (Date) request.getAttribute("startTime");
                    // Elapsed milliseconds since preHandle: a start of 1000 ms and a current time
                    // of 1250 ms give a duration of 250.
                    Long duration = System.currentTimeMillis() - startTime.getTime();
                    log.setDuration(duration);
                    // Success needs no exception and a "result" attribute equal to the String
                    // "true"; a Boolean true attribute does not satisfy equals, so such a request
                    // is logged as SC_ERROR.
                    if (null == ex && null != request.getAttribute("result") && "true".equals(request.getAttribute("result"))) {
                        log.setRes(Constants.SC_OK);
                    } else {
                        log.setRes(Constants.SC_ERROR);
                    }
                    // Address lookup problems are logged at info level and the operation log is
                    // still saved, without IP or address.
                    try {
                        String remoteHost = IpUtils.getOuterNetIp(request);
                        if (null != remoteHost && !remoteHost.isEmpty()) {
                            log.setOperationIp(remoteHost);
                            QQWry qqwry = new QQWry();
                            // findIP is called once for the null test and again for the value; a
                            // null result leaves the address null.
                            log.setAddress(null == qqwry.findIP(remoteHost) ? null : qqwry.findIP(remoteHost).getMainInfo());
                        }
                    } catch (Exception e) {
                        logger.info(e.getMessage());
                    }
                    log.setCreatedAt(new Date(System.currentTimeMillis()));
                    // An error message set on the request takes precedence; the exception message
                    // is used only when that attribute is null or empty and an exception exists.
                    String errorMessage = (String) request.getAttribute("errorMessage");
                    log.setErrorMessage(errorMessage);
                    if ((null == errorMessage || errorMessage.isEmpty()) && null != ex) {
                        log.setErrorMessage(ex.getMessage());
                    }
                    // Only the first branch whose URI pattern and HTTP method both match saves a
                    // log; a request with a resourceType that matches none of them writes nothing.
                    String apiUri = request.getRequestURI();
                    //新增参数
                    if (null != apiUri && apiUri.endsWith("/api/job/param") && "POST".equals(request.getMethod())) {
                        // For this endpoint and a few others below, an "operation" attribute set
                        // during the request replaces the default message as the log content.
                        if (null != request.getAttribute("operation")) {
                            log.setContent(String.valueOf(request.getAttribute("operation")));
                        } else {
                            log.setContent(messageUtil.getMessageJson("msg.create.param.job"));
                        }
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/storage") && "POST".equals(request.getMethod())) {
                        //新增存储
                        log.setContent(messageUtil.getMessageJson("msg.create.storage"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.matches(".*/api/storage/[0-9]*$") && "PUT".equals(request.getMethod())) {
                        //修改存储
                        log.setContent(messageUtil.getMessageJson("msg.update.storage"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/storage/capacity/") && "PUT".equals(request.getMethod())) {
                        //修改存储容量
                        log.setContent(messageUtil.getMessageJson("msg.update.capacity.storage"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.matches(".*/api/storage/pwd/[0-9]*$") && "PUT".equals(request.getMethod())) {
                        //修改存储密码
                        log.setContent(messageUtil.getMessageJson("msg.update.pwd.storage"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/storage/expose/") && "PUT".equals(request.getMethod())) {
                        //存储授权
                        log.setContent(messageUtil.getMessageJson("msg.exposed.storage"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/storage/remove") && "DELETE".equals(request.getMethod())) {
                        //移除存储
                        log.setContent(messageUtil.getMessageJson("msg.remove.storage"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/storage/") && apiUri.endsWith("/share") && "PUT".equals(request.getMethod())) {
                        //存储共享
                        log.setContent(messageUtil.getMessageJson("msg.share.storage"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/storage/") && apiUri.endsWith("/upload") && "POST".equals(request.getMethod())) {
                        //存储上传
                        log.setContent(messageUtil.getMessageJson("msg.upload.storage"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/storage/") && apiUri.endsWith("/file/remove") && "PUT".equals(request.getMethod())) {
                        //移除存储文件
                        log.setContent(messageUtil.getMessageJson("msg.remove.file.storage"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/storage/") && apiUri.endsWith("/files/download") && "GET".equals(request.getMethod())) {
                        //下载存储文件
                        log.setContent(messageUtil.getMessageJson("msg.download.files.storage"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/storage/") && apiUri.endsWith("/file/download") && "GET".equals(request.getMethod())) {
                        //下载存储文件
                        log.setContent(messageUtil.getMessageJson("msg.download.file.storage"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/annotation") && "POST".equals(request.getMethod())) {
                        //创建注释
                        log.setContent(messageUtil.getMessageJson("msg.create.annotation"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/annotation/remove") && "DELETE".equals(request.getMethod())) {
                        //移除注释
                        log.setContent(messageUtil.getMessageJson("msg.remove.annotation"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/model/new") && "POST".equals(request.getMethod())) {
                        //创建模型
                        if (null != request.getAttribute("operation")) {
                            log.setContent(String.valueOf(request.getAttribute("operation")));
                        } else {
                            log.setContent(messageUtil.getMessageJson("msg.create.model"));
                        }
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/model") && "DELETE".equals(request.getMethod())) {
                        //移除模型
                        log.setContent(messageUtil.getMessageJson("msg.remove.model"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/modelmanage/create") && "POST".equals(request.getMethod())) {
                        //创建modelmanage
                        log.setContent(messageUtil.getMessageJson("msg.create.modelmanage"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/model/repository/new") && "POST".equals(request.getMethod())) {
                        //创建仓库
                        log.setContent(messageUtil.getMessageJson("msg.create.repo"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/model/repository/public/") && "PUT".equals(request.getMethod())) {
                        //设置共享
                        log.setContent(messageUtil.getMessageJson("msg.public.repo"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.matches(".*/api/model/repository/delete/[0-9]*$") && "DELETE".equals(request.getMethod())) {
                        //删除仓库
                        log.setContent(messageUtil.getMessageJson("msg.remove.repo"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/model/repository/delete") && "DELETE".equals(request.getMethod())) {
                        //删除仓库
                        log.setContent(messageUtil.getMessageJson("msg.remove.repo"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/repository/image/delete") && "DELETE".equals(request.getMethod())) {
                        //删除镜像
                        if (null != request.getAttribute("operation")) {
                            log.setContent(String.valueOf(request.getAttribute("operation")));
                        } else {
                            log.setContent(messageUtil.getMessageJson("msg.remove.image"));

                        }
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/repository/image/update") && "POST".equals(request.getMethod())) {
                        //更新镜像
                        log.setContent(messageUtil.getMessageJson("msg.update.image"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/model/repository/image/inactive") && "POST".equals(request.getMethod())) {
                        //禁用镜像
                        log.setContent(messageUtil.getMessageJson("msg.inactive.image"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/model/repository/image/active") && "POST".equals(request.getMethod())) {
                        //激活镜像
                        log.setContent(messageUtil.getMessageJson("msg.active.image"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.endsWith("/api/model/repository/share") && "POST".equals(request.getMethod())) {
                        //分享镜像
                        log.setContent(messageUtil.getMessageJson("msg.share.image"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/resource/") && apiUri.endsWith("/file/export") && "POST".equals(request.getMethod())) {
                        //备份
                        log.setContent(messageUtil.getMessageJson("msg.resource.backup"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/resource/") && apiUri.endsWith("/download") && "GET".equals(request.getMethod())) {
                        //下载备份
                        log.setContent(messageUtil.getMessageJson("msg.resource.backup.download"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/resource/file/") && "DELETE".equals(request.getMethod())) {
                        //删除备份文件
                        log.setContent(messageUtil.getMessageJson("msg.remove.resource.backup"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/annotation/") && apiUri.endsWith("/update") && "PUT".equals(request.getMethod())) {
                        //更新注释
                        log.setContent(messageUtil.getMessageJson("msg.update.annotation"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/model/remark") && "PUT".equals(request.getMethod())) {
                        //更新模型备注
                        log.setContent(messageUtil.getMessageJson("msg.update.remark"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/storage/name/") && "PUT".equals(request.getMethod())) {
                        //更新存储名称
                        log.setContent(messageUtil.getMessageJson("msg.update.name"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/frame/repository/new") && "POST".equals(request.getMethod())) {
                        //创建仓库
                        log.setContent(messageUtil.getMessageJson("msg.create.repository"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/repository/image/inactive") && "POST".equals(request.getMethod())) {
                        //禁用仓库
                        log.setContent(messageUtil.getMessageJson("msg.inactive.repository"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/repository/image/active") && "POST".equals(request.getMethod())) {
                        //激活仓库
                        log.setContent(messageUtil.getMessageJson("msg.active.repository"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/model/repository/pwd") && "POST".equals(request.getMethod())) {
                        //更新仓库密码
                        if (null != request.getAttribute("operation")) {
                            log.setContent(String.valueOf(request.getAttribute("operation")));
                        } else {
                            log.setContent(messageUtil.getMessageJson("msg.update.pwd"));
                        }
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/resource/snapshot/") && "DELETE".equals(request.getMethod())) {
                        //删除快照
                        log.setContent(messageUtil.getMessageJson("msg.snapshot.remove.resource"));
                        operationLogRepository.save(log);
                    } else if (null != apiUri && apiUri.contains("/api/repository/image/tag/labels/set") && "POST".equals(request.getMethod())) {
                        //设置镜像标签
                        log.setContent(messageUtil.getMessageJson("msg.set.label.image"));
                        operationLogRepository.save(log);
                    }
                }
            }
        }
        // Paired with initContext in preHandle; it runs on the authenticated path here and in the
        // early return above, so the next request does not start with this request's domain and
        // department.
        UserContextHolder.clearContext();
        super.afterCompletion(request, response, handler, ex);
    }
}
