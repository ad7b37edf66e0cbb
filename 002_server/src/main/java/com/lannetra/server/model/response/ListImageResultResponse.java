/*
 * Pairs a page of images of element type T with details of their image-repository group: name,
 * permission flag, repository and image counts, timestamps and owner. Nothing is computed here.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;
import java.util.List;

@ApiModel(value = "镜像列表")
@Getter
@Setter
public class ListImageResultResponse<T> extends ResultResponse {
    @ApiModelProperty(value = "镜像")
    private List<T> list;
    @ApiModelProperty(value = "总记录数")
    private Long size;
    @ApiModelProperty(value = "总页数")
    private Integer pages;

    @ApiModelProperty(value = "镜像仓库分组名称")
    private String name;

    /**
     * The Integer type does not limit permission to the two documented values, and it may be null.
     */
    @ApiModelProperty(value = "0没有权限，１可操作")
    private Integer permission;

    @ApiModelProperty(value = "仓库数")
    private Integer repoCount;

    @ApiModelProperty(value = "镜像数")
    private Integer imageCount;

    @ApiModelProperty(value = "创建时间")
    private Date createTime;

    @ApiModelProperty(value = "更新时间")
    private Date updateTime;

    @ApiModelProperty(value = "用户名")
    private String username;

    @ApiModelProperty(value = "姓名")
    private String fullName;
}
