/*
 * Carries one training-job version's details back to the client as a Swagger-documented response
 * body built on ResultResponse. Lombok's @Getter and @Setter generate accessors for every field,
 * so callers fill it through setters and serializers read it through getters; nothing here
 * computes or checks a value. Package data nests as a PackageInfoModel and storage as a list of
 * JobStorageModel, so those types shape part of the output.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;
import java.util.List;

@ApiModel(value = "任务版本详情")
@Getter
@Setter
public class JobVersionResponse extends ResultResponse {
    @ApiModelProperty(value = "版本id")
    private Long id;

    @ApiModelProperty(value = "版本号")
    private String version;

    @ApiModelProperty(value = "namespace")
    private String namespace;

    @ApiModelProperty(value = "父版本号")
    private String parentVersion;

    @ApiModelProperty(value = "任务ID")
    private Long jobId;

    @ApiModelProperty(value = "任务名称")
    private String jobName;

    @ApiModelProperty(value = "任务序列ID")
    private String jobSeq;

    /**
     * Status, priority, replicas and the other flags are boxed Integer, so any of them stays null
     * when whoever builds this response does not set it.
     */
    @ApiModelProperty(value = "任务状态-9:系统资源不足 -3 启动失败 -2 申请失败 -1：失败 0：待训练 1：训练中 2：训练完成 3:停止")
    private Integer status;

    @ApiModelProperty(value = "训练开始时间")
    private Date trainBegin;

    /**
     * Training duration is held as a String rather than a number, so any formatting happens before
     * it is set and it cannot be summed here.
     */
    @ApiModelProperty(value = "训练时长")
    private String trainTime;

    @ApiModelProperty(value = "框架")
    private String image;

    @ApiModelProperty(value = "运行参数")
    private String params;

    @ApiModelProperty(value = "用户名")
    private String username;

    @ApiModelProperty(value = "姓名")
    private String fullName;

    @ApiModelProperty(value = "套餐")
    private PackageInfoModel pack;

    @ApiModelProperty(value = "节点数")
    private Integer replicas;

    @ApiModelProperty(value = "套餐单价(元/分钟)")
    private Double price;

    @ApiModelProperty(value = "创建时间")
    private Date createdAt;

    @ApiModelProperty(value = "最近启动时间")
    private Date startedAt;

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value = "启动文件")
    private String entrypoint;

    @ApiModelProperty(value = "训练输出位置")
    private String output;

    @ApiModelProperty(value = "tensorboard logDir")
    private String logDir;

    @ApiModelProperty(value = "环境归属者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    @ApiModelProperty(value = "模型训练优先级,从0-5共6个优先级，5代表最高优先级;0表示最低优先级")
    private Integer jobPriority;

    @ApiModelProperty(value = "启动命令")
    private String startCommand;

    /**
     * The storage list starts out null and stays so unless a setter assigns one, so readers should
     * allow for a missing list as well as an empty one.
     */
    @ApiModelProperty(value = "文件存储")
    private List<JobStorageModel> storages;

    @ApiModelProperty(value = "tensorboard 地址")
    private String tensorboard;

    @ApiModelProperty(value = "tensorboard 状态 0:关闭;1:开启")
    private Integer tensorboardState;

    @ApiModelProperty(value = "等待位数")
    private Integer waitNum;

    @ApiModelProperty(value = "断点续训状态 0:关闭;1:开启")
    private Integer resumeState;

    @ApiModelProperty(value = "ckpt dir")
    private String ckptDir;

    @ApiModelProperty(value = "重启次数")
    private Integer backoffLimit;

    @ApiModelProperty(value = "gitlab 数据集")
    private String gitDatasetRepo;

    @ApiModelProperty(value = "gitlab 模型")
    private String gitModelRepo;
}
