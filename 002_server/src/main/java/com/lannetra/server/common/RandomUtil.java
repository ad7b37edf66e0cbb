/*
 * Builds each character by drawing uniformly from the 62 letters and digits with one shared
 * SecureRandom. A length of 0 gives an empty string; a negative length throws from the
 * StringBuilder constructor.
 */
package com.lannetra.server.common;

import java.security.SecureRandom;

/**
 * 随机字符串（密码、邀请码、API Token）
 */
public class RandomUtil {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 生成由大小写字母和数字组成的随机字符串
     *
     * @param length 长度
     */
    public static String random(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
