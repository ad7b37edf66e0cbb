/*
 * Label data returned to API clients: names, code, ordering, enable state, icon, parent, top-level
 * ancestor, recommendation and scope flags, and description. Lombok @Data generates the accessors,
 * and its equals and hashCode compare only the fields declared here, not those inherited from
 * BaseEntityVo.
 */
package com.lannetra.server.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel(value = "LabelEntityVo对象", description = "标签信息返回对象")
@Data
public class LabelEntityVo extends BaseEntityVo {
    /**
     * 主键
     */
    private String id;
	@ApiModelProperty(value = "分类名字")
    private String labelName;
	@ApiModelProperty(value = "")
    private Integer labelLevel;
	@ApiModelProperty(value = "分类排序")
    private Integer labelOrder;
	@ApiModelProperty(value = "分类中英文名")
    private String labelChineseName;
	@ApiModelProperty(value = "分类英文名")
    private String labelEnglishName;
	@ApiModelProperty(value = "是否启用(1启用 0禁用)")
    private Integer status;
	@ApiModelProperty(value = "图标文件按")
    private String iconFile;
	@ApiModelProperty(value = "分类code")
    private String labelCode;
	@ApiModelProperty(value = "模型或者数据集，空为全部")
    private String modelOrDataset;
	@ApiModelProperty(value = "父类id")
    private String parentId;
    @ApiModelProperty(value = "父类名称")
    private String parentLabelName;
	@ApiModelProperty(value = "推荐标志(1推荐 0不推荐)")
    private Integer recommendFlag;
    /**
     * modelFlag, datasetFlag and squareFlag are separate Integer fields, so one label can carry
     * several scopes at once.
     */
    @ApiModelProperty(value = "是否为模型库标签(1是，0不是)")
    private Integer modelFlag;
    @ApiModelProperty(value = "是否为数据集标签(1是，0不是)")
    private Integer datasetFlag;
    @ApiModelProperty(value = "是否为模型广场标签(1是，0不是)")
    private Integer squareFlag;
    /**
     * The maxLabel fields describe the topmost label in the chain, distinct from the direct parent
     * held in parentId and parentLabelName.
     */
    @ApiModelProperty(value = "最上级标签id")
    private String maxLabelId;
    @ApiModelProperty(value = "最大分类中英文名")
    private String maxLabelChineseName;
    @ApiModelProperty(value = "最大分类英文名")
    private String maxLabelEnglishName;
    @ApiModelProperty(value = "描述")
    private String describe;
}
