package com.google.firebase.remoteconfig;

import java.util.Set;

/**
 * Stand-in for Firebase Remote Config's update notice (see FirebaseRemoteConfig).
 */
public abstract class ConfigUpdate {

    public abstract Set<String> getUpdatedKeys();
}
