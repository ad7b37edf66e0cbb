/*
 * Extends ResultResponse with two strings for an uploaded picture, its path and a MinIO address.
 * Only accessors are generated, not equals or hashCode.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "ImageUploadResponse", description = "图片上传结果")
@Getter
@Setter
public class ImageUploadResponse extends ResultResponse {
    @ApiModelProperty("图片路径")
    private String pic;

    @ApiModelProperty("minio地址")
    private String minio;
}
