// Stand-in for the Ping++ payment SDK: only the members this project calls.
package com.pingplusplus.model;

/**
 * The object an event is about: a {@link Charge} for charge events, else the plain JSON map.
 */
public class EventData {

    private Object object;

    EventData(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
