/*
 * Switches the preloader screen to its ready state with a countdown. It hides the download panel,
 * shows the text followed by the seconds left, sets the ready tip and stops the indicator
 * animation, so the ring shows the countdown number.
 */
package unnamed;

import android.view.View;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class ShowReadyTask implements Runnable {
    public final MobsikLoaderActivity activity;
    public final String text;

    public ShowReadyTask(MobsikLoaderActivity activity, String text, int secondsLeft) {
        this.activity = activity;
        this.text = text;
        this.secondsLeft = secondsLeft;
    }

    public final int secondsLeft;

    @Override
    public final void run() {
        PreloaderView preloaderView = this.activity.screen;
        preloaderView.downloadPanel.setVisibility(View.GONE);
        preloaderView.statusView.setText(this.text + " " + this.secondsLeft);
        preloaderView.tipView.setText(preloaderView.preloaderConfig.optString("readyTip", "Приятной игры!"));
        SpinnerView indicator = preloaderView.indicator;
        indicator.cancelAnimation();
        // Negative values become 0. With countdown 0 the ring draws no number and falls back to
        // its label or "M".
        indicator.countdown = Math.max(0, this.secondsLeft);
        indicator.progress = -1;
        indicator.label = null;
        indicator.invalidate();
        preloaderView.clearActionViews();
    }
}
