// Stand-in for the Ping++ payment SDK: only the members this project calls.
package com.pingplusplus.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Parses the body of a webhook notification.
 */
public class Webhooks {

    private Webhooks() {
    }

    /**
     * Reads an event {"id", "type", "data": {"object": {...}}}; for "charge.*" events the object
     * becomes a {@link Charge}.
     */
    public static Event eventParse(String eventString) {
        JsonObject json = JsonParser.parseString(eventString).getAsJsonObject();
        JsonElement dataJson = json.remove("data");
        Event event = Charge.GSON.fromJson(json, Event.class);
        if (dataJson != null && dataJson.isJsonObject()) {
            JsonElement object = dataJson.getAsJsonObject().get("object");
            if (object != null && !object.isJsonNull()) {
                boolean charge = event.getType() != null && event.getType().startsWith("charge.");
                event.setData(new EventData(Charge.GSON.fromJson(object, charge ? Charge.class : Map.class)));
            }
        }
        return event;
    }
}
