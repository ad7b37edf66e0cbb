/*
 * Body for opening a discussion on a project. Only projectId is checked for null; title, content
 * and type, a code from one to five, are not validated here.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
public class CreateProjectDiscussRequest {

    @NotNull(message = "项目ID不能为空")
    @Schema(description = "模型库ID")
    private String projectId;

    @Schema(description = "讨论标题")
    private String title;

    @Schema(description = "讨论内容")
    private String content;

    @Schema(description = "讨论类型（1讨论，2开发讨论，3问答求助，4分享和展示，5想法或创意）")
    private Integer type;
}
