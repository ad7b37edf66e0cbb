/*
 * Two project types, each with a display label and an integer code: the model library is 1 and the
 * dataset is 2, as returned by getCode.
 */
package com.lannetra.server.enums;

/**
 * 项目类型：模型库或数据集
 */
public enum ProjectTypeEnum {

    PROJECT_TYPE_MODEL_LIBRARY("模型库", 1),

    PROJECT_TYPE_MODEL_DATASET("数据集", 2);

    ProjectTypeEnum(String value, int code) {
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
