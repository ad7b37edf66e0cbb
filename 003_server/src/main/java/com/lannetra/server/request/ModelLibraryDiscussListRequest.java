/*
 * Query parameters for a paged list of model library discussions, with paging fields inherited
 * from PageParamRequest. Only projectId is required, and every filter left null is optional.
 */
package com.lannetra.server.request;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 模型库讨论列表请求参数
 *
 */
@Data
public class ModelLibraryDiscussListRequest extends PageParamRequest {

	@NotNull (message = "projectId不能为空")
	@Schema(description = "模型库ID")
	private String projectId;

	@Schema(description = "搜索项")
	private String search;

	@Schema(description = "0:未锁定，1:已锁定")
	private Integer lockFlag;

	@Schema(description = "0:未关闭，1:已关闭")
	private Integer closeFlag;

	@Schema(description = "0:未采纳回答，1:已采纳回答")
	private Integer answerFlag;

	@Schema(description = "讨论类型（1讨论，2开发讨论，3问答求助，4分享和展示，5想法或创意）")
	private Integer type;

	/**
	 * Sort field and sort order are plain strings, and no constraint limits them to the listed
	 * values.
	 */
	@Schema(description = "排序字段：create_time-创建时间，comments_count-评论数量")
	private String sortField;

	@Schema(description = "排序方式：asc-升序，desc-降序")
	private String sortOrder;
}
