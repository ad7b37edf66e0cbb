/*
 * Holds the content of an MLab workspace text entry: the text itself, its size, and its creation
 * and update times. It extends ResultResponse and has only plain accessors.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("mlab工作区内容")
public class MLabWorkspaceResponse extends ResultResponse {

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("更新时间")
    private Date updatedAt;

    /**
     * Kept as a String that is set on its own. It is not computed from text, so the two can
     * disagree if only one is set.
     */
    @ApiModelProperty("文本大小")
    private String size;

    @ApiModelProperty("文本内容")
    private String text;

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public String getSize() {
        return size;
    }

    public String getText() {
        return text;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setText(String text) {
        this.text = text;
    }
}
