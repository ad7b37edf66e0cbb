/*
 * Describes one organization, its id and name, together with the departments under it as a list of
 * ListRegisterConfigResponseDepVo, using plain getters and setters.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "listRegisterConfigResponseOrgVo", description = "")
public class ListRegisterConfigResponseOrgVo {
    @ApiModelProperty(value = "组织id")
    private Long orgId;

    @ApiModelProperty(value = "组织名称")
    private String orgName;

    /**
     * deps starts as an empty ArrayList, so getDeps returns null only after setDeps(null); getDeps
     * hands out the live list, so callers can add departments straight into it.
     */
    @ApiModelProperty(value = "部门信息")
    private List<ListRegisterConfigResponseDepVo> deps = new ArrayList<>();

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public List<ListRegisterConfigResponseDepVo> getDeps() {
        return deps;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setDeps(List<ListRegisterConfigResponseDepVo> deps) {
        this.deps = deps;
    }
}
