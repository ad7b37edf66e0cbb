/*
 * Groups price-package usage figures for an overview screen into four lists, one each for
 * development environments, training jobs, model services and data annotation, with one
 * PricePackageStatisticsVO row per package.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PricePackageStatisticsResponse", description="总览-套餐使用返回对象")
public class PricePackageStatisticsResponse extends ResultResponse {

    private static final long serialVersionUID = 1L;

    /**
     * Each list starts as an empty ArrayList, so a category with no packages reads back as an
     * empty list rather than null unless a setter is given null.
     */
    @ApiModelProperty(value = "开发环境")
    private List<PricePackageStatisticsVO> resourcePricePackageStatisticses= new ArrayList<>();
    @ApiModelProperty(value = "训练任务")
    private List<PricePackageStatisticsVO> jobPricePackageStatisticses= new ArrayList<>();
    @ApiModelProperty(value = "模型服务")
    private List<PricePackageStatisticsVO> servicePricePackageStatisticses= new ArrayList<>();
    /**
     * Named without the Price part that the other three carry, so its accessors are
     * getAnnotationPackageStatisticses and setAnnotationPackageStatisticses; code that builds
     * property names by pattern must allow for this.
     */
    @ApiModelProperty(value = "数据标注")
    private List<PricePackageStatisticsVO> annotationPackageStatisticses= new ArrayList<>();

    public List<PricePackageStatisticsVO> getResourcePricePackageStatisticses() {
        return resourcePricePackageStatisticses;
    }

    public List<PricePackageStatisticsVO> getJobPricePackageStatisticses() {
        return jobPricePackageStatisticses;
    }

    public List<PricePackageStatisticsVO> getServicePricePackageStatisticses() {
        return servicePricePackageStatisticses;
    }

    public List<PricePackageStatisticsVO> getAnnotationPackageStatisticses() {
        return annotationPackageStatisticses;
    }

    /**
     * Setters store the given list reference as is, replacing the default; later changes to the
     * caller's list show through here.
     */
    public void setResourcePricePackageStatisticses(List<PricePackageStatisticsVO> resourcePricePackageStatisticses) {
        this.resourcePricePackageStatisticses = resourcePricePackageStatisticses;
    }

    public void setJobPricePackageStatisticses(List<PricePackageStatisticsVO> jobPricePackageStatisticses) {
        this.jobPricePackageStatisticses = jobPricePackageStatisticses;
    }

    public void setServicePricePackageStatisticses(List<PricePackageStatisticsVO> servicePricePackageStatisticses) {
        this.servicePricePackageStatisticses = servicePricePackageStatisticses;
    }

    public void setAnnotationPackageStatisticses(List<PricePackageStatisticsVO> annotationPackageStatisticses) {
        this.annotationPackageStatisticses = annotationPackageStatisticses;
    }
}
