/*
 * Holds what is needed to resume a download across launches, and writes it to the "resume"
 * preferences with a synchronous commit. Clearing those preferences, as the error and success
 * paths do, erases everything save wrote.
 */
package app.installer;

import android.content.Context;
import android.content.SharedPreferences;

public final class ResumeState {
    public String key;
    public String url;
    public String etag;
    public String sha256;
    public long gotAt;
    public long total;
    public boolean downloaded;
    public boolean checked;

    public final void save(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "resume", Context.MODE_PRIVATE);
        sp.edit()
                .putString("key", key)
                .putString("url", url)
                .putString("etag", etag)
                .putString("sha256", sha256)
                .putLong("got_at", gotAt)
                .putLong("total", total)
                .putBoolean("downloaded", downloaded)
                .putBoolean("checked", checked)
                .commit();
    }
}
