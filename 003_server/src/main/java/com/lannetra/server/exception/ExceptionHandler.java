/*
 * Turns exceptions thrown from controllers into ResultResponse bodies with code Constants.SC_MSG.
 * Spring picks the handler whose parameter type is closest to the exception. A BusinessException
 * therefore keeps its own message and is not logged. Any other RuntimeException is logged and
 * replaced by a localized generic failure text.
 */
package com.lannetra.server.exception;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.model.response.ResultResponse;

import java.beans.ConstructorProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Lombok builds the one-argument constructor, and ConstructorProperties names its parameter so
 * that messageUtil is injected through it.
 */
@lombok.AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"messageUtil"})))
@RestControllerAdvice
public class ExceptionHandler {
    final MessageUtil messageUtil;

    private static final Logger logger = LoggerFactory.getLogger(ExceptionHandler.class);

    @org.springframework.web.bind.annotation.ExceptionHandler
    public ResultResponse handleBusinessException(RuntimeException e){
        logger.error(e.getMessage(),e);
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_MSG);
        res.setMessage(messageUtil.getMessage("msg.mgroperation.operation.failed"));
        return res;
    }

    @org.springframework.web.bind.annotation.ExceptionHandler
    public ResultResponse handleBusinessException(BusinessException e){
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_MSG);
        res.setMessage(e.getMessage());
        return res;
    }
}
