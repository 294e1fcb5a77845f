// Stand-in for the ad SDK: tells the API server that the app opened.
package com.playhaven.android.req;

public class OpenRequest extends PlayHavenRequest {

    public OpenRequest() {
        super("open");
    }
}
