/*
 * Carries one reading of GPU monitoring data. Its Swagger notes describe utilization in percent,
 * temperature in degrees Celsius, fan speed in percent, and memory used and total memory in
 * megabytes. The three rate-style readings are kept as strings while the two memory amounts are
 * Long, so callers must handle the two kinds differently. The getters and setters only read and
 * assign the fields.
 */
package com.lannetra.server.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("gpu监控数据")
public class GPUMetricModel {

    @ApiModelProperty("gpu使用率(%)")
    private String utilization;

    @ApiModelProperty("gpu温度(℃)")
    private String temp;

    @ApiModelProperty("gpu风扇使用率(%)")
    private String fan_speed;

    @ApiModelProperty("gpu显存使用量(M)")
    private Long mem_used;

    @ApiModelProperty("gpu显存总量(M)")
    private Long mem_total;

    public String getUtilization() {
        return utilization;
    }

    public String getTemp() {
        return temp;
    }

    public String getFan_speed() {
        return fan_speed;
    }

    public Long getMem_used() {
        return mem_used;
    }

    public Long getMem_total() {
        return mem_total;
    }

    public void setUtilization(String utilization) {
        this.utilization = utilization;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public void setFan_speed(String fan_speed) {
        this.fan_speed = fan_speed;
    }

    public void setMem_used(Long mem_used) {
        this.mem_used = mem_used;
    }

    public void setMem_total(Long mem_total) {
        this.mem_total = mem_total;
    }
}
