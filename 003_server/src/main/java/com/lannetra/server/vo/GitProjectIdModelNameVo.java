/*
 * Serializable pair of a project id and a model name. Lombok gives it an empty constructor and an
 * all-fields constructor taking id, then modelName.
 */
package com.lannetra.server.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 项目id与模型名称
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GitProjectIdModelNameVo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "项目id")
    private String id;

    @ApiModelProperty(value = "模型名称")
    private String modelName;
}
