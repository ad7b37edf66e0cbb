/*
 * Returns the payment Charge object from the Ping++ SDK after a transaction is created, together
 * with the ResultResponse fields.
 */
package com.lannetra.server.model.response;

import com.pingplusplus.model.Charge;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("创建交易")
public class ChargeResponse extends ResultResponse {

      @ApiModelProperty("交易详情")
      private Charge charge;


    public Charge getCharge() {
        return charge;
    }

    public void setCharge(Charge charge) {
        this.charge = charge;
    }
}
