/*
 * Carries the parameters of a paged list query: a target id, page number and size, a state filter,
 * a time ordering, search text and a notification type. Only pageNum, pageSize and state get
 * defaults. Nothing here validates ranges or combinations of values.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("查询列表请求参数")
public class AccountsRequest {
    @ApiModelProperty(value = "用户id/部门id", required = true)
    private Long id;

    /**
     * 当前页数
     * 默认1
     */
    @ApiModelProperty(value = "当前页数,为null默认1")
    private Integer pageNum = 1;

    /**
     * 每页数量
     * 默认10
     */
    @ApiModelProperty(value = "每页条数,为null默认10")
    private Integer pageSize = 10;
    /**
     * 用户状态
     * -2:全部 -1:禁用 0:待审批 1:启用
     */
    @ApiModelProperty(value = "用户状态:-2ALL(默认); -1禁用；1启用；0待审核/0未推送；1已推送")
    private Integer state = -2;

    /**
     * 用户列表排序
     * -1:默认 ; 0:时间降序 1:时间升序
     */
    @ApiModelProperty(value = "时间排序:-1或null管理端排序(默认);0降序;1升序")
    private Integer timeType;

    /**
     * Free text with no default, so it is null when the request does not send it.
     */
    @ApiModelProperty(value = "搜索内容")
    private String search;

    @ApiModelProperty(value = "通知类型：0组织，1产品")
    private Integer type;

    public Long getId() {
        return id;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getState() {
        return state;
    }

    public Integer getTimeType() {
        return timeType;
    }

    public String getSearch() {
        return search;
    }

    public Integer getType() {
        return type;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Binding calls this setter only for values present in the request. An omitted pageNum keeps
     * its default of 1, but an explicit null replaces it with null, and the null-means-1 rule from
     * the API note is not applied in this class.
     */
    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * The default of -2 stands for all states, following the codes in the field's comment.
     */
    public void setState(Integer state) {
        this.state = state;
    }

    /**
     * timeType has no default, so an absent value stays null, which the API note treats like -1.
     */
    public void setTimeType(Integer timeType) {
        this.timeType = timeType;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
