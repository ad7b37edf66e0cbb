/*
 * Returns the current time in the JVM default time zone, building a new SimpleDateFormat each call
 * so no formatter is shared between threads.
 */
package com.lannetra.server.common.alipay;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 支付宝接口用的日期
 */
public class UtilDate {

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getDateFormatter() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
