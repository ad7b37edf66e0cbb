// Stand-in for the Ping++ payment SDK: only the members this project calls.
package com.pingplusplus.model;

/**
 * A webhook event; see {@link Webhooks#eventParse(String)}.
 */
public class Event {

    private String id;
    private String type;
    private EventData data;

    public String getType() {
        return type;
    }

    public EventData getData() {
        return data;
    }

    void setData(EventData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return Charge.GSON.toJson(this);
    }
}
