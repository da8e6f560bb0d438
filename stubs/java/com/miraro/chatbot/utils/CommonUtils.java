// Stand-in for AIHelp's chatbot CommonUtils: string checks.
package com.miraro.chatbot.utils;

public class CommonUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isSame(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
