/*
 * Describes one model-square service for a detail view: its name, model, labels, token quotas,
 * endpoint and key.
 */
package com.lannetra.server.response;

import com.lannetra.server.vo.LabelListResponseVo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class SquareServiceDetailResponse {

	@ApiModelProperty("服务名称")
	private String name; 

	@ApiModelProperty("模型名称")
	private String modelName; 

	@ApiModelProperty("服务描述")
	private String comment; 

	@ApiModelProperty("标签列表")
	private LabelListResponseVo labels;

	/**
	 * Measured in bytes, per the label.
	 */
	@ApiModelProperty("模型参数大小(B)")
	private Long modelParamSize; 

	/**
	 * Per its label, this holds the free token quota, while tokenFree below holds the remaining
	 * quota.
	 */
	@ApiModelProperty("token 免费额度")
	private Long tokens;

	@ApiModelProperty("token 剩余额度")
	private Long tokenFree;

	@ApiModelProperty("服务地址")
	private String baseUrl;

	@ApiModelProperty("模型服务apikey")
	private String apikey;

	@ApiModelProperty("模型库项目id")
	private String gitlabProjectId;


}
