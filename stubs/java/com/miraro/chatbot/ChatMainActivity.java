// Stand-in for AIHelp's ChatMainActivity: the chat screen with the bot; keeps the answers it is shown.
package com.miraro.chatbot;

import android.app.Activity;
import android.os.Bundle;

import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatMainActivity extends Activity {

    private final List<Map<String, String>> msgList = new ArrayList<>();
    private final List<ChatMsg> tagList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChatServiceActivity.setChatActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (ChatServiceActivity.getChatActivity() == this) {
            ChatServiceActivity.setChatActivity(null);
        }
        super.onDestroy();
    }

    public void refreshMsgListFromServr(Map<String, String> msg, ArrayList<ChatMsg> tags) {
        msgList.add(msg);
        tagList.clear();
        tagList.addAll(tags);
    }

    public List<Map<String, String>> getMsgList() {
        return msgList;
    }

    public List<ChatMsg> getTagList() {
        return tagList;
    }
}
