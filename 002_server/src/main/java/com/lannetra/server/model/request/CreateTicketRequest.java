/*
 * Carries a new ticket: the submitting user's id, a title, a problem description and an optional
 * list of image file strings. The three scalar fields carry @NotNull.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * 创建工单请求实体
 */
@ApiModel("创建工单请求参数")
public class CreateTicketRequest {

    /**
     * Optional and unconstrained, so it may be null or empty.
     */
    @ApiModelProperty("图片文件")
    private List<String> files;

    /**
     * Taken from the body as sent; nothing here derives or checks it.
     */
    @NotNull
    @ApiModelProperty(value = "用户id", required = true)
    private Long userId;

    @NotNull
    @ApiModelProperty(value = "标题", required = true)
    private String title;

    @NotNull
    @ApiModelProperty(value = "问题描述", required = true)
    private String describe;

    public List<String> getFiles() {
        return files;
    }

    public Long getUserId() {
        return userId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescribe() {
        return describe;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }
}
