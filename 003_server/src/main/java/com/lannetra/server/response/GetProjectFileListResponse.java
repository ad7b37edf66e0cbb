/*
 * Pairs one GitLab4J repository tree entry with its size, last commit details and LFS status for a
 * file listing.
 */
package com.lannetra.server.response;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

import org.gitlab4j.api.models.TreeItem;

@Data
public class GetProjectFileListResponse {

	@ApiModelProperty("文件信息")
	private TreeItem treeItem;

	@ApiModelProperty("文件大小")
	private String fileSize;

	@ApiModelProperty("commit时间")
	private Date committedDate;

	@ApiModelProperty("commitId")
	private String committedId;

	@ApiModelProperty("commit信息")
	private String message;

	@ApiModelProperty("提交人")
	private String author;

	/**
	 * Starts as false, so it reads false unless a caller sets it.
	 */
	@ApiModelProperty("是否lfs文件")
	private Boolean lfsFlag = false;

}
