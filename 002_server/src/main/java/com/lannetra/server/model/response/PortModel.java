/*
 * One exposed port: a name, the port number and the matching node port. Both numbers are Integer,
 * so either may be null, and no range check is done here.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("端口")
public class PortModel {
    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("端口")
    private Integer port;

    @ApiModelProperty("节点端口")
    private Integer nodePort;

    public String getName() {
        return name;
    }

    public Integer getPort() {
        return port;
    }

    public Integer getNodePort() {
        return nodePort;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setNodePort(Integer nodePort) {
        this.nodePort = nodePort;
    }
}
