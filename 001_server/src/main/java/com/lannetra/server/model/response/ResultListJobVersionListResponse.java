/*
 * Returns one page of job-version records of any element type together with the context they
 * belong to: organisation, department, user and job, each given by name, GUID and numeric ID. On
 * top of ResultResponse it adds paging figures. Each part of a context triple is set on its own,
 * so nothing ensures that a name, GUID and ID refer to the same object.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 返回对象
 * @param <Entity>
 */
@ApiModel(value = "ResultListJobVersionListResponse", description = "返回对象")
public class ResultListJobVersionListResponse<Entity> extends ResultResponse {
    private static final long serialVersionUID = 7243348462340540834L;

    /**
     * 数据列表
     */
    private List<Entity> list = new ArrayList<>();


    /**
     * Documented as total pages despite its name; page is the current page number, total the
     * record count for paging and totalElements the overall count.
     */
    @ApiModelProperty(value = "总页数")
    private Long size;

    @ApiModelProperty(value = "当前页码")
    private Integer page;

    @ApiModelProperty(value = "分页总记录数")
    private Long total;

    @ApiModelProperty(value = "总记录数")
    private Long totalElements;

    /**
     * Organisation context; orgName, orgGuid and orgId are independent fields, and each stays null
     * until its own setter runs.
     */
    @ApiModelProperty(value="组织名称")
    private String orgName;

    @ApiModelProperty(value="组织GUID")
    private String orgGuid;

    @ApiModelProperty(value="组织ID")
    private Long orgId;

    /**
     * User context given by name, GUID and Long ID, filled one field at a time like the
     * organisation triple.
     */
    @ApiModelProperty(value="用户")
    private String userName;

    @ApiModelProperty(value="用户GUID")
    private String userGuid;

    @ApiModelProperty(value="用户ID")
    private Long userId;

    /**
     * Department context, kept as the same kind of name, GUID and Long ID triple.
     */
    @ApiModelProperty(value="部门名")
    private String depName;

    @ApiModelProperty(value="部门guid")
    private String depGuid;

    @ApiModelProperty(value="部门id")
    private Long depId;

    /**
     * Job context; there is a single job triple per response, not one per list entry.
     */
    @ApiModelProperty(value="任务名")
    private String jobName;

    @ApiModelProperty(value="任务guid")
    private String jobGuid;

    @ApiModelProperty(value="任务id")
    private Long jobId;


    /**
     * Getters return the stored references directly, so a caller that changes the returned list
     * changes this response.
     */
    public List<Entity> getList() {
        return list;
    }

    public Long getSize() {
        return size;
    }

    public Integer getPage() {
        return page;
    }

    public Long getTotal() {
        return total;
    }

    public Long getTotalElements() {
        return totalElements;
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

    public String getDepName() {
        return depName;
    }

    public String getDepGuid() {
        return depGuid;
    }

    public Long getDepId() {
        return depId;
    }

    public String getJobName() {
        return jobName;
    }

    public String getJobGuid() {
        return jobGuid;
    }

    public Long getJobId() {
        return jobId;
    }

    /**
     * Replaces the empty default list by reference; passing null makes getList return null.
     */
    public void setList(List<Entity> list) {
        this.list = list;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public void setTotalElements(Long totalElements) {
        this.totalElements = totalElements;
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

    public void setDepName(String depName) {
        this.depName = depName;
    }

    public void setDepGuid(String depGuid) {
        this.depGuid = depGuid;
    }

    public void setDepId(Long depId) {
        this.depId = depId;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setJobGuid(String jobGuid) {
        this.jobGuid = jobGuid;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }
}
