/*
 * Describes one storage attached to a training task: its id, name, access password, web address,
 * mount path and guid. Each is read and written through a plain get/set pair, with swagger labels
 * for the API docs.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("训练任务存储")
public class JobStorageModel {
    @ApiModelProperty("存储id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("访问密码")
    private String password;

    @ApiModelProperty("访问地址")
    private String webUrl;

    /**
     * The mount path is kept as a raw string. Nothing in this class checks its form, its length or
     * that it is absolute.
     */
    @ApiModelProperty("挂载路径")
    private String mountPath;

    @ApiModelProperty("guid")
    private String guid;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getMountPath() {
        return mountPath;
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

    public void setPassword(String password) {
        this.password = password;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public void setMountPath(String mountPath) {
        this.mountPath = mountPath;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
