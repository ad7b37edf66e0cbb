/*
 * Carries an edit to a saved code snippet: the snippet id, its folder name, snippet name and
 * content, each read and written through plain getters and setters.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 代码片段接口入参
 */
@ApiModel("代码帮助-编辑代码请求参数")
public class CodelibEditRequest {

    /**
     * required=true only marks the field in the generated API docs; with no validation constraint
     * on this class, a null id still reaches the caller.
     */
    @ApiModelProperty(value = "代码片段id", required = true)
    private Long id;

    @ApiModelProperty(value = "文件夹名称", required = true)
    private String fileName;

    @ApiModelProperty(value = "代码片段名称", required = true)
    private String codeName;

    /**
     * Content is the only field not flagged as required, so it may be null.
     */
    @ApiModelProperty("内容")
    private String text;

    public Long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getText() {
        return text;
    }

    public void setId(Long id) {
        this.id = id;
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
