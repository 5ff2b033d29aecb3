/*
 * Gives the SDK one id per install. The first call reads it from the private "bugpunch"
 * preferences, or creates a random UUID and commits it there, and later calls return the copy held
 * in memory. The method is synchronized, so two first calls at once cannot create two ids.
 */
package au.com.elreza.bugpunch;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** An id for this install: made once, kept in the app's preferences, the same on every launch. */
public final class BugpunchIdentity {

    private static final String PREFS = "bugpunch";
    private static final String KEY = "stableDeviceId";

    private static volatile String cached;

    private BugpunchIdentity() {}

    public static synchronized String getStableDeviceId(Context context) {
        if (cached == null) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY, id).commit();
            }
            cached = id;
        }
        return cached;
    }
}
