/*
 * Maps a row of aicodehub_mcp that describes an MCP server endpoint: its URL and transport type,
 * how requests authenticate to it, whether it is enabled, and which user and domain it belongs to.
 * The auth fields work together. authType picks basic, bearer or apikey, and for apikey, keyPos
 * and keyName say where and under what name credential is sent. All fields are plain columns
 * reached through getters and setters with no logic, and the class extends StringBaseEntity.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * No entity name is given, so JPQL refers to this entity by the class name McpEntity.
 */
@Entity
@Table(name = "aicodehub_mcp")
public class McpEntity extends StringBaseEntity {
    @Column(name = "name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '名称'")
    private String name;
    @Column(name = "description", columnDefinition = "text DEFAULT NULL COMMENT '描述'")
    private String description;
    @Column(name = "url", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'MCP url'")
    private String url;
    /**
     * Transport type, either sse or streamable per the column comment, capped at 10 characters.
     */
    @Column(name = "type", columnDefinition = "varchar(10) DEFAULT NULL COMMENT 'MCP 类型 sse/streamable'")
    private String type;
    @Column(name = "auth_type", columnDefinition = "varchar(10) DEFAULT NULL COMMENT 'MCP 认证类型 basic, bearer, apikey'")
    private String authType;
    /**
     * Used only when authType is apikey: header or query placement, also capped at 10 characters.
     */
    @Column(name = "key_pos", columnDefinition = "varchar(10) DEFAULT NULL COMMENT '当认证类型为apikey时API Key位置 header, query'")
    private String keyPos;
    @Column(name = "key_name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '当认证类型为apikey时API Key参数名称'")
    private String keyName;
    @Column(name = "credential", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '认证凭证值'")
    private String credential;
    /**
     * 0 means enabled and 1 disabled, the reverse of the state flag in MgrMenu, where 0 is
     * disabled.
     */
    @Column(name = "status", columnDefinition = "int DEFAULT NULL COMMENT '状态,0-启用,1-禁用'")
    private Integer status;
    /**
     * A null userId marks a public MCP rather than one owned by a single user. It is a raw id, not
     * a mapped User relation.
     */
    @Column(name = "user_id", columnDefinition = "bigint DEFAULT NULL COMMENT '用户ID,为空时表示公共MCP'")
    private Long userId;
    /**
     * Stored in a separate column from name, and the two are set independently.
     */
    @Column(name = "mcp_name", columnDefinition = "varchar(255) DEFAULT NULL COMMENT 'MCP名称'")
    private String mcpName;//MCP名称
    /**
     * Domain id is kept as a raw number, unlike Materials, which maps its domain as a relation.
     */
    @Column(name = "domain_id", columnDefinition = "bigint DEFAULT NULL COMMENT '区域ID'")
    private Long domainId;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getAuthType() {
        return authType;
    }

    public String getKeyPos() {
        return keyPos;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getCredential() {
        return credential;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getUserId() {
        return userId;
    }

    public String getMcpName() {
        return mcpName;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setKeyPos(String keyPos) {
        this.keyPos = keyPos;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setMcpName(String mcpName) {
        this.mcpName = mcpName;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }
}
