/*
 * Returns tuning trials as a table on top of ResultResponse: value rows, header entries with their
 * data types, a record count and the namespace.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "ListTrialsResponse", description = "试验列表")
@Getter
@Setter
public class ListTrialsResponse extends ResultResponse {
    @ApiModelProperty("数据列表值")
    private List<TrialVO> trials;

    @ApiModelProperty("数据列表表头及对应数据类型")
    private List<TrialHeaderVO> headers;

    /**
     * size is set on its own, apart from trials, so it is not tied to trials.size() here.
     */
    @ApiModelProperty("总记录数")
    private Integer size;

    @ApiModelProperty("命名空间")
    private String namespace;
}
