/*
 * Returns one page of management-user records of any element type, together with a list of
 * GetMgrRoleResponse role entries and paging figures, on top of ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 返回对象
 *
 * @param <Entity>
 */
@ApiModel(value = "ResulMgrUsertListResponse", description = "返回对象")
public class ResulMgrUsertListResponse<Entity> extends ResultResponse {

    private static final long serialVersionUID = 7243348462340540834L;

    /**
     * 数据列表
     */
    private List<Entity> list = new ArrayList<>();
    /**
     * 角色列表
     */
    private List<GetMgrRoleResponse> roles = new ArrayList<>();


    /**
     * Documented as total pages despite its name; page is the current page number.
     */
    @ApiModelProperty(value = "总页数")
    private Long size;

    @ApiModelProperty(value = "当前页码")
    private Integer page;

    /**
     * total and totalElements carry the same annotation text, total record count; which one a
     * caller should read depends on how the producer fills them, since this class sets neither.
     */
    @ApiModelProperty(value = "总记录数")
    private Long total;

    @ApiModelProperty(value = "总记录数")
    private Long totalElements;

    public List<Entity> getList() {
        return list;
    }

    public List<GetMgrRoleResponse> getRoles() {
        return roles;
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

    /**
     * Both list setters replace the empty defaults by reference; passing null makes the matching
     * getter return null.
     */
    public void setList(List<Entity> list) {
        this.list = list;
    }

    public void setRoles(List<GetMgrRoleResponse> roles) {
        this.roles = roles;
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
}
