/*
 * Wraps the log text of an image import as one String in a ResultResponse, inheriting the base
 * type's members.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("镜像导入日志")
public class ImagePullLogResponse extends ResultResponse {
    @ApiModelProperty("日志")
    private String logs;

    public String getLogs() {
        return logs;
    }

    public void setLogs(String logs) {
        this.logs = logs;
    }
}
