package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

/**
 * Runnable whose taskId selects the step. Ids 1, 2, 13, 14 and the default block can sleep or
 * block, so they run off the UI thread and post their results back through runOnUiThread. Ids 3 to
 * 8 are posted UI steps.
 */
public final class MobsikLoaderTask implements Runnable {
    public final int taskId;
    public final MobsikLoaderActivity activity;

    public MobsikLoaderTask(MobsikLoaderActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override public void run() {
        switch (taskId) {
            case 0:
                MobsikLoaderActivity.copyDiagnostics(activity);
                return;
            case 1: {
                MobsikLoaderActivity local = activity;
                String enginePackageName = local.deliveryConfig.optString("enginePackageName", "");
                // Poll for up to a minute until the engine package reports as compatible.
                for (int attempt = 0; attempt < 120 && !local.destroyed; attempt++) {
                    int installed = local.checkEngineCompatibility(enginePackageName);
                    if (installed == 1) {
                        // Polling stops at the first compatible result; only a return value of 1
                        // counts as compatible.
                        local.runOnUiThread(new MobsikLoaderTask(local, 3));
                        return;
                    }
                    SystemClock.sleep(500);
                }
                // Reached after 120 × 500 ms with no match. It is skipped once the activity is
                // destroyed, so no UI step is posted to it.
                if (!local.destroyed) {
                    local.runOnUiThread(new MobsikLoaderTask(local, 4));
                }
                return;
            }
            case 2: {
            final MobsikLoaderActivity local = activity;
            try {
                // Both success and failure hand off to the UI thread. LoaderUiTask's default
                // branch receives the requirement and also handles a null one.
                MediaEntry requirement = PayloadLoader.preflightPayload(
                        local,
                        local.deliveryConfig,
                        local.gameConfig,
                        new LoaderStateCheck(local, 2),
                        new ActivityHolder(local));
                local.runOnUiThread(new LoaderUiTask(local, requirement, 2));
            } catch (Throwable error) {
                Log.e("MobsikLoaderActivity", "Core-first preparation failed", error);
                EngineCompatibility.recordDiagnostic(local, "Core-first preparation failed", error);
                local.runOnUiThread(new LoaderErrorTask(local, error, 1));
            }
            return;
            }
            case 3: {
                MobsikLoaderActivity local = activity;
                // Both result steps clear engineInstallChecking. They only act and clear
                // waitingEngineInstall while the activity is resumed, so a paused activity keeps
                // waitingEngineInstall set.
                if (!local.destroyed) {
                    local.engineInstallChecking = false;
                    if (local.resumed) {
                        local.waitingEngineInstall = false;
                        local.tryLaunchEngine();
                    }
                }
                return;
            }
            case 4: {
                MobsikLoaderActivity local = activity;
                if (!local.destroyed) {
                    local.engineInstallChecking = false;
                    if (local.resumed) {
                        local.waitingEngineInstall = false;
                        local.showInstallRetry();
                    }
                }
                return;
            }
            case 5: {
                MobsikLoaderActivity local = activity;
                local.preparing = false;
                local.screen.showErrorAction(
                        "Не удалось подготовить тестовую среду",
                        "Проверьте QA-пакет на сайте и нажмите «Повторить». Загрузка ROM ещё не начиналась.",
                        new MobsikLoaderTask(local, 12));
                return;
            }
            case 6: {
                MobsikLoaderActivity local = activity;
                local.preparing = false;
                local.checkEngineAndProceed();
                return;
            }
            case 7: {
                MobsikLoaderActivity local = activity;
                local.preparing = false;
                local.screen.showErrorAction(
                        "В сборке нет ссылки на игру",
                        "Вернитесь в Mobsik Studio, укажите HTTPS-ссылку ROM и соберите Loader заново.",
                        new MobsikLoaderTask(local, 12));
                return;
            }
            case 8: {
                MobsikLoaderActivity local = activity;
                local.preparing = false;
                local.screen.showErrorAction(
                        "Игра сохранена без изменений",
                        "Найден другой ROM. Автоматическая замена отключена, чтобы не повредить игру и сохранения.",
                        new MobsikLoaderTask(local, 12));
                return;
            }
            case 9:
                MobsikLoaderActivity.launchEngine(activity);
                return;
            case 10:
                MobsikLoaderActivity.requestInstallPermission(activity);
                return;
            case 11: {
                MobsikLoaderActivity local = activity;
                JSONObject updateConfig = local.gameConfig.optJSONObject("engineUpdates");
                String pageUrl = updateConfig == null ? "" : updateConfig.optString("pageURL", "").trim();
                String rawNewsId = updateConfig == null ? "" : updateConfig.optString("newsID", "");
                // Only digits survive, e.g. "id-42" becomes "42". A null or digit-free value gives
                // an empty id, so no fallback page is built.
                String newsId = rawNewsId == null ? "" : rawNewsId.replaceAll("[^0-9]", "");
                // Without a specific update page, fall back to the site's news entry.
                boolean pageIsStoreSite = pageUrl.isEmpty() || pageUrl.matches("https://(?:www\\.)?apps-portal\\.example/?");
                // The fallback applies only when no page is set or the page is the bare site root.
                if (pageIsStoreSite && !newsId.isEmpty()) {
                    pageUrl = "https://apps-portal.example/index.php?newsid="
                            + newsId + "#updatelink";
                }
                try {
                    URL parsed = new URL(pageUrl);
                    String host = parsed.getHost().toLowerCase(Locale.ROOT);
                    // Only https pages on the portal host or its subdomains are opened. Anything
                    // else throws into the catch below, as do an empty or malformed URL and a
                    // failing startActivity.
                    if (!"https".equalsIgnoreCase(parsed.getProtocol())
                            || !(host.equals("apps-portal.example") || host.endsWith(".apps-portal.example"))) {
                        throw new SecurityException("untrusted Core update page");
                    }
                    local.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(parsed.toString())));
                    // The button's action is task 12, so pressing it after returning restarts
                    // preparation.
                    local.screen.addActionButton(
                            "Завершите обновление Core",
                            "После установки вернитесь сюда. Сохранённые файлы останутся на месте; повторно загрузится только то, чего действительно не хватает.",
                            "ПОВТОРИТЬ",
                            new MobsikLoaderTask(local, 12));
                } catch (Throwable error) {
                    EngineCompatibility.recordDiagnostic(local, "Core update page could not be opened", error);
                    local.screen.showErrorAction(
                            "Не удалось открыть страницу обновления",
                            "Откройте Apps Portal в браузере, обновите Mobsik Core и затем нажмите «Повторить».",
                            new MobsikLoaderTask(local, 12));
                }
                return;
            }
            case 12:
                activity.retryPreparation();
                return;
            case 13: {
                MobsikLoaderActivity local = activity;
                try {
                    ActivityHolder qaSetup = PayloadLoader.prepareQaSetup(
                            local, local.deliveryConfig, local.gameConfig,
                            new LoaderStateCheck(local, 0),
                            new ActivityHolder(local));
                    local.runOnUiThread(new LoaderUiTask(local, qaSetup, 0));
                } catch (Throwable error) {
                    Log.e("MobsikLoaderActivity", "Remote QA setup failed", error);
                    EngineCompatibility.recordDiagnostic(local, "Remote QA setup failed", error);
                    local.runOnUiThread(new MobsikLoaderTask(local, 5));
                }
                return;
            }
            case 14: {
                MobsikLoaderActivity local = activity;
                try {
                    // Catch order matters: the two specific exceptions map to their own screens (7
                    // and 8), so they must stay above the Throwable catch.
                    local.gamePayload = PayloadLoader.prepareGamePayload(
                            local, local.deliveryConfig, local.gameConfig,
                            local.coreRequirement, local.remoteQaVerified,
                            new LoaderStateCheck(local, 1),
                            new ActivityHolder(local));
                    local.runOnUiThread(new MobsikLoaderTask(local, 6));
                } catch (GameLinkMissingException missing) {
                    EngineCompatibility.recordDiagnostic(local, "Game download link is missing", missing);
                    local.runOnUiThread(new MobsikLoaderTask(local, 7));
                } catch (PublishedGameMismatchException mismatch) {
                    EngineCompatibility.recordDiagnostic(local, "Published game differs from saved game", mismatch);
                    local.runOnUiThread(new MobsikLoaderTask(local, 8));
                } catch (Throwable error) {
                    Log.e("MobsikLoaderActivity", "Game preparation failed", error);
                    EngineCompatibility.recordDiagnostic(local, "Game payload preparation failed", error);
                    local.runOnUiThread(new LoaderErrorTask(local, error, 0));
                }
                return;
            }
            default:
                MobsikLoaderActivity local = activity;
                try {
                    // Final Core gate: the shared Core must still satisfy the payload contract before
                    // launch.
                    JSONObject verificationPayload = local.deliveryConfig == null ? null
                            : local.deliveryConfig.optJSONObject("payloadManifest");
                    PayloadLoader.requireSharedCoreInstalled(
                            local,
                            verificationPayload,
                            local.coreRequirement);
                    JSONObject preloader = local.gameConfig.optJSONObject("preloader");
                    if (preloader == null) preloader = new JSONObject();
                    boolean repeatLaunch = preloader.optBoolean("repeatLaunchPreloader", true);
                    // When the payload was reused and repeatLaunchPreloader is false, launch skips
                    // both the minimum display time and the countdown.
                    if (local.gamePayload.reusedExisting && !repeatLaunch) {
                        local.runOnUiThread(new MobsikLoaderTask(local, 9));
                        return;
                    }
                    // Clamped to 0–15 s with a default of 1.5 s, i.e. 1500 ms. Only the remainder
                    // since startedAtRealtime is slept: after 400 ms it sleeps 1100 ms, and past
                    // the minimum it does not sleep.
                    double minimumSeconds = Math.max(0, Math.min(15, preloader.optDouble("minimumDisplaySeconds", 1.5)));
                    long minimumMillis = Math.round(minimumSeconds * 1000.0d);
                    long elapsedDisplayMillis = SystemClock.elapsedRealtime() - local.startedAtRealtime;
                    if (elapsedDisplayMillis < minimumMillis) {
                        SystemClock.sleep(minimumMillis - elapsedDisplayMillis);
                    }
                    local.runOnUiThread(new ViewStateTask(local.screen, 0));
                    if (preloader.optBoolean("showCountdown", true)) {
                        // Clamped to 0–10 with a default of 2, giving one label update per second:
                        // 2, then 1, then launch. A value of 0 launches with no tick.
                        int seconds = Math.max(0, Math.min(10, preloader.optInt("countdownSeconds", 2)));
                        String label = preloader.optString("countdownText", "Запуск через");
                        for (int remaining = seconds; remaining > 0; remaining--) {
                            local.runOnUiThread(new ShowReadyTask(local, label, remaining));
                            SystemClock.sleep(1000);
                        }
                    }
                    local.runOnUiThread(new MobsikLoaderTask(local, 9));
                } catch (Throwable error) {
                    Log.e("MobsikLoaderActivity", "Final Core gate failed", error);
                    EngineCompatibility.recordDiagnostic(local, "Final Core gate failed", error);
                    // Any failure in verification or the waits restarts preparation instead of
                    // launching.
                    local.runOnUiThread(new MobsikLoaderTask(local, 12));
                }
                return;
        }
    }
}
