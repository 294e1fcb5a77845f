// Stand-in for the ad SDK: shows a placement's content.
package com.playhaven.android.view;

import android.content.Context;
import android.widget.TextView;

import com.playhaven.android.Placement;

public class PlayHavenView extends TextView {

    public enum DismissType { SelfClose, Emergency }

    private final String _placementTag;

    public PlayHavenView(Context context, Placement placement) {
        super(context);
        _placementTag = placement.getPlacementTag();
        setText(placement.getContent().optString("content"));
    }

    public String getPlacementTag() {
        return _placementTag;
    }
}
