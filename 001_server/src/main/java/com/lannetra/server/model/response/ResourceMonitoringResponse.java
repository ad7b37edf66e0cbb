/*
 * Returns overview resource-monitoring data: a list of time labels, a list of loosely typed result
 * maps, a json-lib host array and a json-lib monitoring object.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

@ApiModel(value = "ResourceMonitoringResponse", description="总览-资源监控返回对象")
public class ResourceMonitoringResponse extends ResultResponse {

    private static final long serialVersionUID = 1L;

    /**
     * Time labels are plain strings; nothing here ties their count or order to the entries in res.
     */
    @ApiModelProperty(value = "时间")
    private List<String> time;
    @ApiModelProperty(value = "返回信息")
    private List<Map<String,Object>> res;
    /**
     * engList and monitor are net.sf.json types while time and res are java.util collections, so
     * the two halves are built and read through different APIs.
     */
    @ApiModelProperty(value = "主机列表")
    private JSONArray engList;
    @ApiModelProperty(value = "监控信息")
    private JSONObject monitor;


    public List<String> getTime() {
        return time;
    }

    public List<Map<String, Object>> getRes() {
        return res;
    }

    public JSONArray getEngList() {
        return engList;
    }

    public JSONObject getMonitor() {
        return monitor;
    }

    public void setTime(List<String> time) {
        this.time = time;
    }

    public void setRes(List<Map<String, Object>> res) {
        this.res = res;
    }

    public void setEngList(JSONArray engList) {
        this.engList = engList;
    }

    public void setMonitor(JSONObject monitor) {
        this.monitor = monitor;
    }
}
