// Stand-in for the ad SDK: a placement.
package com.playhaven.android;

import android.content.Context;

import com.playhaven.android.req.PlayHavenRequest;
import com.playhaven.android.req.RequestListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Placement {

    private final String _placementTag;

    private final Map<String, Object> _dimensions = new HashMap<String, Object>();

    private PlacementListener _listener;

    private JSONObject _content;

    public Placement(String placementTag) {
        _placementTag = placementTag;
    }

    public String getPlacementTag() {
        return _placementTag;
    }

    public void addDimensions(Map<String, Object> dimensions) {
        _dimensions.putAll(dimensions);
    }

    public void setListener(PlacementListener listener) {
        _listener = listener;
    }

    public JSONObject getContent() {
        return _content;
    }

    /**
     * In this stub, preload runs the whole request and calls the listener before it returns,
     * unlike the PlayHaven SDK, whose preload returns at once and reports to the listener later.
     */
    public void preload(Context context) {
        PlayHavenRequest req = new PlayHavenRequest("content");
        req.put("placement", _placementTag);
        req.put("dimensions", new JSONObject(_dimensions));
        req.setResponseHandler(new RequestListener() {
            @Override
            public void handleResponse(Context context, String responseJson) {
                try {
                    _content = new JSONObject(responseJson);
                    _listener.contentLoaded(Placement.this);
                } catch (JSONException e) {
                    handleResponse(context, new PlayHavenException("content is not JSON: " + e.getMessage()));
                }
            }

            @Override
            public void handleResponse(Context context, PlayHavenException exception) {
                _listener.contentFailed(Placement.this, exception);
            }
        });
        req.send(context);
    }
}
