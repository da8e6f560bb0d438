/*
 * Holds the account settings and can be written to a Parcel and rebuilt from one. writeToParcel
 * and the Parcel constructor must handle fields in the same order: two strings, then three flag
 * bytes, because Parcel reads are positional.
 */
package com.dravorio.sdk.account;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountConfig implements Parcelable {
    private String gameId;
    private String gameSecret;
    private boolean offlineEnable;
    private boolean debug;
    private boolean needFriends;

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

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isNeedFriends() {
        return needFriends;
    }

    public void setNeedFriends(boolean needFriends) {
        this.needFriends = needFriends;
    }

    @Override
    public String toString() {
        return "AccountConfig{" +
                "gameId='" + gameId + '\'' +
                ", gameSecret='" + gameSecret + '\'' +
                ", offlineEnable=" + offlineEnable +
                ", debug=" + debug +
                ", needFriends=" + needFriends +
                '}';
    }

    /**
     * Leaves both strings null and all flags false until the setters fill them.
     */
    public AccountConfig () {}


    @Override
    public int describeContents() {
       // Returns 0 because the parcel carries no special objects such as file descriptors.
       return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.gameId);
        dest.writeString(this.gameSecret);
        // Each boolean takes one byte: 1 for true, 0 for false.
        dest.writeByte(this.offlineEnable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.debug ? (byte) 1 : (byte) 0);
        dest.writeByte(this.needFriends ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads mirror writeToParcel's order. Swapping two byte reads would, for example, put debug's
     * value into offlineEnable. Any nonzero byte reads as true.
     */
    protected AccountConfig(Parcel in) {
        this.gameId = in.readString();
        this.gameSecret = in.readString();
        this.offlineEnable = in.readByte() != 0;
        this.debug = in.readByte() != 0;
        this.needFriends = in.readByte() != 0;
    }

    /**
     * Android finds this static CREATOR field by name to rebuild instances. newArray only
     * allocates a null-filled array of the requested size.
     */
    public static final Parcelable.Creator<AccountConfig> CREATOR = new Parcelable.Creator<AccountConfig>() {
        @Override
        public AccountConfig createFromParcel(Parcel source) {
            return new AccountConfig(source);
        }

        @Override
        public AccountConfig[] newArray(int size) {
            return new AccountConfig[size];
        }
    };
}
