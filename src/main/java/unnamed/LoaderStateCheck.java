package unnamed;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class LoaderStateCheck {
    public final int mode;
    public final MobsikLoaderActivity activity;
    public LoaderStateCheck(MobsikLoaderActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    /**
     * Every mode returns the same value, the activity's destroyed flag; mode only distinguishes
     * which caller created the check.
     */
    public final boolean isCancelled() { switch (mode) { case 0: return activity.destroyed; case 1: return activity.destroyed; default: return activity.destroyed; } }
}
