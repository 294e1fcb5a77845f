// Stand-in for the ad SDK: a reward that content grants.
package com.playhaven.android.data;

import org.json.JSONObject;

public class Reward extends JsonData {

    public Reward(JSONObject json) {
        super(json);
    }

    public String getTag() {
        return _json.optString("tag");
    }

    public int getQuantity() {
        return _json.optInt("quantity");
    }

    public String getReceipt() {
        return _json.optString("receipt");
    }
}
