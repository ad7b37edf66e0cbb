package com.lannetra.server.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模型库查询请求参数
 */

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModelLibraryListRequest extends PageParamRequest {


    /**
     * 关键字搜索
     */
    private String search;
    /**
     * 状态
     */
    private Integer status;

    /**
     * 标签ID列表
     */
    private List<String> labelIds;


}
