/*
 * A mutable holder for a player's name, id, server id, level, VIP level and creation time. All of
 * them are kept as strings, so callers pass numbers as text, nothing is validated, and unset
 * fields stay null.
 */
package com.dravorio.sdk;

public class PZPlayer {

    private String playerName;

    private String playerId;

    private String serverId;

    private String level;

    private String vipLevel;

    /**
     * Stored as text; no time format is parsed or enforced here.
     */
    private String createTime;

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
