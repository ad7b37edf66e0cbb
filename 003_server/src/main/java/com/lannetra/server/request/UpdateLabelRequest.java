/*
 * Request body for editing an existing label by its id. Bean validation rejects null for the id,
 * both names and the category code, while the icon, the three usage flags, the parent id and the
 * description may be left null.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import javax.validation.constraints.NotNull;

@Data
@ApiModel(description = "更新标签请求参数")
public class UpdateLabelRequest {

    @NotNull(message = "标签id不能为空")
    @Schema(description = "标签id")
    private String id;

    /**
     * 标签名称
     */
    @NotNull(message = "标签名称不能为空")
    @Schema(description = "标签名称")
    private String labelName;

    /**
     * 标签英文名称
     */
    @NotNull(message = "标签英文名称不能为空")
    @Schema(description = "标签英文名称")
    private String labelEngineName;

    /**
     * 标签图标
     */
    @Schema(description = "标签图标")
    private String iconFile;

    /**
     * 分类编码
     */
    @NotNull(message = "分类编码不能为空")
    @Schema(description = "分类编码")
    private String labelCode;

    /**
     * 是否为模型库标签（1是，0不是）
     */
    @Schema(description = "是否为模型库标签(1是，0不是)")
    private Integer modelFlag;

    /**
     * 是否为数据集标签（1是，0不是）
     */
    @Schema(description = "是否为数据集标签(1是，0不是)")
    private Integer datasetFlag;

    /**
     * 是否为模型广场标签（1是，0不是）
     */
    @Schema(description = "是否为模型广场标签(1是，0不是)")
    private Integer squareFlag;

    /**
     * 标签父类id
     */
    @Schema(description = "标签父类id")
    private String parentId;

    /**
     * 标签描述
     */
    @Schema(description = "标签描述")
    private String describe;

}
