/*
 * Runs one session the way a game would and asserts nothing, so it passes unless a call throws.
 * Its value is the printed log: ShadowLog.stream copies every log line, including the Unity-tagged
 * callbacks, to standard output. The two queued answers are taken in call order, the first by
 * requestAppOpen and the second by the content request, whose dialog then shows the welcome text.
 */
package com.peltabex.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Plays Unity's part against a loopback API server stand-in, printing each callback. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playAsUnity() throws Exception {
        ShadowLog.stream = System.out;
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{response: {session: 's-1'}}"));
        server.enqueue(new MockResponse().setBody("{content: 'Welcome back: 50 coins!', reward: [{tag: coins, quantity: 50, receipt: r-1}]}"));

        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        PeltabexPlugin plugin = PeltabexPlugin.instance();
        plugin.setServerUrl(server.url("/").toString());
        plugin.init("app-token", "app-secret", "");
        plugin.requestAppOpen();
        plugin.sendContentRequest("welcome_back", true, true, null);

        // the player taps the content to close it
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        content.getChildAt(0).performClick();
        // The dismissal, and the coin reward with it, reaches Unity only once the main looper runs
        // the dismiss message.
        shadowOf(Looper.getMainLooper()).idle();
        server.shutdown();
    }
}
