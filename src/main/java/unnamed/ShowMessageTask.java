package unnamed;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

/**
 * UI-thread step of ActivityHolder.showMessage: puts the heading and the message on the screen's
 * status texts.
 */
public final class ShowMessageTask implements Runnable {
    public final ActivityHolder holder;
    public final String heading;
    public final String message;

    public ShowMessageTask(ActivityHolder holder, String heading, String message) {
        this.holder = holder;
        this.heading = heading;
        this.message = message;
    }

    @Override
    public final void run() {
        ((MobsikLoaderActivity) this.holder.activity).screen.setStatusTexts(this.heading, this.message);
    }
}
