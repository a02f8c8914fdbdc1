/*
 * Opens the private "cashbox" SharedPreferences on first use and returns that same instance to
 * every later caller.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesProvider {
    private static SharedPreferences preferences = null;

    public static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            // Only the first call's context is used; later contexts are ignored.
            preferences = context.getSharedPreferences("cashbox", Context.MODE_PRIVATE);
        }
        return preferences;
    }
}
