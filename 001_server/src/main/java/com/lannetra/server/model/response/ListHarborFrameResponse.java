/*
 * Describes one image-registry project row. It joins the Harbor project with its owner,
 * organization, department and team, plus the departments it is shared with.
 */
package com.lannetra.server.model.response;

import net.sf.json.JSONArray;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "ListHarborFrameResponse", description = "镜像仓库项目列表")
@Data
public class ListHarborFrameResponse {
    @ApiModelProperty("编号")
    private Long id;

    /**
     * project_id is Harbor's own id, separate from the local id above. Lombok names its accessors
     * getProject_id and setProject_id.
     */
    @ApiModelProperty("harbor项目编号")
    private Long project_id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * The creation time is kept as a String, unlike the Date fields in other list rows, so its
     * format is whatever the producer wrote.
     */
    @ApiModelProperty("创建时间")
    private String createdAt;

    @ApiModelProperty("是否公开")
    private Boolean flag;

    /**
     * flagValue and orgStatusValue are the text forms of the Boolean flag and the integer
     * orgStatus, under the same labels.
     */
    @ApiModelProperty("是否公开")
    private String flagValue;

    @ApiModelProperty("所有者")
    private String owner;

    @ApiModelProperty("镜像数")
    private Integer repoCount;

    @ApiModelProperty("组织编号")
    private String orgGuid;

    @ApiModelProperty("组织名称")
    private String orgName;

    @ApiModelProperty("组织状态")
    private Integer orgStatus;

    @ApiModelProperty("组织状态")
    private String orgStatusValue;

    @ApiModelProperty("姓名")
    private String fullName;

    @ApiModelProperty("用户名")
    private String username;

    /**
     * A json-lib JSONArray rather than a typed list, so nothing here checks the shape of its
     * elements.
     */
    @ApiModelProperty("共享部门")
    private JSONArray share;

    @ApiModelProperty("部门编号")
    private String departmentsGuid;

    @ApiModelProperty("部门名称")
    private String departmentsName;

    @ApiModelProperty("团队")
    private String team;

    @ApiModelProperty("团队编号")
    private String teamGuid;
}
