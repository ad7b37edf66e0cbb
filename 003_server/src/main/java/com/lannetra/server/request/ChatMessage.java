/*
 * Carries one chat turn as a role string and its text content; Lombok generates the accessors,
 * equals and hashCode.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * 对话消息
 */
@Data
@Schema(description = "对话消息")
public class ChatMessage {

    @Schema(description = "角色", example = "user")
    private String role;

    @Schema(description = "消息内容", example = "你好")
    private String content;
}
