/*
 * Turns exceptions thrown from controllers into response bodies, with one handler per exception
 * type. Shiro authorization failures become a 403 that carries the menu ids reachable through the
 * caller's roles, found via the "token" request header. Authentication failures become a 401.
 * GitLab API errors are logged and returned as a converted message. Validation failures return all
 * field messages joined together. The 401 and 403 messages are resolved by key through the
 * request's message source.
 */
package com.lannetra.server.execption;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.dao.MgrUserRepository;
import com.lannetra.server.entity.MgrMenu;
import com.lannetra.server.entity.MgrRole;
import com.lannetra.server.entity.MgrUser;
import com.lannetra.server.model.response.Result403Response;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.response.R;
import com.lannetra.server.service.GitLabErrorMessageConverter;
import com.lannetra.server.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.gitlab4j.api.GitLabApiException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContext;

@ControllerAdvice
@ResponseBody
public class GlobalExceptionHandler {
    private static final Logger logger = org.apache.log4j.Logger.getLogger(GlobalExceptionHandler.class);

    /**
     * Used only by the 403 handler to find the user from the request token.
     */
    @Autowired
    private  MgrUserRepository mgrUserRepository;

   // 捕捉shiro的异常
    @ExceptionHandler(UnauthorizedException.class)
    public Result403Response unauthorizedExceptionHandler(HttpServletRequest request) {
        // RequestContext resolves the "403" message key for the current request's locale.
        RequestContext requestContext = new RequestContext(request);
        Result403Response res = new Result403Response();
        res.setCode(403);
        res.setMessage(requestContext.getMessage("403"));
        // If the lookup or traversal throws, the error is logged and swallowed, so the 403 is
        // still returned, just without a role list.
        try {
            MgrUser user = mgrUserRepository.findOneByToken(request.getHeader("token"));
            // Ids are gathered from every menu of every role without de-duplication, so roles
            // A{1,2} and B{2} give [1, 2, 2].
            List<Integer> list = new ArrayList<>();
            for(MgrRole role:user.getRoles()){
                for(MgrMenu menu:role.getMgrMenu()){
                    // Narrows each menu id to int.
                    list.add(menu.getId().intValue());
                }
            }
            // Set only when the whole traversal finishes without throwing.
            res.setRole(list);
        }catch (Exception e){
            LogUtil.exception(logger, e);
        }

        return res;
    }

    // 捕捉shiro的异常
    @ExceptionHandler(UnauthenticatedException.class)
    public ResultResponse unauthenticatedException(HttpServletRequest request) {
        // Resolves the "401" message key the same way as the 403 handler.
        RequestContext requestContext = new RequestContext(request);
        ResultResponse res = new ResultResponse();
        res.setCode(401);
        res.setMessage(requestContext.getMessage("401"));
        return res;
    }

    /**
     * 处理 GitLabApiException 异常，返回统一的错误响应。
     *
     * @param e GitLabApiException 异常对象
     * @return 统一的错误响应
     */
    @ExceptionHandler(GitLabApiException.class)
    public R<String> handleGitLabApiException(GitLabApiException e) {
        // 记录异常信息
        logger.error("gitlab异常：http status:" + e.getHttpStatus() + " reason:" + e.getReason() + " message:" + e.getMessage());
        // 将异常信息转换为中文
        String chineseMessage = GitLabErrorMessageConverter.convertToChinese(e);
        // 返回统一的错误响应
        return R.fail(chineseMessage);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResultResponse handleMethodArgumentNotValidException(MethodArgumentNotValidException e) {
        // Only field-level errors are included; object-level binding errors are not part of the
        // message.
        List<FieldError> fieldErrors = e.getBindingResult().getFieldErrors();
        // Errors "name required" and "age too small" become "name required; age too small". No
        // field errors gives an empty message.
        String message = fieldErrors.stream()
                .map(DefaultMessageSourceResolvable::getDefaultMessage)
                .collect(Collectors.joining("; "));
        ResultResponse res = new ResultResponse();
        // Uses the application's Constants.SC_MSG code, not an HTTP status.
        res.setCode(Constants.SC_MSG);
        res.setMessage(message);
        return res;
    }

}
