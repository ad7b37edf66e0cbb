/*
 * Returns one regional configuration entry to the client as a key and value pair, along with its
 * own id, the id of its key and a free-text remark.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 描述 区域配置信息返回对象
 */
@ApiModel(value = "BaseDomainResponse", description = "区域配置信息返回对象")
public class BaseDomainResponse {
    @ApiModelProperty("区域配置编号")
    private Long id;
    /**
     * The snake_case name makes the accessors getKey_id and setKey_id, from which bean-based
     * serializers such as Jackson derive the property name key_id, so renaming the field changes
     * the response format.
     */
    @ApiModelProperty("区域配置keyid")
    private Long key_id;
    @ApiModelProperty("区域配置key")
    private String key;
    @ApiModelProperty("区域配置值")
    private String value;
    @ApiModelProperty("区域配置描述")
    private String remark;

    public Long getId() {
        return id;
    }

    public Long getKey_id() {
        return key_id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getRemark() {
        return remark;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setKey_id(Long key_id) {
        this.key_id = key_id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
