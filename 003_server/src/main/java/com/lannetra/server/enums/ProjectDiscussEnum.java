/*
 * Defines code pairs for project discussion flags: pinned, pinned within a category, locked,
 * closed and accepted answer. Each flag uses 0 for no and 1 for yes.
 */
package com.lannetra.server.enums;

//项目讨论区枚举类型定义

public enum ProjectDiscussEnum {

    PROJECT_DISCUSS_TOP_NO("普通数据", 0),

    PROJECT_DISCUSS_TOP_YES("置顶数据", 1),

    /*
     * 置顶类型定义
     */
    PROJECT_DISCUSS_TYPE_TOP_NO("普通数据", 0),

    PROJECT_DISCUSS_TYPE_TOP_YES("置顶当前分类数据", 1),

    /*
     * 锁定类型定义
     */
    PROJECT_DISCUSS_LOCK_NO("未锁定",0),

    PROJECT_DISCUSS_LOCK_YES("已锁定",1),

    /*
     * 关闭类型定义
     */
    PROJECT_DISCUSS_CLOSE_NO("未关闭",0),

    PROJECT_DISCUSS_CLOSE_YES("已关闭",1),

    /*
     * 回答类型定义
     */
    PROJECT_DISCUSS_ANSWER_NO("未采纳回答",0),

    PROJECT_DISCUSS_ANSWER_YES("已采纳回答",1),

    /**
     * The lone semicolon ends the constant list, so new constants can go above it after a trailing
     * comma.
     */
    ;

    ProjectDiscussEnum(String value, Integer code) {
        this.value = value;
        this.code = code;
    }

    private final String value;

    private final Integer code;

    public Integer getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }
}
