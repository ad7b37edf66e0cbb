/*
 * Empty bean with only a Swagger model label; it carries no data.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;

@ApiModel("镜像")
public class FrameModel {
}
