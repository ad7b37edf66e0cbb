/*
 * Creates a Ping++ Charge from the order details. The API key and private key are assigned to
 * Pingpp's static fields on every call, just before Charge.create uses them, so they apply
 * process-wide. The call returns the created Charge, or logs the exception and returns null on any
 * failure.
 */
package com.lannetra.server.common;

import com.pingplusplus.Pingpp;
import com.pingplusplus.model.Charge;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ping++ 支付：创建支付凭据（Charge）
 */
public class PingPlusPlusUtil {

    private static final Logger logger = LoggerFactory.getLogger(PingPlusPlusUtil.class);

    /**
     * 创建 Charge，失败返回 null
     *
     * @param amount 金额，单位分
     */
    public Charge createCharge(String apiKey, String appId, String privateKey, String channel, int amount, String subject,
                               String body, String clientIp, String orderNo, Long userId, HttpServletRequest request) {
        Pingpp.apiKey = apiKey;
        Pingpp.privateKey = privateKey;

        Map<String, Object> app = new HashMap<>();
        app.put("id", appId);
        Map<String, Object> metadata = new HashMap<>();
        // The user id travels in metadata so that it comes back with the charge.
        metadata.put("user_id", userId);

        Map<String, Object> params = new HashMap<>();
        params.put("order_no", orderNo);
        params.put("app", app);
        params.put("channel", channel);
        params.put("amount", amount);
        // The currency is fixed to cny, so amount is read in fen; 1000 means 10 yuan.
        params.put("currency", "cny");
        params.put("client_ip", clientIp);
        params.put("subject", subject);
        params.put("body", body);
        // webhooks 回调把支付结果转发到 description 中的主机（见 PayController.webhooks）
        params.put("description", request.getServerName() + ":" + request.getServerPort());
        params.put("metadata", metadata);
        try {
            return Charge.create(params);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }
}
