/*
 * Carries the values a client sends to create a label: two names, a classification code, an
 * optional icon, three Integer flags, an optional parent id and a description. Bean Validation
 * annotations mark the name, English name and code as required, and Swagger annotations describe
 * each field for the API documentation. Getters and setters read and write the fields directly.
 * equals, hashCode and toString all read through the getters and cover the same nine fields in the
 * same order, so two requests with equal field values compare equal and hash alike.
 */
package com.lannetra.server.request;

import io.swagger.annotations.ApiModel;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotNull;

@ApiModel(description = "创建标签请求参数")
public class CreateLabelRequest {
    @NotNull(message = "标签名称不能为空")
    @Schema(description = "标签名称")
    private String labelName;

    /**
     * The same null-only rule as labelName applies, so an empty English name is accepted.
     */
    @NotNull(message = "标签英文名称不能为空")
    @Schema(description = "标签英文名称")
    private String labelEngineName;

    /**
     * Optional: it has no constraint, so it may stay null.
     */
    @Schema(description = "标签图标")
    private String iconFile;

    /**
     * Required in the same null-only sense as the two names above.
     */
    @NotNull(message = "分类编码不能为空")
    @Schema(description = "分类编码")
    private String labelCode;

    /**
     * An Integer rather than an int, so an absent flag stays null instead of defaulting to 0. The
     * description gives 1 for yes and 0 for no, but nothing in this class limits the value to
     * those two.
     */
    @Schema(description = "是否为模型库标签(1是，0不是)")
    private Integer modelFlag;

    @Schema(description = "是否为数据集标签(1是，0不是)")
    private Integer datasetFlag;

    @Schema(description = "是否为模型广场标签(1是，0不是)")
    private Integer squareFlag;

    /**
     * Optional reference to a parent label by id; with no constraint it may be null.
     */
    @Schema(description = "标签父类id")
    private String parentId;

    /**
     * Optional free text; the getter, the setter and toString use the field name describe as it
     * stands.
     */
    @Schema(description = "标签描述")
    private String describe;

    public String getLabelName() {
        return this.labelName;
    }

    public String getLabelEngineName() {
        return this.labelEngineName;
    }

    public String getIconFile() {
        return this.iconFile;
    }

    public String getLabelCode() {
        return this.labelCode;
    }

    public Integer getModelFlag() {
        return this.modelFlag;
    }

    public Integer getDatasetFlag() {
        return this.datasetFlag;
    }

    public Integer getSquareFlag() {
        return this.squareFlag;
    }

    public String getParentId() {
        return this.parentId;
    }

    public String getDescribe() {
        return this.describe;
    }

    public void setLabelName(final String labelName) {
        this.labelName = labelName;
    }

    public void setLabelEngineName(final String labelEngineName) {
        this.labelEngineName = labelEngineName;
    }

    public void setIconFile(final String iconFile) {
        this.iconFile = iconFile;
    }

    public void setLabelCode(final String labelCode) {
        this.labelCode = labelCode;
    }

    public void setModelFlag(final Integer modelFlag) {
        this.modelFlag = modelFlag;
    }

    public void setDatasetFlag(final Integer datasetFlag) {
        this.datasetFlag = datasetFlag;
    }

    public void setSquareFlag(final Integer squareFlag) {
        this.squareFlag = squareFlag;
    }

    public void setParentId(final String parentId) {
        this.parentId = parentId;
    }

    public void setDescribe(final String describe) {
        this.describe = describe;
    }

