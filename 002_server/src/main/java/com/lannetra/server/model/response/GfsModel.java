package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Describes one file-storage volume for API output by its id, display name and mount path.
 */
@ApiModel("文件存储")
public class GfsModel {
    @ApiModelProperty("存储id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * path is the mount path as given; nothing here normalises or validates it.
     */
    @ApiModelProperty("挂载路径")
    private String path;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
