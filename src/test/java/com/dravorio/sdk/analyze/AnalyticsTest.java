package com.dravorio.sdk.analyze;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.PZTestBase;
import com.dravorio.sdk.unity.base.UnityMessage;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.PZCheckNetwork;
import com.dravorio.sdk.utils.PZUtils;
import com.dravorio.stub.server.BIStub;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every record source is read from static stores, so each test takes a size or count before it
 * acts and judges only what came after.
 */
public class AnalyticsTest extends PZTestBase {

    /** The first record from index `from` on that starts with prefix, waiting for it (bounded); null when none came. */
    private String await(RecordSource source, int from, String prefix) throws Exception {
        // Polls every 20 ms for up to 10 s. host.idle() runs before each read, so records produced
        // by idled work are seen in the same round.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            host.idle();
            List<String> records = source.records();
            // Starting at `from` skips records from before the test acted. The first match wins,
            // not the latest.
            for (int i = from; i < records.size(); i++) {
                if (records.get(i).startsWith(prefix)) {
                    return records.get(i);
                }
            }
        }
        return null;
    }

    private interface RecordSource {
        List<String> records();
    }

    private static final RecordSource ADJUST = Adjust::getRecords;
    private static final RecordSource FIREBASE = FirebaseAnalytics::getRecords;
    /** Facebook's app events as "logEvent name {params}". */
    private static final RecordSource FACEBOOK = new RecordSource() {
        @Override
        public List<String> records() {
            List<String> records = new ArrayList<>();
            // Iterating a copy keeps events added by another thread during the loop from throwing
            // ConcurrentModificationException.
            for (AppEventsLogger.Event event : new ArrayList<>(AppEventsLogger.EVENTS)) {
                JSONObject params = new JSONObject();
                for (String key : event.params.keySet()) {
                    try {
                        params.put(key, event.params.get(key));
                    } catch (JSONException e) {
                        // records() cannot throw a checked exception, so a value JSONObject
                        // rejects, such as a non-finite double, fails the test unchecked.
                        throw new IllegalStateException(e);
                    }
                }
                // The trailing space in prefixes like "logEvent level_up " then matches only that
                // exact name, and params() can parse from the first '{'.
                records.add("logEvent " + event.name + " " + params);
            }
            return records;
        }
    };

    /**
     * Counts over all records, not from an index. Callers compare counts from before and after an
     * action to prove nothing new arrived.
     */
    private static int count(RecordSource source, String prefix) {
        int n = 0;
        for (String record : source.records()) {
            n += record.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /** The JSON that ends a record line. */
    private static JSONObject params(String record) throws Exception {
        // The first '{' must open the trailing JSON. A line without one gives indexOf -1, and
        // substring throws.
        return new JSONObject(record.substring(record.indexOf('{')));
    }

    /** The attrs of the n-th accepted BI event of that msg_type whose attrs hold key=value, waiting for it (bounded). */
    private static JSONObject awaitBI(int n, String msgType, String key, String value) throws Exception {
        // Unlike await, this neither idles the host nor takes a start index. It rescans all BIStub
        // events each round, so callers make matches unique with a per-run value.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            int found = 0;
            for (JSONObject event : BIStub.getEvents()) {
                JSONObject attrs = event.getJSONObject("attrs");
                // Because && short-circuits, found only grows on events matching both msg_type and
                // key=value. n is the n-th such event, not the n-th event.
                if (msgType.equals(attrs.optString("msg_type")) && value.equals(attrs.optString(key)) && ++found == n) {
                    return attrs;
                }
            }
        }
        return null;
    }

    private static void parseConfig(String json) throws Exception {
        Method parse = PZChannelConfig.class.getDeclaredMethod("parseJson", String.class);
        parse.setAccessible(true);
        parse.invoke(PZChannelConfig.getInstance(), json);
    }

    /** A fresh PZRealTimeData (it reads the BI config when made) posts a launch event marked `mark`. */
    private static void postLaunch(String mark) throws Exception {
        // Nulling the static _instance makes the next getInstance() build a fresh object, which
        // reads the config as it stands now.
        Field instance = PZRealTimeData.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PZRealTimeData.getInstance().launchEvent(Collections.<String, Object>singletonMap("mark", mark));
    }

    @Test
    public void traceEventReachesFacebookFirebaseAndAdjust() throws Exception {
        host.init();
        int fb = FACEBOOK.records().size(), fir = FIREBASE.records().size(), adj = ADJUST.records().size();
        // The first argument picks the services. Firebase's first new level_up must carry level 4,
        // so the type-1 call must not reach Firebase.
        host.bridge.traceEvent(1, "level_up", "{\"level\":\"3\"}");
        host.bridge.traceEvent(2, "level_up", "{\"level\":\"4\"}");
        host.bridge.traceEvent(3, "adjlevel01", "{\"level\":\"5\"}");
        assertEquals("3", params(await(FACEBOOK, fb, "logEvent level_up ")).getString("level"));
        assertEquals("4", params(await(FIREBASE, fir, "logEvent level_up ")).getString("level"));
        JSONObject adjust = params(await(ADJUST, adj, "trackEvent adjlevel01 "));
        assertEquals("5", adjust.getString("level"));
        // Adjust events also carry the bridge's device id.
        assertEquals(host.bridge.getDeviceId(), adjust.getString("device_id"));
    }

    @Test
    public void completeTutorialReachesAllThreeAndFacebookOnlyWithAppId() throws Exception {
        host.init();
        int fb = FACEBOOK.records().size(), fir = FIREBASE.records().size(), adj = ADJUST.records().size();
        host.bridge.traceCompleteTutorial();
        assertNotNull(await(ADJUST, adj, "trackEvent adjtutor01 "));
        assertNotNull(await(FACEBOOK, fb, "logEvent fb_mobile_tutorial_completion "));
        assertNotNull(await(FIREBASE, fir, "logEvent complete_tutorial "));

        // With an empty Facebook appId, tutorial and level_up must stop reaching Facebook while
        // Firebase still gets complete_tutorial.
        parseConfig("{\"Facebook\":{\"appId\":\"\"}}");
        int tutorials = count(FACEBOOK, "logEvent fb_mobile_tutorial_completion "), levels = count(FACEBOOK, "logEvent level_up ");
        fir = FIREBASE.records().size();
        host.bridge.traceCompleteTutorial();
        host.bridge.traceEvent(1, "level_up", "{}");
        // The Firebase wait is also the delay before the Facebook counts are checked; they must
        // not grow.
        assertNotNull(await(FIREBASE, fir, "logEvent complete_tutorial "));
        assertEquals(tutorials, count(FACEBOOK, "logEvent fb_mobile_tutorial_completion "));
        assertEquals(levels, count(FACEBOOK, "logEvent level_up "));
    }

    @Test
    public void launchPostsBIAndFirstLaunchEventsOnlyOnce() throws Exception {
        // A per-run gpu value lets awaitBI match only this test's launch events, even if BIStub
        // holds events from other tests.
        String gpu = "gpu-" + System.nanoTime();
        host.bridge.setExtendDeviceAttrs("{\"gpu\":\"" + gpu + "\"}");
        host.init();
        JSONObject launch = awaitBI(1, "launch", "gpu", gpu);
        assertEquals(host.bridge.getDeviceId(), launch.getString("device_id"));
        // Ends once the "first_launch" preference turns false, or silently after 10 s; the assert
        // below catches a miss.
        for (long end = System.currentTimeMillis() + 10000; firstLaunchPending() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        int adj = count(ADJUST, "trackEvent adjfirst01 "), fb = count(FACEBOOK, "logEvent first_launch ");
        int fir = count(FIREBASE, "logEvent first_launch ");
        assertTrue(adj > 0 && fb > 0 && fir > 0);

        // A second launch must post another BI launch but add no first-launch event to any
        // service.
        Analyze.traceLaunch();
        assertNotNull(awaitBI(2, "launch", "gpu", gpu));
        assertEquals(adj, count(ADJUST, "trackEvent adjfirst01 "));
        assertEquals(fb, count(FACEBOOK, "logEvent first_launch "));
        assertEquals(fir, count(FIREBASE, "logEvent first_launch "));
    }

    private boolean firstLaunchPending() {
        // An absent key reads as true, so a fresh install counts as pending.
        return host.activity.getSharedPreferences("event_prefs", Context.MODE_PRIVATE).getBoolean("first_launch", true);
    }

    @Test
    public void guestLoginPostsBILoginAndNewUserWithTheUser() throws Exception {
        host.init();
        int adj = ADJUST.records().size(), fir = FIREBASE.records().size();
        host.bridge.login(0);
        // Code 0 in the passport result is success.
        assertEquals(0, new JSONObject(host.await("PassportCallback")).getJSONObject("result").getInt("code"));
        String fpid = host.bridge.getCurrentUserId();
        assertEquals(host.bridge.getCurrentClientId(), awaitBI(1, "login", "fpid", fpid).getString("client_uuid"));
        assertNotNull(awaitBI(1, "new_user", "fpid", fpid));
        assertEquals(fpid, params(await(ADJUST, adj, "trackEvent adjlogin01 ")).getString("fpid"));
        assertEquals(fpid, params(await(FIREBASE, fir, "logEvent login ")).getString("fpid"));
    }

    @Test
    public void noBIPostInDebugOrWithoutTagKeyOrUrl() throws Exception {
        // Every mark shares the run prefix, so the final count sees each launch posted here. Only
        // the "sent" one may reach BIStub.
        String run = "run" + System.nanoTime();
        PZPlatform.getInstance().getConfig().setDebug(true);
        postLaunch(run + "debug");
        PZPlatform.getInstance().getConfig().setDebug(false);
        for (String empty : new String[]{"tag", "key", "url"}) {
            // Each pass blanks one BI field in turn; none of these launches may be posted.
            parseConfig("{\"BI\":{\"" + empty + "\":\"\"}}");
            postLaunch(run + empty);
            PZChannelConfig.getInstance().init(host.activity);
        }
        parseConfig("{\"BI\":{\"url\":\"127.0.0.1:18080\"}}");
        assertEquals("https://127.0.0.1:18080", PZChannelConfig.getInstance().getUrl_BI());
        PZChannelConfig.getInstance().init(host.activity);

        postLaunch(run + "sent");
        assertNotNull(awaitBI(1, "launch", "mark", run + "sent"));
        int marked = 0;
        for (JSONObject event : BIStub.getEvents()) {
            marked += event.getJSONObject("attrs").optString("mark").startsWith(run) ? 1 : 0;
        }
        // Exactly one: the debug launch and the three blank-field launches posted nothing.
        assertEquals(1, marked);
    }

    @Test
    public void connectivityChangeAnswersRUMNetworkEvent() throws Exception {
        host.init();
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network must be reported as status "0" and network "NO_NET".
        shadowOf(cm).setActiveNetworkInfo(null);
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        JSONObject off = new JSONObject(host.await("RUMCallback"));
        assertEquals("network", off.getString("ev"));
        assertEquals("0", off.getJSONObject("attrs").getString("status"));
        assertEquals("NO_NET", off.getJSONObject("attrs").getString("network"));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        JSONObject on = new JSONObject(host.await("RUMCallback")).getJSONObject("attrs");
        assertEquals("1", on.getString("status"));
        assertEquals("WIFI", on.getString("network"));

        // A purchase detail goes out as a RUM "kpi" event with msg_type "purchasing" and the
        // reason given.
        Analyze.tracePurchaseDetail("purchase", "Item unavailable");
        JSONObject kpi = new JSONObject(host.await("RUMCallback"));
        assertEquals("kpi", kpi.getString("ev"));
        assertEquals("purchasing", kpi.getJSONObject("attrs").getString("msg_type"));
        assertEquals("Item unavailable", kpi.getJSONObject("attrs").getString("reason"));
    }

    @Test
    public void kpiAndBIAttrsCarryTheValuesThatExist() throws Exception {
        // Set before init so the BI attrs carry these extra device attrs.
        host.bridge.setExtendDeviceAttrs("{\"gpu\":\"mali-g78\"}");
        host.init();
        JSONObject kpi = new JSONObject(host.bridge.getKPIAttrs());
        assertEquals("1001", kpi.getString("app_id"));
        assertEquals(host.bridge.getDeviceId(), kpi.getString("device_id"));
        assertEquals("2.1.3", kpi.getString("sdk_version"));
        // KPI attrs omit fields with no value yet: no user, no game info. Network is absent here
        // even though BI attrs carry it.
        assertFalse(kpi.has("fpid") || kpi.has("game_version") || kpi.has("network"));
        JSONObject bi = new JSONObject(host.bridge.getBIAttrs());
        assertEquals("mali-g78", bi.getString("gpu"));
        assertEquals(kpi.getString("device_id"), bi.getString("device_id"));
        assertTrue(bi.has("network"));
    }

    @Test
    public void setGameInfoIsKeptAndItsLanguageGoesToAIHelp() throws Exception {
        host.init();
        host.bridge.setGameInfo("{\"gameVersion\":\"1.4.0\",\"resVersion\":\"27\",\"language\":\"de\"}");
        assertEquals("de", ELvaChatServiceSdk.get("language"));
        JSONObject kpi = new JSONObject(host.bridge.getKPIAttrs());
        assertEquals("1.4.0", kpi.getString("game_version"));
        assertEquals("27", kpi.getString("res_version"));
        assertEquals("de", kpi.getString("game_lang"));
    }

    @Test
    public void configVersionsAndDeviceId() throws Exception {
        // readAllLines drops line terminators, so getConfigAttrs must equal the asset's text with
        // its line breaks removed.
        String config = String.join("", Files.readAllLines(Paths.get("src/main/assets/SDKConfig_Android.json")));
        assertEquals(config, host.bridge.getConfigAttrs());
        assertEquals("1.0.0", host.bridge.getAppVersion());
        String androidId = Settings.Secure.getString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device id is the MD5 of ANDROID_ID.
        assertEquals(PZUtils.md5(androidId), host.bridge.getDeviceId());
        assertEquals("2.1.3", host.bridge.getSDKVersion());
        assertEquals("2.1.3", host.bridge.getUnityBridgeVersion());
    }

    @Test
    public void deepLinkMessageAnswersDeepLinkCallback() {
        UnityMessage.unitySendDeepLinkMessage("{\"url\":\"pzgame://open?item=7\"}");
        assertEquals("{\"url\":\"pzgame://open?item=7\"}", host.await("DeepLinkCallback"));
    }

    @Test
    public void checkNetworkStatePostsToPassportAndLogsTheAnswer() throws Exception {
        PZCheckNetwork.checkNetworkState();
        PZCheckNetwork.checkNetworkStateByOkhttp();
        int answers = 0;
        // Recounts all PZSDK logs each round and stops once both checks have logged a "result="
        // line containing serverTime.
        for (long end = System.currentTimeMillis() + 10000; answers < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            answers = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PZSDK")) {
                answers += item.msg.startsWith("result=") && item.msg.contains("serverTime") ? 1 : 0;
            }
        }
        assertEquals(2, answers);
    }

    @Test
    public void pingLoopbackSucceedsAndUnknownHostFails() {
        assertEquals("success", PZCheckNetwork.Ping("127.0.0.1", 1, 2));
        // The reserved .invalid domain never resolves, so this must answer "failed".
        assertEquals("failed", PZCheckNetwork.Ping("no-such-host.invalid", 1, 1));
    }

    @Test
    public void netSpeedSendsKbPerSecondMessages() throws Exception {
        HandlerThread thread = new HandlerThread("speed");
        thread.start();
        final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles msg after handleMessage returns, so a copy is queued instead
                // of msg itself.
                messages.add(Message.obtain(msg));
            }
        };
        PZCheckNetwork.NetWorkSpeedUtils speed = PZCheckNetwork.startCheckNetSpeed(host.activity, handler);
        Message msg = messages.poll(5, TimeUnit.SECONDS);
        speed.stopShowNetSpeed();
        // After stopping, no further message may arrive for 1.5 s.
        assertNull(messages.poll(1500, TimeUnit.MILLISECONDS));
        thread.quit();
        assertEquals(100, msg.what);
        // Text like "12.34 kb/s": digits, a dot, digits.
        assertTrue(String.valueOf(msg.obj).matches("\\d+\\.\\d+ kb/s"));
    }
}
