/*
 * Turns exceptions thrown by any controller into responses, with Spring picking the handler that
 * matches each exception type. Business and message-code errors become a ResultResponse carrying
 * code Constants.SC_MSG and a text, localized through the injected MessageSource for the request
 * Locale. GitLab errors become R.fail with converted text, and bean-validation failures join their
 * field messages. Kubernetes ApiException is only logged. Socket and unknown-session errors are
 * swallowed, and these handlers return nothing.
 */
package com.lannetra.server.exception;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.response.R;
import com.lannetra.server.service.GitLabErrorMessageConverter;

import io.kubernetes.client.openapi.ApiException;

import java.net.SocketException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.shiro.session.UnknownSessionException;
import org.gitlab4j.api.GitLabApiException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
@AllArgsConstructor
public class ControllerExceptionHandler {

    /**
     * Resolves message codes for a locale; it is injected through the Lombok-generated
     * constructor.
     */
    final MessageSource messageSource;
    private final static Logger logger = LoggerFactory.getLogger(ControllerExceptionHandler.class);

    /**
     * ApiException不返回给前端,直接以错误日志记录异常的返回结果
     */
    @ExceptionHandler(ApiException.class)
    public void handleException(ApiException e) {
       // The Kubernetes response body is logged as the message, together with the stack trace, and
       // nothing is returned to the client.
       logger.error(e.getResponseBody(),e);
    }

    @ExceptionHandler(BusinessException.class)
    public ResultResponse handleBusinessException(BusinessException e) {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_MSG);
        // The exception message is sent as it is, with no message-source lookup.
        res.setMessage(e.getMessage());
        return res;
    }

    @ExceptionHandler(MessageCodeException.class)
    public ResultResponse handleMsgCodeException(MessageCodeException e,Locale locale) {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_MSG);
        // The exception's code is a key in the message source, and its args fill that message's
        // placeholders. For example, a message 'Name {0} taken' with args ['demo'] gives 'Name
        // demo taken'.
        res.setMessage(messageSource.getMessage(e.getCode(),e.getArgs(),locale));
        return res;
    }

    @ExceptionHandler(MessageJsonException.class)
    public ResultResponse handleMsgJsonException(MessageJsonException e,Locale locale) {
        ResultResponse res = new ResultResponse();
        String[] args=e.getArgs();
        // With null args no message is set, so the response carries only the code.
        if(null!=args) {
            StringBuilder sb = new StringBuilder(8);
            for (String arg : args) {
                // Args starting with 'msg.' are message keys and get localized, while any other
                // arg is used as literal text. The pieces are concatenated with no separator, so
                // ['msg.user', ' 42'] gives the localized msg.user text followed by ' 42'.
                if(!arg.startsWith("msg.")){
                    sb.append(arg);
                }else{
                    sb.append(messageSource.getMessage(arg, null, locale));
                }
            }
            // The whole joined string becomes the single {0} argument of the exception's own
            // message code.
            res.setMessage(messageSource.getMessage(e.getCode(),new String[]{sb.toString()},locale));
        }
        res.setCode(Constants.SC_MSG);
        return res;
    }

    /*
     *这块截套接字的异常
     */
    @ExceptionHandler(SocketException.class)
    public void handleSocketException(SocketException e) {
        //不用处理
    }

    /**
     * 忽略会话不存在的异常
     */
    @ExceptionHandler(UnknownSessionException.class)
    public void handleUnknownSessionException(UnknownSessionException e) {
        //不用处理
    }

    /**
     * 处理gitlab 异常
     *
     * @param e GitLabApiException
     */
    @ExceptionHandler(GitLabApiException.class)
    public R<String> handleGitLabApiException(GitLabApiException e) {
        // Status, reason and raw message are logged here because only the converted text reaches
        // the client.
        logger.error("gitlab异常：http status:{} reason:{} message:{}", e.getHttpStatus(), e.getReason(), e.getMessage());
        String chineseMessage = GitLabErrorMessageConverter.convertToChinese(e);
        return R.fail(chineseMessage);
    }


    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResultResponse handleMethodArgumentNotValidException(MethodArgumentNotValidException e) {
        // Only field-level errors are read, so object-level errors do not appear in the message.
        List<FieldError> fieldErrors = e.getBindingResult().getFieldErrors();
        // Each field's default message is joined with '; ', so failures with messages A and B give
        // 'A; B'. With no field errors the message is an empty string.
        String message = fieldErrors.stream()
                .map(DefaultMessageSourceResolvable::getDefaultMessage)
                .collect(Collectors.joining("; "));
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_MSG);
        res.setMessage(message);
        return res;
    }

}
