/*
 * Request body for creating a model version, either under a new model or an existing one.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import javax.validation.constraints.NotNull;

@ApiModel("创建模型请求参数")
public class ModelCreateRequest {
    /**
     * Null selects creating a new model; a value names an existing one.
     */
    @ApiModelProperty("模型id,为空则新建模型")
    private Long id;

    /**
     * The only constrained field; null is rejected where the request is validated, but an empty
     * name passes.
     */
    @ApiModelProperty(value = "名称", required = true)
    @NotNull
    private String name;

    /**
     * Free text, with no format check here.
     */
    @ApiModelProperty("版本")
    private String version;

    @ApiModelProperty("模型路径")
    private String modelPath;

    /**
     * Boxed and optional, so a model need not come from a training job.
     */
    @ApiModelProperty("训练任务版本id")
    private Long jobVersionId;

    /**
     * Held as a string, not a number, so no numeric range is enforced.
     */
    @ApiModelProperty("精度")
    private String precision;

    /**
     * May be null or empty; neither is rejected here, and duplicates are kept.
     */
    @ApiModelProperty("标签")
    private List<String> tags;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getModelPath() {
        return modelPath;
    }

    public Long getJobVersionId() {
        return jobVersionId;
    }

    public String getPrecision() {
        return precision;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public void setJobVersionId(Long jobVersionId) {
        this.jobVersionId = jobVersionId;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
