/*
 * Carries the query parameters for a paged label list, adding search, status, filter flags and a
 * top-level label id to the paging fields inherited from PageParamRequest.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

@Data
public class LabelListParamRequest extends PageParamRequest {

    @Schema(description = "搜索条件")
    private String search;

    /**
     * Status is a String ("1" or "0"), while the three flags below are Integers taking 1 or 0.
     */
    @Schema(description = "标签状态是否启用(1启用 0禁用)")
    private String status;

    @Schema(description = "是否筛选模型库标签(1是，0不是)")
    private Integer modelFlag;

    @Schema(description = "是否筛选数据集标签(1是，0不是)")
    private Integer datasetFlag;

    @Schema(description = "是否筛选模型广场标签(1是，0不是)")
    private Integer squareFlag;

    @Schema(description = "最上级标签id")
    private String maxLabelId;

}
