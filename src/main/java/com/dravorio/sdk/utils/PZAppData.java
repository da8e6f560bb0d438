package com.dravorio.sdk.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.dravorio.sdk.PZGameInfo;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.PZPlayer;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.account.PZUserInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Device, app, user, player and game values that the BI, RUM and server requests carry
 */
public class PZAppData {

    private static final class PZAppDataHolder {
        private static final PZAppData INSTANCE = new PZAppData();
    }

    private PZAppData() {
    }

    public static PZAppData getInstance() {
        return PZAppDataHolder.INSTANCE;
    }

    /**
     * KPI attributes: app and device, current user, player and game info
     */
    public Map<String, Object> getKPIAttrs() {
        Map<String, Object> attrs = getAppAttrs();
        PZUserInfo user = PZAccount.getInstance().getCurrentUserInfo();
        put(attrs, "fpid", user.getUserId());
        put(attrs, "client_uuid", user.getClientId());
        PZPlayer player = PZPlatform.getInstance().getPlayer();
        put(attrs, "player_id", player.getPlayerId());
        put(attrs, "player_name", player.getPlayerName());
        put(attrs, "server_id", player.getServerId());
        put(attrs, "level", player.getLevel());
        put(attrs, "vip_level", player.getVipLevel());
        PZGameInfo gameInfo = PZPlatform.getInstance().getGameInfo();
        put(attrs, "game_version", gameInfo.getGameVersion());
        put(attrs, "res_version", gameInfo.getResVersion());
        put(attrs, "game_lang", gameInfo.getGameLanguage());
        return attrs;
    }

    /**
     * RUM attributes: network, screen and storage of the device, and the extend device attrs
     */
    public Map<String, Object> getRUMAttrs() {
        Map<String, Object> attrs = new HashMap<>();
        Activity activity = PZPlatform.getInstance().getActivity();
        if (activity != null) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int screenLayout = activity.getResources().getConfiguration().screenLayout;
            put(attrs, "network", PZNetUtils.getNetworkType(activity));
            put(attrs, "device_type", PZDevice.getDeviceType(screenLayout));
            put(attrs, "screen_size", PZDevice.getScreenSize(screenLayout));
            put(attrs, "screen", PZDevice.getDisplayWidth(dm) + "x" + PZDevice.getDisplayHeight(dm));
            put(attrs, "density", PZDevice.getScreenDensity(dm));
            put(attrs, "free_memory", PZDevice.getAvailableMemory(activity));
        }
        attrs.put("free_disk", PZDevice.getFreeDiskSpace());
        for (Map.Entry<String, Object> entry : PZPlatform.getInstance().getExtendDeviceInfo().entrySet()) {
            put(attrs, entry.getKey(), entry.getValue());
        }
        return attrs;
    }

    /**
     * The common body of the account and payment requests
     */
    public JSONObject toJSON() {
        return new JSONObject(getAppAttrs());
    }

    private Map<String, Object> getAppAttrs() {
        Map<String, Object> attrs = new HashMap<>();
        put(attrs, "app_id", PZChannelConfig.getInstance().getGameId());
        put(attrs, "channel", PZChannelConfig.getInstance().getChannel());
        put(attrs, "sdk_version", PZPlatform.getInstance().getSDKVersion());
        put(attrs, "os", PZDevice.getOsName());
        put(attrs, "os_version", PZDevice.getOsVersion());
        put(attrs, "device", PZDevice.getDeviceName());
        put(attrs, "lang", PZDevice.getLanguage(Locale.getDefault()));
        put(attrs, "country", PZDevice.getCountryCode(Locale.getDefault()));
        put(attrs, "timezone", PZDevice.getCurrentTimeZone());
        Activity activity = PZPlatform.getInstance().getActivity();
        if (activity != null) {
            put(attrs, "app_version", PZUtils.getAppVersionName(activity));
            put(attrs, "device_id", PZDevice.getDeviceInstallId(activity));
            put(attrs, "gaid", PZDevice.getGooglePlayAdId(activity));
        }
        return attrs;
    }

    /* keep only the values that exist */
    private static void put(Map<String, Object> attrs, String key, Object value) {
        if (value != null && !"".equals(value)) {
            attrs.put(key, value);
        }
    }
}
