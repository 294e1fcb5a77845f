// Stand-in for the ad SDK: a custom event, the game's JSON object of properties.
package com.playhaven.android.data;

import com.playhaven.android.PlayHavenException;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEvent extends JsonData {

    public CustomEvent(String properties) throws PlayHavenException {
        super(parse(properties));
    }

    private static JSONObject parse(String properties) throws PlayHavenException {
        try {
            return new JSONObject(properties);
        } catch (JSONException e) {
            throw new PlayHavenException("properties are not JSON: " + e.getMessage());
        }
    }
}
