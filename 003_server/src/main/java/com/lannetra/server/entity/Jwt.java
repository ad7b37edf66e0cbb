/*
 * Maps model-service interface authentication data to t_jwt, holding a key id of up to 36
 * characters, a token of up to 1024 and a JWKS string of up to 514.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity(name = "Jwt")
@org.hibernate.annotations.Table(appliesTo="t_jwt", comment = "模型服务接口认证信息表")
@Table(name = "t_jwt")
public class Jwt extends BaseEntity{

    @Column(name = "key_id", columnDefinition = "varchar(36) DEFAULT NULL")
    private String keyId;

    @Column(name = "token", columnDefinition = "varchar(1024) DEFAULT NULL")
    private String token;

    @Column(name = "jwks",columnDefinition = "varchar(514) DEFAULT NULL")
    private String jwks;
}
