/*
 * A discussion as returned to clients: locked, closed, answered and pinned flags, the accepted
 * comment id, the comment count, the current user's edit right and the nested comments. The
 * no-argument constructor serves ordinary mapping, while the thirteen-argument constructor builds
 * the object directly from one row of the list query.
 */
package com.lannetra.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

@ApiModel(value = "ProjectDiscussEntityVo对象", description = "项目讨论返回对象")
@Data
@NoArgsConstructor
public class ProjectDiscussEntityVo extends BaseEntityVo {

    @ApiModelProperty(value = "讨论id")
    private String id;

    @ApiModelProperty(value = "模型库id")
    private String projectId;

    @ApiModelProperty(value = "标题")
    private String title;

    @ApiModelProperty(value = "内容")
    private String content;

    @ApiModelProperty(value = "作者用户名")
    private String username;

    @ApiModelProperty(value = "讨论类型（1讨论，2开发讨论，3问答求助，4分享和展示，5想法或创意）")
    private Integer type;

    @ApiModelProperty(value = "0:未锁定，1:已锁定")
    private Integer lockFlag;

    @ApiModelProperty(value = "0:未关闭，1:已关闭")
    private Integer closeFlag;

    @ApiModelProperty(value = "0:未采纳回答，1:已采纳回答")
    private Integer answerFlag;

    @ApiModelProperty(value = "采纳的评论id")
    private String answerCommentsId;

    @ApiModelProperty(value = "0:普通，1:置顶")
    private Integer topFlag;

    @ApiModelProperty(value = "0:普通，1:置顶当前分类")
    private Integer typeTopFlag;

    @ApiModelProperty(value = "评论数量")
    private Long commentsCount;

    @ApiModelProperty(value = "当前用户是否可编辑(是否为作者)")
    private Boolean canEdit;

    @ApiModelProperty(value = "评论列表")
    private List<ProjectDiscussCommentsEntityVo> commentsList;

    /**
     * 讨论列表分页查询的投影(multiselect)，参数顺序与查询的选择列一致
     */
    public ProjectDiscussEntityVo(String id, String projectId, String title, String content, String username,
                                  Integer type, Integer lockFlag, Integer closeFlag, Integer answerFlag,
                                  String answerCommentsId, Date createTime, Date updateTime, Long commentsCount) {
        // Only the fields a list row needs are filled; topFlag, typeTopFlag, canEdit and
        // commentsList stay null unless set after construction.
        this.id = id;
        this.projectId = projectId;
        this.title = title;
        this.content = content;
        this.username = username;
        this.type = type;
        this.lockFlag = lockFlag;
        this.closeFlag = closeFlag;
        this.answerFlag = answerFlag;
        this.answerCommentsId = answerCommentsId;
        // The timestamps are private fields of the base class, so they can only be set through its
        // setters.
        setCreateTime(createTime);
        setUpdateTime(updateTime);
        this.commentsCount = commentsCount;
    }
}
