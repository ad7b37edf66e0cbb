/*
 * A request bean for the overview's resource monitoring query: which server, which kind of server,
 * a preset time range and explicit start and end times.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ResourceMonitoringRequest",description = "总览-资源监控请求对象")
public class ResourceMonitoringRequest {

    @ApiModelProperty(value = "编号",required = true)
    private Long id;

    /**
     * 1 means compute server and 2 means storage server.
     */
    @ApiModelProperty(value = "1表示计算服务器,2表示存储服务器",required = true)
    private Integer engType;

    /**
     * 1 is today, 2 the last 7 days and 3 the last 30 days.
     */
    @ApiModelProperty(value = "1表示今天，2表示近7天，3表示近30天",required = true)
    private Integer type;

    /**
     * Both the preset type and these strings are marked required, so the class does not decide
     * which one wins; the times stay unparsed strings.
     */
    @ApiModelProperty(value = "开始时间",required = true)
    private String start;

    @ApiModelProperty(value = "结束时间",required = true)
    private String end;

    public Long getId() {
        return id;
    }

    public Integer getEngType() {
        return engType;
    }

    public Integer getType() {
        return type;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setEngType(Integer engType) {
        this.engType = engType;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setEnd(String end) {
        this.end = end;
    }
}
