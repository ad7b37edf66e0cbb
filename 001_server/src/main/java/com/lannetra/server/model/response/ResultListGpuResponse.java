/*
 * Returns one page of records of any element type with paging figures and a single status code
 * plus its display text, on top of ResultResponse.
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
@ApiModel(value = "ResultListGpuResponse", description = "返回对象")
public class ResultListGpuResponse<Entity> extends ResultResponse {
    private static final long serialVersionUID = 7243348462340540834L;

    /**
     * 数据列表
     */
    private List<Entity> list = new ArrayList<>();


    /**
     * Documented as total pages despite its name; per their annotations, total is the record count
     * for paging and totalElements the overall record count.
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
     * Status codes as documented: -3 start failed, -2 request failed, -1 training failed, 0
     * waiting to train, 1 training, 2 training finished, 3 stopped.
     */
    @ApiModelProperty(value = "状态：-3 启动失败 -2 申请失败 -1 训练失败 0 等待训练 1 训练中 2 训练完成 3 停止")
    private Integer status;

    /**
     * Display text for status; the setter accepts any string, so keeping it in step with status is
     * up to the caller.
     */
    @ApiModelProperty(value = "状态")
    private String statusZh_cn;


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

    public Integer getStatus() {
        return status;
    }

    public String getStatusZh_cn() {
        return statusZh_cn;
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

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusZh_cn(String statusZh_cn) {
        this.statusZh_cn = statusZh_cn;
    }
}
