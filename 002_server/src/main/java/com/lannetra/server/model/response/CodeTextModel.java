/*
 * One code snippet inside a code-help folder, with its id, name, text body and creation and update
 * times.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("代码片段")
public class CodeTextModel {
    @ApiModelProperty("代码片段id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * textContent holds the snippet body as a single String with no length limit or format imposed
     * here.
     */
    @ApiModelProperty("内容")
    private String textContent;

    /**
     * Both timestamps are mutable Date objects returned by reference, so changing one through a
     * getter alters this model.
     */
    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("更新时间")
    private Date updatedAt;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTextContent() {
        return textContent;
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

    public void setName(String name) {
        this.name = name;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
