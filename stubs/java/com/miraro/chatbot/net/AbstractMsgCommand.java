// Stand-in for AIHelp's chatbot AbstractMsgCommand: a named command with its params and its answer handler.
package com.miraro.chatbot.net;

import com.miraro.chatbot.core.mqtt.ResponseData;

import java.util.HashMap;

public abstract class AbstractMsgCommand {

    protected String commandName;
    protected HashMap<String, Object> param;

    public String getCommandName() {
        return commandName;
    }

    public HashMap<String, Object> getParam() {
        return param;
    }

    public abstract void handleResponse(ResponseData resData);
}
