/*
 * Encrypts text with DES in ECB mode under a fixed key, returns the result as Base64, and reverses
 * that. A new Cipher is built on every call, so no cipher state is shared between threads.
 */
package com.lannetra.server.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 可逆加密（DES，结果为 Base64），用于保存需要取回原文的口令（Harbor、SMTP 等）
 */
public class SecurityUtil {

    private static final String KEY = "lannetra";

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec uses the first 8 bytes of the key, so the key string must be at least 8 UTF-8
        // bytes long.
        cipher.init(mode, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }

    public static String encrypt(String input) {
        try {
            return Base64.getEncoder().encodeToString(
                    cipher(Cipher.ENCRYPT_MODE).doFinal(input.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Every failure, including the NullPointerException from a null input, surfaces as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解密；不是本类加密的内容返回空串
     */
    public static String decrypt(String input) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(input)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, the wrong key or bad padding all give the empty string, so an empty
            // result can mean either a failure or an encrypted empty string.
            return "";
        }
    }

    public static String decodeBase64(String input) {
        // Uses the MIME decoder, which skips line breaks and other characters outside the
        // alphabet, unlike EncodeUtil.decodeBase64.
        return new String(Base64.getMimeDecoder().decode(input), StandardCharsets.UTF_8);
    }
}
