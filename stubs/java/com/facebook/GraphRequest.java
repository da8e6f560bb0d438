// Stand-in for the Facebook SDK's GraphRequest: "me" and "me/friends" answered from the users who signed in.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requests are answered locally from the sign-in answers that LoginManager saves in
 * FacebookActivity.USERS, never from the Graph API; only "me" and "me/friends" are known paths,
 * and any other path fails with code 2500.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final Pattern PICTURE_SIZE = Pattern.compile("width\\((\\d+)\\)\\.height\\((\\d+)\\)");

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters = new Bundle();
    private Callback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Answers each request on the main thread, as the real batch task does. */
    public static void executeBatchAsync(final GraphRequestBatch batch) {
        // Nothing is returned, and each request runs on the main thread itself; the SDK's
        // executeBatchAsync returns a GraphRequestAsyncTask that does the network work in the
        // background and only calls back on the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        for (final GraphRequest request : batch.requests) {
            main.post(() -> {
                GraphResponse response = request.execute();
                if (request.callback != null) {
                    request.callback.onCompleted(response);
                }
            });
        }
    }

    private GraphResponse execute() {
        if (accessToken == null || accessToken.isExpired()) {
            return failure(2500, "An active access token must be used to query information about the current user.");
        }
        Bundle user = FacebookActivity.USERS.get(accessToken.getUserId());
        if (user == null) {
            return failure(190, "Invalid OAuth access token.");
        }
        List<String> fields = Arrays.asList(TextUtils.split(parameters.getString("fields", "id,name"), ","));
        try {
            if ("me".equals(graphPath)) {
                return new GraphResponse(describe(user.getString("id"), user.getString("name"), user.getString("email"), fields), null);
            } else if ("me/friends".equals(graphPath)) {
                JSONArray data = new JSONArray();
                if (accessToken.getPermissions().contains("user_friends")) {
                    for (String friend : TextUtils.split(user.getString("friends", ""), ",")) {
                        String[] idName = friend.split(":", 2);
                        data.put(describe(idName[0], idName.length > 1 ? idName[1] : "", null, fields));
                    }
                }
                return new GraphResponse(new JSONObject().put("data", data)
                        .put("summary", new JSONObject().put("total_count", data.length())), null);
            }
            return failure(2500, "Unknown path components: /" + graphPath);
        } catch (JSONException e) {
            return failure(1, e.getMessage());
        }
    }

    private JSONObject describe(String id, String name, String email, List<String> fields) throws JSONException {
        JSONObject user = new JSONObject().put("id", id);
        for (String field : fields) {
            if (field.equals("name")) {
                user.put("name", name);
            } else if (field.equals("email") && email != null && accessToken.getPermissions().contains("email")) {
                user.put("email", email);
            } else if (field.startsWith("picture")) {
                Matcher size = PICTURE_SIZE.matcher(field);
                boolean sized = size.find();
                int width = sized ? Integer.parseInt(size.group(1)) : 50;
                int height = sized ? Integer.parseInt(size.group(2)) : 50;
                user.put("picture", new JSONObject().put("data", new JSONObject().put("width", width).put("height", height)
                        .put("is_silhouette", false)
                        .put("url", "https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height)));
            }
        }
        return user;
    }

    private static GraphResponse failure(int code, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, message));
    }
}
