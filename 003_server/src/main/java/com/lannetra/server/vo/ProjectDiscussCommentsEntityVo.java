/*
 * A comment on a discussion as returned to clients. It has its author's username, whether the
 * current user may edit it, meaning whether they wrote it, and its replies as a nested list;
 * timestamps come from the base class.
 */
package com.lannetra.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel(value = "ProjectDiscussCommentsEntityVo对象", description = "项目讨论评论返回对象")
@Data
public class ProjectDiscussCommentsEntityVo extends BaseEntityVo {

    @ApiModelProperty(value = "评论id")
    private String id;

    @ApiModelProperty(value = "讨论id")
    private String discussId;

    @ApiModelProperty(value = "评论内容")
    private String content;

    @ApiModelProperty(value = "评论者用户名")
    private String username;

    @ApiModelProperty(value = "当前用户是否可编辑(是否为评论者)")
    private Boolean canEdit;

    @ApiModelProperty(value = "回复列表")
    private List<ProjectDiscussCommentsReplyEntityVo> replyList;
}
