package com.dravorio.sdk;

import com.dravorio.example.UnityHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/** Launches the game for each test, with the SDK's singletons set back to their first state. */
@RunWith(RobolectricTestRunner.class)
public abstract class PZTestBase {

    /** Static fields that hold state from one launch to the next: class name, field name. */
    private static final String[][] STATE = {
            {"com.dravorio.sdk.webview.PZWebViewHelper", "_instance"},
            {"com.miraro.chatbot.sdk.ELvaChatServiceSdk", "given"},
            {"com.miraro.chatbot.sdk.ELvaChatServiceSdk", "activity"},
            {"com.miraro.chatbot.view.ChatServiceActivity", "chatActivity"},
            {"com.miraro.chatbot.view.ChatServiceActivity", "chatFragment"},
            {"com.miraro.chatbot.bot.SendChatbotMsgTask", "uploaded"},
            {"com.miraro.chatbot.core.http.GetSSIInfoTask", "requested"},
            {"com.dravorio.sdk.PZPlatform$PZPlatformHolder", "INSTANCE"},
            {"com.dravorio.sdk.base.BaseAppLifecycle", "activityLifecycles"},
            {"com.dravorio.sdk.account.PZAccount$PZAccountHolder", "INSTANCE"},
            {"com.dravorio.sdk.account.AccountProcess", "_instance"},
            {"com.dravorio.sdk.account.AccountRequest", "currentUserInfo"},
            {"com.dravorio.sdk.account.AccountRequest", "isLogin"},
            {"com.dravorio.sdk.account.AccountRequest", "isOfflineLogin"},
            {"com.dravorio.sdk.twitter.PZTwitterHelper", "_instance"},
            {"com.dravorio.sdk.facebook.PZFacebookHelper$PZFacebookHelperHolder", "INSTANCE"},
            {"com.dravorio.sdk.facebook.inner.FBBase", "initialized"},
            {"com.dravorio.sdk.facebook.inner.FBBase", "mAccessToken"},
            {"com.dravorio.sdk.facebook.inner.FBBase", "mCallbackManager"},
            {"com.dravorio.sdk.facebook.inner.FBLogin$FBSignInHolder", "INSTANCE"},
            {"com.dravorio.sdk.facebook.inner.FBShare", "_instance"},
            {"com.dravorio.sdk.facebook.inner.FBGameRequest", "_instance"},
            {"com.facebook.AccessToken", "currentAccessToken"},
            {"com.facebook.AccessTokenTracker", "TRACKING"},
            {"com.facebook.appevents.AppEventsLogger", "EVENTS"},
            {"com.dravorio.sdk.notification.PZNotificationWrapper", "_instance"},
            {"com.dravorio.sdk.fcm.PZFcmPush", "instance"},
            {"com.dravorio.sdk.fcm.PZFirebaseMessagingService", "deviceToken"},
            {"com.dravorio.sdk.utils.PZDevice", "googlePlayAdId"},
            {"com.dravorio.sdk.payment.google.core.BillingRepository", "_instance"},
            {"com.lorleria.utils.AndroidPluginUtils", "Instance"},
            {"com.dravorio.sdk.analyze.PZRealTimeData", "_instance"},
            {"com.dravorio.sdk.analyze.PZRUMHelper", "_instance"},
            {"com.dravorio.sdk.analyze.PZFirebaseHelper", "_instance"},
            {"android.support.v4.content.FileProvider", "sCache"},
    };

    protected UnityHost host;

    @Before
    public void launchGame() throws Exception {
        // Every listed class and field must exist on the test classpath. A renamed one fails setup
        // for all tests with ClassNotFoundException or NoSuchFieldException.
        for (String[] state : STATE) {
            reset(Class.forName(state[0]), state[1]);
        }
        // Launched only after the reset, so the launch itself starts from cleared singletons.
        host = UnityHost.launch();
    }

    private static void reset(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        // Collections and maps are cleared in place, which keeps the same object any other code
        // already holds.
        if (value instanceof Collection) {
            ((Collection<?>) value).clear();
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else if (field.getType() == boolean.class) {
            // Booleans go back to false. Any other primitive would reach field.set(null, null) and
            // throw IllegalArgumentException.
            field.setBoolean(null, false);
        } else if (name.equals("INSTANCE")) {
            // Fields named INSTANCE get a new object from the field type's no-argument
            // constructor, private allowed. The declared type must therefore be that concrete
            // class.
            Constructor<?> constructor = field.getType().getDeclaredConstructor();
            constructor.setAccessible(true);
            field.set(null, constructor.newInstance());
        } else {
            // Anything else becomes null, so the next getInstance builds it again.
            field.set(null, null);
        }
    }
}
