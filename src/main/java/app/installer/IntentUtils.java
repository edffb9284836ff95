/*
 * Reads the nested Intent stored under Intent.EXTRA_INTENT using the class-typed
 * getParcelableExtra.
 */
package app.installer;

import android.content.Intent;

public abstract class IntentUtils {

    public static Object getIntentExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
