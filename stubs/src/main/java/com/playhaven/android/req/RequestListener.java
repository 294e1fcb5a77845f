// Stand-in for the ad SDK: hears how a request to the API server ended.
package com.playhaven.android.req;

import android.content.Context;

import com.playhaven.android.PlayHavenException;

public interface RequestListener {

    void handleResponse(Context context, String responseJson);

    void handleResponse(Context context, PlayHavenException exception);
}
