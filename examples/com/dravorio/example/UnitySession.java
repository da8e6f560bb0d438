/*
 * Drives the app through a call script inside Robolectric. run launches a UnityHost and passes
 * each meaningful line to step. step either plays a host event (lifecycle, intents, results,
 * alarms, network, push, web view close, chatbot reply) or hands the TAB-split line to call and
 * invoke for a reflective method call. After every line, queued main-thread work runs and report
 * prints what became visible, using the last* fields so each dialog, toast and pending result is
 * printed only once. An exception in one line is printed, and the script carries on with the next.
 */
package com.dravorio.example;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.Toast;

import com.dravorio.plugin.tools.UnityPluginTools;
import com.dravorio.sdk.R;
import com.dravorio.sdk.fcm.PZFirebaseMessagingService;
import com.dravorio.sdk.unity.base.UnityMessage;
import com.dravorio.sdk.webview.WebViewDialog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.lorleria.utils.AndroidPluginUtils;
import com.miraro.chatbot.bot.SendChatbotMsgTask;
import com.miraro.chatbot.core.http.GetSSIInfoTask;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.command.CBAutoPlayerSendMsgCommand;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.view.ChatServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a call script the way Unity drives the SDK: `mvn -q test -Dtest=UnitySession [-Dsession=file]`.
 * A line `Target.method<TAB>arg<TAB>arg` calls that public method by name and argument count; other lines are
 * host events (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemory.class)
public class UnitySession {

    /**
     * Set once by run; every step and report reaches the activity, controller, bridge and message
     * cursor through it.
     */
    private UnityHost host;
    /**
     * The last dialog, toast and pending for-result start already printed, compared by identity so
     * report prints each only once.
     */
    private Dialog lastDialog;
    private Toast lastToast;
    private ShadowActivity.IntentForResult lastForResult;
    /**
     * Notification count at the last report; any change makes report reprint the list.
     */
    private int notificationCount;

    @Test
    public void run() throws Exception {
        // The script path comes from the session system property, else the default file relative
        // to the working directory.
        String script = System.getProperty("session", "examples/session.txt");
        host = UnityHost.launch();
        System.out.println("# launched " + host.activity.getClass().getName());
        BufferedReader reader = new BufferedReader(new FileReader(script));
        String line;
        while ((line = reader.readLine()) != null) {
            // Leading whitespace of any kind is cut, but at the end only spaces and CR are cut,
            // which leaves a trailing TAB in place.
            line = line.replaceAll("^\\s+|[ \\r]+$", "");// a trailing TAB is an empty argument
            // Blank lines and lines starting with # produce neither output nor a report.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.replace('\t', ' '));
            try {
                step(line);
            } catch (Exception e) {
                // Reflective calls wrap what the method threw, so the cause is printed when there
                // is one, e.g. the method's own NumberFormatException instead of
                // InvocationTargetException.
                System.out.println("  error: " + (e.getCause() != null ? e.getCause() : e));
            }
            // Posted main-thread work runs first so report sees dialogs, toasts and activities
            // that the step only queued.
            host.idle();
            report();
        }
        reader.close();
    }

