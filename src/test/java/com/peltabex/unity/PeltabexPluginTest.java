/*
 * Robolectric tests that drive the plugin as Unity would and check what comes out: the HTTP
 * requests that reach a local MockWebServer, and the callbacks that UnityPlayer logs under the tag
 * "Unity". A test queues answers, calls the plugin, then reads callbacks with sent() and requests
 * with request(). Results are read straight after each call, because requests are answered before
 * the call returns; only a shown dialog's dismissal waits for the main looper.
 */
package com.peltabex.unity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.playhaven.android.data.DataCollectionField;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PeltabexPluginTest {

    private static final String CONTENT = "{content: 'Hi', reward: [{}], purchase: [{}], optin: [{}]}";

    private final PeltabexPlugin _plugin = PeltabexPlugin.instance();

    private final MockWebServer _server = new MockWebServer();

    /**
     * Fail-fast makes the server answer at once with a failure when nothing is queued, rather than
     * waiting, which would stall the test because requests run on its thread. The activity is
     * launched first so that currentActivity is set when init runs.
     */
    @Before
    public void setUp() {
        ((QueueDispatcher) _server.getDispatcher()).setFailFast(true);
        launch(new Intent());
        _plugin.setServerUrl(_server.url("/").toString());
        _plugin.init("token", "secret", "42");
    }

    @After
    public void tearDown() throws Exception {
        _server.shutdown();
    }

    private static void launch(Intent intent) {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    private void answer(int status, String body) {
        // Answers are used first in, first out, one per request, so the answer() calls must follow
        // the order of the plugin calls that send requests.
        _server.enqueue(new MockResponse().setResponseCode(status).setBody(body));
    }

    /** The next request's path and query, decoded. */
    private String request() throws Exception {
        // takeRequest() waits for the next request in arrival order; turning double quotes into
        // single ones lets expectations be written as single-quoted text.
        return Uri.decode(_server.takeRequest().getPath()).replace('"', '\'');
    }

    /** The callbacks that Unity got, with ' for ". */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        // Each Unity line reads "PeltabexManager.method message", so a logged
        // PeltabexManager.openRequestSucceeded {"a":1} comes back as openRequestSucceeded {'a':1}.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg.substring("PeltabexManager.".length()).replace('"', '\''));
        }
        return messages;
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().toString().contains(text);
    }

    @Test
    public void initConfiguresTheSdkOrLogsWhyNot() throws Exception {
        // The first init stores token "other"; the second, with an empty token, fails and is only
        // logged, so the open request still carries "other".
        _plugin.init("other", "secret", "");
        _plugin.init("", "secret", "");
        assertTrue(logged("could not configure Peltabex SDK"));
        answer(200, "{}");
        _plugin.requestAppOpen();
        assertEquals("/open?token=other&plugin=android-unity-3.0.1", request());
    }

    @Test
    public void logLevelLeavesOutInfoAtError() {
        // The test expects setServerUrl to log its URL at info level, so only the URL set after
        // returning to "info" shows up.
        _plugin.setLogLevel("error");
        _plugin.setServerUrl("http://localhost:1/");
        _plugin.setLogLevel("info");
        _plugin.setServerUrl("http://localhost:2/");
        assertFalse(logged("localhost:1"));
        assertTrue(logged("localhost:2"));
    }

    @Test
    public void appOpenIsUnwrappedAndDeliversLaunchExtras() throws Exception {
        Bundle data = new Bundle();
        data.putParcelableArrayList("data.reward", new ArrayList<>(asList(new Reward(new JSONObject("{tag: a, quantity: 3, receipt: b}")))));
        launch(new Intent().putExtra("data", data));
        // Both opens still reach the server after this empty URL is set, so the test expects an
        // empty URL to keep the earlier one.
        _plugin.setServerUrl("");
        answer(200, "{response: {a: 1}}");
        answer(200, "{b: 2}");
        _plugin.requestAppOpen();
        _plugin.requestAppOpen();
        // Launch extras go out once, before the first open result, with the reward's tag given as
        // "name". A body with a "response" object is unwrapped and re-serialized, while one
        // without it is passed on as raw text.
        assertEquals(asList("unlockedReward {'quantity':3,'name':'a','receipt':'b'}", "openRequestSucceeded {'a':1}",
            "openRequestSucceeded {b: 2}"), sent());
    }

    @Test
    public void appOpenFailsOnAnErrorStatusOrNoServer() throws Exception {
        answer(500, "");
        _plugin.requestAppOpen();
        _server.shutdown();
        _plugin.requestAppOpen();
        assertEquals("openRequestFailed API server answered HTTP 500", sent().get(0));
        assertTrue(sent().get(1).startsWith("openRequestFailed could not reach"));
    }

    @Test
    public void launchExtrasAreSentOnce() throws Exception {
        // With no extras this check sends nothing; after the relaunch, two checks send the opt-in
        // and the purchase only once, opt-in first, with fields as name-to-value objects and sku
        // as productIdentifier.
        _plugin.checkLaunchIntentForExtras();
        Bundle data = new Bundle();
        data.putParcelableArrayList("data.purchase", new ArrayList<>(asList(new Purchase(
            new JSONObject("{placement: c, sku: d, price: 0.5, quantity: 1, store: e, receipt: f, title: g}")))));
        data.putParcelableArrayList("data.optin", new ArrayList<>(asList(new DataCollectionField(new JSONObject("{name: h, value: i}")))));
        launch(new Intent().putExtra("data", data));
        _plugin.checkLaunchIntentForExtras();
        _plugin.checkLaunchIntentForExtras();
        assertEquals(asList("dataOptIn [{'h':'i'}]", "makePurchase {'quantity':1,'productIdentifier':'d','price':0.5,'receipt':'f','placement':'c','store':'e','title':'g'}"),
            sent());
    }

    @Test
    public void preloadSendsDimensionsOnceOrFails() throws Exception {
        answer(200, CONTENT);
        answer(500, "");
        _plugin.preloadContentRequest("preload", Map.of("level", 3));
        // A placement that is already preloaded is neither requested nor reported again, so the
        // 500 answer goes to "broken", giving two requests and two callbacks.
        _plugin.preloadContentRequest("preload", null);
        _plugin.preloadContentRequest("broken", null);
        assertEquals(asList("contentPreloadSucceeded preload",
            "contentPreloadFailed {'placement':'broken','error':'API server answered HTTP 500'}"), sent());
        assertTrue(request().startsWith("/content?placement=preload&dimensions={'level':3}&token="));
        assertEquals(2, _server.getRequestCount());
    }

    @Test
    public void contentShowsAndHandsOnWhatItGranted() {
        answer(200, CONTENT);
        _plugin.sendContentRequest("show", true, false, null);
        assertTrue(logged("showing placement [show] with display options 2"));
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The dialog's content view holds the shown view as its only child; a click closes the
        // dialog as SelfClose, and idling runs the dismiss message that produces the callbacks.
        content.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = sent();
        assertEquals(asList("contentRequestLoaded show", "contentWillDisplay show", "contentDismissed {'placement':'show','dismissType':'SelfClose'}"),
            sent.subList(0, 3));
        // The empty reward, purchase and opt-in in CONTENT each add a callback after the
        // dismissal; the purchase, sixth of the callbacks, carries the placement that the dialog
        // wrote into it.
        assertEquals(6, sent.size());
        assertTrue(sent.get(5).matches("makePurchase .*'placement':'show'.*"));
    }

    @Test
    public void preloadedContentShowsWithNoRequestAndPauseDismissesIt() {
        // Pausing with nothing shown sends nothing; pausing after the show closes the dialog,
        // which was never tapped, so it is dismissed as Emergency.
        PeltabexPlugin.onPause();
        answer(200, "{content: 'Hi'}");
        _plugin.preloadContentRequest("ready", null);
        // The preloaded content is shown with no second request and no contentRequestLoaded
        // callback.
        _plugin.sendContentRequest("ready", false, false, null);
        assertEquals(1, _server.getRequestCount());
        PeltabexPlugin.onPause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("contentPreloadSucceeded ready", "contentWillDisplay ready",
            "contentDismissed {'placement':'ready','dismissType':'Emergency'}"), sent());
    }

    @Test
    public void contentFailsOnAnErrorOrNothingToShow() {
        answer(404, "");
        answer(200, "{}");
        _plugin.sendContentRequest("missing", false, false, null);
        // The {} body loads, so the loaded and will-display callbacks go out, but with no text the
        // dialog reports a failure instead of opening.
        _plugin.sendContentRequest("empty", false, false, null);
        assertEquals(asList("contentRequestFailed {'placement':'missing','error':'API server answered HTTP 404'}", "contentRequestLoaded empty",
            "contentWillDisplay empty", "contentRequestFailed {'placement':'empty','error':'no content to show'}"), sent());
    }

    @Test
    public void metadataIsUnwrappedOrFails() throws Exception {
        answer(200, "{response: {n: 2}}");
        answer(503, "");
        _plugin.sendMetadataRequest("shop");
        _plugin.sendMetadataRequest("shop");
        assertEquals(asList("metadataRequestSucceeded {'n':2}", "metadataRequestFailed API server answered HTTP 503"), sent());
        assertTrue(request().startsWith("/metadata?placement=shop&"));
    }

    @Test
    public void purchaseIsTrackedOrFails() throws Exception {
        answer(200, "{}");
        answer(500, "");
        // The third argument sets the result, with 1 giving Cancelled and 0 giving Bought; the
        // second call's null order id and store are left out of its JSON.
        _plugin.trackInAppPurchase("gold", 2, 1, 0.5, "o-1", "play");
        _plugin.trackInAppPurchase("gold", 1, 0, 0.5, null, null);
        assertEquals(asList("trackInAppPurchaseSucceeded ", "trackInAppPurchaseFailed API server answered HTTP 500"), sent());
        assertTrue(request().startsWith("/purchase?purchase={'sku':'gold','quantity':2,'result':'Cancelled','price':0.5,'order_id':'o-1','store':'play'}&"));
        assertTrue(request().contains("'result':'Bought','price':0.5}&"));
    }

    @Test
    public void optOutIsKept() {
        _plugin.setOptOutStatus(true);
        assertTrue(_plugin.getOptOutStatus());
        _plugin.setOptOutStatus(false);
        assertFalse(_plugin.getOptOutStatus());
    }

    @Test
    public void customEventIsReportedOrFails() throws Exception {
        answer(200, "{}");
        answer(500, "");
        _plugin.reportCustomEvent("{won: 1}");
        _plugin.reportCustomEvent("{}");
        // Text that is not JSON fails when the event is built, so it is only logged, with no
        // request and no callback.
        _plugin.reportCustomEvent("not json");
        assertEquals(asList("reportCustomEventSucceeded ", "reportCustomEventFailed API server answered HTTP 500"), sent());
        assertTrue(logged("error creating CustomEvent"));
        assertTrue(request().startsWith("/event?events=[{'won':1}]&"));
        assertEquals(2, _server.getRequestCount());
    }

    @Test
    public void pushRegistrationReachesTheServer() throws Exception {
        answer(200, "{}");
        answer(200, "{}");
        // Both requests carry gcm_project, the third argument given to init in setUp.
        _plugin.registerForPushNotifications();
        _plugin.deregisterForPushNotifications();
        assertEquals("/push?action=register&gcm_project=42&token=token&plugin=android-unity-3.0.1", request());
        assertTrue(request().startsWith("/push?action=deregister&gcm_project=42&"));
    }
}
