/*
 * Carries an experiment's YAML text on top of ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "ExperimentYamlResponse", description = "实验yaml")
@Getter
@Setter
public class ExperimentYamlResponse extends ResultResponse {
    @ApiModelProperty("yaml")
    private String yaml;
}
