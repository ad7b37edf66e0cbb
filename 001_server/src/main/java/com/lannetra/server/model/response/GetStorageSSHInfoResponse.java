/*
 * SSH access details for a storage volume: ready-made connect commands for two clients, an scp
 * command and the password.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "GetStorageSSHInfoResponse", description = "存储ssh连接信息")
@Getter
@Setter
public class GetStorageSSHInfoResponse extends ResultResponse {
    @ApiModelProperty("XShell连接命令")
    private String xShellSsh;

    @ApiModelProperty("OpenSSH连接命令")
    private String openSSH;

    @ApiModelProperty("scp命令")
    private String openSSHScp;

    @ApiModelProperty("密码")
    private String pwd;
}
