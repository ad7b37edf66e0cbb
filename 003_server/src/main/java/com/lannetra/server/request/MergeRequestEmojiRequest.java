/*
 * Carries an emoji request for a merge request; bean validation requires a non-null project ID,
 * merge request ID and emoji name, while noteId and awardId are optional.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
@ApiModel(value = "MergeRequestEmojiRequest", description = "分支合并表情请求对象")
public class MergeRequestEmojiRequest {

    @NotNull(message = "项目ID不能为空")
    @ApiModelProperty("项目ID")
    private String projectId;

    @NotNull(message = "合并请求id不能为空")
    @ApiModelProperty("合并请求id")
    private Long mergeRequestId;

    @NotNull(message = "表情名称不能为空")
    @ApiModelProperty("表情名称")
    private String emoji;

    @ApiModelProperty("评论id")
    private Long noteId;

    @ApiModelProperty("点赞id")
    private Long awardId;

}
