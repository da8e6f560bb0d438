// Stand-in for AIHelp's chatbot SendChatbotMsgTask: uploads (here: keeps) the chat log of an answer.
package com.miraro.chatbot.bot;

import java.util.ArrayList;
import java.util.List;

public class SendChatbotMsgTask implements Runnable {

    private static final List<String> uploaded = new ArrayList<>();
    private final String msgData;

    public SendChatbotMsgTask(String msgData) {
        this.msgData = msgData;
    }

    @Override
    public void run() {
        synchronized (uploaded) {
            uploaded.add(msgData);
        }
    }

    /** The chat logs uploaded so far, oldest first. */
    public static List<String> getUploaded() {
        synchronized (uploaded) {
            return new ArrayList<>(uploaded);
        }
    }
}
