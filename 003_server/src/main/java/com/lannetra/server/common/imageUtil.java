/*
 * Downloads the whole resource at a URL into memory and returns it as standard Base64, turning IO
 * errors into UncheckedIOException.
 */
package com.lannetra.server.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Base64;

/**
 * 图片转 Base64
 */
public class imageUtil {

    /**
     * 读取地址上的图片，返回其内容的 Base64 串
     */
    public static String imgToBase64(String imgUrl) {
        // new URL throws MalformedURLException, which is an IOException, so a malformed address
        // also becomes UncheckedIOException.
        try (InputStream in = new URL(imgUrl).openStream()) {
            return Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
