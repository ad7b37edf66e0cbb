/*
 * Mutable holder for metadata fields, each documented through its Swagger schema description.
 */
package com.lannetra.server.vo;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.util.List;

@Data
public class ReadmeMetadataVo {

    @Schema(description = "语种")
    private List<String> language;

    @Schema(description = "开源协议")
    private String license;

    /**
     * Lombok keeps the snake-case names, generating getPipeline_tag and setPipeline_tag.
     */
    @Schema(description = "任务")
    private String pipeline_tag;

    @Schema(description = "框架")
    private String library_name;

    @Schema(description = "专业")
    private List<String> professional;

}
