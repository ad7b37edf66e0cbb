/*
 * Carries a new code snippet to save: folder name, snippet name and content. It has no id field,
 * and its setters store values unchanged.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 代码片段接口入参
 */
@ApiModel("代码帮助-收藏请求参数")
public class CodelibNewRequest {

    /**
     * Folder name is the one field not flagged as required in the API docs, so callers must expect
     * null here.
     */
    @ApiModelProperty("文件夹名称")
    private String fileName;

    @ApiModelProperty(value = "代码片段名称", required = true)
    private String codeName;

    @ApiModelProperty(value = "内容", required = true)
    private String text;

    public String getFileName() {
        return fileName;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getText() {
        return text;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }

    public void setText(String text) {
        this.text = text;
    }
}
