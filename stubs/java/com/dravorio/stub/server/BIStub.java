// Stand-in for the BI log server: checks each post's signature with the configured BI key and keeps the events.
package com.dravorio.stub.server;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BIStub implements PZStubServer.Route {

    /** The app's config, whose BI section holds the tag and key the server shares with the app. */
    private static final File CONFIG = new File("src/main/assets/SDKConfig_Android.json");

    private static final List<JSONObject> events = new ArrayList<>();

    @Override
    public JSONObject answer(String path, String query, String body) throws Exception {
        JSONObject bi = new JSONObject(new String(Files.readAllBytes(CONFIG.toPath()), StandardCharsets.UTF_8)).getJSONObject("BI");
        Map<String, String> params = new HashMap<>();
        for (String pair : String.valueOf(query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String sign = params.get("pid") + ":" + params.get("tag") + ":" + bi.getString("key") + ":" + params.get("timestamp");
        if (!bi.getString("tag").equals(params.get("tag")) || !md5(sign).equals(params.get("signature"))) {
            System.out.println("BI rejected " + query);
            return PZStubServer.result(1, "signature mismatch", null);
        }
        JSONObject event = new JSONObject(body);
        System.out.println("BI accepted " + event);
        synchronized (events) {
            events.add(event);
        }
        return PZStubServer.result(0, "ok", null);
    }

    /** The accepted events ({ev, ts, attrs}), oldest first. */
    public static List<JSONObject> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
