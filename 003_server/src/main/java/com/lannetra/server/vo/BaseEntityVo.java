/*
 * Shared base for view objects that adds creation and update timestamps; it is serializable with a
 * fixed version id of 1.
 */
package com.lannetra.server.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Vo基类：实体的创建、更新时间
 */
@Data
public class BaseEntityVo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "创建时间")
    private Date createTime;

    @ApiModelProperty(value = "更新时间")
    private Date updateTime;
}
