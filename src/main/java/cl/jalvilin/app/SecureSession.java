/*
 * The app's cookie vault: keeps the SessionCookies JSON string in the app's private
 * SharedPreferences. read gives null when nothing is stored; writing "" empties it.
 */
package cl.jalvilin.app;

import android.content.Context;
import android.content.SharedPreferences;

final class SecureSession implements SessionCookies.Vault {
    private final SharedPreferences prefs;

    SecureSession(Context context) { prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE); }

    @Override public String read() { return prefs.getString("cookies", null); }

    @Override public void write(String value) {
        if (value == null || value.isEmpty()) prefs.edit().remove("cookies").commit();
        else prefs.edit().putString("cookies", value).commit();
    }
}
