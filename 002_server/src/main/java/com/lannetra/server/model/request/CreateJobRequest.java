/*
 * Carries everything needed to create or modify a training job: image, start script and command,
 * run parameters, resource package, node count, mounted storage and optional git sources. A
 * present id marks the request as a change to an existing version. Six fields carry @NotNull and
 * are checked only when the request is validated; the rest may arrive null. Values pass through
 * plain getters and setters unchanged.
 */
package com.lannetra.server.model.request;

import com.alibaba.fastjson.JSONArray;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.validation.constraints.NotNull;

@ApiModel("新建训练任务请求参数")
public class CreateJobRequest {

    /**
     * Left null when creating; set when the request modifies an existing version.
     */
    @ApiModelProperty("版本id，修改时传递")
    private Long id;

    @ApiModelProperty(value = "任务名称", required = true)
    @NotNull
    private String name;

    @ApiModelProperty(value = "版本", required = true)
    @NotNull
    private String version;

    @ApiModelProperty("任务备注")
    private String remark;

    @ApiModelProperty(value = "镜像仓库", required = true)
    @NotNull
    private String repository;

    @ApiModelProperty(value = "镜像版本", required = true)
    @NotNull
    private String tag;

    /**
     * Free text naming the framework, such as tensorflow or pytorch; nothing here restricts it to
     * a fixed set.
     */
    @ApiModelProperty(value = "镜像框架类型tensorflow,pytorch...", required = true)
    @NotNull
    private String frameType;

    @ApiModelProperty(value = "启动脚本路径", required = true)
    private String entrypoint;

    @ApiModelProperty(value = "启动命令", required = true)
    private String command;

    @ApiModelProperty("训练输出目录")
    private String output;

    /**
     * A JSON array of objects, each with name, value and remark keys, as the documented example
     * shows. It is kept as a fastjson JSONArray, so entries are not bound to a typed class.
     */
    @ApiModelProperty("运行参数[{\"name\":\"log_dir\",\"value\":\"1:/ai/1de95c155bbd/log/\",\"remark\":\"\"}]")
    private JSONArray params;

    /**
     * Identifies the resource package the job runs with; the null check happens only on
     * validation.
     */
    @ApiModelProperty("套餐")
    @NotNull
    private Long packageId;

    /**
     * Defaults to 1 node when the body omits the field. An explicit null overwrites that default,
     * because the setter stores whatever it is given.
     */
    @ApiModelProperty("节点数")
    private Integer replicas = 1;

    /**
     * 0 means the run parameters are not kept and 1 means they are saved; it defaults to 0 when
     * omitted. paramName and paramRemark below name and describe the saved set.
     */
    @ApiModelProperty("保存参数: 0 不保存;1 保存")
    private Integer saveParam = 0;

    @ApiModelProperty("任务参数名称")
    private String paramName;

    @ApiModelProperty("任务参数备注")
    private String paramRemark;

    /**
     * Maps a storage id to the path where that storage is mounted; per its documentation, a value
     * carrying baseDir mounts the storage root.
     */
    @ApiModelProperty("挂载存储 key:存储id value:挂载路径;带baseDir挂载根目录")
    private Map<Long, String> storages;

    /**
     * TensorBoard log and checkpoint directories; neither is constrained, so either may be null.
     */
    @ApiModelProperty("tensorboard logDir")
    private String logDir;

    @ApiModelProperty("ckpt dir")
    private String ckptDir;

    /**
     * Boxed, so null (no value given) stays distinct from 0.
     */
    @ApiModelProperty("重启次数")
    private Integer backoffLimit;

    /**
     * 0 is an ordinary job, 1 an LLM experiment and 2 a text-to-image experiment; other values are
     * not rejected here.
     */
    @ApiModelProperty("任务类型 0:普通任务 1:LLM实验 2:文生图实验")
    private Integer type;

    /**
     * Git repository addresses for a dataset and a model; both are optional.
     */
    @ApiModelProperty("数据集git仓库地址")
    private String gitDatasetRepo;

    @ApiModelProperty("模型git仓库地址")
    private String gitModelRepo;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getRemark() {
        return remark;
    }

    public String getRepository() {
        return repository;
    }

    public String getTag() {
        return tag;
    }

    public String getFrameType() {
        return frameType;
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

    public JSONArray getParams() {
        return params;
    }

    public Long getPackageId() {
        return packageId;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public Integer getSaveParam() {
        return saveParam;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamRemark() {
        return paramRemark;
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

    public Integer getType() {
        return type;
    }

    public String getGitDatasetRepo() {
        return gitDatasetRepo;
    }

    public String getGitModelRepo() {
        return gitModelRepo;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setFrameType(String frameType) {
        this.frameType = frameType;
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

    public void setParams(JSONArray params) {
        this.params = params;
    }

    public void setPackageId(Long packageId) {
        this.packageId = packageId;
    }

    /**
     * Stores the value as given, including null or values below 1.
     */
    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setSaveParam(Integer saveParam) {
        this.saveParam = saveParam;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public void setParamRemark(String paramRemark) {
        this.paramRemark = paramRemark;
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

    public void setType(Integer type) {
        this.type = type;
    }

    public void setGitDatasetRepo(String gitDatasetRepo) {
        this.gitDatasetRepo = gitDatasetRepo;
    }

    public void setGitModelRepo(String gitModelRepo) {
        this.gitModelRepo = gitModelRepo;
    }
}
