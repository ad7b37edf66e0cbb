/*
 * Bundles one ticket with its list of replies and follow-ups for a detail view, beside the
 * inherited ResultResponse fields.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "工单详情")
public class UserTicketDetailListResponse extends ResultResponse {

    /**
     * Status uses 0 pending, 1 in progress, 2 closed.
     */
    @ApiModelProperty(value = "工单；status：0待处理，1处理中，2已关闭")
    TicketModel ticket;

    /**
     * Each entry's type tells the source: 0 an administrator reply, 1 a user follow-up.
     */
    @ApiModelProperty(value = "回复,补充列表(type:0管理端回复,1用户补充)")
    List<ReplyContent> Replies;

    public TicketModel getTicket() {
        return ticket;
    }

    public List<ReplyContent> getReplies() {
        return Replies;
    }

    public void setTicket(TicketModel ticket) {
        this.ticket = ticket;
    }

    public void setReplies(List<ReplyContent> Replies) {
        this.Replies = Replies;
    }
}
