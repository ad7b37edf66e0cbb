/*
 * Detail view of one annotation instance, extending ResultResponse with its id, name, status,
 * image, remark, access password, error message, start and creation times, owner names, package
 * configuration, storage path, access URL and a live metrics snapshot. pack and metric hold nested
 * model objects, and every getter returns the stored reference, so mutating a returned Date,
 * package or metric object changes this response too. Compared with the list-level annotation
 * model it adds startedAt, remark and metric, and leaves out guid and userId.
 */
package com.lannetra.server.model.response;

import com.lannetra.server.model.InstantMetricModel;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("标注详情")
public class AnnotationInfoResponse extends ResultResponse {
    @ApiModelProperty("标注id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * status is a bare Integer code; this class defines no values for it and stores null when
     * unset.
     */
    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("镜像")
    private String image;

    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("访问密码")
    private String password;

    @ApiModelProperty("错误信息")
    private String errorMessage;

    /**
     * startedAt and createdAt are set independently; nothing here requires startedAt to be present
     * or later than createdAt.
     */
    @ApiModelProperty("启动时间")
    private Date startedAt;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    @ApiModelProperty("管理员用户名")
    private String adminUsername;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * pack nests a PackageInfoModel rather than an id, so the configuration arrives inline in the
     * response.
     */
    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    @ApiModelProperty("存储路径")
    private String storagePath;

    /**
     * Per the Swagger text 0 means the creator has not quit and 1 means they have; as an Integer
     * it can also be null.
     */
    @ApiModelProperty("创建者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    @ApiModelProperty("访问地址")
    private String url;

    /**
     * metric nests an InstantMetricModel from the parent model package, the only field here typed
     * from outside the response package.
     */
    @ApiModelProperty("实时监控")
    private InstantMetricModel metric;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getStatus() {
        return status;
    }

    public String getImage() {
        return image;
    }

    public String getRemark() {
        return remark;
    }

    public String getPassword() {
        return password;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getAdminUsername() {
        return adminUsername;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public PackageInfoModel getPack() {
        return pack;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public String getUrl() {
        return url;
    }

    public InstantMetricModel getMetric() {
        return metric;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setAdminUsername(String adminUsername) {
        this.adminUsername = adminUsername;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMetric(InstantMetricModel metric) {
        this.metric = metric;
    }
}
