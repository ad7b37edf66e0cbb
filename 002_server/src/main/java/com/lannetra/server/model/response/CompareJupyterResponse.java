/*
 * Carries the result of comparing two versions: the old and new version numbers and a list of
 * string maps that holds the comparison content.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ApiModel("版本对比")
public class CompareJupyterResponse extends ResultResponse {

    @ApiModelProperty("版本对比内容")
    private List<Map<String,String>> list=new ArrayList<>();

    @ApiModelProperty("版本")
    private Long oldVersion;

    @ApiModelProperty("版本")
    private Long newVersion;

    public List<Map<String, String>> getList() {
        return list;
    }

    public Long getOldVersion() {
        return oldVersion;
    }

    public Long getNewVersion() {
        return newVersion;
    }

    public void setList(List<Map<String, String>> list) {
        this.list = list;
    }

    public void setOldVersion(Long oldVersion) {
        this.oldVersion = oldVersion;
    }

    public void setNewVersion(Long newVersion) {
        this.newVersion = newVersion;
    }
}
