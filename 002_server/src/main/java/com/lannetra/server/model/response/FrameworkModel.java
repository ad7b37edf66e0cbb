/*
 * Describes one framework image entry for API output as a mutable bean of nullable fields with
 * plain getters and setters. It joins a framework label id and name with the image's tag,
 * repository, architecture code, ownership type, logo and a code sample. No value is checked or
 * converted, so code values such as arch and type are stored exactly as set.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("框架")
public class FrameworkModel {
    @ApiModelProperty("框架标签id")
    private Integer frameId;

    @ApiModelProperty("框架")
    private String frame;

    @ApiModelProperty("描述")
    private String description;

    /**
     * code holds a code sample as free text; nothing here validates or escapes it.
     */
    @ApiModelProperty("代码示例")
    private String code;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("版本")
    private String tag;

    /**
     * arch is an Integer code whose meanings are listed only in the annotation text; the class
     * does not enforce that range, so any other number or null passes through.
     */
    @ApiModelProperty("架构:0 x86;1 gpu;2 未标记")
    private Integer arch;

    @ApiModelProperty("仓库")
    private String repository;

    /**
     * createdAt is a String here, unlike the Date fields in neighbouring models, so any date
     * formatting must happen before setCreatedAt is called.
     */
    @ApiModelProperty("创建时间")
    private String createdAt;

    /**
     * remark and description both hold descriptive text and are set separately; neither falls back
     * to the other.
     */
    @ApiModelProperty("描述")
    private String remark;

    /**
     * type is an Integer code telling public from self-built entries per the annotation; it is
     * stored unchecked and may be null.
     */
    @ApiModelProperty("0公共;1自建")
    private Integer type;

    @ApiModelProperty("图标")
    private String logo;

    public Integer getFrameId() {
        return frameId;
    }

    public String getFrame() {
        return frame;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public Integer getArch() {
        return arch;
    }

    public String getRepository() {
        return repository;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getType() {
        return type;
    }

    public String getLogo() {
        return logo;
    }

    public void setFrameId(Integer frameId) {
        this.frameId = frameId;
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setArch(Integer arch) {
        this.arch = arch;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
