/*
 * Adds no fields, so an operation's result is exactly what ResultResponse carries.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "OperationResponse", description = "操作结果")
public class OperationResponse extends ResultResponse {
}
