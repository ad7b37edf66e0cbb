/*
 * Describes one version of an AI training job for API responses: identity, status code and its
 * text, image, package, training time, priority, node count, creation time and queue position.
 * Accessors are written on one line each and only store or return the field, so status and
 * statusValue must be filled together by the caller.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "ListJobVersionResponse", description = "AI模型训练信息返回对象")
public class ListJobVersionResponse {

    @ApiModelProperty(value = "id")
    private Long id;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "guid")
    private String guid;

    /**
     * Same codes as the job list plus -9 for insufficient resources; statusValue holds the
     * matching text under the identical annotation.
     */
    @ApiModelProperty(value = "状态：-9:资源不足 -3 启动失败 -2 申请失败 -1 训练失败 0 等待训练 1 训练中 2 训练完成 3 停止")
    private Integer status;

    @ApiModelProperty(value = "状态：-9:资源不足 -3 启动失败 -2 申请失败 -1 训练失败 0 等待训练 1 训练中 2 训练完成 3 停止")
    private String statusValue;

    @ApiModelProperty(value = "镜像")
    private String image;

    @ApiModelProperty(value = "套餐名称")
    private String packageName;

    @ApiModelProperty(value = "套餐信息")
    private String packageValue;

    /**
     * 0 means vGPU, 1 exclusive, and any other positive integer counts sharing environments, e.g.
     * 2 means two environments share the package.
     */
    @ApiModelProperty(value = "套餐类型   0:vgpu, 1:独享, 其他正整数:共享环境个数")
    private Integer packSlice;

    @ApiModelProperty(value = "已训练时长")
    private String trainingTime;

    /**
     * Priority is stored as a number with no range or ordering enforced here.
     */
    @ApiModelProperty(value = "优先级")
    private Integer priority;

    @ApiModelProperty(value = "节点数")
    private Integer replicas;

    @ApiModelProperty(value = "创建时间")
    private Date created;

    /**
     * Queue position for a waiting version; null when not set.
     */
    @ApiModelProperty(value = "等待位数")
    private Integer waitNum;




    public Long getId() { return id; }

    public String getName() { return name; }

    public String getGuid() { return guid; }

    public Integer getStatus() { return status; }

    public String getStatusValue() { return statusValue; }

    public String getImage() { return image; }

    public String getPackageName() { return packageName; }

    public String getPackageValue() { return packageValue; }

    public Integer getPackSlice() { return packSlice; }

    public String getTrainingTime() { return trainingTime; }

    public Integer getPriority() { return priority; }

    public Integer getReplicas() { return replicas; }

    public Date getCreated() { return created; }

    public Integer getWaitNum() { return waitNum; }



    public void setId(Long id) { this.id = id; }

    public void setName(String name) { this.name = name; }

    public void setGuid(String guid) { this.guid = guid; }

    /**
     * Changes only the code; call setStatusValue as well or the text goes stale.
     */
    public void setStatus(Integer status) { this.status = status; }

    public void setStatusValue(String statusValue) { this.statusValue = statusValue; }

    public void setImage(String image) { this.image = image; }

    public void setPackageName(String packageName) { this.packageName = packageName; }

    public void setPackageValue(String packageValue) { this.packageValue = packageValue; }

    public void setPackSlice(Integer packSlice) { this.packSlice = packSlice; }

    public void setTrainingTime(String trainingTime) { this.trainingTime = trainingTime; }

    public void setPriority(Integer priority) { this.priority = priority; }

    public void setReplicas(Integer replicas) { this.replicas = replicas; }

    /**
     * Keeps the passed Date object itself, not a copy.
     */
    public void setCreated(Date created) { this.created = created; }

    public void setWaitNum(Integer waitNum) { this.waitNum = waitNum; }
}
