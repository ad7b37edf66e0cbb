/*
 * Date helpers: a minute-precision time prefix for order numbers, and day boundaries taken from
 * TimeUtil.
 */
package com.lannetra.server.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 订单号前缀：当前时间 yyMMddHHmm（充值流水号列为 varchar(20)："CZ" + 10 位 + 至多 8 位随机数）
     */
    public static String getOrderNum() {
        // Always ten digits, in the JVM's default time zone.
        return new SimpleDateFormat("yyMMddHHmm").format(new Date());
    }

    public static Date startOfDay(Date date) {
        return TimeUtil.startOfDay(date);
    }

    public static Date endOfDay(Date date) {
        return TimeUtil.endOfDay(date);
    }
}
