/*
 * Describes one resource a key pair is bound to, either a development environment or a storage
 * service as told apart by type, with Lombok accessors; unlike the nearby response classes it does
 * not extend ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;

@Getter
@Setter
@ApiModel(value = "密钥对绑定开发环境", description = "密钥对")
public class KeyPairResourceModel {
    @ApiModelProperty(value = "环境id")
    private Long id;

    @ApiModelProperty(value = "类型：0开发环境，1存储服务")
    private Integer type;

    @ApiModelProperty(value = "环境名称")
    private String name;

    @ApiModelProperty(value = "镜像")
    private String image;

    @ApiModelProperty(value = "资源状态-9:系统资源不足 -3：恢复失败；-2:申请失败 -1：审核失败；0：待审核；1：审核成功(运行中)；2：扩容待审核；3：已回收；4：资源申请中；5：恢复中")
    private Integer status;

    @ApiModelProperty(value = "创建时间")
    private Date createdAt;

    @ApiModelProperty(value = "用户名")
    private String username;

    @ApiModelProperty(value = "姓名")
    private String fullName;

    @ApiModelProperty(value = "绑定状态：0：未绑定；1：正常")
    private Integer keyPairStatus;

    @ApiModelProperty(value = "区域id")
    private Long domainId;

    /**
     * The numeric id and the string guid are kept side by side, so lookups may use either form.
     */
    @ApiModelProperty(value = "环境ID")
    private String guid;
}
