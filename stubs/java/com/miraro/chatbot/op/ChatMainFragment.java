// Stand-in for AIHelp's ChatMainFragment: the chat part of the FAQ screen; keeps the answers it is shown.
package com.miraro.chatbot.op;

import android.app.Fragment;
import android.os.Bundle;

import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatMainFragment extends Fragment {

    private final List<Map<String, String>> msgList = new ArrayList<>();
    private final List<ChatMsg> tagList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChatServiceActivity.setChatFragment(this);
    }

    @Override
    public void onDestroy() {
        if (ChatServiceActivity.getChatFragment() == this) {
            ChatServiceActivity.setChatFragment(null);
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
