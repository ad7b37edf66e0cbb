/*
 * Returns two string collections as a ResultResponse, labelled as nodes and node jobs. They are
 * typed only as Collection, so element order and duplicates depend on the implementation the
 * filling code passes in; for example, a set drops repeats while a list keeps them.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

@ApiModel("分布式节点")
public class DistributedNodeResponse extends ResultResponse {
    @ApiModelProperty("节点")
    private Collection<String> nodes;

    @ApiModelProperty("节点任务")
    private Collection<String> nodeJobs;

    public Collection<String> getNodes() {
        return nodes;
    }

    public Collection<String> getNodeJobs() {
        return nodeJobs;
    }

    public void setNodes(Collection<String> nodes) {
        this.nodes = nodes;
    }

    public void setNodeJobs(Collection<String> nodeJobs) {
        this.nodeJobs = nodeJobs;
    }
}
