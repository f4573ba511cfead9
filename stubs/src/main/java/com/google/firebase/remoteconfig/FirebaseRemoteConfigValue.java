// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfigValue):
// the value type of getAll(); the app only tests the map's keys.
package com.google.firebase.remoteconfig;

/**
 * Firebase's asString and asLong are absent.
 */
public interface FirebaseRemoteConfigValue {
}
