/*
 * Generic list envelope: a list of items of any element type together with a status code, a
 * message and an optional map of extra string values. It is Serializable so it can be written out
 * as a whole, which at run time also needs the list elements and the map to be serializable.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * description :  返回列表类
 */
@ApiModel(value = "MgrUserLoginResultListResponse", description = "返回对象")
public class MgrUserLoginResultListResponse<Entity> implements Serializable {
    private static final long serialVersionUID = 7243348462340540834L;
    @ApiModelProperty("登录用户信息")
    private List<Entity> list = new ArrayList<>();
    @ApiModelProperty("状态　０成功,1错误")
    private Integer code;
    @ApiModelProperty("响应信息")
    private String message;
    /**
     * Has no default and no doc annotation; it stays null unless setExtra is called.
     */
    private Map<String,String> extra;

    public List<Entity> getList() {
        return list;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public void setList(List<Entity> list) {
        this.list = list;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = extra;
    }
}
