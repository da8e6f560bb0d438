/*
 * Holds the preference keys for the stored login type and builds the account server endpoint URLs
 * from one base. The base comes from the system property pz.passport.url when it is set. Otherwise
 * it is the test or live address, chosen by AccountProcess's sandbox flag.
 */
package com.dravorio.sdk.account;

public class Constants {
    public static final String PZ_ACCOUNT_PREFS = "com.dravorio.sdk.account";
    public static final String PZ_ACCOUNT_TYPE = "type";
    private static final String accountBaseTestUrl = "https://test-passport.sdk-vendor.example/api/v2";
    private static final String accountBaseUrl = "https://passport.sdk-vendor.example/api/v2";

    public static final String checkNetworkState = getAccountBaseUrl() + "/get_response_time";
    public static final String accountAcquireUrl = getAccountBaseUrl() + "/get_client_uuid";
    public static final String accountLoginUrl = getAccountBaseUrl() + "/login";
    public static final String accountNewAccountUrl = getAccountBaseUrl() + "/new_account";
    public static final String accountSwitchAccountUrl = getAccountBaseUrl() + "/switch";
    public static final String accountBindUrl = getAccountBaseUrl() + "/bind";
    public static final String accountUnbindUrl = getAccountBaseUrl() + "/unbind";
    public static final String accountSocialLoginUrl = getAccountBaseUrl() + "/social_login";
    public static final String accountUpdateBindUrl = getAccountBaseUrl() + "/update_bind";

    /**
     * Runs during this class's static initialisation. AccountProcess.initialize must therefore run
     * before Constants is first touched for the sandbox choice to count. Later changes to the flag
     * leave the URLs unchanged.
     */
    private static String getAccountBaseUrl() {
        return System.getProperty("pz.passport.url", AccountProcess.getInstance().isSandbox() ? accountBaseTestUrl : accountBaseUrl);
    }
}
