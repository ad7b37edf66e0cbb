/*
 * Response body that reports department resource usage: a list of usage entries whose element type
 * the caller chooses, plus overall GPU, CPU, memory and storage totals. It also carries a
 * per-category GPU breakdown. It extends ResultResponse, so it also carries whatever fields that
 * base class defines. Every field is set and read only through plain accessors.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import net.sf.json.JSONObject;

@ApiModel("部门资源用量")
public class ListResourceResultResponse<T> extends ResultResponse  {
	@ApiModelProperty("部门环境资源用量")
    private List<T> list;

	/**
	 * The totals are Strings, so no arithmetic or unit handling happens here; whoever fills the
	 * response decides how each total is formatted.
	 */
	@ApiModelProperty("gpu用量")
    private String gpuTotal;

	/**
	 * A json-lib JSONObject whose keys and values are whatever the caller puts in, since this
	 * class neither builds nor checks it.
	 */
	@ApiModelProperty("gpu分类用量")
    private JSONObject gpuTypeTotal;

	@ApiModelProperty("cpu用量")
    private String cpuTotal;

	@ApiModelProperty("内存用量")
    private String memoryTotal;

	@ApiModelProperty("存储用量")
    private String storageTotal;

    public List<T> getList() {
        return list;
    }

    public String getGpuTotal() {
        return gpuTotal;
    }

    public JSONObject getGpuTypeTotal() {
        return gpuTypeTotal;
    }

    public String getCpuTotal() {
        return cpuTotal;
    }

    public String getMemoryTotal() {
        return memoryTotal;
    }

    public String getStorageTotal() {
        return storageTotal;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public void setGpuTotal(String gpuTotal) {
        this.gpuTotal = gpuTotal;
    }

    public void setGpuTypeTotal(JSONObject gpuTypeTotal) {
        this.gpuTypeTotal = gpuTypeTotal;
    }

    public void setCpuTotal(String cpuTotal) {
        this.cpuTotal = cpuTotal;
    }

    public void setMemoryTotal(String memoryTotal) {
        this.memoryTotal = memoryTotal;
    }

    public void setStorageTotal(String storageTotal) {
        this.storageTotal = storageTotal;
    }
}
