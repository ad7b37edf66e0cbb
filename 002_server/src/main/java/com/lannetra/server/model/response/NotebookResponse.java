/*
 * Returns one notebook as a single string field alongside whatever ResultResponse holds, through a
 * plain get/set pair with swagger labels.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("notebook")
public class NotebookResponse extends ResultResponse {
    @ApiModelProperty("notebook")
    private String notebook;

    public String getNotebook() {
        return notebook;
    }

    public void setNotebook(String notebook) {
        this.notebook = notebook;
    }
}
