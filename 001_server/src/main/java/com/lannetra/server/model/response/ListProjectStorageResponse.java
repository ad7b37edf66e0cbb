/*
 * One project storage entry with id, name, creation Date and used size. The size is a String, so
 * its units and format come from whoever sets it.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "ListProjectStorageResponse", description = "项目存储")
@Data
public class ListProjectStorageResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("已用容量")
    private String size;
}
