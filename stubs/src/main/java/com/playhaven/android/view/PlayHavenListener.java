// Stand-in for the ad SDK: hears how shown content ended.
package com.playhaven.android.view;

import android.os.Bundle;

import com.playhaven.android.PlayHavenException;

public interface PlayHavenListener {

    void viewFailed(PlayHavenView view, PlayHavenException error);

    void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismissType, Bundle extras);
}
