// Stand-in for AIHelp's chatbot NetMQTT: the flag of an automatic message awaiting its answer.
package com.miraro.chatbot.core.mqtt;

public class NetMQTT {

    public static boolean isAutoSendMsg;
}
