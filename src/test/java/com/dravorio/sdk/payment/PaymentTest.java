package com.dravorio.sdk.payment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.PZTestBase;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.payment.google.PZGooglePlayIAP;
import com.dravorio.sdk.payment.google.db.OrderDbHelper;
import com.dravorio.sdk.utils.OkHttpUtils;
import com.dravorio.stub.server.PZStubServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends PZTestBase {

    private static final String PLAYER = "{\"playerName\":\"Ayla\",\"playerId\":\"p-1001\",\"serverId\":\"s1\",\"level\":\"12\"}";
    private static final String SMALL = "{\"productId\":\"pz.gems.small\",\"title\":\"Small gems\",\"currency\":\"USD\","
            + "\"price\":\"$0.99\",\"payload\":\"note-1\",\"amount\":\"0.99\"}";

    private long enteredAt;

    /** PZGooglePlayIAP's holder field is final: its one instance is set back to a new one's state. */
    @Before
    public void resetPayment() throws Exception {
        // The private constructor is called by reflection to get the field values that a newly
        // built instance starts with.
        Constructor<PZGooglePlayIAP> constructor = PZGooglePlayIAP.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        PZGooglePlayIAP fresh = constructor.newInstance();
        // Superclass fields are copied as well, and the walk stops before Object.
        for (Class<?> type = PZGooglePlayIAP.class; type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static fields are skipped, so getInstance() keeps returning the same object and
                // only its state is replaced.
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    // Final instance fields are written too, which setAccessible(true) permits for
                    // non-static fields.
                    field.set(PZGooglePlayIAP.getInstance(), field.get(fresh));
                }
            }
        }
    }

    @After
    public void closeGame() {
        if (host != null) {
            host.controller.pause().stop().destroy();
        }
    }

    /** init, guest login, enterGame; the billing connection is set up. */
    private void enterGame(String player) throws Exception {
        host.init();
        host.bridge.login(1);
        // Login must answer code 0 first, because pay without it only starts a login (see
        // payAsksForLoginThenGame).
        assertEquals(0, new JSONObject(host.await("PassportCallback")).getJSONObject("result").getInt("code"));
        host.bridge.enterGame(player);
        host.idle();
        // payUnpaid sleeps until 1200 ms after this mark. With 300 ms already gone it sleeps 900
        // ms, and once past 1200 ms it does not sleep.
        enteredAt = System.currentTimeMillis();
    }

    /** The result of the next PaymentCallback, checking its type (0 pay, 1 repair). */
    private JSONObject payment(int type) throws Exception {
        JSONObject message = new JSONObject(host.await("PaymentCallback"));
        assertEquals(type, message.getInt("type"));
        return message.getJSONObject("result");
    }

    /** Pays for the small gems: the store leaves the purchase pending. */
    private void payUnpaid() throws Exception {
        host.bridge.pay(SMALL);
        JSONObject result = payment(0);
        assertEquals(52006, result.getInt("code"));
        assertEquals("Not paid !", result.getString("message"));
        // Exactly one pending row (_state=0) is stored for this product and payload.
        assertEquals(1, orders("_state=0 AND product_id='pz.gems.small' AND payload='note-1'"));
        // the repair timer's first run (1 s after the billing setup) is over before the payment arrives
        Thread.sleep(Math.max(0, enteredAt + 1200 - System.currentTimeMillis()));
    }

    /** The last message on that callback sent since the mark (the payment server may answer before it is sent). */
    private static String sent(String callback, int mark) {
        List<String[]> messages = UnityPlayer.getMessages();
        // The scan runs newest first and stops at the mark, so messages from before the call are
        // never matched. It gives null when none is found.
        for (int i = messages.size() - 1; i >= mark; i--) {
            // Each entry is read with the callback name at index 1 and the message at index 2.
            if (messages.get(i)[1].equals(callback)) {
                return messages.get(i)[2];
            }
        }
        return null;
    }

    private long orders(String where) {
        // A new helper is opened and closed on each call, reading the orders table that the SDK
        // writes.
        SQLiteDatabase db = new OrderDbHelper(host.activity).getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(db, "orders", where);
        } finally {
            db.close();
        }
    }

    private List<Purchase> owned() {
        // A fresh client asks the store directly, so the count does not depend on the SDK's own
        // billing client.
        return BillingClient.newBuilder(host.activity).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    /** The game is closed and started again, the store keeping its purchases. */
    private void restart() throws Exception {
        host.controller.pause().stop().destroy();
        launchGame();
        // The singleton outlives the activity, so it is reset again before init.
        resetPayment();
        host.init();
    }

    @Test
    public void enterGameSetsPlayerAndConnectsBilling() throws Exception {
        enterGame(PLAYER);
        assertEquals("p-1001", PZPlatform.getInstance().getPlayer().getPlayerId());
        assertEquals("s1", PZPlatform.getInstance().getPlayer().getServerId());
        host.bridge.localizedProducts("[\"pz.gems.large\"]");
        assertEquals(0, new JSONObject(host.await("ProductsCallback")).getInt("code"));
    }

    @Test
    public void localizedProductsAnswersKnownProducts() throws Exception {
        enterGame(PLAYER);
        host.bridge.localizedProducts("[\"pz.gems.small\",\"pz.unknown\",\"pz.pass.monthly\"]");
        JSONObject answer = new JSONObject(host.await("ProductsCallback"));
        assertEquals(0, answer.getInt("code"));
        JSONArray products = answer.getJSONArray("products");
        // The unknown id is left out, and the rest keep the order they were requested in.
        assertEquals(2, products.length());
        JSONObject small = products.getJSONObject(0);
        assertEquals("pz.gems.small", small.getString("productId"));
        assertEquals("Small gems", small.getString("title"));
        assertEquals("A pouch of 60 gems.", small.getString("description"));
        assertEquals("USD", small.getString("currency"));
        assertEquals("$0.99", small.getString("price"));
        assertEquals(0.99, small.getDouble("amount"), 1e-6);
        assertEquals("pz.pass.monthly", products.getJSONObject(1).getString("productId"));

        host.bridge.localizedProducts("[]");
        answer = new JSONObject(host.await("ProductsCallback"));
        assertEquals(52001, answer.getInt("code"));
        assertEquals("Product IDs list is empty !", answer.getString("message"));
    }

    @Test
    public void payAsksForLoginThenGame() throws Exception {
        host.init();
        host.bridge.pay(SMALL);
        assertEquals(0, new JSONObject(host.await("PassportCallback")).getJSONObject("result").getInt("code"));
        // Pay before login starts a login and gives no PaymentCallback within 300 ms.
        assertNull(host.await("PaymentCallback", 300));

        // A player without playerId does not count as entered, so pay answers 21001.
        host.bridge.enterGame("{\"playerName\":\"Ayla\"}");
        host.idle();
        host.bridge.pay(SMALL);
        JSONObject result = payment(0);
        assertEquals(21001, result.getInt("code"));
        assertEquals("User not login or not enter game !", result.getString("message"));
    }

    @Test
    public void payIsPendingUntilPaid() throws Exception {
        enterGame(PLAYER);
        payUnpaid();
        assertEquals(1, owned().size());

        int mark = UnityPlayer.getMessages().size();
        List<Purchase> paid = BillingClient.payPendingPurchases(host.activity);
        JSONObject result = payment(0);
        assertEquals(0, result.getInt("code"));
        JSONObject order = new JSONObject(sent("PurchasedCallback", mark));
        // The SDK's orderId is the purchase's developer payload, and transactionId is the store's
        // order id.
        assertEquals(paid.get(0).getDeveloperPayload(), order.getString("orderId"));
        assertEquals(paid.get(0).getOrderId(), order.getString("transactionId"));
        assertEquals("pz.gems.small", order.getString("productId"));
        assertEquals("Small gems", order.getString("productName"));
        assertEquals("note-1", order.getString("payload"));
        assertEquals("p-1001", order.getString("playerId"));
        assertEquals(PZAccount.getInstance().getCurrentUserInfo().getUserId(), order.getString("userId"));
        assertEquals(order.getString("orderId"), result.getJSONObject("order").getString("orderId"));
        // A delivered purchase is consumed and its local row deleted.
        assertEquals(0, owned().size());
        assertEquals(0, orders(null));
    }

    @Test
    public void productUnknownToStoreIsNotFound() throws Exception {
        enterGame(PLAYER);
        host.bridge.pay("{\"productId\":\"pz.unknown\",\"amount\":\"1\"}");
        JSONObject result = payment(0);
        assertEquals(52003, result.getInt("code"));
        assertEquals("Not find product form Google Play !", result.getString("message"));
        assertEquals(0, orders(null));
        payUnpaid(); // a later purchase still goes through
    }

    @Test
    public void orderAlreadyDeliveredDeletesLocalOrder() throws Exception {
        enterGame(PLAYER);
        payUnpaid();
        Purchase purchase = BillingClient.payPendingPurchases(host.activity).get(0);
        // the payment server delivers the order before the game reports it
        JSONObject callback = new JSONObject().put("order_id", purchase.getDeveloperPayload())
                .put("fpid", PZAccount.getInstance().getCurrentUserInfo().getUserId())
                .put("transaction_id", purchase.getOrderId())
                .put("receipt_data", new JSONObject().put("purchase_data", purchase.getOriginalJson())
                        .put("data_signature", purchase.getSignature()));
        // Posting the store receipt to the stub server marks the order delivered before the SDK
        // reports it.
        String answer = OkHttpUtils.syncPostRequest(PZStubServer.BASE + "/payment/callback", callback);
        assertEquals(0, new JSONObject(answer).getInt("code"));

        int mark = UnityPlayer.getMessages().size();
        JSONObject result = payment(0);
        assertNotNull(sent("PurchasedCallback", mark));
        assertEquals(30008, result.getInt("code"));
        assertEquals("Order already delivered", result.getString("message"));
        // Even when the answer is 30008, the local order row is removed.
        assertEquals(0, orders(null));
    }

    @Test
    public void billingSetupFailureAnswers52001() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(host.activity.getPackageManager()).installPackage(store);
        // An installed but disabled Play Store package makes the billing setup fail, so both the
        // products query and pay answer 52001.
        host.activity.getPackageManager().setApplicationEnabledSetting(store.packageName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        enterGame(PLAYER);

        host.bridge.localizedProducts("[\"pz.gems.small\"]");
        JSONObject answer = new JSONObject(host.await("ProductsCallback"));
        assertEquals(52001, answer.getInt("code"));
        assertEquals("Billing service unavailable on device.", answer.getString("message"));
        host.bridge.pay(SMALL);
        JSONObject result = payment(0);
        assertEquals(52001, result.getInt("code"));
        assertEquals("Billing service unavailable on device.", result.getString("message"));
    }

    @Test
    public void unverifiedOrderIsRepairedByTimerAtNextStart() throws Exception {
        enterGame(PLAYER);
        payUnpaid();
        // With the stub server down, verification fails. The purchase is consumed, but its row
        // stays at _state=1.
        PZStubServer.stop();
        int mark = UnityPlayer.getMessages().size();
        BillingClient.payPendingPurchases(host.activity);
        JSONObject result = payment(0);
        String orderId = new JSONObject(sent("PurchasedCallback", mark)).getString("orderId");
        assertEquals(10000, result.getInt("code"));
        assertEquals("Verify order failed !", result.getString("message"));
        assertEquals(1, orders("_state=1"));
        assertEquals(0, owned().size());

        restart();
        host.bridge.enterGame(PLAYER);
        // The stored order is repaired after enterGame, and the answer comes with type 1.
        result = payment(1);
        assertEquals(0, result.getInt("code"));
        assertEquals("Repair order successful !", result.getString("message"));
        assertEquals(orderId, result.getJSONObject("order").getString("orderId"));
        assertEquals(0, orders(null));
    }

    @Test
    public void purchasePaidWhileClosedIsRepairedAtNextStart() throws Exception {
        enterGame(PLAYER);
        payUnpaid();
        restart();
        BillingClient.payPendingPurchases(host.activity);
        // While the game is not entered, the paid purchase is not reported within 300 ms.
        assertNull(host.await("PurchasedCallback", 300));

        int mark = UnityPlayer.getMessages().size();
        host.bridge.enterGame(PLAYER);
        JSONObject result = payment(1);
        assertEquals(0, result.getInt("code"));
        assertEquals("pz.gems.small", new JSONObject(sent("PurchasedCallback", mark)).getString("productId"));
        assertEquals(0, owned().size());
        assertEquals(0, orders(null));
    }
}
