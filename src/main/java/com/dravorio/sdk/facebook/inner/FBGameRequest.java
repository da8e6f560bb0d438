/*
 * Lazily created singleton that shows Facebook game request dialogs and reports each outcome to a
 * caller's listener: 0 for success, 41002 for cancel, or 41003 with the error message. invite and
 * request both initialize the shared SDK state if needed. They then register their callback on the
 * shared CallbackManager, so a result arrives only after the host forwards its activity results to
 * onActivityResult. If the dialog cannot be shown, the callback's onError is called directly, so
 * the listener still receives 41003. handleLoginFinish is empty, so any login outcome on this
 * instance is dropped.
 */
package com.dravorio.sdk.facebook.inner;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.dravorio.sdk.facebook.PZFacebookHelper;

import java.util.List;

public class FBGameRequest extends FBBase {

    private static FBGameRequest _instance;

    private FBGameRequest() {
    }

    /**
     * The outer test avoids locking once the instance exists; the inner test stops two racing
     * first calls from creating two instances.
     */
    public static FBGameRequest getInstance() {
        if (_instance == null) {
            synchronized (FBGameRequest.class) {
                if (_instance == null) {
                    _instance = new FBGameRequest();
                }
            }
        }
        return _instance;
    }

    @Override
    protected void handleLoginFinish(int resultCode, String message, AccessToken accessToken) {
    }

    public void invite(Activity activity, String title, String messages, final PZFacebookHelper.FBGameRequestListener gameRequestListener) {
        Log.i(TAG, "Call invite. title=" + title + ", messages=" + messages);
        FacebookCallback<GameRequestDialog.Result> callback = new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // The listener may be null, and the result is then dropped.
                if (gameRequestListener != null) {
                    gameRequestListener.requestCallback(0, "Invite successful !");
                }
            }

            @Override
            public void onCancel() {
                if (gameRequestListener != null) {
                    gameRequestListener.requestCallback(41002, "Invite cancel !");
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (gameRequestListener != null) {
                    gameRequestListener.requestCallback(41003, error.getMessage());
                }
            }
        };


        GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);
        // Both branches build and show the same content; the else branch first calls initialize
        // with this instance's own friends flag, which is false unless initialize was already
        // called on it.
        if (initialized) {
            gameRequestDialog.registerCallback(mCallbackManager, callback);
            GameRequestContent content = new GameRequestContent.Builder().setTitle(title).setMessage(messages).build();
            if (GameRequestDialog.canShow()) {
                gameRequestDialog.show(content);
            } else {
                // Reported synchronously, before invite returns.
                callback.onError(new FacebookException("Game request dialog can not show !"));
            }
        } else {
            // Passing the activity is enough, because initialize gives the SDK only its
            // application context.
            super.initialize(activity, isNeedFriendsPermissions);
            gameRequestDialog.registerCallback(mCallbackManager, callback);
            GameRequestContent content = new GameRequestContent.Builder().setTitle(title).setMessage(messages).build();
            if (GameRequestDialog.canShow()) {
                gameRequestDialog.show(content);
            } else {
                callback.onError(new FacebookException("Game request dialog can not show !"));
            }
        }
    }


    /**
     * @param titles       标题
     * @param messages     消息内容
     * @param data         传给用户的额外数据
     * @param to           用户ID列表
     * @param filter       列表筛选
     * @param requestEvent 回调
     */

    public void request(Activity activity, String titles, String messages, String data, List<String> to, int filter, final PZFacebookHelper.FBGameRequestListener requestEvent) {
        // The users in to are preselected, data is attached to the request, and filter chooses
        // which people the dialog lists, as mapped in execute.
        Log.i(TAG, "Call invite. title=" + titles + ", messages=" + messages + ", data=" + data + ", recipients=" + to + ", filterType=" + filter);
        FacebookCallback<GameRequestDialog.Result> callback = new FacebookCallback<GameRequestDialog.Result>() {

            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                if (requestEvent != null) {
                    requestEvent.requestCallback(0, "request successful !");
                }
            }

            @Override
            public void onCancel() {
                if (requestEvent != null) {
                    requestEvent.requestCallback(41002, "request cancel !");
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (requestEvent != null) {
                    requestEvent.requestCallback(41003, error.getMessage());
                }
            }
        };

        GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);
        if (initialized) {
            gameRequestDialog.registerCallback(mCallbackManager, callback);
            execute(titles, messages, data, to, filter, gameRequestDialog, callback);
        } else {
            super.initialize(activity, isNeedFriendsPermissions);
            gameRequestDialog.registerCallback(mCallbackManager, callback);
            execute(titles, messages, data, to, filter, gameRequestDialog, callback);
        }
    }

    /**
     * Builds the request content and shows it, falling back to the callback's error path when no
     * dialog can be shown.
     */
    private void execute(String titles, String messages, String data, List<String> to, int filter, GameRequestDialog dialog,
                         FacebookCallback<GameRequestDialog.Result> callback) {
        GameRequestContent.Builder builder = new GameRequestContent.Builder()
                .setTitle(titles)
                .setMessage(messages)
                .setData(data)
                .setRecipients(to);
        // Filter 1 lists only people who use the app and 2 only those who do not; any other value,
        // such as 0, adds no filter.
        if (filter == 1) {
            builder.setFilters(GameRequestContent.Filters.APP_USERS);
        } else if (filter == 2) {
            builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
        }
        GameRequestContent content = builder.build();
        if (GameRequestDialog.canShow()) {
            dialog.show(content);
        } else {
            callback.onError(new FacebookException("Game request dialog can not show !"));
        }
    }

}
