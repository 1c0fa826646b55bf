/*
 * Each report is posted to the UI thread and mirrored onto the preloader screen: status and hint
 * texts, the progress bar, the percent label, the ring indicator, the size line, the speed and the
 * estimated time left. Per-step byte counts are kept in fields of the screen, so reports must
 * arrive in order. The first report also stops every pending callback on the screen's handler and
 * switches the side panel to "game".
 */
package unnamed;

import android.view.View;
import android.widget.ProgressBar;

import org.json.JSONObject;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

/**
 * Applies one download progress report to the preloader screen. Steps are numbered from 1, and
 * progressStep holds the step last seen, with 0 meaning no report yet.
 */
public final class ProgressUpdateTask implements Runnable {
    public final ActivityHolder activityHolder;
    public final long downloadedBytes;
    public final long speed;
    public final long totalBytes;
    public final int totalSteps;

    public ProgressUpdateTask(ActivityHolder activityHolder, int step, int totalSteps, long downloadedBytes, long totalBytes, long speed) {
        this.activityHolder = activityHolder;
        this.step = step;
        this.totalSteps = totalSteps;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.speed = speed;
    }

    public final int step;

    @Override
    public final void run() {
        PreloaderView screen = ((MobsikLoaderActivity) activityHolder.activity).screen;
        ProgressBar progressBar = screen.downloadProgress;
        boolean showProgress = screen.showProgress;
        JSONObject config = screen.preloaderConfig;
        int currentStep = screen.progressStep;
        boolean firstUpdate = currentStep == 0;
        // On a step change, the last downloaded and total values of the old step are folded into
        // finishedStepBytes. Later steps then report cumulative sizes.
        if (step != currentStep) {
            if (currentStep > 0) {
                // bytes of the finished steps are added up before switching to the next one
                screen.finishedStepBytes = Math.max(screen.stepTotalBytes, screen.stepDownloadedBytes) + screen.finishedStepBytes;
            }
            screen.progressStep = step;
        }
        // Negative byte counts are stored as 0, so the fold on the next step change never
        // subtracts.
        screen.stepDownloadedBytes = Math.max(0L, downloadedBytes);
        screen.stepTotalBytes = Math.max(0L, totalBytes);
        screen.statusView.setText(config.optString("downloadText",
                config.optString("remoteDownloadTitle", "Скачиваем файлы игры")));
        screen.tipView.setText(config.optString("downloadHint",
                config.optString("remoteDownloadDetail",
                        "Не закрывайте приложение — всё произойдёт автоматически.")));
        screen.clearActionViews();
        screen.downloadPanel.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        // Clearing all callbacks on mainHandler also drops a pending SlideshowTask repost, which
        // stops the scene rotation before the game panel is shown.
        if (firstUpdate) {
            screen.mainHandler.removeCallbacksAndMessages(null);
            screen.showSidePanel("game", null);
        }
        // Without a positive total the bar becomes indeterminate, the percent label is blank and
        // the ring spins.
        boolean hasTotal = totalBytes > 0L;
        double progress;
        if (hasTotal) {
            progress = Math.min(1.0, (double) downloadedBytes / totalBytes);
        } else {
            progress = 0.0;
        }
        long shownDownloaded;
        long shownTotal;
        // From step 2 on, the finished steps are added to both sides. If step 1 ended at 50 of 50
        // MB and step 2 reports 10 of 30 MB, the screen shows 60 of 80 MB and 75%. Step 1 always
        // shows its own numbers.
        if (step > 1 && hasTotal) {
            long finishedBytes = screen.finishedStepBytes;
            shownDownloaded = finishedBytes + downloadedBytes;
            shownTotal = finishedBytes + totalBytes;
            if (shownTotal > 0L) {
                progress = Math.min(1.0, (double) shownDownloaded / shownTotal);
            }
        } else {
            shownDownloaded = downloadedBytes;
            shownTotal = totalBytes;
        }
        progressBar.setIndeterminate(!hasTotal);
        if (hasTotal) {
            // The bar value is in thousandths: 75% becomes 750.
            progressBar.setProgress((int) Math.round(1000.0 * progress));
        }
        screen.gameFilesLabel.setText(totalSteps > 1
                ? "ФАЙЛЫ ИГРЫ · ШАГ " + step + " ИЗ " + totalSteps : "ФАЙЛЫ ИГРЫ");
        screen.downloadPercentView.setText(hasTotal ? Math.round(progress * 100.0) + "%" : "");
        SpinnerView indicator = screen.indicator;
        int percent;
        if (showProgress && hasTotal) {
            percent = (int) Math.round(progress * 100.0);
        } else {
            percent = -1;
        }
        indicator.countdown = 0;
        indicator.label = null;
        // A known percentage is drawn as a static arc clamped to 0..100. Without one, the spinning
        // animation starts only if none is running, so repeated reports do not restart it.
        indicator.progress = percent >= 0 ? Math.max(0, Math.min(100, percent)) : -1;
        indicator.currentColor = indicator.color;
        if (percent >= 0) {
            indicator.cancelAnimation();
        } else if (indicator.animator == null) {
            indicator.startAnimation();
        }
        indicator.invalidate();
        screen.gameFilesSize.setText(hasTotal
                ? "Загружено " + PreloaderView.formatBytes(shownDownloaded) + " из " + PreloaderView.formatBytes(shownTotal)
                : "Загружено ".concat(PreloaderView.formatBytes(shownDownloaded)));
        screen.downloadSpeedView.setText(speed > 0L ? PreloaderView.formatBytes(speed).concat("/с")
                : "Определяем скорость…");
        String eta;
        // The estimate uses only the current step's bytes. At 1 MB/s with 150 MB left it shows 2
        // min 30 s, and 3700 s shows 1 h 1 min. Anything under a minute is shown as at least 1 s.
        if (speed > 0L && totalBytes > downloadedBytes) {
            long duration = (totalBytes - downloadedBytes) / speed;
            eta = "Осталось ≈ ".concat(duration < 60L ? Math.max(1L, duration) + " с"
                    : duration < 3600L ? duration / 60L + " мин " + duration % 60L + " с"
                    : duration / 3600L + " ч " + duration % 3600L / 60L + " мин");
        } else {
            eta = "Считаем время…";
        }
        screen.downloadEtaView.setText(eta);
    }
}
