/*
 * A mutable holder for the game's version, resource version and language strings; fields start
 * null and setters store values as given, without checks.
 */
package com.dravorio.sdk;

public class PZGameInfo {

    private String gameVersion;

    private String resVersion;

    private String gameLanguage;

    public String getGameVersion() {
        return gameVersion;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    public String getResVersion() {
        return resVersion;
    }

    public void setResVersion(String resVersion) {
        this.resVersion = resVersion;
    }

    public String getGameLanguage() {
        return gameLanguage;
    }

    public void setGameLanguage(String gameLanguage) {
        this.gameLanguage = gameLanguage;
    }
}
