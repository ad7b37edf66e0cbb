/*
 * Describes the base settings of one model service as a response: id, name, model and model
 * version, a package configuration and inference code text. The model and the version each appear
 * twice, as a display string and as an id. All fields are independent nullable values with plain
 * accessors, and nothing checks that a name matches its id.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("服务基本信息")
public class ServiceBaseInfoResponse extends ResultResponse {
    @ApiModelProperty("服务id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * Display value that pairs with modelId below. Setting one does not update the other, and the
     * same holds for modelVersion and modelVersionId.
     */
    @ApiModelProperty("模型")
    private String model;

    @ApiModelProperty("模型id")
    private Long modelId;

    @ApiModelProperty("模型版本")
    private String modelVersion;

    @ApiModelProperty("模型版本id")
    private Long modelVersionId;

    /**
     * The PackageInfoModel is held by reference. getPack returns that same object, so edits made
     * through it change this response.
     */
    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    @ApiModelProperty("推理代码")
    private String inferenceCode;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public Long getModelVersionId() {
        return modelVersionId;
    }

    public PackageInfoModel getPack() {
        return pack;
    }

    public String getInferenceCode() {
        return inferenceCode;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public void setModelVersionId(Long modelVersionId) {
        this.modelVersionId = modelVersionId;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }

    public void setInferenceCode(String inferenceCode) {
        this.inferenceCode = inferenceCode;
    }
}
