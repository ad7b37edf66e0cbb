/*
 * Describes one file in a dataset for an API client: its name, size, import method, upload time,
 * access link and media type, with each code stored beside its display text. It is a plain holder
 * whose getters and setters do no checking.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "GetDatasetItemResponse", description = "获取数据集详情返回对象")
public class GetDatasetItemResponse {

    @ApiModelProperty(value = "文件名称")
    private String name;

    /**
     * size is already text, so its unit and format come from whoever set it, and sorting by it
     * compares strings, not numbers.
     */
    @ApiModelProperty(value = "文件大小")
    private String size;

    /**
     * Nothing derives sourceValue from source, so the caller sets both.
     */
    @ApiModelProperty(value = "导入方式 0:文件存储;1:本地上传")
    private Integer source;

    @ApiModelProperty(value = "导入方式 0:文件存储;1:本地上传")
    private String sourceValue;

    @ApiModelProperty(value = "上传时间")
    private Date upload;

    @ApiModelProperty(value = "访问链接")
    private String url;

    /**
     * type runs from 0 to 4, with 4 as the catch-all for other formats. Values outside that range
     * are stored without complaint.
     */
    @ApiModelProperty(value = "类型 0:图片;1:文本;2:音频;3:视频;4:其他格式")
            private Integer type;

    @ApiModelProperty(value = "类型 0:图片;1:文本;2:音频;3:视频;4:其他格式")
    private String typeValue;

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public Integer getSource() {
        return source;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public Date getUpload() {
        return upload;
    }

    public String getUrl() {
        return url;
    }

    public Integer getType() {
        return type;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public void setSourceValue(String sourceValue) {
        this.sourceValue = sourceValue;
    }

    /**
     * Keeps the given Date object itself, so later changes to it alter this record's upload time.
     */
    public void setUpload(Date upload) {
        this.upload = upload;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }
}
