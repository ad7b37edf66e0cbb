/*
 * Holds a saved parameter set for a training job. It covers the image (repository and tag),
 * framework type, run parameters, resource package, node count, entry file, start command and
 * output location, plus attached storages and optional log, checkpoint and restart settings. The
 * same class serves both create and edit, with an id set only when editing. Getters and setters
 * are plain, so any defaults or checks come from Bean Validation and from whatever consumes the
 * object.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.validation.constraints.NotNull;

@ApiModel(value = "编辑训练任务参数请求参数")
public class JobParamRequest {

    /**
     * Null creates a new parameter set; a non-null id selects the existing one to edit.
     */
    @ApiModelProperty(value = "参数id，编辑时传")
    private Long id;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "镜像仓库", required = true)
    @NotNull
    private String repository;

    @ApiModelProperty(value = "镜像版本", required = true)
    @NotNull
    private String tag;

    @ApiModelProperty(value = "框架类型", required = true)
    @NotNull
    private String frame;

    @ApiModelProperty(value = "运行参数")
    @NotNull
    private String params;

    /**
     * Holds the id of a resource package, not the package itself.
     */
    @ApiModelProperty(value = "套餐id")
    @NotNull
    private Long pack;

    @ApiModelProperty(value = "节点数")
    @NotNull
    private Integer replicas;

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value = "启动文件")
    @NotNull
    private String entrypoint;

    @ApiModelProperty(value = "启动命令")
    @NotNull
    private String command;

    @ApiModelProperty(value = "训练输出位置")
    @NotNull
    private String output;

    /**
     * Maps each storage id to a string value. Null or empty means no storage is attached, and
     * because this is a Map, a repeated id keeps only one entry.
     */
    @ApiModelProperty(value = "文件存储")
    private Map<Long, String> storages;

    @ApiModelProperty(value = "tensorboard logDir")
    private String logDir;

    @ApiModelProperty(value = "ckpt dir")
    private String ckptDir;

    /**
     * Restart count; null leaves it unset.
     */
    @ApiModelProperty(value = "重启次数")
    private Integer backoffLimit;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRepository() {
        return repository;
    }

    public String getTag() {
        return tag;
    }

    public String getFrame() {
        return frame;
    }

    public String getParams() {
        return params;
    }

    public Long getPack() {
        return pack;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public String getRemark() {
        return remark;
    }

    public String getEntrypoint() {
        return entrypoint;
    }

    public String getCommand() {
        return command;
    }

    public String getOutput() {
        return output;
    }

    public Map<Long, String> getStorages() {
        return storages;
    }

    public String getLogDir() {
        return logDir;
    }

    public String getCkptDir() {
        return ckptDir;
    }

    public Integer getBackoffLimit() {
        return backoffLimit;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setPack(Long pack) {
        this.pack = pack;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setEntrypoint(String entrypoint) {
        this.entrypoint = entrypoint;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public void setStorages(Map<Long, String> storages) {
        this.storages = storages;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public void setCkptDir(String ckptDir) {
        this.ckptDir = ckptDir;
    }

    public void setBackoffLimit(Integer backoffLimit) {
        this.backoffLimit = backoffLimit;
    }
}
