// Stand-in for AIHelp's chatbot ChatMsg: the tag of an answer.
package com.miraro.chatbot.model;

public class ChatMsg {

    private String tagName;
    private int tagId;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }
}
