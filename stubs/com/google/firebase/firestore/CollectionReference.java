package com.google.firebase.firestore;

import java.io.File;

/**
 * Stand-in for a Cloud Firestore collection: a folder of JSON documents (see FirebaseFirestore).
 */
public class CollectionReference {

    private final File folder;

    CollectionReference(File folder) {
        this.folder = folder;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(new File(folder, documentPath + ".json"));
    }
}
