/*
 * Describes one sharing of a project with another user: the owner, the user it is shared with, the
 * access level and the review status, where -1 is rejected, 0 pending and 1 approved.
 */
package com.lannetra.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel(value = "GitLibraryShareEntityVo对象", description = "项目分享信息返回对象")
@Data
public class GitLibraryShareEntityVo extends BaseEntityVo {

    @ApiModelProperty(value = "主键id")
    private String id;

    @ApiModelProperty(value = "项目id")
    private String projectId;

    @ApiModelProperty(value = "项目拥有者")
    private String owner;

    @ApiModelProperty(value = "被分享用户标识")
    private String identifier;

    @ApiModelProperty(value = "访问权限")
    private Integer accessLevel;

    @ApiModelProperty(value = "审核状态(-1已拒绝 0进行中 1已同意)")
    private Integer status;
}
