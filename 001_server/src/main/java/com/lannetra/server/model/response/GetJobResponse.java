/*
 * Carries the details of one AI model training job from the server to API clients as a plain
 * mutable bean, with each field described for generated Swagger documentation by its annotation.
 * It holds no logic: every getter returns its field as stored and every setter overwrites it, so a
 * caller fills the object field by field and a serializer reads it back through the getters.
 * Numeric codes sit beside text fields meant for display, and the class never keeps the two in
 * step, so whoever fills it must set both. Fields left unset stay null, since every field uses a
 * reference type.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The annotation names this model in the API docs and describes it as the return object for AI
 * model training information. It adds no runtime behaviour to the bean.
 */
@ApiModel(value = "GetJobResponse", description = "AI模型训练信息返回对象")
public class GetJobResponse {
  /**
   * Every numeric field uses a wrapper type such as Long or Integer, so null stands for a value
   * that was never set. Unboxing one into a primitive while it is null throws
   * NullPointerException.
   */
  @ApiModelProperty(value = "编号")
  private Long id;
  @ApiModelProperty(value = "组织名称")
  private String orgName;
  @ApiModelProperty(value = "组织GUID")
  private String orgGuid;
  @ApiModelProperty(value = "组织ID")
  private Long orgId;
  @ApiModelProperty(value = "用户")
  private String userName;
  @ApiModelProperty(value = "用户GUID")
  private String userGuid;
  @ApiModelProperty(value = "用户ID")
  private Long userId;
  @ApiModelProperty(value = "环境名称")
  private String jobName;
  @ApiModelProperty(value = "环境GUID")
  private String jobGuid;
  /**
   * Per its annotation the status code runs from -3 to 3: -3 start failed, -2 request failed, -1
   * training failed, 0 waiting to train, 1 training, 2 training finished, 3 stopped. Nothing in
   * this class checks that a stored value falls in that range.
   */
  @ApiModelProperty(value = "状态：-3 启动失败 -2 申请失败 -1 训练失败 0 等待训练 1 训练中 2 训练完成 3 停止")
  private Integer status;
  /**
   * Display text for status. setStatus does not touch it, so setting status to 2 leaves this text
   * unchanged until setStatusZh_cn is also called.
   */
  @ApiModelProperty(value = "状态")
  private String statusZh_cn;
  @ApiModelProperty(value = "框架及版本")
  private String image;
  /**
   * Billing mode where 0 means charged and 1 means free. freeZh_cn below holds its display text
   * and must be set separately.
   */
  @ApiModelProperty(value = "计费模式0表示计费,1表示免费")
  private Integer free;
  @ApiModelProperty(value = "计费模式")
  private String freeZh_cn;
  /**
   * java.util.Date is mutable and the getter hands back the stored object itself, so a caller that
   * changes the returned Date also changes this bean.
   */
  @ApiModelProperty(value = "创建时间")
  private Date created;
  /**
   * Training duration is kept as ready-made text rather than a number, so no time arithmetic
   * happens in this class.
   */
  @ApiModelProperty(value = "已训练时长")
  private String trainingTime;
  @ApiModelProperty(value = "创建时间")
  private Date startTime;
  @ApiModelProperty(value = "备注")
  private String remark;
  @ApiModelProperty(value = "套餐名称")
  private String packageName;
  @ApiModelProperty(value = "套餐信息")
  private String packageValue;
  @ApiModelProperty(value = "服务器名称")
  private String engineName;
  @ApiModelProperty(value = "服务器ID")
  private String engineId;
  @ApiModelProperty(value = "主机IP")
  private String ip;
  /**
   * Each server entry is a string-to-string map. The class defines no keys, so the key names must
   * be agreed between the code that fills this list and the client that reads it.
   */
  @ApiModelProperty(value = "服务器列表")
  private List<Map<String, String>> engineList;
  /**
   * Storage entries allow any value type per key, unlike the string-only maps used for servers and
   * ports.
   */
  @ApiModelProperty(value = "数据存储")
  private List<Map<String, Object>> storages;
  /**
   * Despite the singular name, this holds a list of open ports, with one map per port.
   */
  @ApiModelProperty(value = "开放端口")
  private List<Map<String, String>> port;
  @ApiModelProperty(value = "启动命令")
  private String startupCode;
  @ApiModelProperty(value = "费用")
  private String cost;
  @ApiModelProperty(value = "团队名")
  private String team;
  @ApiModelProperty(value = "团队guid")
  private String teamGuid;
  @ApiModelProperty(value = "团队id")
  private Long teamId;
  @ApiModelProperty(value = "访问地址")
  private String address;
  /**
   * GPU details are held in a single string-to-string map rather than a list of maps.
   */
  @ApiModelProperty(value = "GPU 列表")
  private Map<String, String> gpuMaps;
  /**
   * Node count. replicasZh_cn below holds its display text, and as with status the two are set
   * independently.
   */
  @ApiModelProperty(value = "节点数")
  private Integer replicas;
  @ApiModelProperty(value = "节点数")
  private String replicasZh_cn;
  @ApiModelProperty(value = "运行版本")
  private String version;
  @ApiModelProperty(value = "运行参数")
  private String params;
  /**
   * Algorithm source location, followed by its storage name, URL and password. entrypoint, input,
   * output and logDir repeat the same four-field pattern for the start file, data source, training
   * output and task log path.
   */
  @ApiModelProperty(value = "算法来源")
  private String codeDir;
  @ApiModelProperty(value = "算法来源存储名称")
  private String codeDirName;
  @ApiModelProperty(value = "算法来源存储url")
  private String codeDirUrl;
  @ApiModelProperty(value = "算法来源存储密码")
  private String codeDirPassword;
  @ApiModelProperty(value = "启动文件")
  private String entrypoint;
  @ApiModelProperty(value = "启动文件存储名称")
  private String entrypointName;
  @ApiModelProperty(value = "启动文件存储url")
  private String entrypointUrl;
  @ApiModelProperty(value = "启动文件存储密码")
  private String entrypointPassword;
  @ApiModelProperty(value = "数据来源")
  private String input;
  @ApiModelProperty(value = "数据来源存储名称")
  private String inputName;
  @ApiModelProperty(value = "数据来源存储url")
  private String inputUrl;
  @ApiModelProperty(value = "数据来源存储密码")
  private String inputPassword;
  @ApiModelProperty(value = "训练输出位置")
  private String output;
  @ApiModelProperty(value = "训练输出位置存储名称")
  private String outputName;
  @ApiModelProperty(value = "训练输出位置存储url")
  private String outputUrl;
  @ApiModelProperty(value = "训练输出位置存储密码")
  private String outputPassword;
  @ApiModelProperty(value = "任务日志路径")
  private String logDir;
  @ApiModelProperty(value = "任务日志路径存储名称")
  private String logDirName;
  @ApiModelProperty(value = "任务日志路径存储url")
  private String logDirUrl;
  @ApiModelProperty(value = "任务日志路径存储密码")
  private String logDirPassword;
  /**
   * Version list entries are loosely typed maps, like storages, so their keys and value types
   * depend on whoever fills them.
   */
  @ApiModelProperty(value = "版本列表")
  private List<Map<String, Object>> versionList;
  @ApiModelProperty(value = "优先级")
  private Integer priority;
  @ApiModelProperty(value = "启动命令")
  private String startCommand;
  /**
   * Package type per its annotation: 0 is vGPU, 1 is exclusive, and any other positive integer is
   * the number of shared environments. A value of 4, for example, means four environments share
   * the package.
   */
  @ApiModelProperty(value = "套餐类型   0:vgpu, 1:独享, 其他正整数:共享环境个数")
  private Integer packSlice;
  @ApiModelProperty(value = "tensorboard 地址")
  private String tensorboard;
  /**
   * TensorBoard state where 0 is off and 1 is on. The tensorboard field above holds its address.
   */
  @ApiModelProperty(value = "tensorboard 状态 0:关闭;1:开启")
  private Integer tensorboardState;
  /**
   * Queue count, labelled in the docs as the number of waiting positions.
   */
  @ApiModelProperty(value = "等待位数")
  private Integer waitNum;

