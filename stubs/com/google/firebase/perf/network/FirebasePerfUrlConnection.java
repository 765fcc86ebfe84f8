// Stand-in for the performance-monitoring library's FirebasePerfUrlConnection, which is not served
// here. It measures nothing: instrument hands back the connection it is given.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object urlConnection) {
        return urlConnection;
    }
}
