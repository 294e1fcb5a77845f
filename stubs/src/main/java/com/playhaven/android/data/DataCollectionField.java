// Stand-in for the ad SDK: a field that the player opted in to give.
package com.playhaven.android.data;

import org.json.JSONObject;

public class DataCollectionField extends JsonData {

    public DataCollectionField(JSONObject json) {
        super(json);
    }

    public String getName() {
        return _json.optString("name");
    }

    public String getValue() {
        return _json.optString("value");
    }
}