  /**
   * Getters return fields directly with no defaulting, so a field that was never set comes back as
   * null.
   */
  public Long getId() {
    return id;
  }

  public String getOrgName() {
    return orgName;
  }

  public String getOrgGuid() {
    return orgGuid;
  }

  public Long getOrgId() {
    return orgId;
  }

  public String getUserName() {
    return userName;
  }

  public String getUserGuid() {
    return userGuid;
  }

  public Long getUserId() {
    return userId;
  }

  public String getJobName() {
    return jobName;
  }

  public String getJobGuid() {
    return jobGuid;
  }

  public Integer getStatus() {
    return status;
  }

  public String getStatusZh_cn() {
    return statusZh_cn;
  }

  public String getImage() {
    return image;
  }

  public Integer getFree() {
    return free;
  }

  public String getFreeZh_cn() {
    return freeZh_cn;
  }

  public Date getCreated() {
    return created;
  }

  public String getTrainingTime() {
    return trainingTime;
  }

  public Date getStartTime() {
    return startTime;
  }

  public String getRemark() {
    return remark;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getPackageValue() {
    return packageValue;
  }

  public String getEngineName() {
    return engineName;
  }

  public String getEngineId() {
    return engineId;
  }

  public String getIp() {
    return ip;
  }

  /**
   * Returns the stored list reference itself, so additions or removals made by the caller show up
   * in this response too. The same holds for every list and map getter below.
   */
  public List<Map<String, String>> getEngineList() {
    return engineList;
  }

  public List<Map<String, Object>> getStorages() {
    return storages;
  }

  public List<Map<String, String>> getPort() {
    return port;
  }

  public String getStartupCode() {
    return startupCode;
  }

  public String getCost() {
    return cost;
  }

  public String getTeam() {
    return team;
  }

  public String getTeamGuid() {
    return teamGuid;
  }

  public Long getTeamId() {
    return teamId;
  }

  public String getAddress() {
    return address;
  }

  public Map<String, String> getGpuMaps() {
    return gpuMaps;
  }

  public Integer getReplicas() {
    return replicas;
  }

  public String getReplicasZh_cn() {
    return replicasZh_cn;
  }

  public String getVersion() {
    return version;
  }

  public String getParams() {
    return params;
  }

  public String getCodeDir() {
    return codeDir;
  }

  public String getCodeDirName() {
    return codeDirName;
  }

  public String getCodeDirUrl() {
    return codeDirUrl;
  }

  public String getCodeDirPassword() {
    return codeDirPassword;
  }

  public String getEntrypoint() {
    return entrypoint;
  }

  public String getEntrypointName() {
    return entrypointName;
  }

  public String getEntrypointUrl() {
    return entrypointUrl;
  }

  public String getEntrypointPassword() {
    return entrypointPassword;
  }

  public String getInput() {
    return input;
  }

  public String getInputName() {
    return inputName;
  }

  public String getInputUrl() {
    return inputUrl;
  }

  public String getInputPassword() {
    return inputPassword;
  }

  public String getOutput() {
    return output;
  }

  public String getOutputName() {
    return outputName;
  }

  public String getOutputUrl() {
    return outputUrl;
  }

  public String getOutputPassword() {
    return outputPassword;
  }

  public String getLogDir() {
    return logDir;
  }

  public String getLogDirName() {
    return logDirName;
  }

  public String getLogDirUrl() {
    return logDirUrl;
  }

  public String getLogDirPassword() {
    return logDirPassword;
  }

  public List<Map<String, Object>> getVersionList() {
    return versionList;
  }

  public Integer getPriority() {
    return priority;
  }

  public String getStartCommand() {
    return startCommand;
  }

  public Integer getPackSlice() {
    return packSlice;
  }

  public String getTensorboard() {
    return tensorboard;
  }

  public Integer getTensorboardState() {
    return tensorboardState;
  }

  public Integer getWaitNum() {
    return waitNum;
  }

  /**
   * Setters store the argument as given, with no null or range check. A later call simply replaces
   * the earlier value.
   */
  public void setId(Long id) {
    this.id = id;
  }

  public void setOrgName(String orgName) {
    this.orgName = orgName;
  }

  public void setOrgGuid(String orgGuid) {
    this.orgGuid = orgGuid;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setUserGuid(String userGuid) {
    this.userGuid = userGuid;
  }

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  public void setJobName(String jobName) {
    this.jobName = jobName;
  }

  public void setJobGuid(String jobGuid) {
    this.jobGuid = jobGuid;
  }

  /**
   * Accepts any Integer, including values outside the documented -3 to 3 range, and leaves
   * statusZh_cn as it was.
   */
  public void setStatus(Integer status) {
    this.status = status;
  }

  public void setStatusZh_cn(String statusZh_cn) {
    this.statusZh_cn = statusZh_cn;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public void setFree(Integer free) {
    this.free = free;
  }

  public void setFreeZh_cn(String freeZh_cn) {
    this.freeZh_cn = freeZh_cn;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  public void setTrainingTime(String trainingTime) {
    this.trainingTime = trainingTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public void setRemark(String remark) {
    this.remark = remark;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public void setPackageValue(String packageValue) {
    this.packageValue = packageValue;
  }

  public void setEngineName(String engineName) {
    this.engineName = engineName;
  }

  public void setEngineId(String engineId) {
    this.engineId = engineId;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  /**
   * Keeps a reference to the caller's list rather than a copy, so later changes the caller makes
   * to that list are visible through getEngineList.
   */
  public void setEngineList(List<Map<String, String>> engineList) {
    this.engineList = engineList;
  }

  public void setStorages(List<Map<String, Object>> storages) {
    this.storages = storages;
  }

  public void setPort(List<Map<String, String>> port) {
    this.port = port;
  }

  public void setStartupCode(String startupCode) {
    this.startupCode = startupCode;
  }

  public void setCost(String cost) {
    this.cost = cost;
  }

  public void setTeam(String team) {
    this.team = team;
  }

  public void setTeamGuid(String teamGuid) {
    this.teamGuid = teamGuid;
  }

  public void setTeamId(Long teamId) {
    this.teamId = teamId;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setGpuMaps(Map<String, String> gpuMaps) {
    this.gpuMaps = gpuMaps;
  }

  public void setReplicas(Integer replicas) {
    this.replicas = replicas;
  }

  public void setReplicasZh_cn(String replicasZh_cn) {
    this.replicasZh_cn = replicasZh_cn;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setParams(String params) {
    this.params = params;
  }

  public void setCodeDir(String codeDir) {
    this.codeDir = codeDir;
  }

  public void setCodeDirName(String codeDirName) {
    this.codeDirName = codeDirName;
  }

  public void setCodeDirUrl(String codeDirUrl) {
    this.codeDirUrl = codeDirUrl;
  }

  public void setCodeDirPassword(String codeDirPassword) {
    this.codeDirPassword = codeDirPassword;
  }

  public void setEntrypoint(String entrypoint) {
    this.entrypoint = entrypoint;
  }

  public void setEntrypointName(String entrypointName) {
    this.entrypointName = entrypointName;
  }

  public void setEntrypointUrl(String entrypointUrl) {
    this.entrypointUrl = entrypointUrl;
  }

  public void setEntrypointPassword(String entrypointPassword) {
    this.entrypointPassword = entrypointPassword;
  }

  public void setInput(String input) {
    this.input = input;
  }

  public void setInputName(String inputName) {
    this.inputName = inputName;
  }

  public void setInputUrl(String inputUrl) {
    this.inputUrl = inputUrl;
  }

  public void setInputPassword(String inputPassword) {
    this.inputPassword = inputPassword;
  }

  public void setOutput(String output) {
    this.output = output;
  }

  public void setOutputName(String outputName) {
    this.outputName = outputName;
  }

  public void setOutputUrl(String outputUrl) {
    this.outputUrl = outputUrl;
  }

  public void setOutputPassword(String outputPassword) {
    this.outputPassword = outputPassword;
  }

  public void setLogDir(String logDir) {
    this.logDir = logDir;
  }

  public void setLogDirName(String logDirName) {
    this.logDirName = logDirName;
  }

  public void setLogDirUrl(String logDirUrl) {
    this.logDirUrl = logDirUrl;
  }

  public void setLogDirPassword(String logDirPassword) {
    this.logDirPassword = logDirPassword;
  }

  public void setVersionList(List<Map<String, Object>> versionList) {
    this.versionList = versionList;
  }

  public void setPriority(Integer priority) {
    this.priority = priority;
  }

  public void setStartCommand(String startCommand) {
    this.startCommand = startCommand;
  }

  /**
   * Stores the package type without checking it against the documented 0, 1 or positive
   * shared-count values, so a negative number passes through unchanged.
   */
  public void setPackSlice(Integer packSlice) {
    this.packSlice = packSlice;
  }

  public void setTensorboard(String tensorboard) {
    this.tensorboard = tensorboard;
  }

  public void setTensorboardState(Integer tensorboardState) {
    this.tensorboardState = tensorboardState;
  }

  /**
   * Like the other setters this only assigns. Call order therefore does not matter, except that a
   * repeated call overwrites the earlier value.
   */
  public void setWaitNum(Integer waitNum) {
    this.waitNum = waitNum;
  }
}
