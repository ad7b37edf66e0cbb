/*
 * Groups dashboard counts for seven areas of the platform into one result, each area a
 * BusinessDataVO of normal, error and other counts, on top of the fields inherited from
 * ResultResponse. Every area starts null and is filled only through its setter, so a client sees
 * null for any area the caller left unset.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 描述 总览-业务数据返回对象
 */
@ApiModel(value = "BusinessDataResponse", description = "总览-业务数据返回对象")
public class BusinessDataResponse extends ResultResponse{
    private static final long serialVersionUID = 1L;
    /**
     * Each area should hold its own BusinessDataVO instance; if two areas were given the same
     * instance, a later change to its counts would show in both.
     */
    @ApiModelProperty("开发环境")
    private BusinessDataVO resourceBusinessData;
    @ApiModelProperty("训练任务")
    private BusinessDataVO jobBusinessData;
    @ApiModelProperty("超参调优")
    private BusinessDataVO automlBusinessData;
    @ApiModelProperty("模型管理")
    private BusinessDataVO modelBusinessData;
    @ApiModelProperty("模型服务")
    private BusinessDataVO serviceBusinessData;
    @ApiModelProperty("存储管理")
    private BusinessDataVO storageBusinessData;
    @ApiModelProperty("存储管理")
    private BusinessDataVO annotationBusinessData;
    /**
     * The public no-arg constructor lets serializers and callers create an empty response before
     * filling each area.
     */
    public BusinessDataResponse(){}

    /**
     * Getters return the stored BusinessDataVO itself, so changing its counts after reading
     * changes this response.
     */
    public BusinessDataVO getResourceBusinessData() {
        return resourceBusinessData;
    }

    public BusinessDataVO getJobBusinessData() {
        return jobBusinessData;
    }

    public BusinessDataVO getAutomlBusinessData() {
        return automlBusinessData;
    }

    public BusinessDataVO getModelBusinessData() {
        return modelBusinessData;
    }

    public BusinessDataVO getServiceBusinessData() {
        return serviceBusinessData;
    }

    public BusinessDataVO getStorageBusinessData() {
        return storageBusinessData;
    }

    public BusinessDataVO getAnnotationBusinessData() {
        return annotationBusinessData;
    }

    public void setResourceBusinessData(BusinessDataVO resourceBusinessData) {
        this.resourceBusinessData = resourceBusinessData;
    }

    public void setJobBusinessData(BusinessDataVO jobBusinessData) {
        this.jobBusinessData = jobBusinessData;
    }

    public void setAutomlBusinessData(BusinessDataVO automlBusinessData) {
        this.automlBusinessData = automlBusinessData;
    }

    public void setModelBusinessData(BusinessDataVO modelBusinessData) {
        this.modelBusinessData = modelBusinessData;
    }

    public void setServiceBusinessData(BusinessDataVO serviceBusinessData) {
        this.serviceBusinessData = serviceBusinessData;
    }

    public void setStorageBusinessData(BusinessDataVO storageBusinessData) {
        this.storageBusinessData = storageBusinessData;
    }

    public void setAnnotationBusinessData(BusinessDataVO annotationBusinessData) {
        this.annotationBusinessData = annotationBusinessData;
    }
}
