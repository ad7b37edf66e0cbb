/*
 * Carries the parameters of one AI model training job back to API clients as a plain data holder,
 * with one private field and one public getter and setter per value. Swagger's ApiModel and
 * ApiModelProperty annotations describe the class and each field in the generated API
 * documentation. No method validates, converts or combines values: every getter returns its field
 * exactly as its setter last stored it, so the code that fills the object decides which fields are
 * populated and which stay null. No field depends on another, so setters can be called in any
 * order.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The value gives the model its name in the generated docs, and the description marks it as the
 * response object for training parameter management.
 */
@ApiModel(value = "GetJobParamResponse", description = "AI模型训练参数管理信息返回对象")
public class GetJobParamResponse {
    /**
     * Organisation, user and team each use the same three fields: a display name, a GUID string
     * and a numeric ID. The IDs are boxed Long, so any of them can be null when the filler leaves
     * it unset.
     */
    @ApiModelProperty(value ="组织名称")
    private String orgName;
    @ApiModelProperty(value ="组织GUID")
    private String orgGuid;
    @ApiModelProperty(value ="组织ID")
    private Long orgId;
    @ApiModelProperty(value ="用户")
    private String userName;
    @ApiModelProperty(value ="用户GUID")
    private String userGuid;
    @ApiModelProperty(value ="用户ID")
    private Long userId;
    @ApiModelProperty(value ="团队名")
    private String team;
    @ApiModelProperty(value ="团队guid")
    private String teamGuid;
    @ApiModelProperty(value ="团队id")
    private Long teamId;
    /**
     * The name, the ID and the guid field further down together identify the saved parameter set,
     * but nothing here checks that they agree with each other.
     */
    @ApiModelProperty(value ="参数名称")
    private String paramName;
    @ApiModelProperty(value ="参数ID")
    private Long paramId;
    @ApiModelProperty(value ="框架及版本")
    private String image;
    /**
     * Run parameters stay one unparsed String, so any structure inside them is decoded elsewhere,
     * not by this class.
     */
    @ApiModelProperty(value ="运行参数")
    private String params;
    /**
     * Holds a mutable java.util.Date by reference, so the object given to setCreated is the same
     * object getCreated hands out.
     */
    @ApiModelProperty(value ="创建时间")
    private Date created;
    @ApiModelProperty(value ="备注")
    private String remark;
    @ApiModelProperty(value ="guid")
    private String guid;
    @ApiModelProperty(value ="套餐名称")
    private String packageName;
    @ApiModelProperty(value ="套餐信息")
    private String packageValue;
    /**
     * Starts a group of four fields: the location value itself, then its storage name, storage url
     * and storage password. Entrypoint, input, output and logDir repeat this same pattern. The
     * class does not tie the four together, so whoever fills the response must set them
     * consistently.
     */
    @ApiModelProperty(value ="算法来源")
    private String codeDir;
    @ApiModelProperty(value ="算法来源存储名称")
    private String codeDirName;
    @ApiModelProperty(value ="算法来源存储url")
    private String codeDirUrl;
    @ApiModelProperty(value ="算法来源存储密码")
    private String codeDirPassword;
    @ApiModelProperty(value ="启动文件")
    private String entrypoint;
    @ApiModelProperty(value ="启动文件存储名称")
    private String entrypointName;
    @ApiModelProperty(value ="启动文件存储url")
    private String entrypointUrl;
    @ApiModelProperty(value ="启动文件存储密码")
    private String entrypointPassword;
    @ApiModelProperty(value ="数据来源")
    private String input;
    @ApiModelProperty(value ="数据来源存储名称")
    private String inputName;
    @ApiModelProperty(value ="数据来源存储url")
    private String inputUrl;
    @ApiModelProperty(value ="数据来源存储密码")
    private String inputPassword;
    @ApiModelProperty(value ="训练输出位置")
    private String output;
    @ApiModelProperty(value ="训练输出位置存储名称")
    private String outputName;
    @ApiModelProperty(value ="训练输出位置存储url")
    private String outputUrl;
    @ApiModelProperty(value ="训练输出位置存储密码")
    private String outputPassword;
    @ApiModelProperty(value ="任务日志路径")
    private String logDir;
    @ApiModelProperty(value ="任务日志路径存储名称")
    private String logDirName;
    @ApiModelProperty(value ="任务日志路径存储url")
    private String logDirUrl;
    @ApiModelProperty(value ="任务日志路径存储密码")
    private String logDirPassword;
    /**
     * A list of string-keyed maps with untyped values; the map keys and value types are not fixed
     * by this class, so readers must check each entry's type themselves.
     */
    @ApiModelProperty(value ="数据存储")
    private List<Map<String, Object>> storages;
    @ApiModelProperty(value = "启动命令")
    private String startCommand;
    /**
     * Per its annotation, 0 means vGPU, 1 means exclusive, and any other positive integer is the
     * number of shared environments. It is an Integer, so it may be null, and nothing here rejects
     * zero-or-negative values outside those cases.
     */
    @ApiModelProperty(value ="套餐类型   0:vgpu, 1:独享, 其他正整数:共享环境个数")
    private Integer packSlice;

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

    public String getTeam() {
        return team;
    }

    public String getTeamGuid() {
        return teamGuid;
    }

    public Long getTeamId() {
        return teamId;
    }

    public String getParamName() {
        return paramName;
    }

    public Long getParamId() {
        return paramId;
    }

    public String getImage() {
        return image;
    }

    public String getParams() {
        return params;
    }

    /**
     * Returns the stored Date itself, so a caller that mutates it also changes this response.
     */
    public Date getCreated() {
        return created;
    }

    public String getRemark() {
        return remark;
    }

    public String getGuid() {
        return guid;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageValue() {
        return packageValue;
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

    /**
     * Returns the list held in the field without copying, so changes made through the returned
     * list appear in this response.
     */
    public List<Map<String, Object>> getStorages() {
        return storages;
    }

    public String getStartCommand() {
        return startCommand;
    }

    /**
     * May return null, and unboxing that result to int at the caller would throw a
     * NullPointerException.
     */
    public Integer getPackSlice() {
        return packSlice;
    }

    /**
     * Each setter assigns its argument straight to the field with no checks, so null and empty
     * strings are accepted and kept as given.
     */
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

    public void setTeam(String team) {
        this.team = team;
    }

    public void setTeamGuid(String teamGuid) {
        this.teamGuid = teamGuid;
    }

    public void setTeamId(Long teamId) {
        this.teamId = teamId;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public void setParamId(Long paramId) {
        this.paramId = paramId;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * Keeps the caller's Date instance rather than a copy, so later changes to it by the caller
     * show through getCreated.
     */
    public void setCreated(Date created) {
        this.created = created;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageValue(String packageValue) {
        this.packageValue = packageValue;
    }

    /**
     * The codeDir setters, and the matching setter groups for entrypoint, input, output and logDir
     * below, each update only one of the four related fields. Changing a location therefore needs
     * all four setters of its group to keep them in step.
     */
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

    /**
     * Stores the caller's list reference, so the caller and this response share one list after the
     * call.
     */
    public void setStorages(List<Map<String, Object>> storages) {
        this.storages = storages;
    }

    public void setStartCommand(String startCommand) {
        this.startCommand = startCommand;
    }

    /**
     * Accepts any Integer, including negatives or null, with no mapping onto the package types
     * described on the field.
     */
    public void setPackSlice(Integer packSlice) {
        this.packSlice = packSlice;
    }
}
