package com.dravorio.sdk.facebook;

import android.app.Activity;
import android.content.Intent;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.PZTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each Facebook dialog is an activity started for a result; answer() completes it with the given
 * code and extras.
 */
public class FacebookTest extends PZTestBase {

    private static final String LINK = "{\"linkUrl\":\"https://game.example/event\",\"quote\":\"Join me\"}";

    /** Signs in with bridge.login(10) as Ann, friend of Bob and Cid, granting the permissions given (null: those asked). */
    private void login(String permissions) throws Exception {
        host.bridge.login(10);
        // The extras id, name, friends and permissions make up the login answer. Friends are
        // "id:name" pairs joined by commas.
        Intent answer = new Intent().putExtra("id", "1001").putExtra("name", "Ann").putExtra("friends", "1002:Bob,1003:Cid");
        if (permissions != null) {
            answer.putExtra("permissions", permissions);
        }
        assertEquals("login", answer(Activity.RESULT_OK, answer).getStringExtra("action"));
        assertEquals(0, new JSONObject(host.await("PassportCallback")).getJSONObject("result").getInt("code"));
    }

    /** Waits for the next activity started for a result, answers it, and returns what it was asked. */
    private Intent answer(int resultCode, Intent data) throws Exception {
        ShadowActivity shadow = shadowOf(host.activity);
        long end = System.currentTimeMillis() + 10000;
        ShadowActivity.IntentForResult started;
        // Polls up to 10 s, idling the host between checks. A null after the timeout fails the
        // assertion below.
        while ((started = shadow.getNextStartedActivityForResult()) == null && System.currentTimeMillis() < end) {
            host.idle();
            Thread.sleep(20);
        }
        assertNotNull(started);
        // Answers the very intent that was started, so the result goes back to the requester.
        shadow.receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    private JSONObject await(String callback, int code) throws Exception {
        JSONObject message = new JSONObject(host.await(callback));
        assertEquals(code, message.getInt("code"));
        return message;
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real PNG of the given size, so the photo's width and height can be checked after it is
        // read.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void shareLinkAnswersSuccessCancelAndError() throws Exception {
        host.init();
        login(null);
        host.bridge.shareLink(10, LINK);
        Intent asked = answer(Activity.RESULT_OK, new Intent().putExtra("postId", "1001_1"));
        assertEquals("https://game.example/event", asked.getStringExtra("contentUrl"));
        assertEquals("Join me", asked.getStringExtra("quote"));
        await("ShareLinkCallback", 0);

        host.bridge.shareLink(10, LINK);
        // Cancelling answers 41002. RESULT_OK with an "error" extra answers 41003, with that text
        // as the message.
        answer(Activity.RESULT_CANCELED, null);
        await("ShareLinkCallback", 41002);

        host.bridge.shareLink(10, LINK);
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "Network unreachable"));
        assertEquals("Network unreachable", await("ShareLinkCallback", 41003).getString("message"));
    }

    @Test
    public void sharePhotoFromBytes() throws Exception {
        host.init();
        login(null);
        byte[] image = png(7, 5);
        // With an empty imageUrl, the bytes are the image, so photoWidth must be 7.
        host.bridge.sharePhoto(10, "{\"caption\":\"Level 3!\",\"imageUrl\":\"\"}", image, image.length);
        Intent asked = answer(Activity.RESULT_OK, new Intent());
        assertEquals("Level 3!", asked.getStringExtra("caption"));
        assertEquals(7, asked.getIntExtra("photoWidth", 0));
        await("SharePhotoCallback", 0);
    }

    @Test
    public void sharePhotoFromUrlDownloadsTheImageOrAnswersItsError() throws Exception {
        host.init();
        login(null);
        File file = File.createTempFile("shot", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), png(9, 4));
        host.bridge.sharePhoto(10, "{\"caption\":\"Boss down\",\"imageUrl\":\"" + file.toURI() + "\"}", null, 0);
        Intent asked = answer(Activity.RESULT_OK, new Intent());
        assertEquals("Boss down", asked.getStringExtra("caption"));
        assertEquals(9, asked.getIntExtra("photoWidth", 0));
        assertEquals(4, asked.getIntExtra("photoHeight", 0));
        await("SharePhotoCallback", 0);

        // A file URI that does not exist must answer 41003.
        host.bridge.sharePhoto(10, "{\"caption\":\"Boss down\",\"imageUrl\":\"" + file.toURI() + ".missing\"}", null, 0);
        await("SharePhotoCallback", 41003);
    }

    @Test
    public void friendsComeWithAvatarsOfTheSetSize() throws Exception {
        host.init();
        login(null);
        // Width then height: the avatar URL must hold "width=64&height=32".
        host.bridge.setAvatarSize(64, 32);
        host.bridge.friends(10);
        JSONArray friends = await("FriendsCallback", 0).getJSONArray("friends");
        assertEquals(2, friends.length());
        // Friends keep the order of the login answer, so Bob is first.
        JSONObject bob = friends.getJSONObject(0);
        assertEquals("1002", bob.getString("openId"));
        assertEquals("Bob", bob.getString("nickname"));
        assertTrue(bob.getString("avatarUrl"), bob.getString("avatarUrl").contains("/1002/picture?width=64&height=32"));
    }

    @Test
    public void friendsNeedATokenAndTheFriendsPermission() throws Exception {
        host.init();
        // Before any login there is no token: 41006. A login granting only public_profile lacks
        // the friends permission: 41007.
        host.bridge.friends(10);
        await("FriendsCallback", 41006);

        login("public_profile");
        host.bridge.friends(10);
        await("FriendsCallback", 41007);
    }

    @Test
    public void inviteAndRequestFilteredByType() throws Exception {
        host.init();
        login(null);
        host.bridge.invite(10, "{\"title\":\"Play\",\"message\":\"Come play\"}");
        Intent asked = answer(Activity.RESULT_OK, new Intent().putExtra("requestId", "r1").putExtra("recipients", "1002"));
        assertEquals("Play", asked.getStringExtra("title"));
        assertEquals("Come play", asked.getStringExtra("message"));
        await("InviteCallback", 0);

        // filterType 1 maps to "APP_USERS" and 2 to "APP_NON_USERS".
        host.bridge.request(10, "{\"title\":\"Help\",\"message\":\"Send a life\",\"data\":\"life:1\",\"filterType\":1}");
        asked = answer(Activity.RESULT_OK, new Intent().putExtra("requestId", "r2").putExtra("recipients", "1002,1003"));
        assertEquals("APP_USERS", asked.getStringExtra("filters"));
        assertEquals("life:1", asked.getStringExtra("data"));
        await("RequestCallback", 0);

        host.bridge.request(10, "{\"title\":\"Join\",\"message\":\"Try it\",\"data\":\"\",\"filterType\":2}");
        assertEquals("APP_NON_USERS", answer(Activity.RESULT_OK, new Intent().putExtra("requestId", "r3")).getStringExtra("filters"));
        await("RequestCallback", 0);
    }

    @Test
    public void inviteBeforeInitOpensTheRequestPage() throws Exception {
        host.bridge.invite(10, "{\"title\":\"Play\",\"message\":\"Come play\"}");
        assertEquals("Play", answer(Activity.RESULT_OK, new Intent()).getStringExtra("title"));
    }

    @Test
    public void requestBeforeInitIsAddressedToItsRecipients() throws Exception {
        // Recipients reach the dialog joined by commas in "to".
        PZPlatform.getInstance().request("Help", "Send a life", "life:1", Arrays.asList("1002", "1003"), 0, null);
        assertEquals("1002,1003", answer(Activity.RESULT_OK, new Intent()).getStringExtra("to"));
    }

    @Test
    public void cancelledAndFailedRequestsAnswerTheirCodes() throws Exception {
        host.init();
        login(null);
        host.bridge.invite(10, "{\"title\":\"Play\",\"message\":\"Come play\"}");
        answer(Activity.RESULT_CANCELED, null);
        await("InviteCallback", 41002);

        host.bridge.request(10, "{\"title\":\"Help\",\"message\":\"Send a life\",\"data\":\"\",\"filterType\":0}");
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "Too many requests"));
        assertEquals("Too many requests", await("RequestCallback", 41003).getString("message"));
    }
}
