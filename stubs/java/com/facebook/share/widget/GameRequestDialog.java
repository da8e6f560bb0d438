// Stand-in for the Facebook SDK's GameRequestDialog: sends game requests through FacebookActivity started for a result.
package com.facebook.share.widget;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.Arrays;
import java.util.List;

public class GameRequestDialog {

    public static final class Result {
        private final String requestId;
        private final List<String> to;

        Result(String requestId, List<String> to) {
            this.requestId = requestId;
            this.to = to;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return to;
        }
    }

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        ((CallbackManager.Impl) callbackManager).register(FacebookActivity.GAME_REQUEST, callback,
                extras -> new Result(extras.getString("requestId"), Arrays.asList(TextUtils.split(extras.getString("recipients", ""), ","))));
    }

    public void show(GameRequestContent content) {
        FacebookActivity.start(activity, FacebookActivity.request(activity, "game_request")
                .putExtra("title", content.getTitle())
                .putExtra("message", content.getMessage())
                .putExtra("data", content.getData())
                .putExtra("to", content.getRecipients() == null ? null : TextUtils.join(",", content.getRecipients()))
                .putExtra("filters", content.getFilters() == null ? null : content.getFilters().name()), FacebookActivity.GAME_REQUEST);
    }
}
