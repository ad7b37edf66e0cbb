/*
 * Adds no fields, so a log download result is only what ResultResponse carries.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "LogResponseResponse", description = "日志下载结果")
public class LogResponseResponse extends ResultResponse {
}
