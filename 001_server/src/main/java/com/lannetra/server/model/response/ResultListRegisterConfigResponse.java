/*
 * Generic result holding a list of Entity rows and a list of ListRegisterConfigResponseOrgVo
 * entries on top of ResultResponse. Only accessors are generated.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 注册配置列表返回对象，附组织及其部门
 *
 * @param <Entity>
 */
@ApiModel(value = "ResultListRegisterConfigResponse", description = "返回对象")
@Getter
@Setter
public class ResultListRegisterConfigResponse<Entity> extends ResultResponse {

    /**
     * Both lists start empty, so neither reads as null unless a setter assigns null.
     */
    @ApiModelProperty("数据列表")
    private List<Entity> list = new ArrayList<>();

    @ApiModelProperty("组织信息")
    private List<ListRegisterConfigResponseOrgVo> orgs = new ArrayList<>();
}
