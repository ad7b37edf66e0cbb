/*
 * Describes exporting an annotation project into a dataset version. It names the dataset, its
 * type, version and identifier, optional sample and label counts, and the source project with its
 * export format. Every field except id, remark, samples and labels is @NotNull, which only checks
 * for null, so empty strings still pass.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("数据集导出请求参数")
public class AnnoExportRequest {

    /**
     * Left null when a new dataset is created, and set to an existing dataset's id when the export
     * adds a version to it.
     */
    @ApiModelProperty(value = "数据集id, 新增版本时传")
    private Long id;

    @NotNull
    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty("备注")
    private String remark;


    /**
     * Coded as 0 image, 1 text, 2 audio, 3 video and 4 other; the field itself does not restrict
     * the range.
     */
    @NotNull
    @ApiModelProperty("0:图片;1:文本;2:音频;3:视频;4:其他格式")
    private Integer type;

    @NotNull
    @ApiModelProperty("版本")
    private String version;

    @NotNull
    @ApiModelProperty("数据集标识")
    private String seq;

    /**
     * samples and labels are optional counts and stay null when not sent.
     */
    @ApiModelProperty("样本数")
    private Integer samples;

    @ApiModelProperty("标签数")
    private Integer labels;

    /**
     * The ls-prefixed fields identify the source project and the format to export it in. The
     * project id is an Integer, while the dataset id is a Long.
     */
    @NotNull
    @ApiModelProperty("项目id")
    private Integer lsProjectId;

    @NotNull
    @ApiModelProperty("项目名称")
    private String lsProjectName;

    @NotNull
    @ApiModelProperty("导出格式")
    private String lsProjectExportFormat;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public String getSeq() {
        return seq;
    }

    public Integer getSamples() {
        return samples;
    }

    public Integer getLabels() {
        return labels;
    }

    public Integer getLsProjectId() {
        return lsProjectId;
    }

    public String getLsProjectName() {
        return lsProjectName;
    }

    public String getLsProjectExportFormat() {
        return lsProjectExportFormat;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setSamples(Integer samples) {
        this.samples = samples;
    }

    public void setLabels(Integer labels) {
        this.labels = labels;
    }

    public void setLsProjectId(Integer lsProjectId) {
        this.lsProjectId = lsProjectId;
    }

    public void setLsProjectName(String lsProjectName) {
        this.lsProjectName = lsProjectName;
    }

    public void setLsProjectExportFormat(String lsProjectExportFormat) {
        this.lsProjectExportFormat = lsProjectExportFormat;
    }
}
