/*
 * Signs by hashing the text with the key appended directly after it, as lowercase hex MD5 over the
 * bytes in the given charset, and verifies by recomputing that signature and comparing.
 */
package com.lannetra.server.common.alipay;

import java.nio.charset.Charset;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 支付宝 MD5 签名：md5(待签名字符串 + 安全校验码)
 */
public class MD5 {

    public static String sign(String text, String key, String inputCharset) {
        return DigestUtils.md5Hex((text + key).getBytes(Charset.forName(inputCharset)));
    }

    /**
     * Comparison is exact and case-sensitive; a null sign gives false.
     */
    public static boolean verify(String text, String sign, String key, String inputCharset) {
        return sign(text, key, inputCharset).equals(sign);
    }
}
