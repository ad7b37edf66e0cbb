/*
 * Returns, on top of the ResultResponse fields, a list of strings that answers the phone and email
 * binding check.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("绑定手机、邮箱校验")
public class BindingCommunicationResponse extends ResultResponse {
    @ApiModelProperty("是否绑定手机、邮箱")
    private List<String> communication;

    public List<String> getCommunication() {
        return communication;
    }

    public void setCommunication(List<String> communication) {
        this.communication = communication;
    }
}
