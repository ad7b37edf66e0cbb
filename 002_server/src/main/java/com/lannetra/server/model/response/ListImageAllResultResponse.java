/*
 * Wraps one page of image entries of element type T with the total record count and page count, as
 * a ResultResponse subclass whose accessors Lombok generates.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@ApiModel(value = "镜像管理列表")
@Getter
@Setter
public class ListImageAllResultResponse<T> extends ResultResponse {
    @ApiModelProperty(value = "镜像")
    private List<T> list;
    @ApiModelProperty(value = "总记录数")
    private Long size;
    @ApiModelProperty(value = "总页数")
    private Integer pages;
}
