/*
 * Logs an exception at error level, message plus stack trace.
 */
package com.lannetra.server.utils;

import org.apache.log4j.Logger;

/**
 * 异常日志
 */
public class LogUtil {

    public static void exception(Logger logger, Throwable e) {
        logger.error(e.getMessage(), e);
    }
}
