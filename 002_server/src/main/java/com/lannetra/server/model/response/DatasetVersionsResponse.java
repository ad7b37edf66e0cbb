/*
 * Extends ResultResponse with the version list of a dataset plus facts about its current version:
 * the version label, its import status, the data type and the owner's username and full name.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("数据集版本列表")
public class DatasetVersionsResponse extends ResultResponse {
    /**
     * current is a String version label, separate from the entries in versions; nothing here
     * checks that it matches one of them.
     */
    @ApiModelProperty("当前版本")
    private String current;

    /**
     * status describes the import of the current version only, not each entry in the list.
     */
    @ApiModelProperty("当前版本导入状态")
    private Integer status;

    @ApiModelProperty("数据类型")
    private Integer type;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    @ApiModelProperty("版本列表")
    private List<DatasetVersionModel> versions;

    public String getCurrent() {
        return current;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public List<DatasetVersionModel> getVersions() {
        return versions;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setVersions(List<DatasetVersionModel> versions) {
        this.versions = versions;
    }
}
