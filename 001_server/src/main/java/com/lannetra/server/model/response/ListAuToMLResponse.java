/*
 * Describes one hyperparameter-tuning run for list views. It holds identity, package and price,
 * the free flag, owner, status, trial tallies, and the best trial found, kept as the Katib model
 * object.
 */
package com.lannetra.server.model.response;

import com.lannetra.server.kubeflow.katib.V1beta1OptimalTrial;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "ListAuToMLResponse", description = "超参调优列表")
@Data
public class ListAuToMLResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("套餐名称")
    private String packageName;

    @ApiModelProperty("套餐配置")
    private String packageValue;

    @ApiModelProperty("切分数")
    private Integer packSlice;

    @ApiModelProperty("组织编号")
    private String orgGuid;

    @ApiModelProperty("组织名称")
    private String orgName;

    @ApiModelProperty("是否免费")
    private Integer free;

    /**
     * Text form of free under the same label; free itself is the integer code.
     */
    @ApiModelProperty("是否免费")
    private String freeValue;

    @ApiModelProperty("价格")
    private String price;

    @ApiModelProperty("副本数")
    private Integer replicas;

    @ApiModelProperty("创建时间")
    private Date created;

    @ApiModelProperty("创建人")
    private String creator;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("状态")
    private Integer status;

    /**
     * Text form of the integer status, under the same label.
     */
    @ApiModelProperty("状态")
    private String statusValue;

    /**
     * The success, running and failed counts are separate boxed Integers and are not derived from
     * one another here.
     */
    @ApiModelProperty("成功试验数")
    private Integer successTrial;

    /**
     * Accessors follow the field names as spelled, getRunningTrail and getFailedTrail, which
     * differs from successTrial.
     */
    @ApiModelProperty("运行中试验数")
    private Integer runningTrail;

    @ApiModelProperty("失败试验数")
    private Integer failedTrail;

    /**
     * Held as the Katib API type itself, so its serialized shape follows that class rather than a
     * local view object.
     */
    @ApiModelProperty("最优试验")
    private V1beta1OptimalTrial optimalTrial;
}
