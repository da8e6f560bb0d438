package com.dravorio.sdk.account;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dravorio.sdk.PZTestBase;
import com.dravorio.stub.server.PZStubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends PZTestBase {

    /** Waits for the next PassportCallback and checks its type and code; returns result.user (or null). */
    private JSONObject passport(int type, int code) throws Exception {
        // The type tells which operation answered: 0 login, 1 reset, 2 switch, 3 bind and update
        // bind.
        String message = host.await("PassportCallback");
        assertNotNull("no PassportCallback", message);
        JSONObject answer = new JSONObject(message);
        // The raw message is the assertion text, so a failure shows the whole answer.
        assertEquals(message, type, answer.getInt("type"));
        assertEquals(message, code, answer.getJSONObject("result").getInt("code"));
        // optJSONObject gives null when the answer carries no user, which the error cases assert.
        return answer.getJSONObject("result").optJSONObject("user");
    }

    /** Answers the sign-in page the SDK started for a result. */
    private void answerSignIn(int resultCode, Intent data) {
        // Idle first so the posted start of the sign-in page has happened before it is looked up.
        host.idle();
        ShadowActivity activity = shadowOf(host.activity);
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertNotNull("no sign-in page started", started);
        activity.receiveResult(started.intent, resultCode, data);
    }

    private void signInTwitter(long id) {
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra("id", String.valueOf(id)).putExtra("name", "tw" + id)
                .putExtra("email", id + "@tw.example").putExtra("token", "token" + id).putExtra("secret", "secret" + id));
    }

    private static String twitterId(JSONObject user) throws Exception {
        return user.getJSONObject("twitter").getString("openId");
    }

    @Test
    public void guestAndAutoLoginKeepTheDeviceAccount() throws Exception {
        host.init();
        host.bridge.login(PZType.TYPE_GUEST);
        JSONObject first = passport(0, 0);
        assertTrue(first.getBoolean("isNew"));
        assertFalse(first.getString("sessionKey").isEmpty());

        host.bridge.login(PZType.TYPE_AUTO);
        JSONObject again = passport(0, 0);
        assertFalse(again.getBoolean("isNew"));
        assertEquals(first.getString("fpId"), again.getString("fpId"));
        assertEquals(first.getString("clientId"), again.getString("clientId"));
        assertEquals(again.getString("fpId"), host.bridge.getCurrentUserId());
        assertEquals(again.getString("clientId"), host.bridge.getCurrentClientId());
        JSONObject offline = new JSONObject(host.bridge.getOfflineUser());
        assertEquals(again.getString("fpId"), offline.getString("fpId"));
        assertEquals(again.getString("sessionKey"), offline.getString("sessionKey"));
    }

    @Test
    public void facebookLoginThenAutoLoginUsesFacebookAgain() throws Exception {
        // A fresh id each run keeps the stub server from seeing an account it already knows, so
        // isNew holds.
        String fb = "fb" + System.nanoTime();
        host.init();
        host.bridge.login(PZType.TYPE_FACEBOOK);
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra("id", fb).putExtra("name", "Ann").putExtra("token", "fbtoken")
                .putExtra("email", "ann@fb.example"));
        JSONObject social = passport(0, 0);
        assertTrue(social.getBoolean("isNew"));
        assertEquals(fb, social.getJSONObject("facebook").getString("openId"));
        assertEquals("Ann", social.getJSONObject("facebook").getString("nickname"));
        assertEquals("fbtoken", social.getJSONObject("facebook").getString("token"));
        assertEquals("ann@fb.example", social.getJSONObject("facebook").getString("email"));
        assertTrue(host.bridge.isConnected(PZType.TYPE_FACEBOOK));

        host.bridge.login(PZType.TYPE_AUTO);
        JSONObject again = passport(0, 0);
        assertFalse(again.getBoolean("isNew"));
        assertEquals(social.getString("fpId"), again.getString("fpId"));
        assertTrue(host.bridge.isBound(PZType.TYPE_FACEBOOK));
    }

    @Test
    public void resetAccountGivesANewAccount() throws Exception {
        host.init();
        host.bridge.login(PZType.TYPE_GUEST);
        String guest = passport(0, 0).getString("fpId");

        host.bridge.resetAccount();
        JSONObject reset = passport(1, 0);
        assertTrue(reset.getBoolean("isNew"));
        assertNotEquals(guest, reset.getString("fpId"));

        String clientId = "client" + System.nanoTime();
        host.bridge.resetAccount(clientId);
        JSONObject given = passport(1, 0);
        assertEquals(clientId, given.getString("clientId"));
        assertNotEquals(reset.getString("fpId"), given.getString("fpId"));

        // Stopping the stub server stands for being offline. The reset still answers, with code
        // 20000 and the given clientId saved as the offline user.
        PZStubServer.stop();
        try {
            host.bridge.resetAccount("offline" + clientId);
            assertEquals("offline" + clientId, passport(1, 20000).getString("clientId"));
            assertEquals("offline" + clientId, new JSONObject(host.bridge.getOfflineUser()).getString("clientId"));
        } finally {
            // Restarted in finally so later tests always find the server running.
            PZStubServer.start();
        }
    }

    @Test
    public void twitterLoginThenSwitchBackToItsAccount() throws Exception {
        long tw = System.nanoTime();
        host.init();
        host.bridge.login(PZType.TYPE_TWITTER);
        signInTwitter(tw);
        JSONObject social = passport(0, 0);
        assertTrue(social.getBoolean("isNew"));
        assertEquals(String.valueOf(tw), twitterId(social));
        assertEquals("token" + tw, social.getJSONObject("twitter").getString("token"));
        assertTrue(host.bridge.isConnected(PZType.TYPE_TWITTER));
        assertTrue(host.bridge.isBound(PZType.TYPE_TWITTER));

        host.bridge.resetAccount();
        // The new account from the reset carries no Twitter binding.
        assertFalse(passport(1, 0).has("twitter"));
        assertFalse(host.bridge.isBound(PZType.TYPE_TWITTER));

        // Signing in with the same Twitter id brings back the account that owns the binding.
        host.bridge.switchAccount(PZType.TYPE_TWITTER, false);
        signInTwitter(tw);
        JSONObject switched = passport(2, 0);
        assertEquals(social.getString("fpId"), switched.getString("fpId"));
        assertEquals(String.valueOf(tw), twitterId(switched));

        host.bridge.disconnect(PZType.TYPE_TWITTER);
        assertFalse(host.bridge.isConnected(PZType.TYPE_TWITTER));
    }

    @Test
    public void bindAndUpdateBindThenConflictElsewhere() throws Exception {
        long first = System.nanoTime();
        // A second, distinct Twitter id, so the update can be seen in the answer.
        long second = first + 1;
        host.init();
        host.bridge.login(PZType.TYPE_GUEST);
        String guest = passport(0, 0).getString("fpId");

        host.bridge.bindAccount(PZType.TYPE_TWITTER, false);
        signInTwitter(first);
        JSONObject bound = passport(3, 0);
        assertEquals(guest, bound.getString("fpId"));
        assertEquals(String.valueOf(first), twitterId(bound));
        assertTrue(host.bridge.isBound(PZType.TYPE_TWITTER));

        // Disconnect first. Otherwise PZTwitterHelper answers with its cached session and no
        // sign-in page opens.
        host.bridge.disconnect(PZType.TYPE_TWITTER);
        host.bridge.updateBind(PZType.TYPE_TWITTER);
        signInTwitter(second);
        JSONObject updated = passport(3, 0);
        assertEquals(guest, updated.getString("fpId"));
        assertEquals(String.valueOf(second), twitterId(updated));

        host.bridge.resetAccount();
        passport(1, 0);
        // Twitter is still connected, so no sign-in page opens. The binding belongs to the guest
        // account, giving 20018 and an answer that carries that account.
        host.bridge.bindAccount(PZType.TYPE_TWITTER, true);
        JSONObject conflict = passport(3, 20018);
        assertEquals(guest, conflict.getString("fpId"));
        assertEquals(String.valueOf(second), twitterId(conflict));
        assertFalse(host.bridge.isBound(PZType.TYPE_TWITTER));
    }

    @Test
    public void unbindDropsTheBindingOnTheServer() throws Exception {
        long tw = System.nanoTime();
        host.init();
        host.bridge.login(PZType.TYPE_TWITTER);
        signInTwitter(tw);
        String bound = passport(0, 0).getString("fpId");

        host.bridge.unbindAccount(PZType.TYPE_TWITTER);
        signInTwitter(tw);
        // Nothing is awaited for the unbind, so poll for up to 10 seconds, running the main looper
        // between checks.
        long end = System.currentTimeMillis() + 10000;
        while (host.bridge.isBound(PZType.TYPE_TWITTER) && System.currentTimeMillis() < end) {
            host.idle();
            Thread.sleep(20);
        }
        assertFalse(host.bridge.isBound(PZType.TYPE_TWITTER));

        // With the binding gone, the same Twitter user now lands on a new account.
        host.bridge.login(PZType.TYPE_TWITTER);
        JSONObject again = passport(0, 0);
        assertTrue(again.getBoolean("isNew"));
        assertNotEquals(bound, again.getString("fpId"));
    }

    @Test
    public void offlineLoginAnswersTheSavedUserAndReconnectingLogsIn() throws Exception {
        host.init();
        host.bridge.login(PZType.TYPE_GUEST);
        JSONObject online = passport(0, 0);

        PZStubServer.stop();
        try {
            host.bridge.login(PZType.TYPE_AUTO);
            // Offline auto login answers code 20000 with the saved account.
            JSONObject offline = passport(0, 20000);
            assertEquals(online.getString("fpId"), offline.getString("fpId"));
            assertEquals(online.getString("clientId"), offline.getString("clientId"));

            host.bridge.login(PZType.TYPE_FACEBOOK);
            answerSignIn(Activity.RESULT_OK, new Intent().putExtra("id", "fb" + System.nanoTime()).putExtra("name", "Ann"));
            // A social sign-in while offline answers code 10000.
            passport(0, 10000);
        } finally {
            PZStubServer.start();
        }
        // Once the server is back, a connectivity broadcast makes the SDK log in again as the
        // saved account.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        JSONObject back = passport(0, 0);
        assertEquals(online.getString("fpId"), back.getString("fpId"));
        assertFalse(back.getBoolean("isNew"));
    }

    @Test
    public void bindingNeedsALoginAndCancelledSignInAnswers41002() throws Exception {
        host.init();
        // Binding and updating before any login answer 21001 with no user.
        host.bridge.bindAccount(PZType.TYPE_TWITTER, true);
        assertNull(passport(3, 21001));
        host.bridge.updateBind(PZType.TYPE_FACEBOOK);
        assertNull(passport(3, 21001));

        host.bridge.login(PZType.TYPE_TWITTER);
        // A cancelled sign-in page answers 41002 and leaves Twitter disconnected.
        answerSignIn(Activity.RESULT_CANCELED, null);
        assertNull(passport(0, 41002));
        assertFalse(host.bridge.isConnected(PZType.TYPE_TWITTER));
        host.bridge.login(PZType.TYPE_FACEBOOK);
        answerSignIn(Activity.RESULT_CANCELED, null);
        assertNull(passport(0, 41002));
    }

    @Test
    public void accountUsedBeforeInitAnswersNothing() throws Exception {
        host.bridge.login(PZType.TYPE_GUEST);
        // Without init, nothing answers within 300 ms and no login state is set.
        assertNull(host.await("PassportCallback", 300));
        assertFalse(PZAccount.getInstance().isLogin());
    }
}
