/*
 * Lowercase hex MD5 of a string's UTF-8 bytes; a null input throws NullPointerException.
 */
package com.lannetra.server.common;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 摘要，返回 32 位小写十六进制串
 */
public class Md5 {

    public static String MD5(String input) {
        return DigestUtils.md5Hex(input.getBytes(StandardCharsets.UTF_8));
    }
}
