/*
 * A plain mutable holder for SDK settings: a debug flag, a game id and secret, an offline switch
 * and a callback id. Each field has a getter and a setter with no checks, so booleans stay false
 * and strings stay null until set.
 */
package com.dravorio.sdk;

public class PZConfig {

    private boolean debug;

    private String gameId;

    private String gameSecret;

    private boolean offlineEnable;

    private String callbackId;

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameSecret() {
        return gameSecret;
    }

    public void setGameSecret(String gameSecret) {
        this.gameSecret = gameSecret;
    }

    public boolean isOfflineEnable() {
        return offlineEnable;
    }

    public void setOfflineEnable(boolean offlineEnable) {
        this.offlineEnable = offlineEnable;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }
}
