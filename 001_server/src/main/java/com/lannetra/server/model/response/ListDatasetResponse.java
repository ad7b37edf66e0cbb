/*
 * Describes one dataset row: identifiers, name, version and creation time, status and type each
 * with a text twin, the sample count, and the owning organization and creator.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "ListDatasetResponse", description = "数据集列表")
@Data
public class ListDatasetResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("编号")
    private String guid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("创建时间")
    private Date created;

    @ApiModelProperty("版本")
    private String version;

    @ApiModelProperty("状态")
    private Integer status;

    /**
     * statusValue and typeValue repeat the labels of the integer codes above them and carry those
     * codes as text.
     */
    @ApiModelProperty("状态")
    private String statusValue;

    @ApiModelProperty("类型")
    private Integer type;

    @ApiModelProperty("类型")
    private String typeValue;

    /**
     * Boxed Integer, so an unknown sample count is null rather than zero.
     */
    @ApiModelProperty("样本数")
    private Integer samples;

    @ApiModelProperty("组织编号")
    private String orgGuid;

    @ApiModelProperty("组织名称")
    private String orgName;

    @ApiModelProperty("创建人")
    private String creator;

    @ApiModelProperty("用户名")
    private String username;
}
