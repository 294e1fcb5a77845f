// Stand-in for the ad SDK: data kept as the JSON object that carries it.
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonData implements Parcelable {

    protected final JSONObject _json;

    protected JsonData(JSONObject json) {
        _json = json;
    }

    public JSONObject toJson() {
        return _json;
    }

    protected void set(String name, Object value) {
        try {
            _json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_json.toString());
    }
}
