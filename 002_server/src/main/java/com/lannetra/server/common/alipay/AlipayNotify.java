/*
 * Accepts a notification only if three checks hold: the gateway answers "true" for its notify_id,
 * a sign parameter is present, and the signature over the filtered, sorted parameter string is
 * valid. The gateway request is made first, even when sign is missing. Any signType of "RSA" is
 * checked with SHA1withRSA against config.publickey; every other signType falls back to MD5 with
 * config.key. A network or key error is logged and counts as failure.
 */
package com.lannetra.server.common.alipay;

import com.lannetra.server.config.AlipayConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支付宝通知处理：验证签名，并向支付宝网关确认通知（notify_verify）
 */
public class AlipayNotify {

    private static final Logger logger = LoggerFactory.getLogger(AlipayNotify.class);

    /**
     * 验证通知是否是支付宝发出的合法通知
     *
     * @param params   通知返回的参数
     * @param signType 签名方式 MD5 或 RSA
     */
    public static boolean verify(Map<String, String> params, String signType, AlipayConfig config) {
        String notifyId = params.get("notify_id");
        // Without a notify_id, no request is made and the gateway check counts as failed.
        String responseTxt = notifyId == null ? "false" : verifyResponse(notifyId, config);
        String sign = params.get("sign");
        // When sign is null, the && stops before any signature is checked.
        return sign != null && getSignVerify(params, sign, signType, config) && "true".equals(responseTxt);
    }

    private static boolean getSignVerify(Map<String, String> params, String sign, String signType, AlipayConfig config) {
        // This is the same string that AlipaySubmit signs: empty values, sign and sign_type are
        // dropped and the keys are sorted.
        String content = AlipaySubmit.createLinkString(AlipaySubmit.paraFilter(params));
        if ("RSA".equals(signType)) {
            try {
                // The MIME decoder tolerates line breaks inside the Base64 key.
                byte[] key = Base64.getMimeDecoder().decode(config.publickey);
                Signature signature = Signature.getInstance("SHA1WithRSA");
                signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
                signature.update(content.getBytes(config.input_charset));
                return signature.verify(Base64.getMimeDecoder().decode(sign));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return false;
            }
        }
        return MD5.verify(content, sign, config.key, config.input_charset);
    }

    /**
     * 向支付宝网关确认通知，返回 "true" 表示通知来自支付宝
     */
    private static String verifyResponse(String notifyId, AlipayConfig config) {
        try {
            // The gateway ends with '?', so the query is appended directly; only notify_id needs
            // URL-encoding.
            String url = AlipaySubmit.gateway + "service=notify_verify&partner=" + config.partner
                    + "&notify_id=" + URLEncoder.encode(notifyId, "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = conn.getInputStream()) {
                // The body is trimmed so that a trailing newline does not spoil the "true"
                // comparison in verify.
                return IOUtils.toString(in, StandardCharsets.UTF_8).trim();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return "false";
        }
    }
}
