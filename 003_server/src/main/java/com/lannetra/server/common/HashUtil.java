/*
 * Gives the raw 16-byte MD5 digest of a string's UTF-8 bytes; a null input throws
 * NullPointerException.
 */
package com.lannetra.server.common;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 摘要工具
 */
public class HashUtil {

    public static byte[] md5(String input) {
        return DigestUtils.md5(input.getBytes(StandardCharsets.UTF_8));
    }
}
