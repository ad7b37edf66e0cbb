/*
 * Wraps a list of PricesRequest items for a batch price save; the setter stores the caller's list
 * reference and the getter returns that same reference, with no copy.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "EditPricesRequest", description = "价格保存请求列表对象")
public class EditPricesRequest {
	
	@ApiModelProperty(value = "价格列表", required = true)
	List<PricesRequest> priceList;

	public List<PricesRequest> getPriceList() {
		return priceList;
	}

	public void setPriceList(List<PricesRequest> priceList) {
		this.priceList = priceList;
	}
	
	
}
