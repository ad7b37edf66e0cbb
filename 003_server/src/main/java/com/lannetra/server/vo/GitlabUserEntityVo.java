/*
 * Holds a user's linked ids, a token and numeric ids for the user and a dataset group. @Data
 * generates the accessors, and the Swagger annotations supply each field's API description.
 */
package com.lannetra.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * <p>
 * Vo类 gitlab用户表-存储当前用户的gitlab的用户信息
 * </p>
 */
@ApiModel(value = "GitlabUserEntityVo对象", description = "gitlab用户表返回对象")
@Data
public class GitlabUserEntityVo extends BaseEntityVo {

    @ApiModelProperty(value = "主键id")
    private String id;

    @ApiModelProperty(value = "system_user用户id")
    private String systemUserId;

    @ApiModelProperty(value = "智慧工技平台用户id")
    private String uppUserId;

    @ApiModelProperty(value = "当前用户的gitlab的token")
    private String gitlabToken;

    @ApiModelProperty(value = "gitlab数据集组id")
    private Long gitlabDatasetGroupId;

    @ApiModelProperty(value = "gitlab用户id")
    private Long gitlabUserId;



}
