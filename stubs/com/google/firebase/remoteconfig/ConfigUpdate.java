package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's update notice (see FirebaseRemoteConfig).
 */
public abstract class ConfigUpdate {
}
