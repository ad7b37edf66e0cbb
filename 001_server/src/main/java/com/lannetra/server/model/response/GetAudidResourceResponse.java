/*
 * Carries one audit record for an AI development environment to an API client, pairing raw codes
 * with display text and each old package or node count with its new one. It holds no logic:
 * getters and setters read and write the fields directly, with no checks or defaults, and every
 * field starts null until set. The Swagger annotations only describe each field in the generated
 * API documentation.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "GetAudidResourceResponse", description = "AI开发环境审核信息返回对象")
public class GetAudidResourceResponse {
    /**
     * The id is a String, while orgId and resourceId are Long, so callers should not assume one
     * numeric id type across this record.
     */
    @ApiModelProperty(value = "编号")
    private String id;

    @ApiModelProperty(value = "组织名称")
    private String orgName;

    @ApiModelProperty(value = "组织ID")
    private Long orgId;

    @ApiModelProperty(value = "用户")
    private String userName;

    @ApiModelProperty(value = "环境名称")
    private String resourceName;

    @ApiModelProperty(value = "环境ID")
    private Long resourceId;

    /**
     * Per its annotation, free is 0 for charged and 1 for free, and freeZh_cn holds the matching
     * display text. Nothing here derives one from the other, so set both together or they will
     * disagree.
     */
    @ApiModelProperty(value = "计费模式0表示计费,1表示免费")
    private Integer free;

    @ApiModelProperty(value = "计费模式")
    private String freeZh_cn;

    /**
     * packageOldName/packageOldValue and packageNewName/packageNewValue form the before and after
     * sides of the package change. Each half is a separate string and is set on its own.
     */
    @ApiModelProperty(value = "扩容前")
    private String packageOldName;

    @ApiModelProperty(value = "扩容前")
    private String packageOldValue;

    @ApiModelProperty(value = "扩容后")
    private String packageNewName;

    @ApiModelProperty(value = "扩容后")
    private String packageNewValue;

    @ApiModelProperty(value = "付款方式")
    private String pay;

    @ApiModelProperty(value = "付款方式-剩余时间")
    private String pay_time;

    /**
     * instanceNew and instanceOld are boxed and may be null, so unboxing an unset one into an int
     * throws NullPointerException.
     */
    @ApiModelProperty(value = "节点数新")
    private Integer instanceNew;

    @ApiModelProperty(value = "节点数旧")
    private Integer instanceOld;

    public String getId() {
        return id;
    }

    public String getOrgName() {
        return orgName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Long getResourceId() {
        return resourceId;
    }

    /**
     * Returns the raw code. Compare it with equals or intValue, because == on two Integer objects
     * compares references outside the small cached range.
     */
    public Integer getFree() {
        return free;
    }

    public String getFreeZh_cn() {
        return freeZh_cn;
    }

    public String getPackageOldName() {
        return packageOldName;
    }

    public String getPackageOldValue() {
        return packageOldValue;
    }

    public String getPackageNewName() {
        return packageNewName;
    }

    public String getPackageNewValue() {
        return packageNewValue;
    }

    public String getPay() {
        return pay;
    }

    public String getPay_time() {
        return pay_time;
    }

    public Integer getInstanceNew() {
        return instanceNew;
    }

    public Integer getInstanceOld() {
        return instanceOld;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public void setFree(Integer free) {
        this.free = free;
    }

    public void setFreeZh_cn(String freeZh_cn) {
        this.freeZh_cn = freeZh_cn;
    }

    public void setPackageOldName(String packageOldName) {
        this.packageOldName = packageOldName;
    }

    public void setPackageOldValue(String packageOldValue) {
        this.packageOldValue = packageOldValue;
    }

    public void setPackageNewName(String packageNewName) {
        this.packageNewName = packageNewName;
    }

    public void setPackageNewValue(String packageNewValue) {
        this.packageNewValue = packageNewValue;
    }

    public void setPay(String pay) {
        this.pay = pay;
    }

    public void setPay_time(String pay_time) {
        this.pay_time = pay_time;
    }

    public void setInstanceNew(Integer instanceNew) {
        this.instanceNew = instanceNew;
    }

    public void setInstanceOld(Integer instanceOld) {
        this.instanceOld = instanceOld;
    }

}
