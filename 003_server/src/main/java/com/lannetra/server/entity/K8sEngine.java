/*
 * Maps one cluster host to a row of t_k8s_engines through JPA. The row holds the host's addresses,
 * SSH login, hardware totals, cluster connection settings, sharing mode and per-resource usage
 * ratios, plus a many-to-one link to a Domain row. The class holds no logic: every getter returns
 * its field and every setter stores its argument unchanged, so callers must do any checking of
 * ranges or codes. The share column takes 0 for exclusive, 1 for shared, 2 for vGpu and 3 for Mig,
 * per its column comment. Fields marked with OperatorLogCompar carry a message key for that
 * annotation, and the id and other common columns come from BaseEntity.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import javax.persistence.Table;

/**
 * 平台计算节点实体类
 * <p>
 * 这个大类是k8s主机信息
 */
@Entity(name = "K8sEngine")
@org.hibernate.annotations.Table(appliesTo = "t_k8s_engines", comment = "K8S平台信息表")
@Table(name = "t_k8s_engines")
public class K8sEngine extends BaseEntity {

    /**
     * The guid is free text, and its column definition has no uniqueness constraint, so the
     * mapping lets two hosts hold the same value; only setGuid fills it.
     */
    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.guid")
    @Column(name = "guid", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'UUID'")
    private String guid;

    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '名称'")
    private String name;

    /**
     * Two addresses are kept apart: ip holds the outer address and intranetIp the inner one, per
     * their column comments, and either may be null.
     */
    @Column(name = "ip", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '外网'")
    private String ip;

    @Column(name = "intranet_ip", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '内网'")
    private String intranetIp;

    /**
     * In MySQL, int(5) is only a display width, so the column accepts any int value: a port such
     * as 22 or 65535 fits, and so does 70000.
     */
    @Column(name = "ssh_port", columnDefinition = "int(5) DEFAULT NULL COMMENT 'ssh 端口号'")
    private Integer sshPort;

    @Column(name = "username", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'SSH 用户名'")
    private String username;

    @Column(name = "password", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'SSH 密码'")
    private String password;

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.ip")
    @Column(name = "node", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '节点名称'")
    private String node;

    /**
     * State code: 0 abnormal, 1 normal, 2 being deleted. The boxed Integer may also be null, so
     * compare it with equals or check for null before unboxing.
     */
    @Column(name = "state", columnDefinition = "int(1) DEFAULT NULL COMMENT '0表示异常，1表示正常,2表示删除中'")
    private Integer state;

    /**
     * Hardware totals are plain counts. As with sshPort, the int(N) widths on cpu, gpu,
     * numberOfCuts and pods do not cap their values.
     */
    @Column(name = "cpu", columnDefinition = "int(3) DEFAULT NULL COMMENT 'cpu总量'")
    private Integer cpu;
    @Column(name = "gpu_type", columnDefinition = "varchar(100) DEFAULT NULL COMMENT 'GPU型号'")
    private String gpuType;
    @Column(name = "gpu", columnDefinition = "int(3) DEFAULT NULL COMMENT 'gpu数量'")
    private Integer gpu;
    /**
     * The cut count is stored on its own column, so neither gpu nor gpuType ties it to a value.
     */
    @Column(name = "number_of_cuts", columnDefinition = "int(3)  DEFAULT NULL COMMENT '切割数量'")
    private Integer numberOfCuts;
    /**
     * The mapping fixes no unit for memory, and Integer tops out at 2147483647, so a total in
     * bytes above about 2 G would not fit; the caller must pick a unit that keeps the number in
     * range.
     */
    @Column(name = "memory", columnDefinition = "int(10) DEFAULT NULL COMMENT '内存总量'")
    private Integer memory;
    @Column(name = "pods", columnDefinition = "int(4) DEFAULT NULL COMMENT '可建pod数量'")
    private Integer pods;
    /**
     * Disk capacity in gigabytes, per the column comment: for example, 500 for a 500 G disk.
     */
    @Column(name = "capacity", columnDefinition = "int(10) DEFAULT NULL COMMENT '磁盘容量（G）'")
    private Integer capacity;
    /**
     * Mount directory, which the column comment says must be filled in for a gfs host; other hosts
     * may leave it null.
     */
    @Column(name = "disk", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '如果是gfs主机要写这个挂载目录'")
    private String disk;
    @Column(name = "hd_info", columnDefinition = "varchar(255) DEFAULT NULL")
    private String hdInfo;
    //软件版本
    @Column(name = "software_info", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '软件版本'")
    private String softwareInfo;

    @Column(name = "type", columnDefinition = "varchar(255) DEFAULT NULL")
    private String type;
    //k8s 配置
    @Column(name = "k8s_url", columnDefinition = "varchar(255) DEFAULT NULL")
    private String k8sUrl;
    /**
     * Certificate and key are held as strings in columns sized 1444 and 2240 characters, so longer
     * values do not fit the generated columns.
     */
    @Column(name = "k8s_cert", columnDefinition = "varchar(1444) DEFAULT NULL")
    private String k8sCert;
    @Column(name = "k8s_key", columnDefinition = "varchar(2240) DEFAULT NULL")
    private String k8sKey;
    /**
     * The whole cluster configuration is kept as text, so unlike the varchar columns above, its
     * definition sets no fixed length.
     */
    @Column(name = "k8s_config", columnDefinition = "text COMMENT 'k8s集群配置'")
    private String k8sConfig;

    @Column(name = "remark", columnDefinition = "varchar(255) DEFAULT NULL")
    private String remark;
    //是否共享主机
    @Column(name = "share", columnDefinition = "int(2) DEFAULT NULL COMMENT '0表示独享,1表示共享,2表示vGpu,3表示Mig'")
    private Integer share;

    /**
     * No fetch type is given, so JPA loads the Domain eagerly with each host. domain_id is
     * nullable, so getDomain may return null.
     */
    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联区域表'")
    private Domain domain;

    /**
     * Single usage ratio that the column comment marks as abandoned in favour of the separate CPU
     * and memory ratios below.
     */
    @Column(name = "resource_percent", columnDefinition = "double DEFAULT '0.7' COMMENT '资源使用率，默认0.7(v3.5废弃)'")
    private Double resourcePercent;

    //资源CPU使用率，默认为0.7
    @Column(name = "resource_cpu_percent", columnDefinition = "double DEFAULT '0.7' COMMENT '资源cup使用率，默认0.7'")
    private Double resourceCpuPercent;

    /**
     * Each ratio defaults to 0.7 only when a row is inserted without that column. Hibernate by
     * default writes every mapped column, so an entity saved with a null ratio stores null, not
     * 0.7.
     */
    @Column(name = "resource_mem_percent", columnDefinition = "double DEFAULT '0.7' COMMENT '资源内存使用率，默认0.7'")
    private Double resourceMemPercent;


    /**
     * The accessors below read and write fields directly, with no copying or null handling.
     */
    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public String getIntranetIp() {
        return intranetIp;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getNode() {
        return node;
    }

    public Integer getState() {
        return state;
    }

    public Integer getCpu() {
        return cpu;
    }

    public String getGpuType() {
        return gpuType;
    }

    public Integer getGpu() {
        return gpu;
    }

    public Integer getNumberOfCuts() {
        return numberOfCuts;
    }

    public Integer getMemory() {
        return memory;
    }

    public Integer getPods() {
        return pods;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public String getDisk() {
        return disk;
    }

    public String getHdInfo() {
        return hdInfo;
    }

    public String getSoftwareInfo() {
        return softwareInfo;
    }

    public String getType() {
        return type;
    }

    public String getK8sUrl() {
        return k8sUrl;
    }

    public String getK8sCert() {
        return k8sCert;
    }

    public String getK8sKey() {
        return k8sKey;
    }

    public String getK8sConfig() {
        return k8sConfig;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getShare() {
        return share;
    }

    public Domain getDomain() {
        return domain;
    }

    public Double getResourcePercent() {
        return resourcePercent;
    }

    public Double getResourceCpuPercent() {
        return resourceCpuPercent;
    }

    public Double getResourceMemPercent() {
        return resourceMemPercent;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIntranetIp(String intranetIp) {
        this.intranetIp = intranetIp;
    }

    public void setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setCpu(Integer cpu) {
        this.cpu = cpu;
    }

    public void setGpuType(String gpuType) {
        this.gpuType = gpuType;
    }

    public void setGpu(Integer gpu) {
        this.gpu = gpu;
    }

    public void setNumberOfCuts(Integer numberOfCuts) {
        this.numberOfCuts = numberOfCuts;
    }

    public void setMemory(Integer memory) {
        this.memory = memory;
    }

    public void setPods(Integer pods) {
        this.pods = pods;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public void setDisk(String disk) {
        this.disk = disk;
    }

    public void setHdInfo(String hdInfo) {
        this.hdInfo = hdInfo;
    }

    public void setSoftwareInfo(String softwareInfo) {
        this.softwareInfo = softwareInfo;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setK8sUrl(String k8sUrl) {
        this.k8sUrl = k8sUrl;
    }

    public void setK8sCert(String k8sCert) {
        this.k8sCert = k8sCert;
    }

    public void setK8sKey(String k8sKey) {
        this.k8sKey = k8sKey;
    }

    public void setK8sConfig(String k8sConfig) {
        this.k8sConfig = k8sConfig;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setShare(Integer share) {
        this.share = share;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setResourcePercent(Double resourcePercent) {
        this.resourcePercent = resourcePercent;
    }

    public void setResourceCpuPercent(Double resourceCpuPercent) {
        this.resourceCpuPercent = resourceCpuPercent;
    }

    public void setResourceMemPercent(Double resourceMemPercent) {
        this.resourceMemPercent = resourceMemPercent;
    }
}
