/*
 * Carries one AI development environment to API clients. It covers the owning organisation, user
 * and team, the environment's identity, lifecycle status, image, billing mode, payment details,
 * and its creation, audit, start and reclaim times. It also holds the chosen package, host
 * servers, pods and IP, storage mounts, SSH, Jupyter and port access, GPU mapping and
 * distributed-training replica count. Several coded values travel with a text counterpart, such as
 * status with statusZh_cn, free with freeZh_cn and replicas with replicasZh_cn, and the class
 * never derives one from the other. Every accessor reads or writes its field directly, without
 * checks, copies or defaults.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

@ApiModel(value = "GetResourceResponse", description = "AI开发环境信息返回对象")
public class GetResourceResponse {

    @ApiModelProperty(value = "编号")
    private Long id;

    @ApiModelProperty(value = "组织名称")
    private String orgName;

    @ApiModelProperty(value = "组织ID")
    private Long orgId;

    @ApiModelProperty(value = "组织GUID")
    private String orgGuid;

    @ApiModelProperty(value = "用户")
    private String userName;

    @ApiModelProperty(value = "用户GUID")
    private String userGuid;

    @ApiModelProperty(value = "用户ID")
    private Long userId;

    /**
     * The environment is identified three ways, by GUID, name and numeric id, and the owning user
     * and organisation likewise. Nothing here checks that these refer to the same record.
     */
    @ApiModelProperty(value = "环境GUID")
    private String resourceGuid;

    @ApiModelProperty(value = "环境名称")
    private String resourceName;

    @ApiModelProperty(value = "环境ID")
    private Long resourceId;

    /**
     * status has ten described codes from -3 to 6, but the setter accepts any Integer or null.
     * Code reading it must handle values outside that list.
     */
    @ApiModelProperty(value = "资源状态-3:恢复失败,-2:申请失败 -1:审核失败,0：待审核,1:审核成功(运行中),2:扩容待审核,3;已回收,4:资源申请中,5:恢复中,6:扩容中")
    private Integer status;

    @ApiModelProperty(value = "资源状态")
    private String statusZh_cn;

    @ApiModelProperty(value = "框架及版本")
    private String image;

    /**
     * free is 1 for a free environment and 0 for a billed one, so checks should compare with those
     * two values. Any other Integer or null is stored unchanged.
     */
    @ApiModelProperty(value = "计费模式0表示计费,1表示免费")
    private Integer free;

    @ApiModelProperty(value = "计费模式")
    private String freeZh_cn;

    /**
     * The Date fields are mutable objects kept by reference. A caller that changes a returned Date
     * changes this response too.
     */
    @ApiModelProperty(value = "创建时间")
    private Date created;

    /**
     * Payment fields, running time and cost are plain Strings, so any formatting of amounts or
     * durations happens before they are set. This class holds no numeric form of them.
     */
    @ApiModelProperty(value = "付款方式")
    private String pay;

    /**
     * Under JavaBeans naming, getPay_time, getStatusZh_cn and similar accessors expose properties
     * with the underscore kept, such as pay_time and statusZh_cn. Renaming a getter renames the
     * property seen by bean-based tools.
     */
    @ApiModelProperty(value = "付款方式-剩余时间")
    private String pay_time;

    @ApiModelProperty(value = "已运行")
    private String runningTime;

    @ApiModelProperty(value = "审核时间")
    private Date auditTime;

    @ApiModelProperty(value = "启动时间")
    private Date startTime;

    @ApiModelProperty(value = "回收时间")
    private Date reclaimedTime;

    /**
     * packageName and packageValue are both text. Neither is derived here from the package's
     * numeric fields.
     */
    @ApiModelProperty(value = "套餐名称")
    private String packageName;

    @ApiModelProperty(value = "套餐信息")
    private String packageValue;

    @ApiModelProperty(value = "服务器名称")
    private String engineName;

    @ApiModelProperty(value = "服务器ID")
    private String engineId;

    /**
     * engineList, podList and port are lists of string-to-string maps whose keys are not fixed
     * here, while engineName, engineId and ip are single values. Nothing keeps the single values
     * consistent with the lists.
     */
    @ApiModelProperty(value = "服务器列表")
    private List<Map<String, String>> engineList;

    @ApiModelProperty(value = "节点列表")
    private List<Map<String, String>> podList;

    @ApiModelProperty(value = "主机IP")
    private String ip;

    /**
     * storage and ceph_storage hold string-keyed maps with Object values, so entries may mix types
     * and readers must cast. Both lists are stored and returned by reference.
     */
    @ApiModelProperty(value = "数据存储")
    private List<Map<String, Object>> storage;

    @ApiModelProperty(value = "块存储")
    private List<Map<String, Object>> ceph_storage;

    @ApiModelProperty(value = "SSH方式")
    private String ssh;

    /**
     * ssh, jupyter and address are access strings passed through unchanged, with no format
     * checked.
     */
    @ApiModelProperty(value = "jupyter")
    private String jupyter;

    @ApiModelProperty(value = "访问密码")
    private String pwd;

    @ApiModelProperty(value = "开放端口")
    private List<Map<String, String>> port;

    @ApiModelProperty(value = "团队名")
    private String team;

    @ApiModelProperty(value = "团队guid")
    private String teamGuid;

    /**
     * The team is given by name, GUID and id. Each is set separately, so any of the three may stay
     * null.
     */
    @ApiModelProperty(value = "团队Id")
    private Long teamId;

    @ApiModelProperty(value = "共享环境")
    private String sharePackage;

    @ApiModelProperty(value = "单价")
    private String cost;

    @ApiModelProperty(value = "访问地址")
    private String address;

    /**
     * gpuMaps is a single string-to-string map rather than a list, and its keys are not defined in
     * this class.
     */
    @ApiModelProperty(value = "GPU 列表")
    private Map<String, String> gpuMaps;

    @ApiModelProperty("备注")
    private String remark;

    /**
     * replicas carries the distributed node count as a number and replicasZh_cn as text, each set
     * on its own.
     */
    @ApiModelProperty("分步式节点数")
    private Integer replicas;

    @ApiModelProperty("分布式训练节点数")
    private String replicasZh_cn;

    /**
     * packSlice is 0 for vGPU and 1 for exclusive; any larger positive integer is the number of
     * shared environments, so 3 means a package split three ways. Negative values and null are not
     * described.
     */
    @ApiModelProperty("套餐类型   0:vgpu, 1:独享, 其他正整数:共享环境个数")
    private Integer packSlice;

    public Long getId() {
        return id;
    }

    public String getOrgName() {
        return orgName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgGuid() {
        return orgGuid;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public Long getUserId() {
        return userId;
    }

    public String getResourceGuid() {
        return resourceGuid;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public Integer getStatus() {
        return status;
    }

    public String getStatusZh_cn() {
        return statusZh_cn;
    }

    public String getImage() {
        return image;
    }

    public Integer getFree() {
        return free;
    }

    public String getFreeZh_cn() {
        return freeZh_cn;
    }

    public Date getCreated() {
        return created;
    }

    public String getPay() {
        return pay;
    }

    public String getPay_time() {
        return pay_time;
    }

    public String getRunningTime() {
        return runningTime;
    }

    public Date getAuditTime() {
        return auditTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getReclaimedTime() {
        return reclaimedTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public String getEngineName() {
        return engineName;
    }

    public String getEngineId() {
        return engineId;
    }

    public List<Map<String, String>> getEngineList() {
        return engineList;
    }

    public List<Map<String, String>> getPodList() {
        return podList;
    }

    public String getIp() {
        return ip;
    }

    public List<Map<String, Object>> getStorage() {
        return storage;
    }

    public List<Map<String, Object>> getCeph_storage() {
        return ceph_storage;
    }

    public String getSsh() {
        return ssh;
    }

    public String getJupyter() {
        return jupyter;
    }

    public String getPwd() {
        return pwd;
    }

    public List<Map<String, String>> getPort() {
        return port;
    }

    public String getTeam() {
        return team;
    }

    public String getTeamGuid() {
        return teamGuid;
    }

    public Long getTeamId() {
        return teamId;
    }

    public String getSharePackage() {
        return sharePackage;
    }

    public String getCost() {
        return cost;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, String> getGpuMaps() {
        return gpuMaps;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public String getReplicasZh_cn() {
        return replicasZh_cn;
    }

    public Integer getPackSlice() {
        return packSlice;
    }


    /**
     * Setters are plain assignments with no return value. A response is assembled by calling them
     * one after another on a new instance.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setOrgGuid(String orgGuid) {
        this.orgGuid = orgGuid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setResourceGuid(String resourceGuid) {
        this.resourceGuid = resourceGuid;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusZh_cn(String statusZh_cn) {
        this.statusZh_cn = statusZh_cn;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setFree(Integer free) {
        this.free = free;
    }

    public void setFreeZh_cn(String freeZh_cn) {
        this.freeZh_cn = freeZh_cn;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setPay(String pay) {
        this.pay = pay;
    }

    public void setPay_time(String pay_time) {
        this.pay_time = pay_time;
    }

    public void setRunningTime(String runningTime) {
        this.runningTime = runningTime;
    }

    public void setAuditTime(Date auditTime) {
        this.auditTime = auditTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setReclaimedTime(Date reclaimedTime) {
        this.reclaimedTime = reclaimedTime;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    public void setEngineList(List<Map<String, String>> engineList) {
        this.engineList = engineList;
    }

    public void setPodList(List<Map<String, String>> podList) {
        this.podList = podList;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setStorage(List<Map<String, Object>> storage) {
        this.storage = storage;
    }

    public void setCeph_storage(List<Map<String, Object>> ceph_storage) {
        this.ceph_storage = ceph_storage;
    }

    public void setSsh(String ssh) {
        this.ssh = ssh;
    }

    public void setJupyter(String jupyter) {
        this.jupyter = jupyter;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setPort(List<Map<String, String>> port) {
        this.port = port;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public void setTeamGuid(String teamGuid) {
        this.teamGuid = teamGuid;
    }

    public void setTeamId(Long teamId) {
        this.teamId = teamId;
    }

    public void setSharePackage(String sharePackage) {
        this.sharePackage = sharePackage;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setGpuMaps(Map<String, String> gpuMaps) {
        this.gpuMaps = gpuMaps;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setReplicasZh_cn(String replicasZh_cn) {
        this.replicasZh_cn = replicasZh_cn;
    }

    public void setPackSlice(Integer packSlice) {
        this.packSlice = packSlice;
    }
}
