/*
 * Holds the request to set or clear a discussion's accepted answer, with Lombok-generated
 * accessors.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 * Bean validation checks only discussId and answerFlag. answerCommentsId has no constraint, so an
 * answerFlag of 1 sent without a comment ID still passes validation.
 */
@Data
public class UpdateDiscussAnswerRequest {

    /**
     * ID
     */
    @Schema(description = "讨论ID")
    @NotNull(message = "讨论ID不能为空")
    private String discussId;

    /**
     * 采纳状态
     */
    @Schema(description = "采纳状态 0:取消采纳，1:采纳回答")
    @NotNull(message = "采纳状态不能为空")
    private Integer answerFlag;

    /**
     * 采纳的评论ID（只有当answerFlag为1时才需要传）
     */
    @Schema(description = "采纳的评论ID（当answerFlag为1时必填）")
    private String answerCommentsId;
}
