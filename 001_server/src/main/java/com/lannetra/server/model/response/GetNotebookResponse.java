/*
 * Returns a notebook's identifier and its text content to the client, adding two nullable strings
 * to the fields it inherits from ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 获取给定面板信息
 */
@ApiModel(value = "GetNotebookResponse", description = "Notebook信息返回对象")
public class GetNotebookResponse extends ResultResponse {
    /**
     * Pins the serialization version identifier so that it does not shift when the class's members
     * change.
     */
    private static final long serialVersionUID = 1L;
    // notebook
    @ApiModelProperty(value = "notebook")
    private String notebook;
    // 内容
    @ApiModelProperty(value = "内容")
    private String text;

    public String getNotebook() {
        return notebook;
    }

    public String getText() {
        return text;
    }

    public void setNotebook(String notebook) {
        this.notebook = notebook;
    }

    public void setText(String text) {
        this.text = text;
    }
}
