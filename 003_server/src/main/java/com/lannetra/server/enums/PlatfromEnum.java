/*
 * Names the two client platforms, each with a Chinese label in value and a short key, user or mgr,
 * in platform.
 */
package com.lannetra.server.enums;

public enum PlatfromEnum {

    PLATFORM_USER("用户端", "user"),

    PLATFORM_MGR("管理端", "mgr");

    PlatfromEnum(String value, String platform) {
        this.value = value;
        this.platform = platform;
    }

    private final String value;

    private final String platform;

    public String getPlatform() {
        return platform;
    }

    public String getValue() {
        return value;
    }
}
