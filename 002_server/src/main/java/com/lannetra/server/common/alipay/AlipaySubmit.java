/*
 * Builds a self-submitting HTML form for a signed request to the Alipay gateway, and provides the
 * parameter filter and link string that AlipayNotify also uses for checking. The gateway is a
 * static field filled by setter injection when Spring creates this bean, so static calls made
 * before that see null. buildRequest filters the caller's parameters, signs the sorted link string
 * with MD5 and config.key, adds sign and sign_type, and emits hidden inputs plus a script that
 * submits the form at once.
 */
package com.lannetra.server.common.alipay;

import com.lannetra.server.config.AlipayConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 支付宝即时到账接口：构造签名后的请求表单
 */
@Component
public class AlipaySubmit {

    /**
     * 支付宝网关地址（alipay.gateway，以 ? 结尾）
     */
    static String gateway;

    @Value("${alipay.gateway}")
    public void setGateway(String value) {
        gateway = value;
    }

    /**
     * 建立请求，以表单HTML形式构造（自动提交到支付宝网关）
     *
     * @param sParaTemp     请求参数
     * @param strMethod     提交方式 post 或 get
     * @param strButtonName 确认按钮显示文字
     */
    public static String buildRequest(Map<String, String> sParaTemp, String strMethod, String strButtonName, AlipayConfig config) {
        // Filtering first keeps any sign or sign_type passed in by the caller, and any empty
        // value, out of the signed text.
        Map<String, String> sPara = paraFilter(sParaTemp);
        // 请求用安全校验码（MD5）签名
        sPara.put("sign", MD5.sign(createLinkString(sPara), config.key, config.input_charset));
        sPara.put("sign_type", "MD5");

        StringBuilder sb = new StringBuilder();
        sb.append("<form id=\"alipaysubmit\" name=\"alipaysubmit\" action=\"").append(gateway)
                .append("_input_charset=").append(config.input_charset).append("\" method=\"").append(strMethod).append("\">");
        // The order of the fields does not matter, because the signature was computed over the
        // sorted string.
        for (Map.Entry<String, String> e : sPara.entrySet()) {
            sb.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"").append(e.getValue()).append("\"/>");
        }
        sb.append("<input type=\"submit\" value=\"").append(strButtonName).append("\" style=\"display:none;\"></form>");
        sb.append("<script>document.forms['alipaysubmit'].submit();</script>");
        return sb.toString();
    }

    /**
     * 去掉空值和签名参数
     */
    static Map<String, String> paraFilter(Map<String, String> sArray) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> e : sArray.entrySet()) {
            String value = e.getValue();
            // sign and sign_type are matched without regard to case, so "SIGN" is dropped too.
            if (value == null || value.isEmpty() || "sign".equalsIgnoreCase(e.getKey()) || "sign_type".equalsIgnoreCase(e.getKey())) {
                continue;
            }
            result.put(e.getKey(), value);
        }
        return result;
    }

    /**
     * 按参数名排序，拼接成 key=value&key=value
     */
    static String createLinkString(Map<String, String> params) {
        // Sorting makes the string independent of map order: {b=2, a=1} gives "a=1&b=2". Values
        // are appended as they are, without URL-encoding.
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(params.get(key));
        }
        return sb.toString();
    }
}
