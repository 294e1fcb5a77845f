/*
 * Bridges a Unity game to the PlayHaven Android SDK: the public methods configure the SDK, send
 * open, metadata, purchase-tracking and custom-event requests, and preload or show content
 * placements. Every outcome goes back to Unity through UnitySendMessage, as a callback name plus a
 * plain string or JSON payload. One lazily created instance holds the open dialog and a cache of
 * preloaded placements keyed by placement tag; preloadContentRequest fills that cache and
 * sendContentRequest drains it. Purchases, rewards and opt-in data arrive either in the launching
 * Intent's "data" bundle or in a dismissed view's extras, and both routes share one parser.
 */
package com.peltabex.unity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.compat.VendorCompat;
import com.playhaven.android.data.CustomEvent;
import com.playhaven.android.data.DataCollectionField;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.playhaven.android.push.GCMRegistrationRequest;
import com.playhaven.android.req.CustomEventRequest;
import com.playhaven.android.req.MetadataRequest;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.req.PurchaseTrackingRequest;
import com.playhaven.android.req.RequestListener;
import com.playhaven.android.view.PlayHavenListener;
import com.playhaven.android.view.PlayHavenView;
import com.playhaven.android.view.Windowed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the PlayHavenListener of every Windowed dialog it creates, so a dialog's failure
 * or dismissal comes back here, clears _placementDialog and is forwarded to Unity.
 */
public class PeltabexPlugin extends AbstractPeltabexPlugin implements PlayHavenListener {

	private static final String PLUGIN_VERSION = "android-unity-3.0.1";

    /**
     * Dialog currently on screen, or null. displayPlacement sets it; onPause, viewFailed and
     * viewDismissed clear it, so at most one dialog is referenced at a time.
     */
    private Windowed _placementDialog;

    private static PeltabexPlugin _instance;

    /**
     * Placements whose preload has completed, keyed by placement tag; an entry is removed when it
     * is displayed, so each preload is shown at most once.
     */
    private HashMap<String, Placement> _preloadedPlacements = new HashMap<String, Placement>();

    /**
     * Creates the instance on first call and returns that same object on every later call; the
     * static onPause relies on this to reach the live dialog.
     */
    public static PeltabexPlugin instance() {
        if (_instance == null) {
            _instance = new PeltabexPlugin();
        }

        return _instance;
    }

    /**
     * Dismisses a dialog that is still showing and drops the reference, so no Windowed outlives
     * the paused Activity; with no dialog, or one already hidden, it does nothing.
     */
    public static void onPause() {
        if (instance()._placementDialog != null &&
            instance()._placementDialog.isShowing()) {
            instance()._placementDialog.dismiss();
            instance()._placementDialog = null;
        }
    }

    public void setLogLevel(final String logLevel) {
        PlayHaven.setLogLevel(logLevel);
    }

    public void setServerUrl(final String url) {
        // Null or empty input leaves the stored server untouched, so passing "" never clears an
        // earlier override.
        if (url != null && url.length() > 0) {
            // overrides the API server stored in the SDK preferences
            SharedPreferences sharedPrefs = PlayHaven.getPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(PlayHaven.Config.APIServer.name(), url);
            // commit writes synchronously, so the new server is already stored when this method
            // returns.
            editor.commit();
            PlayHaven.i("overriding server url: %s", url);
        }
    }

	public String getPluginVersion()
	{
		return PLUGIN_VERSION;
	}

    /**
     * Checks the launching Activity's Intent for extras that indicate a purchase, reward or optin that needs to be
     * processed.
     */
    public void checkLaunchIntentForExtras() {
        // Reads the Intent that started the Activity, whose "data" bundle holds any purchases,
        // rewards or opt-ins to deliver.
        Intent intent = getActivity().getIntent();
        if (intent == null) {
            return;
        }

        // check if we have a purchase, reward or optin to deliver
        Bundle data = intent.getBundleExtra("data");
        if (data == null || data.keySet() == null || data.keySet().size() == 0) {
            return;
        }

        PlayHaven.i("found launch Intent extras. parsing them now.");
        processLaunchIntentOrContentBundle(data);
        // Removing the extra after processing means a later call finds no "data" bundle and does
        // not deliver the same items to Unity twice.
        intent.removeExtra("data");
    }


