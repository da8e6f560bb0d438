// Stand-in for the Facebook SDK's AppEventsLogger: keeps each logged app event and prints it on one line.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.TreeSet;

/**
 * Events go only to EVENTS and standard output; the SDK's logger batches them and sends them to
 * Facebook.
 */
public class AppEventsLogger {

    /** An app event as logged: name, parameters, and the purchase amount and currency (null for other events). */
    public static final class Event {
        public final String name;
        public final Bundle params;
        public final BigDecimal amount;
        public final Currency currency;

        Event(String name, Bundle params, BigDecimal amount, Currency currency) {
            this.name = name;
            this.params = params;
            this.amount = amount;
            this.currency = currency;
        }
    }

    /** Every event logged so far, oldest first. */
    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {
    }

    /**
     * The context is ignored here, while the SDK reads the application id through it.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(new Event(eventName, parameters == null ? new Bundle() : new Bundle(parameters), null, null));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle params = parameters == null ? new Bundle() : new Bundle(parameters);
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency.getCurrencyCode());
        record(new Event(AppEventsConstants.EVENT_NAME_PURCHASED, params, purchaseAmount, currency));
    }

    private static void record(Event event) {
        EVENTS.add(event);
        StringBuilder line = new StringBuilder("Facebook app event ").append(event.name).append(" {");
        for (String key : new TreeSet<>(event.params.keySet())) {
            line.append(line.charAt(line.length() - 1) == '{' ? "" : ", ").append(key).append('=').append(event.params.get(key));
        }
        line.append('}');
        if (event.amount != null) {
            line.append(" valueToSum=").append(event.amount).append(' ').append(event.currency.getCurrencyCode());
        }
        System.out.println(line);
    }
}
