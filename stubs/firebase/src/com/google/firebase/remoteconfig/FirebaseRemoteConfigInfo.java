/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo: the state of the config,
 * here just the settings in force (see FirebaseRemoteConfig).
 */
package com.google.firebase.remoteconfig;

/**
 * Information about the config.
 */
public interface FirebaseRemoteConfigInfo {

    FirebaseRemoteConfigSettings getConfigSettings();
}
