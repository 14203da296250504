// Stand-in for the Firebase Analytics service, which no registry serves: events go to the log only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    public static final class Param {
        /**
         * Only ITEM_ID exists here; the real Param class defines many more names.
         */
        public static final String ITEM_ID = "item_id";
    }

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    // Logs e.g. "grid_click Bundle[{item_id=Pool, location_id=sample-resort}]".
    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
