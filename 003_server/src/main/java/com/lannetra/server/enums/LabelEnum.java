/*
 * Pairs label strings with int codes: two status flags, enabled 1 and disabled 0, and five
 * first-level label categories. All five categories share code 1, so they differ only by value.
 */
package com.lannetra.server.enums;

public enum LabelEnum {

    STATUS_FLAG_ENABLED("启用", 1),

    STATUS_FLAG_DISABLED("禁用", 0),

    LABEL_LEVEL_1_TASK("Task", 1),

    LABEL_LEVEL_1_LANGUAGES("Languages", 1),

    LABEL_LEVEL_1_FRAME("Frame", 1),

    LABEL_LEVEL_1_LICENSE("License", 1),

    LABEL_LEVEL_1_PROFESSIONAL("Professional", 1);

    LabelEnum(String value, int code) {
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
