/*
 * Returns a page of consumption records of type T with a Double total and the record and page
 * counts; the total is set by callers, not summed from the list here.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@ApiModel(value = "昨日及所在月消费")
@Getter
@Setter
public class ListPaymentResultResponse<T> extends ResultResponse {
    @ApiModelProperty(value = "消费记录")
    private List<T> list;
    @ApiModelProperty(value = "消费总计")
    private Double balance;
    @ApiModelProperty(value = "总记录数")
    private Long size;
    @ApiModelProperty(value = "总页数")
    private Integer pages;
}
