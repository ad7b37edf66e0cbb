/*
 * A request bean for editing an organisation's basic details: its id and name, whether it is free
 * or billed, a top-up balance, an availability window and its department, manager and member
 * fields. Values are held as given with getters and setters only. Nothing here checks that the
 * window's start comes before its end or parses the date strings.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "OrgBaseRequest",description = "修改组织基本信息")
public class OrgBaseRequest {

    @ApiModelProperty(value = "编号",required = true)
    private Long id;

    @ApiModelProperty(value = "组织名",required = true)
    private String name;

    /**
     * Integer codes rather than a boolean: 0 is free and 1 is billed, and null when the field is
     * omitted.
     */
    @ApiModelProperty(value = "0表示免费，１表示计费",required = true)
    private Integer free;

    /**
     * Optional and a Double, so it is null for free organisations that send no amount; floating
     * point can carry rounding error in money sums.
     */
    @ApiModelProperty(value = "充值金额",required = false)
    private Double balance;

    /**
     * A null start means no time limit; the value stays an unparsed string, so its format is set
     * by whoever reads it.
     */
    @ApiModelProperty(value = "可用时长启始时间(如果为空表示永久)",required = false)
    private String expStart;

    @ApiModelProperty(value = "可用时长结束时间" ,required = false)
    private String expEnd;

    @ApiModelProperty(value = "部门",required = true)
    private String department;

    @ApiModelProperty(value = "部门管理员",required = true)
    private String manager;

    /**
     * Held as one string, not a list, so several members must be packed into it by the caller.
     */
    @ApiModelProperty(value = "部门成员",required = true)
    private String member;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getFree() {
        return free;
    }

    public Double getBalance() {
        return balance;
    }

    public String getExpStart() {
        return expStart;
    }

    public String getExpEnd() {
        return expEnd;
    }

    public String getDepartment() {
        return department;
    }

    public String getManager() {
        return manager;
    }

    public String getMember() {
        return member;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFree(Integer free) {
        this.free = free;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public void setExpStart(String expStart) {
        this.expStart = expStart;
    }

    public void setExpEnd(String expEnd) {
        this.expEnd = expEnd;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public void setMember(String member) {
        this.member = member;
    }
}
