/*
 * Applies a background result to the activity on the UI thread, choosing the work by taskId: 0
 * stores a finished QA setup and restarts the QA setup flow, 1 opens the system app-details screen
 * for a package name, and every other id stores the Core requirement and branches on whether it is
 * known. The payload's type depends on taskId, so a payload of the wrong type fails the cast in
 * run.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class LoaderUiTask implements Runnable {
    public final int taskId;
    public final MobsikLoaderActivity activity;
    public final Object payload;

    public LoaderUiTask(MobsikLoaderActivity activity, Object payload, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
        this.payload = payload;
    }

    @Override public void run() {
        switch (taskId) {
            case 0: {
                final ActivityHolder updatedSetup = (ActivityHolder) payload;
                // The preparing flag is cleared before the QA flow restarts.
                activity.preparing = false;
                activity.qaSetup = updatedSetup;
                activity.qaSetupDone = true;
                activity.startQaSetup(false);
                return;
            }
            case 1: {
                final String packageName = (String) payload;
                // Any failure to open the settings screen is swallowed, so the UI just stays where
                // it is.
                try {
                    activity.startActivity(new Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + packageName)));
                } catch (Throwable ignored) {}
                return;
            }
            default: {
                // MobsikLoaderTask posts id 2 here with the result of preflightPayload, which may
                // be null.
                final MediaEntry requirement = (MediaEntry) payload;
                activity.preparing = false;
                activity.coreRequirement = requirement;
                // The requirement is stored first, since task 14 reads coreRequirement. A known
                // requirement goes through the Core check, which prepares the payload once the
                // Core is ready.
                if (requirement == null) {
                    activity.onCoreRequirementMissing();
                } else {
                    activity.checkEngineAndProceed();
                }
                return;
            }
        }
    }
}
