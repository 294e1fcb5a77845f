// Stand-in for the ad SDK: registers for push at the API server; Google's push service is not reached.
package com.playhaven.android.push;

import android.content.Context;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.req.PlayHavenRequest;

public class GCMRegistrationRequest extends PlayHavenRequest {

    public GCMRegistrationRequest() {
        super("push");
    }

    public void register(Context context) {
        send(context, "register");
    }

    public void deregister(Context context) {
        send(context, "deregister");
    }

    private void send(Context context, String action) {
        put("action", action);
        put("gcm_project", PlayHaven.getPreferences(context).getString(PlayHaven.Config.GCMProjectNumber.name(), null));
        send(context);
    }
}
