/*
 * Describes one entry of a GitLab project's file tree for API output: name, path, entry type, size
 * and last commit time. It extends ResultResponse, so the base type's members come along, and all
 * fields are set independently with no derivation between them.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import org.gitlab4j.api.models.TreeItem;

import java.util.Date;

@ApiModel("项目文件")
public class GitlabProjectFileListResponse extends ResultResponse {
    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("路径")
    private String path;

    /**
     * type reuses gitlab4j's TreeItem.Type enum directly, so the possible values are that
     * library's tree item types rather than a local code.
     */
    @ApiModelProperty("类型")
    private TreeItem.Type type;

    /**
     * size is kept as a String, so any number formatting or unit choice happens before setSize.
     */
    @ApiModelProperty("大小")
    private String size;

    @ApiModelProperty("提交时间")
    private Date committedDate;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public TreeItem.Type getType() {
        return type;
    }

    public String getSize() {
        return size;
    }

    /**
     * Returns the stored Date object, which is mutable, so a caller changing it alters this entry.
     */
    public Date getCommittedDate() {
        return committedDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(TreeItem.Type type) {
        this.type = type;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setCommittedDate(Date committedDate) {
        this.committedDate = committedDate;
    }
}
