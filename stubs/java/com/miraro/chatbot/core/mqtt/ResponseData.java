// Stand-in for AIHelp's chatbot ResponseData: a view over one JSON object of a server answer.
package com.miraro.chatbot.core.mqtt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ResponseData {

    private final JSONObject json;
    private final String originalData;

    public ResponseData(String originalData) throws JSONException {
        this(new JSONObject(originalData), originalData);
    }

    private ResponseData(JSONObject json, String originalData) {
        this.json = json;
        this.originalData = originalData;
    }

    public String getOriginalData() {
        return originalData;
    }

    public boolean containsKey(String key) {
        return json.has(key);
    }

    public String getUtfString(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public int getInt(String key) {
        return json.optInt(key);
    }

    public long getLong(String key) {
        return json.optLong(key);
    }

    public ResponseData getJsonObject(String key) {
        JSONObject object = json.optJSONObject(key);
        return object == null ? null : new ResponseData(object, object.toString());
    }

    public List<ResponseData> getJsonArray(String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<ResponseData> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            list.add(object == null ? null : new ResponseData(object, object.toString()));
        }
        return list;
    }
}
