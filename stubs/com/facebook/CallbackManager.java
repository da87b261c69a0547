// Stand-in for the Facebook SDK's CallbackManager: routes activity results by request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;

public class CallbackManager {
    private final Map<Integer, BiPredicate<Integer, Intent>> callbacks = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(int requestCode, BiPredicate<Integer, Intent> callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BiPredicate<Integer, Intent> callback = callbacks.get(requestCode);
        return callback != null && callback.test(resultCode, data);
    }
}
