/*
 * Describes one portal entry as a plain bean: name, key, status, logo, link, description, sort
 * position, timestamps and a "coming soon" flag. It neither extends ResultResponse nor implements
 * Serializable.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "PortalConfigResponse", description = "门户网站返回对象")
public class PortalConfigResponse {

    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("key")
    private String key;

    /**
     * Numeric status code, documented as 0 for enabled and 1 for not enabled; statusValue holds
     * the matching display text, and nothing here keeps the two in step.
     */
    @ApiModelProperty("状态 0启用\u30001未启用")
    private Integer status;

    @ApiModelProperty("状态 0启用\u30001未启用")
    private String statusValue;

    /**
     * Typed as Object rather than String, so any value may be stored and its JSON shape follows
     * the stored value's own type.
     */
    @ApiModelProperty("图片地址")
    private Object logoUrl;

    @ApiModelProperty("链接地址")
    private String url;

    @ApiModelProperty("描述")
    private String remark;

    /**
     * Sort position for the entry; no method here sorts by it or checks its range.
     */
    @ApiModelProperty("排序")
    private Integer order;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("更新时间")
    private Date updatedAt;

    /**
     * Flag documented as 0 for no "coming soon" marker and 1 for showing one; other values are not
     * rejected.
     */
    @ApiModelProperty("0表示没有敬请期待，１表示有敬请期待")
    private Integer expect;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public Object getLogoUrl() {
        return logoUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getOrder() {
        return order;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Integer getExpect() {
        return expect;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }

    public void setLogoUrl(Object logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setExpect(Integer expect) {
        this.expect = expect;
    }
}
