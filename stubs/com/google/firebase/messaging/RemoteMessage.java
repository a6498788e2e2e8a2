// Stand-in for Firebase Messaging: a push message, made from the Bundle of its data.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The string entries of the bundle. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            // Keeps every string entry, while the SDK's getData() leaves out its reserved keys.
            if (value != null) data.put(key, value);
        }
        return data;
    }
}
