/*
 * A reply to a comment as returned to clients. It has the parent comment id, the author's username
 * and whether the current user, as its author, may edit it.
 */
package com.lannetra.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel(value = "ProjectDiscussCommentsReplyEntityVo对象", description = "项目讨论评论回复返回对象")
@Data
public class ProjectDiscussCommentsReplyEntityVo extends BaseEntityVo {

    @ApiModelProperty(value = "回复id")
    private String id;

    @ApiModelProperty(value = "评论id")
    private String commentsId;

    @ApiModelProperty(value = "回复内容")
    private String content;

    @ApiModelProperty(value = "回复者用户名")
    private String username;

    @ApiModelProperty(value = "当前用户是否可编辑(是否为回复者)")
    private Boolean canEdit;
}
