/*
 * Returns a web console address together with a container id, both as plain strings with direct
 * accessors. It is built on ResultResponse, so that base class's result data comes back alongside
 * them.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description <p>webconsole链接返回对象</p>
 * */
@ApiModel(value = "WebConsoleResponse",description = "Ai模型训练列表")
public class WebConsoleResponse extends ResultResponse {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "webConsole url")
    private String url;

    @ApiModelProperty(value = "container id ")
    private String container;

    public String getUrl() {
        return url;
    }

    public String getContainer() {
        return container;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContainer(String container) {
        this.container = container;
    }

}
