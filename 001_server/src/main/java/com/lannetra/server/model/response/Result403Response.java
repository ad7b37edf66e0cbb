/*
 * Serializable reply body with a status code, a message and a list of integer role values,
 * standing alone rather than extending ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Response对象
 *
 */
@ApiModel(value = "Result403Response", description = "Response对象")
public class Result403Response implements Serializable {
    private static final long serialVersionUID = 3985176161610847530L;

    /**
     * Documented as 0 for success and 1 for error.
     */
    @ApiModelProperty(value = "状态\u30000成功,1错误")
    private Integer code;

    @ApiModelProperty(value = "响应信息")
    private String message;

    /**
     * The role list has no ApiModelProperty text and stays null until setRole is called.
     */
    private List<Integer> role;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<Integer> getRole() {
        return role;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRole(List<Integer> role) {
        this.role = role;
    }
}
