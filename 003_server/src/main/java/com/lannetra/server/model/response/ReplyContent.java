/*
 * Describes one reply by its text, submission time, numeric type and image URL, with Lombok
 * generating the accessors.
 */
package com.lannetra.server.model.response;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

public class ReplyContent {
    @Getter
    @Setter
    private String replyContent;
    @Getter
    @Setter
    private Date submitTime;
    @Getter
    @Setter
    private Integer type;
    @Getter
    @Setter
    private String repImgUrl;
}
