/*
 * Runs one step of the loader sequence, chosen by taskId, against the shared state held on the
 * activity. Steps that block (engine polling, payload preflight, QA setup, game preparation and
 * the final Core gate) post their outcome back with runOnUiThread, as new tasks of this class or
 * as LoaderUiTask and LoaderErrorTask. The usual chain is preflight (2), then the Core requirement
 * is stored, then game preparation (14), then 6 into checkEngineAndProceed, then the final gate
 * (default), then launch (9). Failures record a diagnostic and end in an error screen or a retry,
 * and each of these goes back to step 12.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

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
                // A missing key gives an empty package name, which is still passed to the
                // compatibility check.
                String enginePackageName = activity.deliveryConfig.optString("enginePackageName", "");
                // Poll for up to a minute until the engine package reports as compatible.
                for (int attempt = 0; attempt < 120 && !activity.destroyed; attempt++) {
                    int installed = activity.checkEngineCompatibility(enginePackageName);
                    // Only a result of 1 ends the wait; any other value keeps polling.
                    if (installed == 1) {
                        activity.runOnUiThread(new MobsikLoaderTask(activity, 3));
                        return;
                    }
                    SystemClock.sleep(500);
                }
                // A destroyed activity gets no timeout step.
                if (!activity.destroyed) {
                    activity.runOnUiThread(new MobsikLoaderTask(activity, 4));
                }
                return;
            }
            case 2: {
            try {
                // The mode-2 state check lets the preflight notice that the activity was
                // destroyed.
                MediaEntry requirement = PayloadLoader.preflightPayload(
                        activity,
                        activity.deliveryConfig,
                        activity.gameConfig,
                        new LoaderStateCheck(activity, 2),
                        new ActivityHolder(activity));
                // A null requirement is passed on as is; LoaderUiTask treats it as a missing Core
                // requirement.
                activity.runOnUiThread(new LoaderUiTask(activity, requirement, 2));
            } catch (Throwable error) {
                Log.e("MobsikLoaderActivity", "Core-first preparation failed", error);
                EngineCompatibility.recordDiagnostic(activity, "Core-first preparation failed", error);
                // Passes 1 to the error task here, while game-payload failures in step 14 pass 0.
                activity.runOnUiThread(new LoaderErrorTask(activity, error, 1));
            }
            return;
            }
            case 3: {
                // Steps 3 and 4 can arrive after the activity is gone, so they do nothing then.
                // When the activity is not resumed, only the checking flag is cleared and
                // waitingEngineInstall stays set.
                if (!activity.destroyed) {
                    activity.engineInstallChecking = false;
                    if (activity.resumed) {
                        activity.waitingEngineInstall = false;
                        activity.tryLaunchEngine();
                    }
                }
                return;
            }
            case 4: {
                if (!activity.destroyed) {
                    activity.engineInstallChecking = false;
                    if (activity.resumed) {
                        activity.waitingEngineInstall = false;
                        activity.showInstallRetry();
                    }
                }
                return;
            }
            case 5: {
                // Steps 5, 7 and 8 each clear preparing and show an error whose action is step 12,
                // which calls retryPreparation.
                activity.preparing = false;
                activity.screen.showErrorAction(
                        "Не удалось подготовить тестовую среду",
                        "Проверьте QA-пакет на сайте и нажмите «Повторить». Загрузка ROM ещё не начиналась.",
                        new MobsikLoaderTask(activity, 12));
                return;
            }
            case 6: {
                activity.preparing = false;
                activity.checkEngineAndProceed();
                return;
            }
            case 7: {
                activity.preparing = false;
                activity.screen.showErrorAction(
                        "В сборке нет ссылки на игру",
                        "Вернитесь в Mobsik Studio, укажите HTTPS-ссылку ROM и соберите Loader заново.",
                        new MobsikLoaderTask(activity, 12));
                return;
            }
            case 8: {
                activity.preparing = false;
                activity.screen.showErrorAction(
                        "Игра сохранена без изменений",
                        "Найден другой ROM. Автоматическая замена отключена, чтобы не повредить игру и сохранения.",
                        new MobsikLoaderTask(activity, 12));
                return;
            }
            case 9:
                MobsikLoaderActivity.launchEngine(activity);
                return;
            case 10:
                MobsikLoaderActivity.requestInstallPermission(activity);
                return;
            case 11: {
                JSONObject updateConfig = activity.gameConfig.optJSONObject("engineUpdates");
                // With no engineUpdates object, both values are empty. newsId keeps only its
                // digits, so "id-42" becomes "42".
                String pageUrl = updateConfig == null ? "" : updateConfig.optString("pageURL", "").trim();
                String rawNewsId = updateConfig == null ? "" : updateConfig.optString("newsID", "");
                String newsId = rawNewsId == null ? "" : rawNewsId.replaceAll("[^0-9]", "");
                // Without a specific update page, fall back to the site's news entry.
                boolean pageIsStoreSite = pageUrl.isEmpty() || pageUrl.matches("https://(?:www\\.)?apps-portal\\.example/?");
                if (pageIsStoreSite && !newsId.isEmpty()) {
                    pageUrl = "https://apps-portal.example/index.php?newsid="
                            + newsId + "#updatelink";
                }
                try {
                    // An empty pageUrl makes the URL constructor throw, and the catch below
                    // handles that.
                    URL parsed = new URL(pageUrl);
                    String host = parsed.getHost().toLowerCase(Locale.ROOT);
                    // Only https pages on the portal's domain or one of its subdomains are opened.
                    // Anything else throws SecurityException into the same catch.
                    if (!"https".equalsIgnoreCase(parsed.getProtocol())
                            || !(host.equals("apps-portal.example") || host.endsWith(".apps-portal.example"))) {
                        throw new SecurityException("untrusted Core update page");
                    }
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(parsed.toString())));
                    // After the browser opens, a retry button is added so the user can rerun
                    // preparation on return.
                    activity.screen.addActionButton(
                            "Завершите обновление Core",
                            "После установки вернитесь сюда. Сохранённые файлы останутся на месте; повторно загрузится только то, чего действительно не хватает.",
                            "ПОВТОРИТЬ",
                            new MobsikLoaderTask(activity, 12));
                } catch (Throwable error) {
                    // Every failure here, whether the parse, the host check or startActivity, ends
                    // on the same error screen with step 12 as its action.
                    EngineCompatibility.recordDiagnostic(activity, "Core update page could not be opened", error);
                    activity.screen.showErrorAction(
                            "Не удалось открыть страницу обновления",
                            "Откройте Apps Portal в браузере, обновите Mobsik Core и затем нажмите «Повторить».",
                            new MobsikLoaderTask(activity, 12));
                }
                return;
            }
            case 12:
                activity.retryPreparation();
                return;
            case 13: {
                try {
                    // Uses mode 0 for the state check; the result goes to LoaderUiTask 0 on the UI
                    // thread.
                    ActivityHolder qaSetup = PayloadLoader.prepareQaSetup(
                            activity, activity.deliveryConfig, activity.gameConfig,
                            new LoaderStateCheck(activity, 0),
                            new ActivityHolder(activity));
                    activity.runOnUiThread(new LoaderUiTask(activity, qaSetup, 0));
                } catch (Throwable error) {
                    Log.e("MobsikLoaderActivity", "Remote QA setup failed", error);
                    EngineCompatibility.recordDiagnostic(activity, "Remote QA setup failed", error);
                    // On failure, step 5 shows the QA error screen with retry.
                    activity.runOnUiThread(new MobsikLoaderTask(activity, 5));
                }
                return;
            }
            case 14: {
                try {
                    // remoteQaVerified is passed through as it stands when this runs.
                    activity.gamePayload = PayloadLoader.prepareGamePayload(
                            activity, activity.deliveryConfig, activity.gameConfig,
                            activity.coreRequirement, activity.remoteQaVerified,
                            new LoaderStateCheck(activity, 1),
                            new ActivityHolder(activity));
                    activity.runOnUiThread(new MobsikLoaderTask(activity, 6));
                } catch (GameLinkMissingException missing) {
                    EngineCompatibility.recordDiagnostic(activity, "Game download link is missing", missing);
                    activity.runOnUiThread(new MobsikLoaderTask(activity, 7));
                } catch (PublishedGameMismatchException mismatch) {
                    EngineCompatibility.recordDiagnostic(activity, "Published game differs from saved game", mismatch);
                    activity.runOnUiThread(new MobsikLoaderTask(activity, 8));
                } catch (Throwable error) {
                    Log.e("MobsikLoaderActivity", "Game preparation failed", error);
                    EngineCompatibility.recordDiagnostic(activity, "Game payload preparation failed", error);
                    activity.runOnUiThread(new LoaderErrorTask(activity, error, 0));
                }
                return;
            }
            default:
                try {
                    // Final Core gate: the shared Core must still satisfy the payload contract before
                    // launch.
                    JSONObject verificationPayload = activity.deliveryConfig == null ? null
                            : activity.deliveryConfig.optJSONObject("payloadManifest");
                    // If the shared Core no longer meets the requirement, this throws, and the
                    // catch sends the flow back to step 12.
                    PayloadLoader.requireSharedCoreInstalled(
                            activity,
                            verificationPayload,
                            activity.coreRequirement);
                    JSONObject preloader = activity.gameConfig.optJSONObject("preloader");
                    // A missing preloader object means every option below takes its default.
                    if (preloader == null) preloader = new JSONObject();
                    boolean repeatLaunch = preloader.optBoolean("repeatLaunchPreloader", true);
                    // A reused payload with repeat preloading turned off launches at once,
                    // skipping the minimum display time and the countdown.
                    if (activity.gamePayload.reusedExisting && !repeatLaunch) {
                        activity.runOnUiThread(new MobsikLoaderTask(activity, 9));
                        return;
                    }
                    // The time is clamped to 0–15 s and defaults to 1.5 s. So 1.5 gives 1500 ms,
                    // and if the loader started 400 ms ago, the sleep lasts 1100 ms.
                    double minimumSeconds = Math.max(0, Math.min(15, preloader.optDouble("minimumDisplaySeconds", 1.5)));
                    long minimumMillis = Math.round(minimumSeconds * 1000.0d);
                    // startedAtRealtime is compared on the same elapsedRealtime clock, so a device
                    // sleep or a clock change cannot skew it.
                    long elapsedDisplayMillis = SystemClock.elapsedRealtime() - activity.startedAtRealtime;
                    if (elapsedDisplayMillis < minimumMillis) {
                        SystemClock.sleep(minimumMillis - elapsedDisplayMillis);
                    }
                    activity.runOnUiThread(new ViewStateTask(activity.screen, 0));
                    if (preloader.optBoolean("showCountdown", true)) {
                        // The count is clamped to 0–10 and defaults to 2. The loop then shows 2
                        // and then 1, one second apart; 0 shows nothing.
                        int seconds = Math.max(0, Math.min(10, preloader.optInt("countdownSeconds", 2)));
                        String label = preloader.optString("countdownText", "Запуск через");
                        for (int remaining = seconds; remaining > 0; remaining--) {
                            activity.runOnUiThread(new ShowReadyTask(activity, label, remaining));
                            SystemClock.sleep(1000);
                        }
                    }
                    // The launch itself is posted to the UI thread as step 9.
                    activity.runOnUiThread(new MobsikLoaderTask(activity, 9));
                } catch (Throwable error) {
                    Log.e("MobsikLoaderActivity", "Final Core gate failed", error);
                    EngineCompatibility.recordDiagnostic(activity, "Final Core gate failed", error);
                    // Any failure in the gate, preloader waiting included, sends the flow back to
                    // step 12 instead of launching.
                    activity.runOnUiThread(new MobsikLoaderTask(activity, 12));
                }
                return;
        }
    }
}
