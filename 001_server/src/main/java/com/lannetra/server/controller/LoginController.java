/*
 * Serves the management-side login, license-type lookup, logout and password-change endpoints.
 * Login first validates the input and asks LoginService whether the username is locked out. It
 * then authenticates through Shiro with the MD5 digest of the password, reloads the user to issue
 * a fresh token and reset the failure counters, and writes an operation-log row. The password
 * change finds its user by the token header that login issued. Both login and password change
 * write MgrOperationLog rows whose "##"-joined param and [[key]] detail strings the audit list
 * endpoint parses; response code 0 means success, 3 a rejected login and 1 an unexpected error.
 */
package com.lannetra.server.controller;

import com.google.common.base.Strings;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.SerialUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.MgrOperationLogRepository;
import com.lannetra.server.dao.MgrUserRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.MgrOperationLog;
import com.lannetra.server.entity.MgrUser;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.model.request.MgrUserLoginRequest;
import com.lannetra.server.model.response.BaseResultListResponse;
import com.lannetra.server.model.response.MgrUserLoginResponse;
import com.lannetra.server.model.response.MgrUserLoginResultListResponse;
import com.lannetra.server.model.response.PortalConfigResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.LoginService;
import com.lannetra.server.common.IpUtils;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.common.Md5;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.RequestContext;

/**
 * 控制层
 *
 */
