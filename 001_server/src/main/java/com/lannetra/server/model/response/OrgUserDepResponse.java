/*
 * Carries one organisation's departments and users back to the caller as two lists of loosely
 * typed maps, one map per department or user, on top of ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

@ApiModel(value = "OrgUserDepResponse", description = "获取组织部门用户")
public class OrgUserDepResponse extends ResultResponse {

    private static final long serialVersionUID = 1L;

    /**
     * The map keys are not fixed by this class, so the code that fills the lists and the code that
     * reads them must agree on them; both lists stay null until set.
     */
    @ApiModelProperty(value = "部门列表")
    private List<Map<String,Object>> dep_list;
    @ApiModelProperty(value = "用户列表")
    private List<Map<String,Object>> user_list;


    public List<Map<String, Object>> getDep_list() {
        return dep_list;
    }

    public List<Map<String, Object>> getUser_list() {
        return user_list;
    }

    public void setDep_list(List<Map<String, Object>> dep_list) {
        this.dep_list = dep_list;
    }

    public void setUser_list(List<Map<String, Object>> user_list) {
        this.user_list = user_list;
    }
}
