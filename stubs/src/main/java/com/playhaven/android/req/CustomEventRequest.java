// Stand-in for the ad SDK: reports custom events to the API server as a JSON array.
package com.playhaven.android.req;

import com.playhaven.android.data.CustomEvent;

import org.json.JSONArray;

public class CustomEventRequest extends PlayHavenRequest {

    public CustomEventRequest(CustomEvent[] events) {
        super("event");
        JSONArray array = new JSONArray();
        for (CustomEvent event : events) {
            array.put(event.toJson());
        }
        put("events", array);
    }
}
