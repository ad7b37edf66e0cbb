package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * 模型对话请求对象
 */
@Data
@Schema(description = "模型对话请求对象")
public class ChatCompletionRequest {

    /**
     * 模型URL
     */
    @NotNull(message = "URL不能为空")
    @Schema(description = "模型URL", example = "https://api.openai.com/v1/chat/completions")
    private String url;

    /**
     * 模型API Key
     */
    @NotNull(message = "API Key不能为空")
    @Schema(description = "模型API Key", example = "sk-1234567890abcdef1234567890abcdef")
    private String apiKey;

    /**
     * 模型名称
     */
    @NotNull(message = "模型名称不能为空")
    @Schema(description = "模型名称", example = "gpt-3.5-turbo")
    private String model;

    /**
     * 对话消息列表
     */
    @NotEmpty(message = "对话消息不能为空")
    @Valid
    @Schema(description = "对话消息列表", example = "[{\"role\":\"user\",\"content\":\"你好\"}]")
    private List<ChatMessage> messages;

    /**
     * 是否使用流式输出
     */
    @Schema(description = "是否使用流式输出", example = "false")
    private Boolean stream = false;

    /**
     * 最大令牌数
     */
    @Schema(description = "最大令牌数", example = "4096")
    private Integer max_tokens = 4096;

    /**
     * 温度参数
     */
    @Schema(description = "温度参数", example = "0.6")
    private Double temperature = 0.6;

    /**
     * top_p参数
     */
    @Schema(description = "top_p参数", example = "0.7")
    private Double top_p = 0.7;

    /**
     * top_k参数
     */
    @Schema(description = "top_k参数", example = "50")
    private Integer top_k = 50;

    /**
     * 频率惩罚
     */
    @Schema(description = "频率惩罚", example = "0.0")
    private Double frequency_penalty = 0.0;

    /**
     * 生成结果数量
     */
    @Schema(description = "生成结果数量", example = "1")
    private Integer n = 1;

    /**
     * 响应格式
     */
    @Valid
    @Schema(description = "响应格式", example = "{\"type\":\"text\"}")
    private ResponseFormat response_format = new ResponseFormat();
}
