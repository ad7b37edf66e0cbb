/*
 * Pairs an on/off flag for sending with a list of send types. The list starts as an empty
 * ArrayList and the flag starts null until set.
 */
package com.lannetra.server.model.response;

import java.util.ArrayList;
import java.util.List;

public class NoticeSend {

    private Boolean sendEnable;
    private List<String> sendType = new ArrayList<>();

    public Boolean getSendEnable() {
        return sendEnable;
    }

    public List<String> getSendType() {
        return sendType;
    }

    public void setSendEnable(Boolean sendEnable) {
        this.sendEnable = sendEnable;
    }

    public void setSendType(List<String> sendType) {
        this.sendType = sendType;
    }
}
