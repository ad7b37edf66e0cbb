/*
 * Returns one page of package records of any element type with paging figures, an organisation
 * count and a free-form fastjson JSONObject, on top of ResultResponse.
 */
package com.lannetra.server.model.response;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 返回对象
 *
 * @param <Entity>
 */
@ApiModel(value = "ResultListResponse", description = "返回对象")
public class ResultListPackResponse<Entity> extends ResultResponse {
    private static final long serialVersionUID = 7243348462340540834L;

    /**
     * 数据列表
     */
    private List<Entity> list = new ArrayList<>();


    /**
     * Documented as total pages despite its name; page is the current page, total the record count
     * for paging and totalElements the overall count.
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
     * Uses com.alibaba.fastjson.JSONObject, unlike the net.sf.json types in the resource
     * responses, so objects from the two libraries are not interchangeable here; it has no
     * ApiModelProperty text.
     */
    private JSONObject jsonObject;

    /**
     * Number of organisations, a boxed Integer that stays null until setOrgCount is called.
     */
    @ApiModelProperty(value = "组织个数")
    private Integer orgCount;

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

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public Integer getOrgCount() {
        return orgCount;
    }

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

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public void setOrgCount(Integer orgCount) {
        this.orgCount = orgCount;
    }
}
