/*
 * Holds one row of a project listing as a mutable bean filled through setters after the empty
 * constructor and read through getters, with no logic of its own. Type and status each come as an
 * Integer code beside a text value, and the mounted datasets arrive as a list of id-to-name maps.
 * The class keeps no link between a code and its text, so callers set both.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

@ApiModel(value = "ListProjectResponse", description = "项目列表返回对象")
public class ListProjectResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("部门编号")
    private Long depId;

    @ApiModelProperty("guid")
    private String guid;

    @ApiModelProperty("名称")
    private String name;

    /**
     * Documented as the framework, yet stored as a plain String under the name image.
     */
    @ApiModelProperty("框架")
    private String image;

    /**
     * Documented as the number of versions; it is only stored here, not computed from any other
     * field.
     */
    @ApiModelProperty("版本数量")
    private Integer notebookCount;

    /**
     * Documented codes are 0 for public and 1 for private; typeValue carries the same meaning as
     * text.
     */
    @ApiModelProperty("类型(0表示公开,1表示私有)")
    private Integer type;

    @ApiModelProperty("类型(0表示公开,1表示私有)")
    private String typeValue;

    /**
     * Each map in the list pairs a dataset id with its name; the list is stored and returned by
     * reference, so callers mutating it alter this response.
     */
    @ApiModelProperty("挂载数据集")
    private List<Map<Long, String>> volume;

    /**
     * Documented codes are 1 for running and 0 for stopped, where stopped covers every state other
     * than running, so only two values are expected here.
     */
    @ApiModelProperty("1运行中；0已停止（已停止包含所有非运行中状态）")
    private Integer status;

    @ApiModelProperty("1运行中；0已停止（已停止包含所有非运行中状态）")
    private String statusValue;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    /**
     * creator and username carry no Swagger description, unlike the other fields, but are set and
     * read the same way.
     */
    private String creator;
    private String username;

    @ApiModelProperty("组织名称")
    private String orgName;

    @ApiModelProperty("组织guid")
    private String orgGuid;

    public Long getId() {
        return id;
    }

    public Long getDepId() {
        return depId;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public Integer getNotebookCount() {
        return notebookCount;
    }

    public Integer getType() {
        return type;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public List<Map<Long, String>> getVolume() {
        return volume;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getCreator() {
        return creator;
    }

    public String getUsername() {
        return username;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getOrgGuid() {
        return orgGuid;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setNotebookCount(Integer notebookCount) {
        this.notebookCount = notebookCount;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public void setVolume(List<Map<Long, String>> volume) {
        this.volume = volume;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgGuid(String orgGuid) {
        this.orgGuid = orgGuid;
    }

    /**
     * Every field starts as null until its setter is called.
     */
    public ListProjectResponse() {
    }
}
