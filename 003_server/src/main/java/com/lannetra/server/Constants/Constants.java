package com.lannetra.server.Constants;

import okhttp3.OkHttpClient;

/**
 * 全局常量
 */
public class Constants {
    /** 返回码：系统错误 */
    public static final int SC_ERROR = -1;
    /** 返回码：消息提示 */
    public static final int SC_MSG = 0;
    /** 返回码：正常返回 */
    public static final int SC_OK = 1;
    /** 返回码：资源不存在或无权访问，前端跳转 */
    public static final int SC_REDIRECT = 2;

    /** 共用的 HTTP 客户端 */
    public static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    /** Higress 消费者 API key 的随机部分长度 */
    public static final Integer HIGRESS_CONSUMER_CREDENTIAL_LENGTH = 32;
}
