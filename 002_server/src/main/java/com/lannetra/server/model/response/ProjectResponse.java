/*
 * Carries the details of one project as a response body, extending ResultResponse so the project
 * fields travel alongside whatever that base type holds. It is a plain holder: every field is
 * private and reached only through one getter and one setter, with no validation, defaults or
 * derived values, so each coded field accepts any Integer and also null. Swagger annotations
 * document each field's meaning and code values for the generated API description.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Map;

@ApiModel("项目详情")
public class ProjectResponse extends ResultResponse {

    @ApiModelProperty("id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("环境id")
    private Long resourceId;

    /**
     * Visibility code: 0 public, 1 private; the setter does not reject other values.
     */
    @ApiModelProperty("0表示公开,1表示私有")
    private Integer type;

    @ApiModelProperty("框架")
    private String image;

    /**
     * Architecture code: 0 CPU only, 1 GPU only, 2 both.
     */
    @ApiModelProperty("架构类型 0:cpu 1:gpu 2:两种都支持")
    private Integer arch;

    @ApiModelProperty("镜像描述")
    private String imageDescription;

    @ApiModelProperty("套餐")
    private PackageInfoModel pack;

    /**
     * Coarse running state for the project: 1 running, 0 for every non-running state, 2 a failed
     * apply or restore; it is stored apart from resourceStatus and nothing here keeps the two in
     * step.
     */
    @ApiModelProperty("1运行中；0已停止（已停止包含所有非运行中状态）；2申请失败/恢复失败")
    private Integer status;

    @ApiModelProperty("最近启动时间")
    private Date startedAt;

    @ApiModelProperty("创建者")
    private String creator;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("guid")
    private String guid;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * Keys are storage ids and values are mount paths; per the annotation, a path with baseDir
     * mounts the storage root.
     */
    @ApiModelProperty("挂载存储 key:存储id value:挂载路径;带baseDir挂载根目录")
    private Map<Long, String> datas;

    @ApiModelProperty("版本个数")
    private Integer notebookNum;

    @ApiModelProperty("工作区最近保存时间")
    private Date saveAt;

    /**
     * Fine-grained environment state, where null means the project has no environment; negative
     * codes are failures (-3 restore, -2 apply, -1 review) and 0 to 6 are lifecycle stages, with 1
     * meaning approved and running.
     */
    @ApiModelProperty("环境状态 null：无环境; -3：恢复失败；-2:申请失败 -1：审核失败；0：待审核；1：审核成功(运行中)；2：扩容待审核；3：已回收；4：资源申请中；5：恢复中;6:扩容中")
    private Integer resourceStatus;

    @ApiModelProperty("0平台，1组织")
    private Integer frameType;

    @ApiModelProperty("节点数")
    private Integer replicas;

    @ApiModelProperty("ssh")
    private String ssh;

    @ApiModelProperty("password")
    private String password;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public Integer getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public Integer getArch() {
        return arch;
    }

    public String getImageDescription() {
        return imageDescription;
    }

    public PackageInfoModel getPack() {
        return pack;
    }

    public Integer getStatus() {
        return status;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public String getCreator() {
        return creator;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Overrides the ResultResponse accessor, so getGuid on a ProjectResponse always reads this
     * class's own guid field rather than any state in the base type.
     */
    @Override
    public String getGuid() {
        return guid;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Returns the stored map itself, not a copy, so callers that modify it change this response.
     */
    public Map<Long, String> getDatas() {
        return datas;
    }

    public Integer getNotebookNum() {
        return notebookNum;
    }

    public Date getSaveAt() {
        return saveAt;
    }

    public Integer getResourceStatus() {
        return resourceStatus;
    }

    public Integer getFrameType() {
        return frameType;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public String getSsh() {
        return ssh;
    }

    public String getPassword() {
        return password;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setArch(Integer arch) {
        this.arch = arch;
    }

    public void setImageDescription(String imageDescription) {
        this.imageDescription = imageDescription;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Paired with getGuid: writing here fills only this class's field, which the overridden getter
     * reads back.
     */
    @Override
    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setDatas(Map<Long, String> datas) {
        this.datas = datas;
    }

    public void setNotebookNum(Integer notebookNum) {
        this.notebookNum = notebookNum;
    }

    public void setSaveAt(Date saveAt) {
        this.saveAt = saveAt;
    }

    public void setResourceStatus(Integer resourceStatus) {
        this.resourceStatus = resourceStatus;
    }

    public void setFrameType(Integer frameType) {
        this.frameType = frameType;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setSsh(String ssh) {
        this.ssh = ssh;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
