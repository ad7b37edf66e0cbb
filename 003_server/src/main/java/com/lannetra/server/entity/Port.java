/*
 * Records one opened port of a training environment, training job or model service. Equality is
 * defined by owner, port number and type rather than by row id.
 */
package com.lannetra.server.entity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Table;

/**
 * 开放端口类
 *
 */
@Getter
@Setter
@Entity(name = "Port")
@Table(appliesTo = "t_port",comment = "开放端口信息表")
@javax.persistence.Table(name = "t_port")
public class Port extends BaseEntity {

    @Column(name = "name", columnDefinition = "varchar(100) DEFAULT NULL COMMENT '名称'")
    private String name;

    @Column(name = "port", columnDefinition = "int(5) DEFAULT NULL COMMENT '端口'")
    private Integer port;

    @Column(name = "type", columnDefinition = "int(1) DEFAULT NULL COMMENT '0:训练环境 1:训练任务 2:模型服务'")
    private Integer type;

    /**
     * Id of the owning record; type chooses which kind of record it belongs to.
     */
    @Column(name = "entity_id", columnDefinition = "bigint(20) DEFAULT NULL COMMENT '对应实体id'")
    private Long entityId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Port port = (Port) o;
        // Name is left out of the comparison. For example, two ports with entityId 5, port 8080
        // and type 0 are equal even if their names differ.
        return Objects.equals(entityId, port.entityId) &&
                Objects.equals(this.port, port.port) &&
                Objects.equals(type, port.type);
    }
}
