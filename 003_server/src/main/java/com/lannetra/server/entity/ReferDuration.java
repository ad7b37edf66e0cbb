/*
 * Records one span of use of a resource: a training environment, a task, a model service or
 * another kind chosen by referType. Each row stores the resource's raw id, the start and end
 * times, and the user, department and domain it is charged to. For model services it can also hold
 * request counts. No duration column exists, so the length of use can only be worked out from
 * start and end by whoever reads the row.
 */
package com.lannetra.server.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Table;

/**
 * 资源使用时长记录表。用于记录环境、任务、模型服务的使用次数、使用时长
 */
@Entity(name = "ReferDuration")
@Table(appliesTo = "t_reference_duration",comment = "资源使用时长记录表")
@javax.persistence.Table(name = "t_reference_duration")
public class ReferDuration  extends BaseEntity {

    /**
     * A plain Long id, not a foreign key. It only means something together with referType, because
     * ids of different resource kinds can be equal.
     */
    @Column(name = "reference", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '对应资源(训练环境，训练任务，模型服务)id'")
    private Long reference;
    /**
     * Codes 0 to 4 are documented only in the DDL comment. Nothing in Java stops other values or
     * null.
     */
    @Column(name = "refer_type", columnDefinition = "tinyint(1) DEFAULT NULL COMMENT '对应资源类型 0：环境；1：任务；2：服务; 3:LLM; 4:文生图'")
    private Integer referType;
    /**
     * The three ManyToOne links below are owning sides. Their columns store the ids of the user,
     * department and domain, and JPA loads them eagerly by default.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '关联用户'")
    private User user;
    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '所在部门'")
    private OrgConfigDepartment department;
    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '所在区域'")
    private Domain domain;
    /**
     * Nullable, like end, so a row can exist before its span is closed.
     */
    @Column(name = "start", columnDefinition = "datetime DEFAULT NULL COMMENT '开始时间'")
    private Date start;
    /**
     * For example, a start of 10:00 and an end of 10:30 give a span of 30 minutes, but that
     * subtraction is left to callers.
     */
    @Column(name = "end", columnDefinition = "datetime DEFAULT NULL COMMENT '结束时间'")
    private Date end;
    /**
     * Nullable, together with requestTotal, for rows that are not model services. A success rate
     * needs a check for a null or zero total first.
     */
    @Column(name = "request_success", columnDefinition = "int DEFAULT NULL COMMENT '模型服务请求成功数'")
    private Integer requestSuccess;
    @Column(name = "request_total", columnDefinition = "int DEFAULT NULL COMMENT '模型服务请求总数'")
    private Integer requestTotal;


    public Long getReference() {
        return reference;
    }

    public Integer getReferType() {
        return referType;
    }

    public User getUser() {
        return user;
    }

    public OrgConfigDepartment getDepartment() {
        return department;
    }

    public Domain getDomain() {
        return domain;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public Integer getRequestSuccess() {
        return requestSuccess;
    }

    public Integer getRequestTotal() {
        return requestTotal;
    }

    public void setReference(Long reference) {
        this.reference = reference;
    }

    public void setReferType(Integer referType) {
        this.referType = referType;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setDepartment(OrgConfigDepartment department) {
        this.department = department;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setRequestSuccess(Integer requestSuccess) {
        this.requestSuccess = requestSuccess;
    }

    public void setRequestTotal(Integer requestTotal) {
        this.requestTotal = requestTotal;
    }
}
