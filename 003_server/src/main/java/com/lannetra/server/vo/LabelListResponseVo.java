/*
 * Response body pairing the full label tree with a separate recommended-label tree, each a list of
 * LabelHierarchyVo nodes with children reached through childrenList.
 */
package com.lannetra.server.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class LabelListResponseVo {
    @Schema(description = "所有标签列表（层级结构）")
    private List<LabelHierarchyVo> list;
    
    @Schema(description = "推荐标签列表（层级结构）")
    private List<LabelHierarchyVo> recommendList;
}
