/*
 * Names one storage to mount by its id, name, mount path and guid, each behind a plain get/set
 * pair with swagger labels. It matches JobStorageModel without the password and web address, and
 * it names the mount path field path rather than mountPath.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("挂载存储")
public class MountModel {
    @ApiModelProperty("存储id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("挂载路径")
    private String path;

    @ApiModelProperty("guid")
    private String guid;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getGuid() {
        return guid;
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

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
