// Stand-in for AIHelp's ChatServiceActivity: the FAQ screen, holding the chat part; knows the chat screens open.
package com.miraro.chatbot.view;

import android.app.Activity;
import android.os.Bundle;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.op.ChatMainFragment;

public class ChatServiceActivity extends Activity {

    private static ChatMainActivity chatActivity;
    private static ChatMainFragment chatFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new ChatMainFragment()).commitNow();
        }
    }

    public static ChatMainActivity getChatActivity() {
        return chatActivity;
    }

    public static void setChatActivity(ChatMainActivity activity) {
        chatActivity = activity;
    }

    public static ChatMainFragment getChatFragment() {
        return chatFragment;
    }

    public static void setChatFragment(ChatMainFragment fragment) {
        chatFragment = fragment;
    }
}
