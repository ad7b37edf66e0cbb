/*
 * Carries a follow-up on an existing ticket: the ticket id, a new problem description and an
 * optional list of image file strings.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * 工单继续反馈请求实体
 */
@ApiModel("工单继续反馈请求参数")
public class ContinueTicketRequest {

    /**
     * Has no constraint, so it may be null or empty when no images are attached.
     */
    @ApiModelProperty("图片文件")
    private List<String> files;

    @NotNull
    @ApiModelProperty(value = "工单id", required = true)
    private Long id;

    @NotNull
    @ApiModelProperty(value = "问题描述", required = true)
    private String describe;

    public List<String> getFiles() {
        return files;
    }

    public Long getId() {
        return id;
    }

    public String getDescribe() {
        return describe;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }
}
