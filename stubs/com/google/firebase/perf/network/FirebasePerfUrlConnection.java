package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance Monitoring (firebase-perf is served by no registry): no trace
 * is recorded, the plain URL connection is handed on as it is.
 */
public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
