/*
 * Stand-in for Firebase's InstanceIdResult (firebase-iid): see FirebaseInstanceId beside it.
 */
package com.google.firebase.iid;

/**
 * Firebase's also has getId().
 */
public interface InstanceIdResult {
    String getToken();
}
