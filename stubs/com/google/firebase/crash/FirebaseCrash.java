// Stand-in for Firebase Crash Reporting, which no registry here serves: it sends nothing and only logs what it is given.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "reported", throwable);
    }
}
