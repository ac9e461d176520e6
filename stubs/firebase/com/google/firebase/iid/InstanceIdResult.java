/*
 * Stand-in for Firebase's instance-ID result (see FirebaseInstanceId here): compiled with the app
 * because Firebase's servers can't be reached.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
