package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's error (see FirebaseRemoteConfig).
 */
public class FirebaseRemoteConfigException extends Exception {

    public enum Code { UNKNOWN }

    private final Code code;

    public FirebaseRemoteConfigException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
