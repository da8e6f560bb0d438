// Stand-in for the Facebook SDK's FacebookActivity: the screen its login, share and game request dialogs open for a result.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started for a result by LoginManager, ShareDialog and GameRequestDialog; it shows nothing. The person's answer
 * is the result given back to the starting activity, whose onActivityResult hands it to CallbackManager.
 * <p>
 * Request extras: {@code action} ("login", "share" or "game_request") and what was asked:
 * login {@code permissions} (comma-separated); share {@code contentUrl}, {@code quote}, or {@code photos} (count),
 * {@code caption}, {@code photoWidth}, {@code photoHeight} (first photo); game request {@code title},
 * {@code message}, {@code data}, {@code filters}, {@code to} (comma-separated recipient ids).
 * <p>
 * Answer: an {@code error} extra fails with that message; RESULT_CANCELED cancels; RESULT_OK succeeds with
 * login: {@code id} (required), {@code name}, {@code email}, {@code token} (made up when absent),
 * {@code permissions} (comma-separated; public_profile and the requested ones when absent), {@code friends}
 * (comma-separated {@code id:name}); share: {@code postId}; game request: {@code requestId},
 * {@code recipients} (comma-separated ids).
 */
public class FacebookActivity extends Activity {

    public static final int LOGIN_REQUEST = 64206;
    public static final int SHARE_REQUEST = 64207;
    public static final int GAME_REQUEST = 64210;

    /** The users who signed in so far, by id: their login answer's extras. */
    public static final Map<String, Bundle> USERS = new ConcurrentHashMap<>();

    public static Intent request(Activity activity, String action) {
        return new Intent(activity, FacebookActivity.class).putExtra("action", action);
    }

    /** Starts the dialog for a result from the activity's main thread, whichever thread asks. */
    public static void start(final Activity activity, final Intent request, final int requestCode) {
        activity.runOnUiThread(() -> activity.startActivityForResult(request, requestCode));
    }
}
