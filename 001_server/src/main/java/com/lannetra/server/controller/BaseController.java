/*
 * Converts any exception that escapes a handler in this controller or its subclasses into a
 * ResultResponse, after logging it through LogUtil.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.utils.LogUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Logger;
import org.apache.shiro.authz.AuthorizationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class BaseController {

    private static final Logger logger = Logger.getLogger(BaseController.class);

    @Autowired
    private MessageUtil messageUtil;

    @ExceptionHandler({Exception.class})
    @ResponseBody
    public ResultResponse exception(Exception e, HttpServletRequest request) {
        LogUtil.exception(logger, e);
        ResultResponse entity = new ResultResponse();
        entity.setCode(1);
        // Unreadable request bodies give code 3 and a format message. A Shiro
        // AuthorizationException, as raised when a @RequiresPermissions check fails, gives code
        // 403.
        if (e instanceof HttpMessageNotReadableException) {
            entity.setCode(3);
            entity.setMessage(messageUtil.getMessage("msg.InvalidFormatException"));
        } else if (e instanceof AuthorizationException) {
            entity.setCode(403);
            entity.setMessage(messageUtil.getMessage("403"));
        } else if (!(e instanceof ClientAbortException)) {//客户端断开连接
            entity.setMessage(e.getMessage());
        }
        return entity;
    }
}
