// Stand-in for the Firestore SDK: a collection of the in-memory store (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, Collections.emptyMap());
    }

    public DocumentReference document() {
        return document(firestore.newId());
    }

    public DocumentReference document(String documentPath) {
        // This stub checks no path, while Firestore throws IllegalArgumentException unless the
        // path resolves to a document.
        return new DocumentReference(firestore, path + "/" + documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference reference = document();
        reference.set(data);
        return Tasks.forResult(reference);
    }
}
