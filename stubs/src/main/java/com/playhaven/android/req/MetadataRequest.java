// Stand-in for the ad SDK: asks the API server for a placement's metadata.
package com.playhaven.android.req;

public class MetadataRequest extends PlayHavenRequest {

    public MetadataRequest(String placementTag) {
        super("metadata");
        put("placement", placementTag);
    }
}
