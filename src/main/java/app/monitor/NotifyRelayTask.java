/*
 * Builds one request map from the fields given at construction, adds the current device uid and a
 * server timestamp, and adds it to the collection as a new document with a generated id. The write
 * is asynchronous: run returns at once, and nothing tells the caller whether it succeeded.
 */
package app.monitor;

import android.util.Log;

import com.google.firebase.firestore.FieldValue;

import java.util.HashMap;
import java.util.Map;

import app.data.DataRepository;

/**
 * Asks the push relay to send a push to target: the request is written to the "pushRequests"
 * collection, which the relay serves. A failed write is only logged.
 */
public final class NotifyRelayTask implements Runnable {
    public final DataRepository repository;
    public final String type;
    public final String target;
    public final String title;
    public final String body;
    public final Map extras;

    public NotifyRelayTask(DataRepository repository, String type, String target, String title, String body, Map extras) {
        this.repository = repository;
        this.type = type;
        this.target = target;
        this.title = title;
        this.body = body;
        this.extras = extras;
    }

    @Override
    public final void run() {
        // The keys are the field names of the request document; extras is stored under data
        // exactly as it was passed in.
        Map<String, Object> request = new HashMap<>();
        request.put("type", this.type);
        request.put("target", this.target);
        request.put("title", this.title);
        request.put("body", this.body);
        request.put("data", this.extras);
        request.put("fromDeviceId", this.repository.currentUid());
        // The server fills in createdAt when it writes the document, so the device clock has no
        // part in it.
        request.put("createdAt", FieldValue.serverTimestamp());
        this.repository.firestore.collection("pushRequests").add(request)
                .addOnFailureListener(e -> Log.w("FirestoreRepo", "push relay failed: " + e.getMessage()));
    }
}