    /**
     * Compares the fields one by one through the getters, treats two nulls as equal and returns
     * false at the first mismatch. Calling canEqual on the other object lets a subclass that
     * overrides canEqual refuse equality with this type, which keeps the comparison symmetric in
     * both directions.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CreateLabelRequest)) return false;
        final CreateLabelRequest other = (CreateLabelRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$labelName = this.getLabelName();
        final Object other$labelName = other.getLabelName();
        if (this$labelName == null) {
            if (other$labelName != null) return false;
        } else if (!this$labelName.equals(other$labelName)) return false;
        final Object this$labelEngineName = this.getLabelEngineName();
        final Object other$labelEngineName = other.getLabelEngineName();
        if (this$labelEngineName == null) {
            if (other$labelEngineName != null) return false;
        } else if (!this$labelEngineName.equals(other$labelEngineName))
            return false;
        final Object this$iconFile = this.getIconFile();
        final Object other$iconFile = other.getIconFile();
        if (this$iconFile == null) {
            if (other$iconFile != null) return false;
        } else if (!this$iconFile.equals(other$iconFile)) return false;
        final Object this$labelCode = this.getLabelCode();
        final Object other$labelCode = other.getLabelCode();
        if (this$labelCode == null) {
            if (other$labelCode != null) return false;
        } else if (!this$labelCode.equals(other$labelCode)) return false;
        final Object this$modelFlag = this.getModelFlag();
        final Object other$modelFlag = other.getModelFlag();
        // Integer.equals compares values, so two separately boxed flags of 1 still match.
        if (this$modelFlag == null) {
            if (other$modelFlag != null) return false;
        } else if (!this$modelFlag.equals(other$modelFlag)) return false;
        final Object this$datasetFlag = this.getDatasetFlag();
        final Object other$datasetFlag = other.getDatasetFlag();
        if (this$datasetFlag == null) {
            if (other$datasetFlag != null) return false;
        } else if (!this$datasetFlag.equals(other$datasetFlag)) return false;
        final Object this$squareFlag = this.getSquareFlag();
        final Object other$squareFlag = other.getSquareFlag();
        if (this$squareFlag == null) {
            if (other$squareFlag != null) return false;
        } else if (!this$squareFlag.equals(other$squareFlag)) return false;
        final Object this$parentId = this.getParentId();
        final Object other$parentId = other.getParentId();
        if (this$parentId == null) {
            if (other$parentId != null) return false;
        } else if (!this$parentId.equals(other$parentId)) return false;
        final Object this$describe = this.getDescribe();
        final Object other$describe = other.getDescribe();
        if (this$describe == null) {
            if (other$describe != null) return false;
        } else if (!this$describe.equals(other$describe)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CreateLabelRequest;
    }

    /**
     * Folds each field into result as result * 59 + fieldHash, using 43 for a null field. Because
     * it reads the same fields as equals, equal requests always get equal hashes. With every field
     * null, the first steps give 1*59+43 = 102, then 102*59+43 = 6061. After a few more fields the
     * int overflows and wraps silently, which does not harm a hash value.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $labelName = this.getLabelName();
        result = result * 59 + ($labelName == null ? 43 : $labelName.hashCode());
        final Object $labelEngineName = this.getLabelEngineName();
        result = result * 59 + ($labelEngineName == null ? 43 : $labelEngineName.hashCode());
        final Object $iconFile = this.getIconFile();
        result = result * 59 + ($iconFile == null ? 43 : $iconFile.hashCode());
        final Object $labelCode = this.getLabelCode();
        result = result * 59 + ($labelCode == null ? 43 : $labelCode.hashCode());
        final Object $modelFlag = this.getModelFlag();
        result = result * 59 + ($modelFlag == null ? 43 : $modelFlag.hashCode());
        final Object $datasetFlag = this.getDatasetFlag();
        result = result * 59 + ($datasetFlag == null ? 43 : $datasetFlag.hashCode());
        final Object $squareFlag = this.getSquareFlag();
        result = result * 59 + ($squareFlag == null ? 43 : $squareFlag.hashCode());
        final Object $parentId = this.getParentId();
        result = result * 59 + ($parentId == null ? 43 : $parentId.hashCode());
        final Object $describe = this.getDescribe();
        result = result * 59 + ($describe == null ? 43 : $describe.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Concatenates every field in declaration order; a null field prints as the text null, and
        // no value is masked or shortened.
        return "CreateLabelRequest(labelName=" + this.getLabelName() + ", labelEngineName=" + this.getLabelEngineName() + ", iconFile=" + this.getIconFile() + ", labelCode=" + this.getLabelCode() + ", modelFlag=" + this.getModelFlag() + ", datasetFlag=" + this.getDatasetFlag() + ", squareFlag=" + this.getSquareFlag() + ", parentId=" + this.getParentId() + ", describe=" + this.getDescribe() + ")";
    }
}
