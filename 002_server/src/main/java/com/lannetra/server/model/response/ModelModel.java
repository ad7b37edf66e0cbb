/*
 * Describes a model for listing together with its versions. The outer object has model-wide
 * identity and owner fields. It also has a flat set of per-version fields: vid, status, version,
 * type, remark, createAt, frameId, frame and source. The versions list holds one VersionModel per
 * version, each with those same per-version fields. Nothing here keeps the flat fields in step
 * with the list; whoever fills the object sets them separately. All fields are plain values behind
 * get/set pairs with swagger labels.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

@ApiModel("模型")
public class ModelModel {
    @ApiModelProperty("模型id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * The sequence is labelled as the model's displayed ID. It is kept apart from the numeric id
     * key.
     */
    @ApiModelProperty("ID")
    private String sequence;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * Per its annotation, vid holds the current version's id. Nothing here checks that it matches
     * any entry in the versions list.
     */
    @ApiModelProperty("当前版本id")
    private Long vid;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("版本")
    private String version;

    /**
     * Type tells where the model came from: 0 for a training task and 1 for an upload, per its
     * annotation. Other values and null are not rejected.
     */
    @ApiModelProperty("来源类型:0训练任务;1上传")
    private Integer type;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * The field is named createAt rather than createdAt as in most other models here, so its
     * accessors are getCreateAt and setCreateAt, and the bean property takes that name.
     */
    @ApiModelProperty("创建时间")
    private Date createAt;

    /**
     * The frameId is the numeric key of the framework, and frame is its display text. The two are
     * set independently.
     */
    @ApiModelProperty("框架id")
    private Integer frameId;

    @ApiModelProperty("框架")
    private String frame;

    @ApiModelProperty("来源")
    private String source;

    /**
     * The getter returns this same list reference, so changes a caller makes to the list show up
     * in this object. Both an empty list and null are possible.
     */
    @ApiModelProperty("版本")
    private List<VersionModel> versions;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSequence() {
        return sequence;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public Long getVid() {
        return vid;
    }

    public Integer getStatus() {
        return status;
    }

    public String getVersion() {
        return version;
    }

    public Integer getType() {
        return type;
    }

    public String getRemark() {
        return remark;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public Integer getFrameId() {
        return frameId;
    }

    public String getFrame() {
        return frame;
    }

    public String getSource() {
        return source;
    }

    public List<VersionModel> getVersions() {
        return versions;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setVid(Long vid) {
        this.vid = vid;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public void setFrameId(Integer frameId) {
        this.frameId = frameId;
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setVersions(List<VersionModel> versions) {
        this.versions = versions;
    }

    /**
     * VersionModel is a static nested class, so entries can be built without an outer ModelModel
     * instance. It repeats the outer per-version fields, including the createAt spelling and the
     * type codes, 0 for a training task and 1 for an upload.
     */
    @ApiModel("模型版本")
    public static class VersionModel {
        @ApiModelProperty("版本id")
        private Long vid;

        @ApiModelProperty("状态")
        private Integer status;

        @ApiModelProperty("版本")
        private String version;

        @ApiModelProperty("来源类型:0训练任务;1上传")
        private Integer type;

        @ApiModelProperty("备注")
        private String remark;

        @ApiModelProperty("创建时间")
        private Date createAt;

        @ApiModelProperty("框架id")
        private Integer frameId;

        @ApiModelProperty("框架")
        private String frame;

        @ApiModelProperty("来源")
        private String source;

        public Long getVid() {
            return vid;
        }

        public Integer getStatus() {
            return status;
        }

        public String getVersion() {
            return version;
        }

        public Integer getType() {
            return type;
        }

        public String getRemark() {
            return remark;
        }

        public Date getCreateAt() {
            return createAt;
        }

        public Integer getFrameId() {
            return frameId;
        }

        public String getFrame() {
            return frame;
        }

        public String getSource() {
            return source;
        }

        public void setVid(Long vid) {
            this.vid = vid;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setCreateAt(Date createAt) {
            this.createAt = createAt;
        }

        public void setFrameId(Integer frameId) {
            this.frameId = frameId;
        }

        public void setFrame(String frame) {
            this.frame = frame;
        }

        public void setSource(String source) {
            this.source = source;
        }
    }
}
