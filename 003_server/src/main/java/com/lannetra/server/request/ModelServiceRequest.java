package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.NotNull;

import lombok.Data;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

/**
 * 模型服务请求参数
 */
@Data
@ApiModel(value = "ModelServiceRequest", description = "模型服务注册修改请求对象")
public class ModelServiceRequest {


    /**
     * 模型服务ID
     */
    @ApiModelProperty(value = "模型服务ID")
    private String id;

    /**
     * 模型服务url
     */
    @ApiModelProperty(value = "模型服务url")
    @NotNull(message = "模型服务url不能为空")
    private String baseUrl;

    /**
     * 模型服务访问 API key
     */
    @ApiModelProperty(value = "模型服务访问API KEY")
    @Length(max = 255,  message = "模型服务访问API KEY长度为0-255个字符")
    private String apikey;

    /**
     * 模型服务名称
     */
    @ApiModelProperty(value = "模型服务所属项目ID")
    @NotNull(message = "模型服务名称不能为空")
    @Length(min = 1, max = 50, message = "模型服务名称长度为1-50个字符")
    private String name;


    /**
     * 模型名称
     */
    @ApiModelProperty(value = "模型名称")
    @NotNull(message = "模型名称不能为空")
    @Length(min = 1, max = 50, message = "模型名称长度为1-50个字符")
    private String modelName;

    /**
     * 标签列表
     */
    @ApiModelProperty(value = "标签列表")
    private List<String> labels;

    /**
     * 模型参数大小
     */
    @ApiModelProperty(value = "模型参数大小")
    @Max(value = 1_000_000_000, message = "模型参数大小不能超过1000000000B")
    private Long modelParamSize;

    /**
     * 免费token额度
     */
    @ApiModelProperty(value = "免费token额度")
    @Range(min = 0, max = 1_000_000_000_000L, message = "免费token额度不能小于0且不能大于1万亿")
    private Long tokens;


    /**
     * 模型服务所属项目ID
     */
    @ApiModelProperty(value = "模型服务所属项目ID")
    private String gitlabProjectId;


    /**
     * 模型服务描述
     */
    @ApiModelProperty(value = "模型服务描述")
    @Length(min = 1, max = 1000,  message = "模型服务描述长度为1-1000个字符")
    private String comment;


}
