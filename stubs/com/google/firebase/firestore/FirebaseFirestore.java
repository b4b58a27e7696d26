package com.google.firebase.firestore;

import java.io.File;

/**
 * Stand-in for Cloud Firestore (firebase-firestore is served by no registry): a small document
 * store that reads each document from the JSON file {folder}/{collection}/{document}.json, where
 * the folder is named by the system property {@value #DIR_PROPERTY}.
 */
public class FirebaseFirestore {

    public static final String DIR_PROPERTY = "gea.firestore.dir";

    private static FirebaseFirestore instance;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(new File(System.getProperty(DIR_PROPERTY, "firestore"), collectionPath));
    }
}
