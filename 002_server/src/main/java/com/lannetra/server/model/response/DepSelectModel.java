/*
 * One selectable team entry, holding its id, team name, organisation name, a sharing status and
 * its creation time.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("团队选择")
public class DepSelectModel {
    @ApiModelProperty("团队id")
    private Long id;

    /**
     * This class calls the team name field name, while DepartmentModel and DepInfoResponse call it
     * depName, so the property names differ between these types.
     */
    @ApiModelProperty("团队名称")
    private String name;

    @ApiModelProperty("机构名称")
    private String orgName;

    /**
     * Per the API label, status is 0 for not shared and 1 for shared. Because it is an Integer,
     * this class does not reject null or any value other than 0 and 1.
     */
    @ApiModelProperty("是否已共享:0否;1是")
    private Integer status;

    @ApiModelProperty("创建时间")
    private Date createdAt;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOrgName() {
        return orgName;
    }

    public Integer getStatus() {
        return status;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
