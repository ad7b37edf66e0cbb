/*
 * Carries the settings for a new project: its name, a guid, the image repository and tag to run,
 * optional storage mounts and an optional notebook string. name, repository and tag carry
 * @NotNull.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * 新建项目请求实体
 */
@ApiModel("新建项目请求参数")
public class CreateProjectRequest {

    @ApiModelProperty(value = "项目名称", required = true)
    @NotNull
    private String name;

    @ApiModelProperty(value = "guid", required = true)
    private String guid;

    @ApiModelProperty(value = "repository", required = true)
    @NotNull
    private String repository;

    @ApiModelProperty(value = "tag", required = true)
    @NotNull
    private String tag;

    /**
     * Same shape as the training job's storage map: storage id to mount path, with baseDir in a
     * value mounting the storage root.
     */
    @ApiModelProperty("挂载存储 key:存储id value:挂载路径;带baseDir挂载根目录")
    private Map<Long, String> datas;

    @ApiModelProperty("notebook")
    private String notebook;

    /**
     * The explicit no-argument constructor lets a JSON deserializer create the object before
     * filling it through the setters.
     */
    public CreateProjectRequest() {
    }

    public String getName() {
        return name;
    }

    public String getGuid() {
        return guid;
    }

    public String getRepository() {
        return repository;
    }

    public String getTag() {
        return tag;
    }

    public Map<Long, String> getDatas() {
        return datas;
    }

    public String getNotebook() {
        return notebook;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setDatas(Map<Long, String> datas) {
        this.datas = datas;
    }

    public void setNotebook(String notebook) {
        this.notebook = notebook;
    }
}
