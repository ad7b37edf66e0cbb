/*
 * Full view of a code-help folder: its id and name, creation and update times, and the code
 * snippets it contains as CodeTextModel entries.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

@ApiModel("代码帮助文件夹")
public class CodeFileModel {
    @ApiModelProperty("文件夹id")
    private Long id;

    @ApiModelProperty("文件夹名称")
    private String name;

    /**
     * createdAt and updatedAt are separate Date fields; nothing here orders them or sets updatedAt
     * on change.
     */
    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("更新时间")
    private Date updatedAt;

    /**
     * The snippet list is stored and returned by reference, and this class does not replace a null
     * list with an empty one.
     */
    @ApiModelProperty("代码片段")
    private List<CodeTextModel> codeTextModels;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public List<CodeTextModel> getCodeTextModels() {
        return codeTextModels;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setCodeTextModels(List<CodeTextModel> codeTextModels) {
        this.codeTextModels = codeTextModels;
    }
}
