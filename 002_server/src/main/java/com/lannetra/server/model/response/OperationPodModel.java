/*
 * Data holder for one container event shown to clients: its id, name, type, reason, message, the
 * kind of object it concerns, and when it last occurred. Every field is set and read through plain
 * accessors with no checks.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("容器事件")
public class OperationPodModel {
    @ApiModelProperty("事件id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("类型")
    private String type;

    @ApiModelProperty("原因")
    private String reason;

    @ApiModelProperty("信息")
    private String message;

    @ApiModelProperty("对象类型")
    private String kind;

    /**
     * The last occurrence time is kept as a String rather than a Date. Its format is whatever the
     * filling code writes, and no parsing or time-zone handling happens here.
     */
    @ApiModelProperty("最后发生时间")
    private String lastOccurrenceTime;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }

    public String getKind() {
        return kind;
    }

    public String getLastOccurrenceTime() {
        return lastOccurrenceTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setLastOccurrenceTime(String lastOccurrenceTime) {
        this.lastOccurrenceTime = lastOccurrenceTime;
    }
}
