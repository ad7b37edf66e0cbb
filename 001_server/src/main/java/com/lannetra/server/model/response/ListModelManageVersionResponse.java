/*
 * Describes one version of a managed model in list responses, as a mutable bean whose setters
 * store values as given and whose getters return them unchanged. Unlike ListModelVersionResponse,
 * it also carries size, source, directory and the linked resource's name and id, all as strings.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Description: ListModelManageVersionResponse //模型管理版本返回对象
 */
@ApiModel(value = "ListModelManageVersionResponse", description = "模型管理版本列表返回对象")
public class ListModelManageVersionResponse {

    private Long id;

    @ApiModelProperty("版本")
    private String serial;

    /**
     * Size is kept as a String, so any unit or formatting is whatever the caller put in; nothing
     * here parses it.
     */
    @ApiModelProperty("大小")
    private String size;

    @ApiModelProperty("来源")
    private String resource;

    @ApiModelProperty("创建时间")
    private Date created;

    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("模型目录")
    private String url;

    /**
     * resourceName and resourceId are set separately, so nothing here ensures they refer to the
     * same resource.
     */
    @ApiModelProperty("resource名称")
    private String resourceName;

    @ApiModelProperty("resourceID")
    private String resourceId;

    /**
     * The no-argument constructor leaves every field null for a mapper or caller to fill through
     * the setters.
     */
    public ListModelManageVersionResponse() {
    }

    public Long getId() {
        return id;
    }

    public String getSerial() {
        return serial;
    }

    public String getSize() {
        return size;
    }

    public String getResource() {
        return resource;
    }

    public Date getCreated() {
        return created;
    }

    public String getRemark() {
        return remark;
    }

    public String getUrl() {
        return url;
    }

    public String getResourceName() {

        return resourceName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
}
