/*
 * Reads a host identifier from the first of two system files that exists, can be read and is not
 * blank; the result is trimmed text or null.
 */
package com.lannetra.server.common;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 主机序列号与 license 解析
 */
public class SerialUtils {

    /**
     * Order matters: the board serial is tried before machine-id.
     */
    private static final String[] MACHINE_ID_FILES = {"/sys/class/dmi/id/board_serial", "/etc/machine-id"};

    /**
     * 本机序列号（主板序列号，读不到时取 machine-id）；都读不到返回 null
     */
    public static String getKey() {
        for (String file : MACHINE_ID_FILES) {
            try {
                // Trimming drops surrounding whitespace such as a trailing newline, so a blank
                // file falls through to the next one.
                String id = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
                if (!id.isEmpty()) {
                    return id;
                }
            } catch (Exception e) {
                // 无权限或不存在，试下一个
            }
        }
        return null;
    }

    /**
     * 本构建不识别任何 license：一律返回 null（调用方按无 license / license 无效处理）
     */
    public static String[] decodeLicense(String license) {
        return null;
    }
}
