/*
 * Query parameters for overview business data: two integer codes, plus start and end bounds kept
 * as unparsed strings.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "BusinessDataRequest", description = "总览-业务数据请求对象")
public class BusinessDataRequest {
    private Integer type;
    private Integer resourceType;
    private String start;
    /**
     * The field is capitalised, but getEnd and setEnd define the bean property as end. Binding
     * therefore uses the key end, not End.
     */
    private String End;

    public Integer getType() {
	return type;
    }

    public Integer getResourceType() {
	return resourceType;
    }

    public String getStart() {
	return start;
    }

    public String getEnd() {
	return End;
    }

    public void setType(Integer type) {
	this.type = type;
    }

    public void setResourceType(Integer resourceType) {
	this.resourceType = resourceType;
    }

    public void setStart(String start) {
	this.start = start;
    }

    public void setEnd(String End) {
	this.End = End;
    }
}
