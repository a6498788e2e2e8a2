// Stand-in for the Firestore SDK: the documents of one collection that match equality filters.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final Map<String, Object> filters;

    Query(FirebaseFirestore firestore, String path, Map<String, Object> filters) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new LinkedHashMap<>(filters);
        more.put(field, FirebaseFirestore.convert(value));
        return new Query(firestore, path, more);
    }

    public Task<QuerySnapshot> get() {
        // Completes at once from the in-memory documents, while the SDK's get() can go to the
        // server and complete later.
        return Tasks.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(EventListener<? super QuerySnapshot> listener) {
        return firestore.listen(this::snapshot, listener);
    }

    /** Matching documents, ordered by id. */
    private QuerySnapshot snapshot() {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        synchronized (firestore) {
            String prefix = path + "/";
            for (Map.Entry<String, Map<String, Object>> entry : firestore.documents.subMap(prefix, prefix + '\uffff').entrySet()) {
                if (entry.getKey().indexOf('/', prefix.length()) >= 0) continue;
                QueryDocumentSnapshot document = new QueryDocumentSnapshot(new DocumentReference(firestore, entry.getKey()), entry.getValue());
                boolean match = true;
                for (Map.Entry<String, Object> filter : filters.entrySet()) {
                    match &= Objects.equals(document.get(filter.getKey()), filter.getValue());
                }
                if (match) matches.add(document);
            }
        }
        return new QuerySnapshot(matches);
    }
}
