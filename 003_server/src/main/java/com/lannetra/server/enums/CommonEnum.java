/*
 * Pairs display labels with integer codes. Codes repeat across groups, for example 0 for
 * STATUS_ENABLE, APPLY_PENDING and DELETED, so a code alone names no single entry.
 */
package com.lannetra.server.enums;

public enum CommonEnum {

    STATUS_ENABLE("启用", 0),

    STATUS_DISABLE("禁用", 1),

    APPLY_REJECT("已拒绝",-1),

    APPLY_PENDING("进行中",0),

    APPLY_ACCEPT("已同意",1),

    DELETED("删除",0),

    NORMAL("正常",1);

    CommonEnum(String name, Integer code) {
        this.name = name;
        this.code = code;
    }

    private final String name;

    private final Integer code;

    public String getName() {
        return name;
    }

    public Integer getCode() {
        return code;
    }
}
