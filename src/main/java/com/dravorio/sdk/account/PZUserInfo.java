/*
 * Holds one signed-in user's passport ids and session key, an optional game server entry and up to
 * two social accounts as nested plain objects. toJSON builds the outgoing form: top-level fields
 * go under their own keys, and each non-null nested object adds its own JSON under gameParams,
 * facebook or twitter.
 */
package com.dravorio.sdk.account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user: passport ids, game server params and bound social accounts.
 * Saved and read back with Gson, so it keeps plain fields.
 */
public class PZUserInfo {

    /**
     * Written to JSON as fpId.
     */
    private String userId;
    private String clientId;
    /**
     * Sent as is in toJSON, so it appears in any JSON built from this object.
     */
    private String sessionKey;
    private boolean isNew;
    /**
     * Written to JSON as createTime; 0 until set.
     */
    private long userIdCreateTs;
    /**
     * Null until set; toJSON then leaves out the gameParams key.
     */
    private PZGameParams gameParams;
    /**
     * Each social entry is optional; a null entry leaves its facebook or twitter key out of the
     * JSON.
     */
    private PZUserSocialData facebookSocialData;
    private PZUserSocialData twitterSocialData;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public long getUserIdCreateTs() {
        return userIdCreateTs;
    }

    public void setUserIdCreateTs(long userIdCreateTs) {
        this.userIdCreateTs = userIdCreateTs;
    }

    public PZGameParams getGameParams() {
        return gameParams;
    }

    public void setGameParams(PZGameParams gameParams) {
        this.gameParams = gameParams;
    }

    public PZUserSocialData getFacebookSocialData() {
        return facebookSocialData;
    }

    public void setFacebookSocialData(PZUserSocialData facebookSocialData) {
        this.facebookSocialData = facebookSocialData;
    }

    public PZUserSocialData getTwitterSocialData() {
        return twitterSocialData;
    }

    public void setTwitterSocialData(PZUserSocialData twitterSocialData) {
        this.twitterSocialData = twitterSocialData;
    }

    /**
     * org.json's put with a null value removes the key, so unset strings such as clientId are left
     * out of the JSON rather than written as null; isNew and createTime are always present.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("fpId", userId);
            json.put("clientId", clientId);
            json.put("sessionKey", sessionKey);
            json.put("isNew", isNew);
            json.put("createTime", userIdCreateTs);
            if (gameParams != null) {
                json.put("gameParams", gameParams.toJSON());
            }
            if (facebookSocialData != null) {
                json.put("facebook", facebookSocialData.toJSON());
            }
            if (twitterSocialData != null) {
                json.put("twitter", twitterSocialData.toJSON());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Game server connection data; port is kept as a string.
     */
    public static class PZGameParams {

        private String host;
        private String port;
        private int status;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getPort() {
            return port;
        }

        public void setPort(String port) {
            this.port = port;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        /**
         * Package-private and throwing, so the enclosing toJSON catches any failure.
         */
        JSONObject toJSON() throws JSONException {
            return new JSONObject().put("host", host).put("port", port).put("status", status);
        }
    }

    /**
     * One bound social account; type is an int whose values are set by callers.
     */
    public static class PZUserSocialData {

        private int type;
        private String id;
        private String name;
        private String email;
        private String avatar;
        private String token;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        /**
         * Renames fields for the JSON: id to openId, name to nickname and avatar to avatarUrl;
         * null values drop their keys as above.
         */
        JSONObject toJSON() throws JSONException {
            return new JSONObject().put("openId", id).put("nickname", name).put("avatarUrl", avatar)
                    .put("email", email).put("type", type).put("token", token);
        }
    }
}