    private void step(String line) throws Exception {
        // Splits off the first word at the first run of tabs or spaces: "await
        // PassportInitCallback" gives the keyword await and rest PassportInitCallback, while a
        // call line gives its Target.method as the keyword, which falls to default.
        String[] words = line.split("[\\t ]+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "await":
                // UnityHost keeps a cursor, so repeated awaits on one callback consume successive
                // messages rather than the same one.
                String message = host.await(rest);
                System.out.println(message != null ? "  arrived" : "  timed out waiting for " + rest);
                return;
            case "sleep":
                // Real wall-clock sleep in milliseconds; a rest that is not a number throws and is
                // printed as an error.
                Thread.sleep(Long.parseLong(rest));
                return;
            case "pause":
                // pause and resume come as pairs: pause then stop when going to the background,
                // restart then resume when coming back.
                host.controller.pause().stop();
                return;
            case "resume":
                host.controller.restart().resume();
                return;
            case "newIntent":
                // Delivers an explicit intent for the activity's own class, with rest parsed as
                // key=value string extras.
                host.controller.newIntent(extras(new Intent(host.activity, host.activity.getClass()), rest));
                return;
            case "result":
                answerForResult(rest);
                return;
            case "alarms":
                fireAlarms();
                return;
            case "network":
                network("on".equals(rest));
                return;
            case "push":
                // The push intent carries the key=value pairs of rest as extras; the service is
                // created and given one start command with flags 0 and start id 1.
                Intent push = extras(new Intent(FirebaseMessagingService.ACTION_RECEIVE), rest);
                Robolectric.buildService(PZFirebaseMessagingService.class, push).create().startCommand(0, 1);
                return;
            case "jsclose":
                // Takes the web view of the most recent dialog and calls close on the object
                // registered as its AndroidWebView JavaScript interface, as page script would;
                // with no dialog the resulting exception is printed.
                WebView webView = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView);
                ((WebViewDialog) shadowOf(webView).getJavascriptInterface("AndroidWebView")).close(rest);
                return;
            case "chatbot":
                // Chatbot fields are TAB-separated, so the message text may contain spaces.
                chatbot(rest.split("\t"));
                return;
            default:
                // The -1 limit is what keeps a final empty field: without it "X.f<TAB>a<TAB>"
                // would pass one argument instead of two.
                call(line.split("\t", -1));
        }
    }

    /** Answers the activity last started for a result: `result <resultCode> key=value ...`. */
    private void answerForResult(String rest) {
        // Splits the result code from the extras, e.g. "result -1 token=abc" gives code -1
        // (RESULT_OK) and the extra token=abc.
        String[] words = rest.split(" ", 2);
        ShadowActivity shadow = shadowOf(host.activity);
        // Takes the pending start off the queue, so each start can be answered only once.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) {
            System.out.println("  no activity was started for a result");
            return;
        }
        Intent data = extras(new Intent(), words.length > 1 ? words[1] : "");
        // Passing the started intent lets the shadow find the request code the activity used, so
        // onActivityResult receives that code.
        shadow.receiveResult(started.intent, Integer.parseInt(words[0]), data);
    }

    /** Fires every scheduled alarm, as when its time has come. */
    private void fireAlarms() throws Exception {
        AlarmManager manager = (AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(manager);
        // Every scheduled alarm is fired, whatever its trigger time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
            System.out.println("  alarm at " + alarm.getTriggerAtMs() + " fires");
            // Sending the PendingIntent performs what the alarm would, e.g. the broadcast that
            // PZNotification schedules.
            alarm.operation.send();
        }
    }

    /** A chatbot answer (a JSON file) to a command built from `msg<TAB>imgFlag<TAB>isAutoReply<TAB>@answer.json`. */
    private void chatbot(String[] args) throws Exception {
        // A chat activity is set up only when no chat activity or fragment exists yet, so the
        // reply has a screen to land on and later chatbot lines reuse it.
        if (ChatServiceActivity.getChatFragment() == null && ChatServiceActivity.getChatActivity() == null) {
            Robolectric.buildActivity(ChatServiceActivity.class).setup();
        }
        // args[2] goes through Boolean.parseBoolean, so anything but true (in any case) means
        // false; fewer than four fields throw and are printed.
        CBAutoPlayerSendMsgCommand command = new CBAutoPlayerSendMsgCommand(args[0], args[1], Boolean.parseBoolean(args[2]));
        // The fourth field is a file path after @; its first character is dropped without a check
        // and the file is read as UTF-8 JSON.
        command.handleResponse(new ResponseData(new String(Files.readAllBytes(Paths.get(args[3].substring(1))), "UTF-8")));
        ChatMainFragment chat = ChatServiceActivity.getChatFragment();
        if (chat != null) {
            System.out.println("  chat shows " + chat.getMsgList() + " tags " + chat.getTagList().size());
        }
        System.out.println("  SSI requests " + GetSSIInfoTask.getRequested() + ", log uploads " + SendChatbotMsgTask.getUploaded().size());
    }

    private void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On means a connected Wi-Fi network; off sets no active network, so getActiveNetworkInfo
        // returns null.
        NetworkInfo info = on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(manager).setActiveNetworkInfo(info);
        // The connectivity broadcast makes registered receivers re-read the state just set.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static Intent extras(Intent intent, String pairs) {
        // Pairs are split on single spaces, so values cannot contain spaces, and a double space
        // yields an empty word that is skipped.
        for (String pair : pairs.split(" ")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips words without = and words starting with =; the value is everything
            // after the first =, so a=b=c sets a to "b=c".
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return intent;
    }

    /** Calls `Target.method` with the given arguments, as Unity's AndroidJavaObject does. */
    private void call(String[] fields) throws Exception {
        // The last dot separates target from method; a first field without a dot makes substring
        // throw, which run prints as an error.
        int dot = fields[0].lastIndexOf('.');
        String target = fields[0].substring(0, dot);
        String name = fields[0].substring(dot + 1);
        List<String> args = new ArrayList<>(Arrays.asList(fields).subList(1, fields.length));
        Object receiver;
        switch (target) {
            case "UnityBridge":
                receiver = host.bridge;
                break;
            case "UnityPluginTools":
                // A fresh instance per call, so nothing is kept on this receiver between lines.
                receiver = new UnityPluginTools();
                break;
            case "AndroidPluginUtils":
                receiver = AndroidPluginUtils.GetInstance();
                host.idle();// Unity calls from its own thread while the main thread attaches the plugin's fragment
                break;
            case "UnityMessage":
                // UnityMessage methods get a null receiver, which works only for static methods.
                invoke(UnityMessage.class, null, name, args);
                return;
            default:
                throw new IllegalArgumentException("Unity calls UnityBridge, UnityPluginTools, AndroidPluginUtils or UnityMessage, not " + target);
        }
        invoke(receiver.getClass(), receiver, name, args);
    }

    private void invoke(Class<?> type, Object receiver, String name, List<String> args) throws Exception {
        // Calls the first public method, inherited ones included, whose name matches and whose
        // count of non-Context parameters equals the argument count.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            // Context parameters are filled with the activity rather than from the script, so they
            // are not counted: foo(Context, String, int) matches "X.foo<TAB>a<TAB>3" and receives
            // the activity, "a" and 3.
            int contexts = 0;
            for (Class<?> param : params) {
                if (Context.class.isAssignableFrom(param)) {
                    contexts++;
                }
            }
            if (params.length - contexts != args.size()) {
                continue;
            }
            Object[] values = new Object[params.length];
            int next = 0;
            for (int i = 0; i < params.length; i++) {
                // next walks the script arguments in order and skips the Context slots.
                values[i] = Context.class.isAssignableFrom(params[i]) ? host.activity : convert(params[i], args.get(next++));
            }
            // the game's process may end itself (restartApp): the example reports it and goes on
            SecurityManager previous = System.getSecurityManager();
            // checkPermission allows everything, so the call and the later reset go on; only exit
            // becomes a SecurityException, which reaches run as the cause of the invoke failure.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(java.security.Permission permission) {
                }

                @Override
                public void checkExit(int status) {
                    System.out.println("  process exit(" + status + ") requested");
                    throw new SecurityException("exit " + status);
                }
            });
            Object result;
            try {
                result = method.invoke(receiver, values);
            } finally {
                // Restored in finally, so an exception from the call does not leave the exit guard
                // installed.
                System.setSecurityManager(previous);
            }
            // Void methods print nothing; a null result prints as "returned null".
            if (method.getReturnType() != void.class) {
                System.out.println("  returned " + result);
            }
            return;
        }
        // Reached when no method matched both name and count, e.g. after a wrong number of TABs.
        throw new NoSuchMethodException(type.getSimpleName() + "." + name + " with " + args.size() + " arguments");
    }

    private static Object convert(Class<?> type, String text) throws Exception {
        if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == long.class) {
            return Long.parseLong(text);
        } else if (type == boolean.class) {
            // Any text other than true, ignoring case, gives false.
            return Boolean.parseBoolean(text);
        } else if (type == float.class) {
            return Float.parseFloat(text);
        } else if (type == double.class) {
            return Double.parseDouble(text);
        } else if (type == byte[].class) {
            // "@path" reads that file's bytes; any other text passes null.
            return text.startsWith("@") ? Files.readAllBytes(Paths.get(text.substring(1))) : null;
        }
        // Every other parameter type gets the raw string, which suits String parameters; other
        // types fail inside invoke.
        return text;
    }

    /** Prints what the step showed: activities started, notifications posted, a dialog or a toast. */
    private void report() {
        Intent started;
        // Drains the whole queue, so each started activity is printed once.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("  started activity " + started);
        }
        // Peeked rather than taken, so a later result line can still answer it; negative request
        // codes, as startActivity passes -1, are skipped.
        ShadowActivity.IntentForResult forResult = shadowOf(host.activity).peekNextStartedActivityForResult();
        if (forResult != null && forResult.requestCode >= 0 && forResult != lastForResult) {
            lastForResult = forResult;
            System.out.println("  waiting for a result from " + forResult.intent);
        }
        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Only a change in count triggers output, and then every posted notification is listed,
        // not just the new one.
        if (notifications.size() != notificationCount) {
            notificationCount = notifications.size();
            for (Notification notification : notifications) {
                System.out.println("  notification " + notification.extras.get(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.get(Notification.EXTRA_TEXT));
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Identity comparison; a dialog already dismissed by the time of the report is marked
        // closed.
        if (dialog != null && dialog != lastDialog) {
            lastDialog = dialog;
            System.out.println("  dialog shown " + dialog.getClass().getName() + (dialog.isShowing() ? "" : " (closed)"));
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
        }
    }
}
