// Stand-in for AIHelp's chatbot GetSSIInfoTask: asks (here: keeps) the self-service info of an answer.
package com.miraro.chatbot.core.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetSSIInfoTask implements Runnable {

    private static final List<Map<String, String>> requested = new ArrayList<>();
    private final Map<String, String> msgMap;

    public GetSSIInfoTask(Map<String, String> msgMap) {
        this.msgMap = msgMap;
    }

    @Override
    public void run() {
        synchronized (requested) {
            requested.add(msgMap);
        }
    }

    /** The answers whose self-service info was asked so far, oldest first. */
    public static List<Map<String, String>> getRequested() {
        synchronized (requested) {
            return new ArrayList<>(requested);
        }
    }
}
