/*
 * Response shape for one pushed notice message: its id, title and content, type and state codes,
 * the user, group and organization it targets, a link to the source notice, a deleted flag, the
 * creator and the creation time. It only holds values; getters return the stored references, so
 * the Date from getCreatedAt is the same mutable instance the setter received.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("消息通知")
public class AccountNoticePushModel {
    @ApiModelProperty("id")
    private Long id;

    @ApiModelProperty("标题")
    private String title;

    @ApiModelProperty("内容")
    private String content;

    /**
     * type and state are plain Integer codes; this class gives them no enum or range, so any value
     * or null is stored as is.
     */
    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("状态")
    private Integer state;

    @ApiModelProperty("用户id")
    private Long userId;

    @ApiModelProperty("部门id")
    private Long groupId;

    @ApiModelProperty("机构id")
    private Long orgId;

    /**
     * noticeId is kept apart from id; the Swagger text labels it the announcement id, and nothing
     * here links the two.
     */
    @ApiModelProperty("公告id")
    private Long noticeId;

    /**
     * deleted is an Integer rather than a boolean, so a missing value stays null instead of
     * defaulting to false.
     */
    @ApiModelProperty("是否删除")
    private Integer deleted;

    @ApiModelProperty("创建人")
    private String creator;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Integer getType() {
        return type;
    }

    public Integer getState() {
        return state;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getNoticeId() {
        return noticeId;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public String getCreator() {
        return creator;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setNoticeId(Long noticeId) {
        this.noticeId = noticeId;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
