/*
 * Detail view of one development environment, added on top of what ResultResponse carries. It
 * holds the owner, status and configuration, snapshot state and recovery time, and the network
 * address with SSH, VNC, Jupyter and TensorBoard access. It also holds the exposed ports, log
 * directory, pods, block storage, mounted storages, scaling records, cost and billing times,
 * assigned GPU ids, the project and the key pair name. Values are stored and returned by reference
 * with no checks. The lists, the maps inside podList and the Date fields therefore stay shared
 * with whoever set or read them.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

@ApiModel("开发环境详情")
public class ResourceResponse extends ResultResponse {
    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    @ApiModelProperty("创建者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    /**
     * pack uses the same PackageInfoModel type as ResourceModel, so one configuration object can
     * be placed in both. Changes made to it through either one are seen by both.
     */
    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    /**
     * seq is the String shown under the label ID. This class declares no numeric id field.
     */
    @ApiModelProperty("ID")
    private String seq;

    /**
     * recoverAt and snapStatus describe snapshot recovery. snapStatus is an Integer code defined
     * by the filling code, and null means unset.
     */
    @ApiModelProperty("恢复时间")
    private Date recoverAt;

    @ApiModelProperty("快照状态")
    private Integer snapStatus;

    @ApiModelProperty("地址")
    private String address;

    @ApiModelProperty("ssh")
    private String ssh;

    @ApiModelProperty("vnc端口")
    private Integer vnc;

    @ApiModelProperty("jupyter端口")
    private Integer jupyter;

    @ApiModelProperty("tensorboard地址")
    private String tensorboard;

    /**
     * ports holds PortModel entries, each with a name, port and node port. Both null and an empty
     * list are possible values here.
     */
    @ApiModelProperty("端口")
    private List<PortModel> ports;

    @ApiModelProperty("日志目录")
    private String logDir;

    @ApiModelProperty("tensorboard状态")
    private Integer tensorboardState;

    /**
     * podList holds one Map per pod, with String keys and String values. The key names are chosen
     * by the filling code, so readers must use the same keys it writes.
     */
    @ApiModelProperty("容器列表")
    private List<Map<String,String>> podList;

    @ApiModelProperty("块存储")
    private CephModel cephModel;

    @ApiModelProperty("挂载存储")
    private List<MountModel> storages;

    @ApiModelProperty("扩缩容记录")
    private List<ExpansionModel> expansions;

    /**
     * money is a Double amount, so totals built from it can carry floating-point rounding.
     * latestPay is the last charge time and lastAt the last billing time, kept as separate Dates.
     */
    @ApiModelProperty("费用")
    private Double money;

    @ApiModelProperty("最近扣费时间")
    private Date latestPay;

    @ApiModelProperty("最近计费时间")
    private Date lastAt;

    /**
     * gpuIds holds GPU identifiers as Strings. This class does not tie its size to
     * pack.getGpuNum().
     */
    @ApiModelProperty("GPU编号")
    private List<String> gpuIds;

    @ApiModelProperty("项目id")
    private Long projectId;

    /**
     * imageRemoved is a 0/1 flag where 1 means removed. A null value matches neither.
     */
    @ApiModelProperty("镜像是否已删除:0否;1是")
    private Integer imageRemoved;

    /**
     * Only the key pair name is carried here, unlike ResourceModel, which also has keyPairId.
     */
    @ApiModelProperty("密钥对名称")
    private String keyPairName;

    public Integer getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public PackageInfoModel getPack() {
        return pack;
    }

    public String getSeq() {
        return seq;
    }

    public Date getRecoverAt() {
        return recoverAt;
    }

    public Integer getSnapStatus() {
        return snapStatus;
    }

    public String getAddress() {
        return address;
    }

    public String getSsh() {
        return ssh;
    }

    public Integer getVnc() {
        return vnc;
    }

    public Integer getJupyter() {
        return jupyter;
    }

    public String getTensorboard() {
        return tensorboard;
    }

    public List<PortModel> getPorts() {
        return ports;
    }

    public String getLogDir() {
        return logDir;
    }

    public Integer getTensorboardState() {
        return tensorboardState;
    }

    public List<Map<String,String>> getPodList() {
        return podList;
    }

    public CephModel getCephModel() {
        return cephModel;
    }

    public List<MountModel> getStorages() {
        return storages;
    }

    public List<ExpansionModel> getExpansions() {
        return expansions;
    }

    public Double getMoney() {
        return money;
    }

    public Date getLatestPay() {
        return latestPay;
    }

    public Date getLastAt() {
        return lastAt;
    }

    public List<String> getGpuIds() {
        return gpuIds;
    }

    public Long getProjectId() {
        return projectId;
    }

    public Integer getImageRemoved() {
        return imageRemoved;
    }

    public String getKeyPairName() {
        return keyPairName;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setRecoverAt(Date recoverAt) {
        this.recoverAt = recoverAt;
    }

    public void setSnapStatus(Integer snapStatus) {
        this.snapStatus = snapStatus;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSsh(String ssh) {
        this.ssh = ssh;
    }

    public void setVnc(Integer vnc) {
        this.vnc = vnc;
    }

    public void setJupyter(Integer jupyter) {
        this.jupyter = jupyter;
    }

    public void setTensorboard(String tensorboard) {
        this.tensorboard = tensorboard;
    }

    public void setPorts(List<PortModel> ports) {
        this.ports = ports;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public void setTensorboardState(Integer tensorboardState) {
        this.tensorboardState = tensorboardState;
    }

    public void setPodList(List<Map<String,String>> podList) {
        this.podList = podList;
    }

    public void setCephModel(CephModel cephModel) {
        this.cephModel = cephModel;
    }

    public void setStorages(List<MountModel> storages) {
        this.storages = storages;
    }

    public void setExpansions(List<ExpansionModel> expansions) {
        this.expansions = expansions;
    }

    public void setMoney(Double money) {
        this.money = money;
    }

    public void setLatestPay(Date latestPay) {
        this.latestPay = latestPay;
    }

    public void setLastAt(Date lastAt) {
        this.lastAt = lastAt;
    }

    public void setGpuIds(List<String> gpuIds) {
        this.gpuIds = gpuIds;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setImageRemoved(Integer imageRemoved) {
        this.imageRemoved = imageRemoved;
    }

    public void setKeyPairName(String keyPairName) {
        this.keyPairName = keyPairName;
    }
}
