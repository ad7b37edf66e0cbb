/*
 * Maps t_service, a model service owned by a user, a department and a domain. Its deployments are
 * ServiceDeployRecord rows, and it also points back at one of them as the current deployment, so
 * the two tables reference each other in both directions.
 */
package com.lannetra.server.entity;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

import lombok.Getter;
import lombok.Setter;

@Entity(name = "Service")
@org.hibernate.annotations.Table(appliesTo = "t_service", comment = "模型服务信息表")
@Table(name = "t_service")
@Setter
@Getter
public class Service extends BaseEntity {

    /**
     * 名称
     */
    @Column(name = "name", columnDefinition = "varchar(30) DEFAULT NULL COMMENT '名称'")
    private String name;
    /**
     * 所属用户
     */
    @ManyToOne
    @JoinColumn(name = "user_id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '所属用户'")
    private  User user;

    /**
     * The column has no DEFAULT, so saving a Service with this field unset stores NULL rather than
     * 0.
     */
    @Where(clause="deleted = 0")
    @Column(columnDefinition = "tinyint(1) comment '0表示可用,1表示删除'")
    private Integer deleted;

    /**
     * This is the inverse side of ServiceDeployRecord.service: only the record writes service_id,
     * so adding a record to this list alone persists nothing.
     */
    @OneToMany(mappedBy = "service")
    private List<ServiceDeployRecord> deployRecords;

    /**
     * The mapping has no cascade, so the record set here must already be persisted when this
     * Service is flushed.
     */
    @OneToOne
    @JoinColumn(name = "current_id",referencedColumnName = "id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '当前部署配置记录'")
    private ServiceDeployRecord current;

    @ManyToOne
    @JoinColumn(name = "dep_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '部门'")
    private OrgConfigDepartment department;


    @ManyToOne
    @JoinColumn(name = "domain_id", referencedColumnName = "id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '区域'")
    private Domain domain;
}
