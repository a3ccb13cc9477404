// Stand-in for Firebase's InstanceIdResult (firebase-iid is not served here): the push token the
// push service hands this app instance. Only the member the app calls.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
