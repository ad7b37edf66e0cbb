/*
 * Encrypt draws a fresh random IV on each call, so the same text and key give a different output
 * each time. Decrypt splits the decoded bytes at IV_LENGTH, and GCM checks the tag, throwing if
 * the text was altered or the key differs. Both methods derive the AES key through key(), so both
 * sides must pass the same secretKey string.
 */
package com.lannetra.server.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/GCM 加解密。密文为 Base64(12字节IV + 密文及16字节认证标签)；密钥取 secretKey 的 SHA-256 摘要。
 */
public class AesGcmUtil {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static String encrypt(String plainText, String secretKey) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // Reusing an IV with the same key would break GCM, so a new one is drawn for every
        // message.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(secretKey), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String cipherText, String secretKey) throws Exception {
        // Trimming allows whitespace or a trailing newline around the Base64 text.
        byte[] in = Base64.getDecoder().decode(cipherText.trim());
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 12 bytes are the IV; the rest is ciphertext with the tag, so input shorter
        // than 12 bytes fails here.
        cipher.init(Cipher.DECRYPT_MODE, key(secretKey), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String secretKey) throws Exception {
        // SHA-256 always yields 32 bytes, so every secretKey gives a 256-bit AES key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
