/*
 * Returns one saved version of a notebook along with whatever ResultResponse holds. It carries the
 * version id, the version number, the content, the size, and the creation and update times. All of
 * these are plain fields behind get/set pairs with swagger labels.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("notebook版本")
public class MLabNotebookModel extends ResultResponse {
    @ApiModelProperty("版本id")
    private Long id;

    /**
     * The version number is a Long here, unlike the string versions of the training-task models.
     * The id is the record's own identifier.
     */
    @ApiModelProperty("版本号")
    private Long version;

    @ApiModelProperty("内容")
    private String text;

    /**
     * Size is text rather than a byte count, so it may hold a formatted value and cannot be summed
     * without parsing.
     */
    @ApiModelProperty("大小")
    private String size;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("更新时间")
    private Date updatedAt;

    public Long getId() {
        return id;
    }

    public Long getVersion() {
        return version;
    }

    public String getText() {
        return text;
    }

    public String getSize() {
        return size;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
