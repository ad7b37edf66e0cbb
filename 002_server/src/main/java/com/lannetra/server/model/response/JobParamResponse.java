/*
 * Carries the parameter details of one training task back to a caller, on top of whatever
 * ResultResponse holds: the image, the creator's username and full name, the resource
 * configuration, the attached storages, free-form parameters and the start command. Each field is
 * a plain private value read and written through a get/set pair. The swagger annotations give the
 * API-documentation label for the model and for each property.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("训练任务参数详情")
public class JobParamResponse extends ResultResponse {
    @ApiModelProperty("镜像")
    private String image;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    /**
     * The getter hands back this same list reference, so a caller that changes the list also
     * changes this response's storages. Both null and an empty list are accepted.
     */
    @ApiModelProperty("存储")
    private List<JobStorageModel> storages;

    @ApiModelProperty("参数")
    private String params;

    @ApiModelProperty("启动命令")
    private String startCommand;

    /**
     * Flag for whether the creator has quit. Per its annotation, 0 means not quit and 1 means
     * quit. As an Integer it may also stay null when unset, and no other value is rejected here.
     */
    @ApiModelProperty("创建者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    public String getImage() {
        return image;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public PackageInfoModel getPack() {
        return pack;
    }

    public List<JobStorageModel> getStorages() {
        return storages;
    }

    public String getParams() {
        return params;
    }

    public String getStartCommand() {
        return startCommand;
    }

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }

    public void setStorages(List<JobStorageModel> storages) {
        this.storages = storages;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setStartCommand(String startCommand) {
        this.startCommand = startCommand;
    }

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }
}