@RestController
@Api(description = "用户登入接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class LoginController extends BaseController {

    private static final Logger logger = Logger.getLogger(LoginController.class);

    /**
     * The two login-free-looking endpoints, login and license type, sit under OAPI_BASE_PATH;
     * logout and password change sit under BASE_PATH.
     */
    public static final String BASE_PATH = "/v1.1/mgr";
    public static final String OAPI_BASE_PATH = "/oapi/v1.1/mgr";

    @Autowired
    private MgrUserRepository mgrUserRepository;
    @Autowired
    private MgrOperationLogRepository mgrOperationLogRepository;
    @Autowired
    private SystemConfigRepository systemConfigRepository;

    @Autowired
    private MessageUtil messageUtil;

    @Autowired
    private LoginService loginService;

    /**
     * 登录
     *
     * @param mgrUserLoginRequestDto
     * @param request
     * @return
     */
    @RequestMapping(value = OAPI_BASE_PATH + "/login", method = RequestMethod.POST)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "用户登录", notes = "")
    public MgrUserLoginResultListResponse<MgrUserLoginResponse> Login(@RequestBody MgrUserLoginRequest mgrUserLoginRequestDto, HttpServletRequest request) {
        MgrUserLoginResultListResponse<MgrUserLoginResponse> res = new MgrUserLoginResultListResponse<>();
        // The "menu" request attribute is set before any validation, so it is present on every
        // return path of this method.
        request.setAttribute("menu", "user:login");
        try {
            // An empty username or password gets code 3 before Shiro or LoginService is called, so
            // such requests never count as a failed attempt.
            if (StringUtils.isEmpty(mgrUserLoginRequestDto.getUsername())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.login.username.null"));
                return res;
            }
            if (StringUtils.isEmpty(mgrUserLoginRequestDto.getPassword())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.login.password.null"));
                return res;
            }
            Subject subject = SecurityUtils.getSubject();
            // The token carries the MD5 digest rather than the raw password; the later comparison
            // with mgrUser.getPwd() uses the same digest form.
            UsernamePasswordToken token = new UsernamePasswordToken(mgrUserLoginRequestDto.getUsername(), Md5.MD5(mgrUserLoginRequestDto.getPassword()));
            try {
                // A false result from checkLoginErrorTime means the name is locked out. It is
                // checked before subject.login, so a locked name gets the locked message without
                // another authentication attempt and without another recorded failure.
                boolean flag = loginService.checkLoginErrorTime(mgrUserLoginRequestDto.getUsername());
                if(flag == false) {
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.login.acount.locked"));
                    return res;
                }
                subject.login(token);
            } catch (LockedAccountException lae) {
                token.clear();
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.login.acount.active.error"));
                return res;
            } catch (final AuthenticationException e) {
                token.clear();
                loginService.loginError(mgrUserLoginRequestDto.getUsername());
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.login.acount.error"));
                return res;
            }

            // After Shiro accepts the login, the user is read again and checked a second time for
            // a matching MD5 digest and active == 1. A missing user, a mismatched digest and an
            // inactive account each return code 3 with their own message.
            MgrUser mgrUser = mgrUserRepository.findByName(mgrUserLoginRequestDto.getUsername());
            if (mgrUser != null) {
                if (mgrUser.getPwd().equals(Md5.MD5(mgrUserLoginRequestDto.getPassword()))) {
                    if(mgrUser.getActive() == 1) {
                        List<MgrUser> list = new ArrayList<>();
                        // The new token is a random UUID with its four hyphens removed, 36
                        // characters becoming 32 hex digits. It replaces any earlier value, and
                        // the editmgr endpoint later finds the user by this value in the token
                        // header.
                        mgrUser.setToken(UUID.randomUUID().toString().replaceAll("-", "")); 
                        
                        mgrUser.setLoginTime(new Date());
                        mgrUser.setIp(IpUtils.getRemoteIpAddr(request));
                        // Clearing errorLoginAt and errorLoginTime resets the failure state on a
                        // successful login. These fields are set on the entity returned by the
                        // repository; no save call for it is made here.
                        mgrUser.setErrorLoginAt(null);
                        mgrUser.setErrorLoginTime(0);
                        list.add(mgrUser);
                        // The response list holds exactly this one user, mapped to
                        // MgrUserLoginResponse.
                        res.setList(BeanMapper.mapList(list, MgrUser.class, MgrUserLoginResponse.class));

                        MgrOperationLog log = new MgrOperationLog();
                        log.setOperator(mgrUser.getName());
                        log.setCreatedAt(new Date());
                        log.setUpdatedAt(new Date());
                        log.setDuration(30L);
                        log.setOperatorRole(1);
                        log.setRes(0);
                        log.setContent("msg.operationloginterceptor.2.0.mgruser.login");
                        log.setParam(mgrUser.getName() + "##" + IpUtils.getRemoteIpAddr(request));
                        log.setContentDetails("msg.operationloginterceptor.2.0.mgruser.login.detials");
                        log.setParamDetails(mgrUser.getName() + "##" + IpUtils.getRemoteIpAddr(request));
                        log.setMenu(null);
                        mgrOperationLogRepository.save(log);
                        res.setCode(0);
                        res.setMessage(messageUtil.getMessage("msg.login.success"));
                        return res;
                    }else {
                        res.setCode(3);
                        res.setMessage(messageUtil.getMessage("msg.login.acount.active.error"));
                        return res;
                    }
                } else {
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.login.acount.error"));
                    return res;
                }
            } else {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.login.acount.error"));
                return res;
            }
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.login.exception"));
            return res;
        }
    }

    /**
     * 管理端获取完整版还是基础版
     *
     * @param request
     * @return
     */
    @RequestMapping(value = OAPI_BASE_PATH + "/license/type", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "管理端获取完整版还是基础版", notes = "extra中 sysType 0:完整版 1:基础版", response = ResultResponse.class)
    public ResultResponse mgrConfig(HttpServletRequest request) {
        BaseResultListResponse<PortalConfigResponse> res = new BaseResultListResponse<>();
        try {
            SystemConfig system_license = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
            // Code 1 is returned when the SYSTEM_LICENSE config row is missing or its value is
            // blank.
            if(system_license == null || Strings.isNullOrEmpty(system_license.getConfigValue())) {
                res.setMessage(messageUtil.getMessage("mgs.system.license.error"));
                res.setCode(1);
                return res;
            }
            try {
                // Only the first decoded field is exposed, as extra.sysType. A null result falls
                // back to a built-in "!"-separated value, so sysType is still filled.
                String info[] = SerialUtils.decodeLicense(system_license.getConfigValue());
                if(info == null){
                    info = "0!2031-12-20T14:08:17.123".split("!");
                }
                Map<String,String> extra = new HashMap<>(2);
                extra.put("sysType", info[0]);
                res.setExtra(extra);
            }catch (Exception e) {}
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.portalconfig.detail.error"));
            return res;
        }
    }

    /**
     * 退出
     *
     * @param response
     * @return
     */
    @RequestMapping(value = BASE_PATH + "/logout", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "退出", notes = "")
    public ResultResponse logout(HttpServletResponse response) {
        ResultResponse res = new ResultResponse();
        // A cookie with the same name, a null value, max age 0 and path "/" tells the browser to
        // delete its stored JSESSIONIDAIMGR cookie. The path has to match the one the cookie was
        // set with for the deletion to apply.
        Cookie cookie = new Cookie("JSESSIONIDAIMGR", null);
        cookie.setMaxAge(0);
        cookie.setPath("/");
        response.addCookie(cookie);
        // The Shiro subject is logged out after the cookie is queued, and the endpoint returns
        // code 0 in every case.
        SecurityUtils.getSubject().logout();
        res.setCode(0);
        return res;
    }

    /**
     * 修改密码
     *
     * @param mgrUserLoginRequestDto
     * @param request
     * @return
     */
    @RequestMapping(value = BASE_PATH + "/editmgr", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "修改用户密码", notes = "")
    public ResultResponse updateuser(@RequestBody MgrUserLoginRequest mgrUserLoginRequestDto, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        // The code starts at 1 and the "result" attribute at "false"; both switch to success only
        // at the end of the try, so every early return reports failure.
        res.setCode(1);
        request.setAttribute("result", "false");
        // RequestContext resolves messages for this request's locale; this method uses it instead
        // of messageUtil.
        RequestContext requestContext = new RequestContext(request);//生成国际化toolKit
        // The log row is built before the try because the finally block saves it on every path.
        // That includes the user-not-found and empty-password returns, where res stays unset and,
        // for a missing user, operator too.
        MgrOperationLog log = new MgrOperationLog();
        log.setCreatedAt(new Date());
        log.setUpdatedAt(new Date());
        log.setDuration(30L);
        log.setOperatorRole(1);
        log.setMenu(null);
        try {
            // The caller is identified only by the token header that login set; a missing or
            // unknown token gives the not-exist message.
            MgrUser user = mgrUserRepository.findOneByToken(request.getHeader("token"));
            if (null == user) {
                res.setMessage(requestContext.getMessage("msg.user.not.exist.error"));
                return res;
            }
            log.setOperator(user.getName());
            log.setParam(user.getName() + "##" + user.getId());
            log.setContent("msg.operationloginterceptor.2.0.edit.mgruser.pwd");

            Map<String, String> mapOld = new HashMap<>();
            mapOld.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
            // HashMap.toString gives "{key=value}". Stripping the braces stores
            // "[[msg.operationloginterceptor.2.0.pwd]]=******", whose [[...]] marker the audit
            // list replaces with localized text; the password itself is never logged.
            log.setContentDetailsBefore(mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            // This check runs after the before-details are set, so the log saved for an empty
            // password has them but no after-details.
            if (StringUtils.isEmpty(mgrUserLoginRequestDto.getPassword())) {
                res.setCode(4);
                res.setMessage(requestContext.getMessage("msg.login.password.null"));
                return res;
            }
            // The new password is stored as its MD5 digest, the same form login compares against.
            user.setPwd(Md5.MD5(mgrUserLoginRequestDto.getPassword()));
            user.setUpdatedAt(new Date());

            Map<String, String> mapNew = new HashMap<>();
            mapNew.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
            log.setContentDetailsAfter(mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));

            log.setRes(0);
            res.setCode(0);
            request.setAttribute("result", "true");
        } catch (Exception e) {
            // A result of -1 is what the audit list labels as failed.
            log.setRes(-1);
            LogUtil.exception(logger, e);
            res.setMessage(requestContext.getMessage("msg.login.update.pwd.error"));
            return res;
        } finally {
            mgrOperationLogRepository.save(log);
        }
        return res;
    }
    
}
