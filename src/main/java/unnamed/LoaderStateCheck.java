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
     * Every mode gives the activity's destroyed flag; mode only tells which caller created the
     * check.
     */
    public final boolean isCancelled() { return activity.destroyed; }
}
