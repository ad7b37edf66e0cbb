/*
 * Serializable id and name pair. Lombok adds an empty constructor and one taking id, then name, so
 * rows can be built in one call.
 */
package com.lannetra.server.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * id与名称
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IdNameVo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "id")
    private String id;

    @ApiModelProperty(value = "名称")
    private String name;
}
