/*
 * Numbers the five project label types from 1 to 5 (task, language, framework, license,
 * professional field), each with a Chinese display label in value.
 */
package com.lannetra.server.enums;

public enum  ProjectLabelTypeEnums {

    LABEL_TYPE_PIPELINE_TAG("任务", 1),

    LABEL_TYPE_LANGUAGE("语种", 2),

    LABEL_TYPE_LIBRARY_NAME("框架", 3),

    LABEL_TYPE_LICENSE("开源协议", 4),

    LABEL_TYPE_PROFESSIONAL("专业", 5);

    ProjectLabelTypeEnums(String value, int code) {
        this.value = value;
        this.code = code;
    }

    private final String value;

    private final int code;

    public String getValue() {
        return value;
    }

    public int getCode() {
        return code;
    }
}