    /**
     * An empty or null gcmProjectNumber configures the SDK without push support; any exception is
     * only logged, so Unity gets no failure callback from init.
     */
    public void init(String appToken, String appSecret, String gcmProjectNumber)
    {
        // The vendor compat object is installed before configure runs, so the SDK identifies this
        // plugin from the first request on.
        PlayHaven.setVendorCompat(getActivity(), new VendorCompat(PLUGIN_VERSION));

        try {
            if (gcmProjectNumber != null && gcmProjectNumber.length() > 0)
            {
                PlayHaven.configure(getActivity(), appToken, appSecret, gcmProjectNumber);
            } else {
                PlayHaven.configure(getActivity(), appToken, appSecret);
            }
        } catch (Exception e) {
            PlayHaven.e("could not configure Peltabex SDK: %s", e);
        }
    }

    public void requestAppOpen() {
        OpenRequest req = new OpenRequest();
        req.setResponseHandler(new RequestListener() {
            @Override
             public void handleResponse(Context context, String responseJson) {
                // A successful open is the point where launch-Intent extras are handled, so Unity
                // gets the opened app's purchases or rewards right after the open succeeds.
                checkLaunchIntentForExtras();

                // sometimes the API responds with a json string of {"response": {...}} rather than {...} sometimes.
                // this unwraps it, if necessary.
                try {
                    // Example: {"response":{"a":1}} is sent to Unity as {"a":1}. If "response"
                    // exists but is not an object, getJSONObject throws, and the untouched
                    // original string is sent.
                    JSONObject responseJsonObj = new JSONObject(responseJson);
                    if (responseJsonObj.has("response")) {
                        responseJson = responseJsonObj.getJSONObject("response").toString();
                    }
                } catch (JSONException e) {
                    // log and continue with the original json
                    PlayHaven.e("error looking for open request response key in provided json: %s", e);
                }

                UnitySendMessage("openRequestSucceeded", responseJson);
            }

            @Override
            public void handleResponse(Context context, PlayHavenException exception) {
                UnitySendMessage("openRequestFailed", exception.getMessage());
            }
        });
        req.send(getActivity());
    }

