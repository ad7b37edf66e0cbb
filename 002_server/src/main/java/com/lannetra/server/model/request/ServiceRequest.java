/*
 * Collects what creating an inference service needs: name and remark, model version or git
 * repository, package and node count, run duration, inference script, call protocol, runtime image
 * and its type, and input kind. Fields marked @NotNull are checked only when bean validation runs,
 * and every other field may arrive null.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

/**
 * @Description 创建服务请求参数
*/
@ApiModel("创建服务请求参数")
public class ServiceRequest {

    @NotNull
    @ApiModelProperty(value = "服务名称", required = true)
    private String name;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * Has no constraint, so a service request without a model version id still passes validation.
     */
    @ApiModelProperty("模型版本ID")
    private Long modelVersionId;

    @NotNull
    @ApiModelProperty(value = "套餐ID", required = true)
    private Long pack;

    @NotNull
    @ApiModelProperty(value = "节点数", required = true)
    private Integer instance;

    @ApiModelProperty("运行时长")
    private Integer duration;

    /**
     * Carries the script as its full text in a single String.
     */
    @ApiModelProperty("推理脚本内容")
    private String code;

    /**
     * A plain String, so nothing here limits it to the two listed values. For example, "HTTP" or
     * "ws" would pass validation.
     */
    @NotNull
    @ApiModelProperty("调用方式:http,grpc")
    private String protocol;

    /**
     * Expected as one combined string such as "runtime:1.0". This class neither splits it nor
     * checks its format.
     */
    @NotNull
    @ApiModelProperty("推理运行时镜像 名称:版本")
    private String image;

    @NotNull
    @ApiModelProperty("推理运行时镜像类型 0:平台; 1:用户")
    private Integer type;

    /**
     * Optional and unchecked, so it may be null or any Integer.
     */
    @ApiModelProperty("输入类型 0:图片; 1:文本; 2:其他")
    private Integer inputType;

    @ApiModelProperty("模型git仓库地址")
    private String gitModelRepo;

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public Long getModelVersionId() {
        return modelVersionId;
    }

    public Long getPack() {
        return pack;
    }

    public Integer getInstance() {
        return instance;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getCode() {
        return code;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getImage() {
        return image;
    }

    public Integer getType() {
        return type;
    }

    public Integer getInputType() {
        return inputType;
    }

    public String getGitModelRepo() {
        return gitModelRepo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setModelVersionId(Long modelVersionId) {
        this.modelVersionId = modelVersionId;
    }

    public void setPack(Long pack) {
        this.pack = pack;
    }

    public void setInstance(Integer instance) {
        this.instance = instance;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setInputType(Integer inputType) {
        this.inputType = inputType;
    }

    public void setGitModelRepo(String gitModelRepo) {
        this.gitModelRepo = gitModelRepo;
    }
}
