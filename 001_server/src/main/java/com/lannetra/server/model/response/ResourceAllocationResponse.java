/*
 * Returns resource-allocation data as a json-lib JSONObject of result details plus a JSONArray of
 * hosts, on top of ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

@ApiModel(value = "ResourceAllocationResponse", description = "资源分配返回对象")
public class ResourceAllocationResponse extends ResultResponse {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields use net.sf.json types rather than fastjson, so values built with another JSON
     * library must be converted before they are set.
     */
    @ApiModelProperty(value = "返回信息")
    private JSONObject res;
    @ApiModelProperty(value = "主机列表")
    private JSONArray engList;


    public JSONObject getRes() {
        return res;
    }

    public JSONArray getEngList() {
        return engList;
    }

    public void setRes(JSONObject res) {
        this.res = res;
    }

    public void setEngList(JSONArray engList) {
        this.engList = engList;
    }
}
