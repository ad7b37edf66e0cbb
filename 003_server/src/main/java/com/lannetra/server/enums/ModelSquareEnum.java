/*
 * Pairs Chinese labels with int codes in two groups: status (enabled 0, disabled 1, error 2) and
 * model attributes (text generation 0, chat 1, inference 2). Codes overlap across the two groups.
 */
package com.lannetra.server.enums;

public enum ModelSquareEnum {

    STATUS_ENABLE("启用", 0),

    STATUS_DISABLE("禁用", 1),

    STATUS_EXCEPTION("异常", 2),

    MODEL_ATTRIBUTES_TEXT_GENERATION("文本生成", 0),

    MODEL_ATTRIBUTES_CHAT("对话", 1),

    MODEL_ATTRIBUTES_INFERENCE("推理模型", 2);

    ModelSquareEnum(String value, int code) {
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
