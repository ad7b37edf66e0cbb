/*
 * Returns a comparison between two notebook versions: the old and new version numbers plus a list
 * of string-to-string maps, added to the fields inherited from ResultResponse.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 描述 对比Notebook返回对象.
 */
@ApiModel(value = "CompareNotebookResponse", description = "对比Notebook请求对象")
public class CompareNotebookResponse extends ResultResponse{

    private static final long serialVersionUID = 1L;

    /**
     * The list starts empty rather than null, so callers can add maps straight away; setList
     * replaces it wholesale and can put null back.
     */
    private List<Map<String, String> > list= new ArrayList<Map<String, String> >();
    @ApiModelProperty("旧版本")
    private Long oldVersion;
    @ApiModelProperty("新版本")
    private Long newVersion;


    public List<Map<String, String> > getList() {
        return list;
    }

    public Long getOldVersion() {
        return oldVersion;
    }

    public Long getNewVersion() {
        return newVersion;
    }

    public void setList(List<Map<String, String> > list) {
        this.list = list;
    }

    public void setOldVersion(Long oldVersion) {
        this.oldVersion = oldVersion;
    }

    public void setNewVersion(Long newVersion) {
        this.newVersion = newVersion;
    }
}
