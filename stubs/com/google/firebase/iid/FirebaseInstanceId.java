/*
 * Stand-in for Firebase's instance id, which needs Google's servers: no push token is ever
 * issued here, so getToken answers null, as before a real token arrives.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
