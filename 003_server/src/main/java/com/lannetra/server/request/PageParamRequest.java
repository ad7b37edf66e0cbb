/*
 * Paging input whose field initialisers give page 1 and size 10 when a request leaves them out.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * 分页请求参数
 */
@Data
public class PageParamRequest {

    @Schema(description = "当前页数,为null默认1")
    private Integer pageNum = 1;

    @Schema(description = "每页条数,为null默认10")
    private Integer pageSize = 10;
}
