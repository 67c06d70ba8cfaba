/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings: the developer-mode switch
 * the app reads back to choose its fetch cache expiry (see FirebaseRemoteConfig).
 */
package com.google.firebase.remoteconfig;

/**
 * Settings made with the Builder.
 */
public class FirebaseRemoteConfigSettings {

    private final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(Builder builder) {
        developerModeEnabled = builder.developerModeEnabled;
    }

    public boolean isDeveloperModeEnabled() {
        return developerModeEnabled;
    }

    /**
     * Collects the settings.
     */
    public static class Builder {
        private boolean developerModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
