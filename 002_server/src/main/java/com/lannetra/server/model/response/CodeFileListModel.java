/*
 * Minimal folder entry for a code-help listing, carrying only an id and a name, without the
 * timestamps and snippet list of the full folder model.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("代码帮助文件夹")
public class CodeFileListModel {
    @ApiModelProperty("文件夹id")
    private Long id;

    @ApiModelProperty("文件夹名称")
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
