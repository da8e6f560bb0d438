// Stand-in for the Facebook SDK's CallbackManager: hands activity results to the login and dialog callbacks.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** Makes a success result from the answer's extras; throws FacebookException when they make none. */
    interface ResultReader<R> {
        R read(Bundle extras);
    }

    /** One callback per request code, as FacebookActivity documents the answers. */
    class Impl implements CallbackManager {

        private interface Handler {
            void handle(int resultCode, Bundle extras);
        }

        private final Map<Integer, Handler> handlers = new HashMap<>();

        public synchronized <R> void register(int requestCode, final FacebookCallback<R> callback, final ResultReader<R> reader) {
            handlers.put(requestCode, (resultCode, extras) -> {
                if (extras.containsKey("error")) {
                    callback.onError(new FacebookException(extras.getString("error")));
                } else if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else {
                    R result;
                    try {
                        result = reader.read(extras);
                    } catch (FacebookException e) {
                        callback.onError(e);
                        return;
                    }
                    callback.onSuccess(result);
                }
            });
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Handler handler;
            synchronized (this) {
                handler = handlers.get(requestCode);
            }
            if (handler == null) {
                return false;
            }
            Bundle extras = data == null ? null : data.getExtras();
            handler.handle(resultCode, extras == null ? new Bundle() : extras);
            return true;
        }
    }
}
