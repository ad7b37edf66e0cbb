/*
 * Two constants, each pairing a display label with an integer code; both codes are 1, and getCode
 * returns that number.
 */
package com.lannetra.server.enums;

/**
 * 模型库(数据集)项目的状态与公开标志
 */
public enum ModelLibraryEnum {

    STATUS_FLAG_ENABLED("启用", 1),

    PUBLIC_FLAG_PUBLIC("公开", 1);

    ModelLibraryEnum(String value, int code) {
        this.value = value;
        this.code = code;
    }

    private final String value;

    private final int code;

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }
}
