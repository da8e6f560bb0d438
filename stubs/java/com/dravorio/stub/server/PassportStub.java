// Stand-in for the SDK vendor's passport (account) server: accounts and social bindings kept in memory.
package com.dravorio.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Accounts are keyed by client uuid, bindings by bind type and social id.
 * bind, update_bind and unbind act on the account that clientUuid and sessionKey sign in.
 */
public class PassportStub implements PZStubServer.Route {

    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, Account> BINDINGS = new HashMap<>();
    private static long nextFpid = 100001;

    private static class Account {
        String fpid;
        String clientUuid;
        String sessionKey;
        long createTimeMs;
        final Map<Integer, JSONObject> bindInfos = new TreeMap<>();
    }

    @Override
    public JSONObject answer(String path, String query, String body) throws Exception {
        JSONObject req = body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
        String clientUuid = req.optString("clientUuid");
        int bindType = req.optInt("bindType");
        JSONObject bindInfo = req.optJSONObject("bindInfo");
        String bindKey = bindInfo == null ? null : bindType + ":" + bindInfo.optString("id");
        synchronized (ACCOUNTS) {
            Account account;
            switch (path.substring(path.lastIndexOf('/'))) {
                case "/get_response_time":
                    return PZStubServer.result(0, "ok", new JSONObject().put("clientTime", req.optLong("clientTime"))
                            .put("serverTime", System.currentTimeMillis()));
                case "/get_client_uuid":
                    return PZStubServer.result(0, "ok", new JSONObject().put("clientUuid", newKey()));
                case "/login":
                    account = ACCOUNTS.get(clientUuid);
                    return account != null ? signIn(account, false) : signIn(create(clientUuid), true);
                case "/new_account":
                    return signIn(create(clientUuid), true);
                case "/social_login":
                case "/switch":
                    if (bindKey == null) {
                        return PZStubServer.result(20001, "Missing bindInfo", null);
                    }
                    account = BINDINGS.get(bindKey);
                    if (account != null) {
                        return signIn(account, false);
                    }
                    // a new account for a social user bound to none; a switch keeps the current device's account
                    account = create(ACCOUNTS.containsKey(clientUuid) ? newKey() : clientUuid);
                    bind(account, bindType, bindInfo, bindKey);
                    return signIn(account, true);
                default:
                    break;
            }
            account = ACCOUNTS.get(clientUuid);
            if (account == null || !account.sessionKey.equals(req.optString("sessionKey"))) {
                return PZStubServer.result(20004, "Invalid session", null);
            }
            if (bindKey == null) {
                return PZStubServer.result(20001, "Missing bindInfo", null);
            }
            Account owner = BINDINGS.get(bindKey);
            switch (path.substring(path.lastIndexOf('/'))) {
                case "/bind":
                case "/update_bind":
                    if (owner != null && owner != account) {
                        return PZStubServer.result(20018, "Social account is bound to another account",
                                new JSONObject().put("fpid", owner.fpid).put("clientUuid", owner.clientUuid));
                    }
                    bind(account, bindType, bindInfo, bindKey);
                    return PZStubServer.result(0, "ok", data(account, false));
                case "/unbind":
                    if (owner != account) {
                        return PZStubServer.result(20019, "Social account is not bound to this account", null);
                    }
                    BINDINGS.remove(bindKey);
                    account.bindInfos.remove(bindType);
                    return PZStubServer.result(0, "ok", data(account, false));
                default:
                    return PZStubServer.result(404, "Unknown path " + path, null);
            }
        }
    }

    private static Account create(String clientUuid) {
        Account account = new Account();
        account.fpid = String.valueOf(nextFpid++);
        account.clientUuid = clientUuid == null || clientUuid.isEmpty() ? newKey() : clientUuid;
        account.createTimeMs = System.currentTimeMillis();
        ACCOUNTS.put(account.clientUuid, account);
        return account;
    }

    /** Binds the social user to the account, in place of the account's former user of that type. */
    private static void bind(Account account, int bindType, JSONObject bindInfo, String bindKey) {
        JSONObject old = account.bindInfos.put(bindType, bindInfo);
        if (old != null) {
            BINDINGS.remove(bindType + ":" + old.optString("id"));
        }
        BINDINGS.put(bindKey, account);
    }

    private static JSONObject signIn(Account account, boolean isNew) throws Exception {
        account.sessionKey = newKey();
        return PZStubServer.result(0, "ok", data(account, isNew));
    }

    private static JSONObject data(Account account, boolean isNew) throws Exception {
        JSONArray bindInfos = new JSONArray();
        for (Map.Entry<Integer, JSONObject> entry : account.bindInfos.entrySet()) {
            bindInfos.put(new JSONObject().put("bindType", entry.getKey()).put("bindInfo", entry.getValue().toString()));
        }
        return new JSONObject().put("fpid", account.fpid).put("sessionKey", account.sessionKey)
                .put("createTimeMs", account.createTimeMs).put("clientUuid", account.clientUuid)
                .put("isNew", isNew).put("bindInfos", bindInfos);
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
