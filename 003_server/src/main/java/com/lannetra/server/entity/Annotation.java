/*
 * Describes one deployed instance: its owner, department, region, price package and mounted
 * storage, the image it runs, its lifecycle status and the access details for it. The guid column,
 * per its comment, names the Kubernetes namespace of the deployment. Status, port, startedAt and
 * errorMessage hold its runtime state. No association names a fetch type, so all are eager by the
 * JPA default, and loading one record also loads its user, package, storage, domain and
 * department.
 */
package com.lannetra.server.entity;

import com.lannetra.server.config.OperatorLogCompar;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

@Entity(name = "Annotation")
@Table(
        appliesTo = "t_annotation",
        comment = "标注信息表"
)
@javax.persistence.Table(name = "t_annotation")
public class Annotation extends BaseEntity {

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.name")
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL")
    private String name;

    /**
     * Administrator login name and password of the instance, per the column comments; each column
     * holds up to 255 characters.
     */
    @Column(name = "username", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '管理员账号'")
    private String username;

    @Column(name = "password", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '管理员密码'")
    private String password;

    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL")
    private User user;

    @Column(name = "image", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '镜像'")
    private String image;

    /**
     * No name is given, so the column name comes from the field through the naming strategy in
     * use.
     */
    @Column(columnDefinition = "varchar(255) DEFAULT NULL")
    private String remark;

    /**
     * The price package and storage each link through their own id column and can be shared by
     * many instances.
     */
    @ManyToOne
    @JoinColumn(name = "package_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '套餐配置'")
    private PricePackage pack;

    @ManyToOne
    @JoinColumn(name = "storage_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '挂载存储'")
    private Storage storage;

    @OperatorLogCompar(name = "msg.operationloginterceptor.2.0.guid")
    @Column(name = "guid", columnDefinition = "varchar(32) DEFAULT NULL COMMENT '对应K8S namespace'")
    private String guid;

    @Column(name = "deleted", columnDefinition = "int(1) DEFAULT NULL COMMENT '0未删除 1已删除'")
    private Integer deleted;

    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;

    @ManyToOne
    @JoinColumn(name = "department_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL")
    private OrgConfigDepartment department;

    /**
     * Lifecycle codes from the column comment: -10 deleting, -9 insufficient resources, -1
     * creation failed, 0 requested, 1 running, 2 stopped; negative codes fit because the column is
     * a signed int.
     */
    @Column(name = "status", columnDefinition = "int(1) DEFAULT NULL COMMENT '-10:删除中 -9:资源不足 -1:创建失败 0:申请中 1:运行中 2:停止'")
    private Integer status;

    /**
     * int(5) is a display width, not a limit, so the column itself does not cap values at five
     * digits.
     */
    @Column(name = "port", columnDefinition = "int(5) DEFAULT NULL COMMENT '访问端口'")
    private Integer port;

    @Column(name = "error_message", columnDefinition = "text COMMENT '错误信息'")
    private String errorMessage;

    @Column(name = "started_at", columnDefinition = "datetime DEFAULT NULL COMMENT '启动时间'")
    private Date startedAt;

    /**
     * Access token of up to 40 characters for the labelling tool named in the column comment.
     */
    @Column(name = "token", columnDefinition = "varchar(40) DEFAULT NULL COMMENT 'label-studio token'")
    private String token;

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public User getUser() {
        return user;
    }

    public String getImage() {
        return image;
    }

    public String getRemark() {
        return remark;
    }

    public PricePackage getPack() {
        return pack;
    }

    public Storage getStorage() {
        return storage;
    }

    public String getGuid() {
        return guid;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public Domain getDomain() {
        return domain;
    }

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getPort() {
        return port;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public String getToken() {
        return token;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setPack(PricePackage pack) {
        this.pack = pack;
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
