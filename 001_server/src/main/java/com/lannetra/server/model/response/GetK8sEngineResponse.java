/*
 * Carries one host of a Kubernetes cluster out to the API as a plain bean: the server fills it
 * through the setters and the serializer reads it back through the getters, with no logic in
 * between. Most text fields start as "--", and ip, gpu_type and gpu start empty, so a field the
 * caller never sets still reaches the client as a placeholder instead of null. The Integer,
 * Double, Boolean and JSONArray fields stay null until set. Counts and sizes such as cpu, memory
 * and the disk capacities are held as text, beside separate numeric totals.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;

@ApiModel(value = "GetK8sEngineResponse", description = "k8s主机返回对象")
public class GetK8sEngineResponse {
    @ApiModelProperty("编号")
    private Long id;

    @ApiModelProperty("唯一标识")
    private String guid;

    /**
     * Per its annotation, GPU marks heterogeneous compute and CPU marks x86 compute; the value is
     * not checked here, so any string is stored as given.
     */
    @ApiModelProperty("异构计算GPU,x86计算CPU")
    private String engType;

    /**
     * Defaults to an empty string rather than "--", unlike intranetIp and node, so an unset
     * address reads as blank instead of as a dash.
     */
    @ApiModelProperty("ip地址")
    private String ip = "";

    @ApiModelProperty("内网ip地址")
    private String intranetIp = "--";

    @ApiModelProperty("node名")
    private String node = "--";

    @ApiModelProperty("状态")
    private String state = "--";

    /**
     * Holds the localized text for state; the two fields are set independently, so nothing here
     * keeps them in step.
     */
    @ApiModelProperty("状态国际化")
    private String stateValue;

    /**
     * Text form of the CPU count, defaulting to "--"; totalCpu below holds the numeric total as an
     * Integer that stays null until set.
     */
    @ApiModelProperty("cpu数量")
    private String cpu = "--";

    @ApiModelProperty("cpu总数")
    private Integer totalCpu;

    @ApiModelProperty("gpu名字")
    private String gpu_type = "";

    @ApiModelProperty("gpu数量")
    private String gpu = "";

    /**
     * Per-card cut count; an Integer wrapper, so it is null when never set and must be checked
     * before unboxing.
     */
    @ApiModelProperty("单卡切割数量")
    private Integer numberOfcuts;

    @ApiModelProperty("memory数量")
    private String memory = "--";

    @ApiModelProperty("memory总数")
    private Integer totalMemory;

    /**
     * The three capacity fields and disk are kept as preformatted text; nothing here derives used
     * from total or checks that used does not exceed all.
     */
    @ApiModelProperty("磁盘使用")
    private String capacity_used = "--";

    @ApiModelProperty("磁盘总量")
    private String capacity_all = "--";

    @ApiModelProperty("磁盘数量")
    private String capacity = "--";

    @ApiModelProperty("磁盘分区目录")
    private String disk = "--";

    /**
     * Role codes of the host: 1 master, 2 node, 3 ordinary machine, 4 gfs. Because this is a list,
     * a host can hold several codes at once. It starts as an empty ArrayList, so getType returns
     * an empty list, not null, until setType replaces it.
     */
    @ApiModelProperty("1表示master,2表示node,3表示普通机器,4表示gfs")
    private List<String> type = new ArrayList<>();

    @ApiModelProperty("描述")
    private String remark = "--";

    @ApiModelProperty("创建者")
    private String creator = "--";

    @ApiModelProperty("创建时间")
    private String created_at = "--";

    @ApiModelProperty("更新者")
    private String updater = "--";

    @ApiModelProperty("更新时间")
    private String updated_at = "--";

    /**
     * Sharing mode: 0 exclusive, 1 shared, 2 vGPU. Null when unset, so callers must check it
     * before unboxing.
     */
    @ApiModelProperty("0表示独享,1表示共享,2表示vgpu")
    private Integer share;

    @ApiModelProperty("false表示未使用,true表示已使用")
    private Boolean used;

    /**
     * Per-filesystem totals as a json-lib array. Unlike its neighbours it has no ApiModelProperty,
     * so the generated API docs give it no description. Null until set.
     */
    private JSONArray fileSystemTotal;

    private JSONArray fileSystemUsed;

    /**
     * Reserved share of CPU, and below it of memory; both Double wrappers stay null until set, and
     * no range is enforced.
     */
    @ApiModelProperty("资源cpu预留比例")
    private Double resourceCpuPercent;

    @ApiModelProperty("资源内存预留比例")
    private Double resourceMemPercent;

    public Long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getEngType() {
        return engType;
    }

    public String getIp() {
        return ip;
    }

    public String getIntranetIp() {
        return intranetIp;
    }

    public String getNode() {
        return node;
    }

    public String getState() {
        return state;
    }

    public String getStateValue() {
        return stateValue;
    }

    public String getCpu() {
        return cpu;
    }

    public Integer getTotalCpu() {
        return totalCpu;
    }

    public String getGpu_type() {
        return gpu_type;
    }

    public String getGpu() {
        return gpu;
    }

    public Integer getNumberOfcuts() {
        return numberOfcuts;
    }

    public String getMemory() {
        return memory;
    }

    public Integer getTotalMemory() {
        return totalMemory;
    }

    public String getCapacity_used() {
        return capacity_used;
    }

    public String getCapacity_all() {
        return capacity_all;
    }

    public String getCapacity() {
        return capacity;
    }

    public String getDisk() {
        return disk;
    }

    /**
     * Returns the live list, not a copy, so adding to the result changes this object's type field.
     */
    public List<String> getType() {
        return type;
    }

    public String getRemark() {
        return remark;
    }

    public String getCreator() {
        return creator;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdater() {
        return updater;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public Integer getShare() {
        return share;
    }

    public Boolean getUsed() {
        return used;
    }

    public JSONArray getFileSystemTotal() {
        return fileSystemTotal;
    }

    public JSONArray getFileSystemUsed() {
        return fileSystemUsed;
    }

    public Double getResourceCpuPercent() {
        return resourceCpuPercent;
    }

    public Double getResourceMemPercent() {
        return resourceMemPercent;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setEngType(String engType) {
        this.engType = engType;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIntranetIp(String intranetIp) {
        this.intranetIp = intranetIp;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStateValue(String stateValue) {
        this.stateValue = stateValue;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public void setTotalCpu(Integer totalCpu) {
        this.totalCpu = totalCpu;
    }

    public void setGpu_type(String gpu_type) {
        this.gpu_type = gpu_type;
    }

    public void setGpu(String gpu) {
        this.gpu = gpu;
    }

    public void setNumberOfcuts(Integer numberOfcuts) {
        this.numberOfcuts = numberOfcuts;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public void setTotalMemory(Integer totalMemory) {
        this.totalMemory = totalMemory;
    }

    public void setCapacity_used(String capacity_used) {
        this.capacity_used = capacity_used;
    }

    public void setCapacity_all(String capacity_all) {
        this.capacity_all = capacity_all;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public void setDisk(String disk) {
        this.disk = disk;
    }

    /**
     * Stores the given reference as is; passing null makes getType return null afterwards.
     */
    public void setType(List<String> type) {
        this.type = type;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdater(String updater) {
        this.updater = updater;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setShare(Integer share) {
        this.share = share;
    }

    public void setUsed(Boolean used) {
        this.used = used;
    }

    public void setFileSystemTotal(JSONArray fileSystemTotal) {
        this.fileSystemTotal = fileSystemTotal;
    }

    public void setFileSystemUsed(JSONArray fileSystemUsed) {
        this.fileSystemUsed = fileSystemUsed;
    }

    public void setResourceCpuPercent(Double resourceCpuPercent) {
        this.resourceCpuPercent = resourceCpuPercent;
    }

    public void setResourceMemPercent(Double resourceMemPercent) {
        this.resourceMemPercent = resourceMemPercent;
    }
}
