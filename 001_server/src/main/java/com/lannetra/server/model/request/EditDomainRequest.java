/*
 * Request body for editing a domain, written with hand-coded accessors rather than Lombok. Bean
 * Validation rejects a missing id or name and reports them under message keys, not literal text.
 * The other fields carry only Swagger documentation, so their values reach the handler unchecked.
 */
package com.lannetra.server.model.request;

import com.lannetra.server.model.response.BaseDomainResponse;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * 编辑区域请求对象
 */
@ApiModel(value = "EditDomainRequest", description = "修改区域请求对象")
public class EditDomainRequest {
    @NotNull(message = "msg.domain.id.empty")
    private Long id;
    /**
     * Both type and isOpen are documented as 0 or 1, but no constraint limits them, so any
     * Integer, including null, is accepted.
     */
    @ApiModelProperty(value = "0表示公开,1表示关闭", required = true)
    private Integer type;
    @ApiModelProperty("0开放，１关闭")
    private Integer isOpen;
    @NotNull(message = "msg.domain.name.empty")
    private String name;
    /**
     * Defaults to an empty list, so a body that omits configs gives an empty list; an explicit
     * JSON null or setConfigs(null) replaces it with null.
     */
    @ApiModelProperty(value = "区域配置信息", required = true)
    private List<BaseDomainResponse> configs = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public Integer getType() {
        return type;
    }

    public Integer getIsOpen() {
        return isOpen;
    }

    public String getName() {
        return name;
    }

    public List<BaseDomainResponse> getConfigs() {
        return configs;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setIsOpen(Integer isOpen) {
        this.isOpen = isOpen;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConfigs(List<BaseDomainResponse> configs) {
        this.configs = configs;
    }
}
