/*
 * Carries one label's details back to the caller. Lombok's @Data generates its getters, setters,
 * equals, hashCode and toString, and the Schema annotations describe each field in the API docs.
 */
package com.lannetra.server.response;

import io.swagger.annotations.ApiModel;
import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * The three flags are separate Integers, so one label can be marked for the model library,
 * datasets and the square together, or any flag can be left null.
 */
@ApiModel(description = "获取标签详情响应参数")
@Data
public class GetLabelDetailResponse {

	// 标签id
	@Schema(description = "标签id")
	private String id;
	// 标签名称
	@Schema(description = "标签名称")
	private String labelName;
	// 标签英文名称
	@Schema(description = "标签英文名称")
	private String labelEngineName;
	// 标签图标
	@Schema(description = "标签图标")
	private String iconFile;
	// 是否为模型库标签(1是，0不是)
	@Schema(description = "是否为模型库标签(1是，0不是)")
	private Integer modelFlag;
	// 是否为数据集标签(1是，0不是)
	@Schema(description = "是否为数据集标签(1是，0不是)")
	private Integer datasetFlag;
	// 是否为模型广场标签(1是，0不是)
	@Schema(description = "是否为模型广场标签(1是，0不是)")
	private Integer squareFlag;
	// 父类
	@Schema(description = "标签父类id")
	private String parentId;
	// 描述
	@Schema(description = "标签描述")
	private String describe;

}
