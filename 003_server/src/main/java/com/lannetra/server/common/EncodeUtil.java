/*
 * Thin wrappers over java.util.Base64 (standard alphabet, padded) and Commons Codec hex, plus
 * decoding a Base64-stored password into UTF-8 text.
 */
package com.lannetra.server.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.codec.binary.Hex;

/**
 * 编码工具：Base64 与 Hex
 */
public class EncodeUtil {

    public static String encodeBase64(byte[] input) {
        return Base64.getEncoder().encodeToString(input);
    }

    /**
     * Throws IllegalArgumentException on characters outside the standard alphabet, line breaks
     * included.
     */
    public static byte[] decodeBase64(String input) {
        return Base64.getDecoder().decode(input);
    }

    /**
     * Lowercase hex, two characters per byte.
     */
    public static String encodeHex(byte[] input) {
        return Hex.encodeHexString(input);
    }

    /**
     * 还原以 encodeBase64 保存的密码原文
     */
    public static String rawInput(String encoded) {
        return new String(decodeBase64(encoded), StandardCharsets.UTF_8);
    }
}
