/*
 * Maps one configured model service to aicodehub_model_square. It stores the endpoint base URL,
 * API key, display and model names, parameter size, context, token count, status, provider, route,
 * a project ID, a note, a domain ID and a set of labels. The id comes from StringBaseEntity, and
 * the join columns declare it as varchar(32). The fields use bare @Column names with no DDL, so
 * generated column types follow Hibernate's defaults for each Java type.
 */
package com.lannetra.server.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * With no entity name given, JPQL refers to this class by its simple name,
 * ModelSquareServiceEntity.
 */
@Entity
@Table(name = "aicodehub_model_square")
public class ModelSquareServiceEntity extends StringBaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * BASEURL地址
     */
    @Column(name = "base_url")
    private String baseUrl;
    /**
     * 模型密钥
     */
    @Column(name = "api_key")
    private String apikey;
    /**
     * 名称
     */
    @Column(name = "name")
    private String name;
    /**
     * 模型名称
     */
    @Column(name = "model_name")
    private String modelName;
    /**
     * 模型参数大小
     */
    @Column(name = "model_param_size")
    private Long modelParamSize;
    /**
     * 上下文
     */
    @Column(name = "model_context")
    private String modelContext;
    /**
     * tokens
     */
    @Column(name = "tokens")
    private Long tokens;
    /**
     * 模型状态
     */
    @Column(name = "status")
    private Integer status;
    /**
     * 提供商
     */
    @Column(name = "provider")
    private String provider;
    /**
     * 路由
     */
    @Column(name = "route")
    private String route;
    /**
     * GitLab项目ID
     */
    @Column(name = "gitlab_project_id")
    private String gitlabProjectId;
    /**
     * 备注
     */
    @Column(name = "comment")
    private String comment;
    /**
     * 标签
     */
    @ManyToMany
    @JoinTable(name = "aicodehub_square_label",
            joinColumns = {@JoinColumn(name = "square_id", referencedColumnName = "id", columnDefinition = "varchar(32)")},
            inverseJoinColumns = {@JoinColumn(name = "label_id", referencedColumnName = "id", columnDefinition = "varchar(32)")})
    private List<LabelEntity> labels = new ArrayList<>();
    /**
     * 区域ID
     */
    @Column(name = "domain_id")
    private Long domainId;

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns the api_key column value exactly as stored. The class applies no transformation.
     */
    public String getApikey() {
        return apikey;
    }

    public String getName() {
        return name;
    }

    public String getModelName() {
        return modelName;
    }

    public Long getModelParamSize() {
        return modelParamSize;
    }

    public String getModelContext() {
        return modelContext;
    }

    public Long getTokens() {
        return tokens;
    }

    public Integer getStatus() {
        return status;
    }

    public String getProvider() {
        return provider;
    }

    public String getRoute() {
        return route;
    }

    public String getGitlabProjectId() {
        return gitlabProjectId;
    }

    public String getComment() {
        return comment;
    }

    /**
     * labels starts as an empty ArrayList, so a new instance returns an empty list, not null,
     * unless setLabels(null) is called. After a load, Hibernate replaces it with its own
     * collection, which is lazy by the many-to-many default and needs an open session to read.
     */
    public List<LabelEntity> getLabels() {
        return labels;
    }

    /**
     * domainId is a plain number, not a relation to Domain as in Model or MgrOperationLog, so
     * nothing here joins it or checks it against existing domains.
     */
    public Long getDomainId() {
        return domainId;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setModelParamSize(Long modelParamSize) {
        this.modelParamSize = modelParamSize;
    }

    public void setModelContext(String modelContext) {
        this.modelContext = modelContext;
    }

    public void setTokens(Long tokens) {
        this.tokens = tokens;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setGitlabProjectId(String gitlabProjectId) {
        this.gitlabProjectId = gitlabProjectId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Replaces the list object itself. Passing null makes getLabels return null.
     */
    public void setLabels(List<LabelEntity> labels) {
        this.labels = labels;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }
}