    public void sendContentRequest(final String placementID,
                                   final boolean showsOverlayImmediately,
                                   final boolean shouldAnimate,
                                   final Map<String, Object> dimensions) {
        // All placement work runs on the UI thread because Windowed is a dialog and must be
        // created and shown there.
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Kept so the preload callback can post this same Runnable again; the second run
                // takes the display branch when the loaded placement's tag matches placementID.
                final Runnable parentRunnable = this;

                if (_preloadedPlacements.containsKey(placementID)) {
                    // remove both fetches and uncaches the placement, so asking to show the same
                    // placement again triggers a fresh preload.
                    displayPlacement(_preloadedPlacements.remove(placementID));
                } else {
                    // not preloaded yet: preload it first, then run again to display it
                    Placement placement = new Placement(placementID);
                    Map<String, Object> dimensionsToSend = new HashMap<String, Object>();
                    if (dimensions != null) {
                        dimensionsToSend.putAll(dimensions);
                    }
                    PlayHaven.i("placement [%s] dimensions: %s", placementID, dimensionsToSend);
                    placement.addDimensions(dimensionsToSend);
                    placement.setListener(new PlacementListener() {

                        @Override
                        public void contentLoaded(final Placement placement) {
                            placement.setListener(null);
                            // The listener is detached before caching, so the placement sent to
                            // Unity and the one later displayed no longer report to this preload
                            // listener.
                            _preloadedPlacements.put(placement.getPlacementTag(), placement);
                            // Unity Callback
                            UnitySendMessage("contentRequestLoaded", placement.getPlacementTag());
                            // Re-posts the outer Runnable; Unity receives contentRequestLoaded
                            // first, then contentWillDisplay once the placement is shown.
                            runSafelyOnUiThread(parentRunnable); // Show content
                        }

                        @Override
                        public void contentFailed(Placement placement, PlayHavenException e) {
                            // Unity Callback
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("placement", placement.getPlacementTag());
                            map.put("error", e.getMessage());
                            // Failure payload is JSON with "placement" and "error" keys; no retry
                            // takes place, and nothing is cached.
                            UnitySendMessage("contentRequestFailed", mapToJson(map));
                        }

                        @Override
                        public void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType, Bundle extras) {
                            // Does Nothing
                        }
                    });
                    placement.preload(getActivity());
                }
            }

            // Displays the Placement.
            private void displayPlacement(Placement placement) {
                // Unity Callback
                UnitySendMessage("contentWillDisplay", placementID);

                _placementDialog = new Windowed(getActivity(), placement, PeltabexPlugin.this);

                // Options form a bit mask: overlay alone gives 2, animation alone gives 4, both
                // give 6. When both flags are false, setDisplayOptions is never called and the
                // dialog keeps its default.
                if (showsOverlayImmediately || shouldAnimate) {
                    int options = 0;
                    if (showsOverlayImmediately) options |= 2;
                    if (shouldAnimate) options |= 4;
                    _placementDialog.setDisplayOptions(options);
                }
                _placementDialog.show();
            }
        });
    }

    public void preloadContentRequest(final String placementID, final Map<String, Object> dimensions) {
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a completed preload counts here; calling again while a preload is still
                // loading starts a second one, and the later result replaces the cache entry.
                if (_preloadedPlacements.containsKey(placementID)) {
                    PlayHaven.i("placement [%s] is already preloaded", placementID);
                    return;
                }

                Placement placement = new Placement(placementID);
                Map<String, Object> dimensionsToSend = new HashMap<String, Object>();
                if (dimensions != null) {
                    dimensionsToSend.putAll(dimensions);
                }
                PlayHaven.i("placement [%s] dimensions: %s", placementID, dimensionsToSend);
                placement.addDimensions(dimensionsToSend);
                placement.setListener(new PlacementListener() {

                    @Override
                    public void contentLoaded(final Placement placement) {
                        placement.setListener(null);
                        // Preloading only fills the cache; nothing is displayed until
                        // sendContentRequest is called for the same placement.
                        _preloadedPlacements.put(placement.getPlacementTag(), placement);
                        // Unity Callback
                        UnitySendMessage("contentPreloadSucceeded", placement.getPlacementTag());

                    }

                    @Override
                    public void contentFailed(Placement placement, PlayHavenException e) {
                        // Unity Callback
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("placement", placement.getPlacementTag());
                        map.put("error", e.getMessage());
                        UnitySendMessage("contentPreloadFailed", mapToJson(map));
                    }

                    @Override
                    public void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType, Bundle extras) {
                        // Does Nothing
                    }
                });
                placement.preload(getActivity());

            }
        });

    }

    public void sendMetadataRequest(String placementID) {
        MetadataRequest req = new MetadataRequest(placementID);
        req.setResponseHandler(new RequestListener() {
            @Override
            public void handleResponse(Context context, String responseJson) {
                // sometimes the API responds with a json string of {"response": {...}} rather than {...} sometimes.
                // this unwraps it, if necessary.
                try {
                    JSONObject responseJsonObj = new JSONObject(responseJson);
                    if (responseJsonObj.has("response")) {
                        responseJson = responseJsonObj.getJSONObject("response").toString();
                    }
                } catch (JSONException e) {
                    // log and continue with the original json
                    PlayHaven.e("error looking for metadata request response key in provided json: %s", e);
                }

                UnitySendMessage("metadataRequestSucceeded", responseJson);
            }

            @Override
            public void handleResponse(Context context, PlayHavenException exception) {
                UnitySendMessage("metadataRequestFailed", exception.getMessage());
            }
        });
        req.send(getActivity());
    }

    public void trackInAppPurchase(final String sku,
                                    int quantity,
                                    int resolutionType,
                                    double price,
                                    String orderId,
                                    String store) {

        // resolutionType is used as an ordinal of Purchase.Result, so 0 maps to its first
        // constant; a negative or too-large value throws ArrayIndexOutOfBoundsException before any
        // request is built.
        Purchase.Result purchaseResult = Purchase.Result.values()[resolutionType];

        Purchase purchase = new Purchase();
        purchase.setSKU(sku);
        purchase.setQuantity(quantity);
        purchase.setResult(purchaseResult);
        purchase.setPrice(price);
        // orderId and store are optional; null leaves them unset on the Purchase.
        if (orderId != null) {
            purchase.setOrderId(orderId);
        }
        if (store != null) {
            purchase.setStore(store);
        }

        PurchaseTrackingRequest req = new PurchaseTrackingRequest(purchase);
        req.setResponseHandler(new RequestListener() {
            @Override
            public void handleResponse(Context context, String responseJson) {
                // Success carries no data, so Unity receives an empty string as the payload.
                UnitySendMessage("trackInAppPurchaseSucceeded", "");
            }

            @Override
            public void handleResponse(Context context, PlayHavenException exception) {
                UnitySendMessage("trackInAppPurchaseFailed", exception.getMessage());
            }
        });
        req.send(getActivity());
    }

    public boolean getOptOutStatus() {
        try {
            // Any SDK error is reported as false, so a caller cannot tell "not opted out" from
            // "status unreadable".
            return PlayHaven.getOptOut(getActivity());
        } catch (PlayHavenException e) {
            return false;
        }
    }

    public void setOptOutStatus(boolean optOutStatus) {
        try {
            PlayHaven.setOptOut(getActivity(), optOutStatus);
        } catch (PlayHavenException e) {
            PlayHaven.e("error setting optout: %s", e);
        }
    }

    public void reportCustomEvent(String properties) {
        try {
            // The properties string is parsed by the CustomEvent constructor; if it throws, the
            // error is only logged and neither Unity callback fires.
            CustomEvent event = new CustomEvent(properties);
            // Each call sends exactly one event wrapped in a one-element array.
            CustomEventRequest req = new CustomEventRequest(new CustomEvent[]{event});
            req.setResponseHandler(new RequestListener() {
                @Override
                public void handleResponse(Context context, String responseJson) {
                    UnitySendMessage("reportCustomEventSucceeded", "");
                }

                @Override
                public void handleResponse(Context context, PlayHavenException exception) {
                    UnitySendMessage("reportCustomEventFailed", exception.getMessage());
                }
            });
            req.send(getActivity());
        } catch (PlayHavenException e) {
            PlayHaven.e("error creating CustomEvent: %s", e);
        }
    }

    public void registerForPushNotifications() {
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Registration and deregistration run on the UI thread and send no result back to
                // Unity.
                GCMRegistrationRequest req = new GCMRegistrationRequest();
                req.register(getActivity());
            }
        });
    }

    public void deregisterForPushNotifications() {
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                GCMRegistrationRequest req = new GCMRegistrationRequest();
                req.deregister(getActivity());
            }
        });
    }

    /* PlayHavenListener methods */

    @Override
    public void viewFailed(PlayHavenView view, PlayHavenException error) {
        // Clearing the reference stops onPause from trying to dismiss a view that has already
        // failed.
        _placementDialog = null;

        // Unity Callback
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Uses the same contentRequestFailed callback and payload shape as a failed preload, so
        // Unity handles load and display failures alike.
        map.put("placement", view.getPlacementTag());
        map.put("error", error.getMessage());
        UnitySendMessage("contentRequestFailed", mapToJson(map));
    }

    @Override
    public void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismissType, Bundle extras) {
        // Unity receives contentDismissed before any purchase, reward or opt-in message carried in
        // this view's extras.
        _placementDialog = null;

        // Unity Callback
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("placement", view.getPlacementTag());
        map.put("dismissType", dismissType.toString());
        UnitySendMessage("contentDismissed", mapToJson(map));

        // process extras (rewards/purchase/optin)
        if (extras == null || extras.keySet() == null || extras.keySet().size() == 0) {
            return;
        }
        processLaunchIntentOrContentBundle(extras);
    }

    /* Private instance methods */

    private void processLaunchIntentOrContentBundle(Bundle extras) {
        // Each recognised key triggers its own handler, which reads its list from the same bundle;
        // unknown keys are ignored, so one bundle can yield purchases, rewards and opt-ins
        // together.
        for (String key : extras.keySet()) {
            if (key.equals("data.purchase")) {
                handleBundlePurchase(extras);
            } else if (key.equals("data.optin")) {
                handleBundleOptIn(extras);
            } else if (key.equals("data.reward")) {
                handleBundleReward(extras);
            }
        }
    }

    private void handleBundlePurchase(final Bundle extras) {
        // One makePurchase message per Purchase in the list, each a JSON object built from that
        // purchase's fields.
        for (Purchase purchase : extras.<Purchase>getParcelableArrayList("data.purchase")) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("placement", purchase.getPlacementTag());
            map.put("productIdentifier", purchase.getSKU());
            map.put("price", purchase.getPrice());
            map.put("quantity", purchase.getQuantity());
            map.put("store", purchase.getStore());
            map.put("receipt", purchase.getReceipt());
            map.put("title", purchase.getTitle());

            UnitySendMessage("makePurchase", mapToJson(map));
        }
    }

    private void handleBundleOptIn(final Bundle extras) {
        // Unlike purchases and rewards, all opt-in fields go out in one dataOptIn message: a JSON
        // list of single-entry maps, each mapping a field's name to its value.
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (DataCollectionField field : extras.<DataCollectionField>getParcelableArrayList("data.optin")) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(field.getName(), field.getValue());
            list.add(map);
        }

        UnitySendMessage("dataOptIn", listOfMapsToJson(list));
    }

    private void handleBundleReward(final Bundle extras) {
        // One unlockedReward message per Reward; the reward's tag is sent under the "name" key.
        for (Reward reward : extras.<Reward>getParcelableArrayList("data.reward")) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("quantity", reward.getQuantity());
            map.put("receipt", reward.getReceipt());
            map.put("name", reward.getTag());

            UnitySendMessage("unlockedReward", mapToJson(map));
        }
    }
}
