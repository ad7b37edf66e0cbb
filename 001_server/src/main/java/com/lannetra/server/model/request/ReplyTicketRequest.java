/*
 * A request bean for replying to a support ticket: the ticket id, the reply text and a list of
 * image addresses.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "ReplyTicketRequest",description = "工单回复请求对象")
public class ReplyTicketRequest {
    @ApiModelProperty(value = "工单id",required = true)
    private Long id;

    @ApiModelProperty(value = "回复内容",required = true)
    private String continueContent;

    /**
     * Marked required for the docs, but the list may still arrive null or empty since nothing here
     * checks it.
     */
    @ApiModelProperty(value = "图片地址",required = true)
    private List<String> imgUrls;

    public Long getId() {
        return id;
    }

    public String getContinueContent() {
        return continueContent;
    }

    public List<String> getImgUrls() {
        return imgUrls;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setContinueContent(String continueContent) {
        this.continueContent = continueContent;
    }

    /**
     * Keeps the caller's list object rather than a copy.
     */
    public void setImgUrls(List<String> imgUrls) {
        this.imgUrls = imgUrls;
    }
}
