/*
 * Stand-in for Firebase's instance-ID service, compiled with the app because Firebase's servers
 * can't be reached: the id and the push token are made on this device once per install, kept in
 * the app's preferences, and handed out in an already completed task.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("firebase-iid", Context.MODE_PRIVATE);
        String id;
        String token;
        synchronized (this) {
            id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
                prefs.edit().putString("id", id).putString("token", id + ":" + UUID.randomUUID()).commit();
            }
            token = prefs.getString("token", null);
        }
        final String finalId = id;
        final String finalToken = token;
        return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
            @Override
            public String getId() {
                return finalId;
            }

            @Override
            public String getToken() {
                return finalToken;
            }
        });
    }
}
