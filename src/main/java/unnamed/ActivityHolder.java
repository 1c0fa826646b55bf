/*
 * Holds either a file or the loader activity in the single activity field. showMessage treats that
 * field as the loader activity: it records a diagnostic with the heading, then posts a
 * ShowMessageTask with the heading and message to run on the UI thread.
 */
package unnamed;

import android.app.Activity;

import java.io.File;
import java.util.Locale;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class ActivityHolder {
    public final Object activity;

    public ActivityHolder(File file, String sha256) {
        this.activity = file;
        if (sha256 != null) {
            sha256.toLowerCase(Locale.ROOT);
        }
    }

    public ActivityHolder(MobsikLoaderActivity activity) {
        this.activity = activity;
    }

    public void showMessage(String heading, String message) {
        Activity activity = (MobsikLoaderActivity) this.activity;
        EngineCompatibility.recordDiagnostic(activity, heading, null);
        activity.runOnUiThread(new ShowMessageTask(this, heading, message));
    }
}
