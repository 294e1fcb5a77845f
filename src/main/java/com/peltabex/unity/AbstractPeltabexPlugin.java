/*
 * Shared helpers for a Unity-facing plugin: the activity Unity runs in, callbacks sent to one
 * fixed game object, UI-thread work whose exceptions are logged, and JSON strings built from maps
 * and from lists of maps to carry as callback payloads.
 */
package com.peltabex.unity;

import android.app.Activity;

import com.playhaven.android.PlayHaven;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractPeltabexPlugin {

    // the Unity game object that receives the plugin's callbacks
    private static final String UNITY_GAME_OBJECT = "PeltabexManager";

    protected Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    protected void UnitySendMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, method, message);
    }

    /**
     * getActivity() is read at call time, so UnityPlayer.currentActivity must be set first; a
     * runnable that throws is only logged, so the caller never hears of the failure.
     */
    protected void runSafelyOnUiThread(final Runnable runnable) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    PlayHaven.e("error on the UI thread: %s", e);
                }
            }
        });
    }

    protected String mapToJson(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }

    protected String listOfMapsToJson(List<? extends Map<String, Object>> list) {
        return new JSONArray(list).toString();
    }
}
