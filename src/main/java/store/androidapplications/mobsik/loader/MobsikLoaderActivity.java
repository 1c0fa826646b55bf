/*
 * Runs a full-screen landscape preloader that checks whether a separately installed engine package
 * can run the bundled game, guides the user through installing or updating it, and finally hands
 * asset content URIs to the engine's Bridge activity. onCreate reads two asset JSON configs, shows
 * a PreloaderView and starts at prepareCoreCheck. Background threads run MobsikLoaderTask work,
 * and control comes back through tryLaunchEngine, checkEngineAndProceed and onActivityResult. The
 * status code from checkEngineCompatibility picks each next step, and a set of shared flags keeps
 * steps from starting twice. retryPreparation clears all of that state and starts again from the
 * Core check.
 */
package store.androidapplications.mobsik.loader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.IncompatibilityReasons;
import unnamed.CompatResult;
import unnamed.EngineCompatibility;
import unnamed.WindowInsetsHelper;
import unnamed.MobsikLoaderTask;
import unnamed.LoaderUiTask;
import unnamed.MediaSource;
import unnamed.PayloadLoader;
import unnamed.ActivityHolder;
import unnamed.KenBurnsView;
import unnamed.PreloaderView;
import unnamed.MediaEntry;

public final class MobsikLoaderActivity extends Activity {
    public static final int VARIANT = 0;
    public PreloaderView screen;
    /**
     * Set only under the monitor in tryLaunchEngine, and cleared when launchEngine fails or finds
     * the Core not ready. While it is true, the prepare, install, install-check and QA steps all
     * return early. It is volatile because launch work runs on another thread.
     */
    public volatile boolean launching;
    /**
     * Makes sure only one of prepareCoreCheck, prepareGamePayload and prepareRemoteQaSetup starts
     * a thread at a time. Within this class only retryPreparation sets it back to false.
     */
    public volatile boolean preparing;
    /**
     * Keeps checkEngineInstall from starting a second install-check thread. showInstallRetry and
     * retryPreparation clear it.
     */
    public volatile boolean engineInstallChecking;
    /**
     * Both waiting flags are true while the user is away in the unknown-sources settings or in the
     * system installer. onResume and checkEngineAndProceed use them to choose how to continue, and
     * onSaveInstanceState keeps them across recreation.
     */
    public boolean waitingUnknownSources;
    public boolean waitingEngineInstall;
    /**
     * Both start as empty objects so every optString or optBoolean lookup falls back to its
     * default until onCreate replaces them with the asset contents.
     */
    public JSONObject gameConfig = new JSONObject(), deliveryConfig = new JSONObject();
    /**
     * Taken from elapsedRealtime, a clock counted from boot that wall-clock changes do not affect.
     */
    public long startedAtRealtime;
    /**
     * True only between onResume and onPause.
     */
    public boolean resumed;
    /**
     * Set in onDestroy and volatile, so other threads reading it see the change.
     */
    public volatile boolean destroyed;
    /**
     * Its file and manifest give the archive's minimum Core version code in
     * checkEngineCompatibility. tryLaunchEngine starts the launch thread only once this is
     * non-null.
     */
    public MediaSource gamePayload;
    /**
     * minVersionCode and minVersionName raise the required Core version code and version name. When this is
     * set but gamePayload is not, tryLaunchEngine prepares the payload instead of launching.
     */
    public MediaEntry coreRequirement;
    /**
     * When this is null after a QA check, tryLaunchEngine prepares the remote QA setup instead of
     * sending it.
     */
    public ActivityHolder qaSetup;
    /**
     * qaSetupDone records that a QA result came back, qaSetupCheckOnly remembers which mode the
     * pending request used, qaSetupRunning blocks repeat requests and onResume's re-checks, and
     * remoteQaVerified becomes true only on RESULT_OK.
     */
    public boolean qaSetupDone, qaSetupCheckOnly, qaSetupRunning, remoteQaVerified;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // requestWindowFeature must come before any setContentView call, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupImmersiveWindow();
        startedAtRealtime = SystemClock.elapsedRealtime();
        // Restores the waiting flags so that an onResume after recreation continues from the
        // settings or installer step.
        if (state != null) {
            waitingUnknownSources = state.getBoolean("mobsik.waitingUnknownSources", false);
            waitingEngineInstall = state.getBoolean("mobsik.waitingEngineInstall", false);
        }
        // A missing asset, an I/O error or invalid JSON in either file leads to an error screen
        // built from an empty config, and prepareCoreCheck is then never called.
        try {
            gameConfig = readAssetJson("mobsik_game.json");
            deliveryConfig = readAssetJson("mobsik_delivery.json");
        } catch (Exception e) {
            EngineCompatibility.recordDiagnostic(this, "Loader configuration could not be read", e);
            screen = new PreloaderView(this, new JSONObject());
            screen.diagnosticCallback = new MobsikLoaderTask(this, 0);
            setContentView(screen);
            screen.start();
            // Task selector 12 is the handler every retry button in this class uses.
            screen.showErrorAction("Сборка игры повреждена", "Переустановите приложение из магазина.",
                    new MobsikLoaderTask(this, 12));
            return;
        }
        screen = new PreloaderView(this, gameConfig);
        screen.diagnosticCallback = new MobsikLoaderTask(this, 0);
        setContentView(screen);
        // The screen must be attached and started before prepareCoreCheck, which writes its status
        // texts.
        screen.start();
        EngineCompatibility.recordDiagnostic(this, "Loader opened", null);
        prepareCoreCheck();
    }

    /** Reads a JSON file bundled in the APK assets. */
    public final JSONObject readAssetJson(String name) throws IOException, JSONException {
        try (InputStream stream = getAssets().open(name);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) >= 0) {
                buffer.write(chunk, 0, read);
            }
            return new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
        }
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        // The keys must match the ones onCreate reads back.
        outState.putBoolean("mobsik.waitingUnknownSources", waitingUnknownSources);
        outState.putBoolean("mobsik.waitingEngineInstall", waitingEngineInstall);
        super.onSaveInstanceState(outState);
    }

    @Override public final void onDestroy() {
        // Marks the activity and its view as destroyed, then stops the Ken Burns animation, the
        // animator, every pending handler message (a null token removes all of them) and video
        // playback, so nothing keeps drawing into a dead view.
        destroyed = true;
        PreloaderView view = screen;
        if (view != null) {
            view.destroyed = true;
            KenBurnsView kenBurns = view.kenBurnsView;
            if (kenBurns != null) {
                kenBurns.animating = false;
            }
            view.animator.stop();
            view.mainHandler.removeCallbacksAndMessages(null);
            VideoView video = view.backgroundVideo;
            if (video != null) {
                video.stopPlayback();
            }
        }
        super.onDestroy();
    }

    @Override public final void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        // Reapplies immersive mode, because the system bars can come back after returning from
        // settings or the installer.
        setupImmersiveWindow();
        // On a fresh start gamePayload and coreRequirement are both null, so onResume does nothing
        // and the flow started in onCreate carries on. Only after a check has filled one of them
        // does resuming re-evaluate the Core.
        boolean hasWork = gamePayload != null || coreRequirement != null;
        if (hasWork && !launching && !qaSetupRunning) {
            // Status 1 launches. Otherwise a permission granted in settings starts the install,
            // and a return from the installer starts the install check. Statuses 2 and 3 get no
            // prompt here.
            if (checkEngineCompatibility(deliveryConfig.optString("enginePackageName", "")) == 1) {
                waitingUnknownSources = false;
                waitingEngineInstall = false;
                tryLaunchEngine();
            } else if (waitingUnknownSources && getPackageManager().canRequestPackageInstalls()) {
                waitingUnknownSources = false;
                installEngineApk();
            } else if (waitingEngineInstall) checkEngineInstall();
        }
    }

    /**
     * The Core check runs on its own thread through MobsikLoaderTask selector 2, so the UI thread
     * returns at once.
     */
    public final void prepareCoreCheck() {
        if (launching || preparing) return;
        preparing = true;
        EngineCompatibility.recordDiagnostic(this, "Checking required Core version", null);
        screen.setStatusTexts("Проверяем готовность игры",
                "Если всё уже установлено, игра запустится без интернета.");
        new Thread(new MobsikLoaderTask(this, 2),
                "Mobsik-core-before-game").start();
    }

    /**
     * Reached from tryLaunchEngine once coreRequirement is known, and from onActivityResult after
     * the Core verifies the QA setup.
     */
    public final void prepareGamePayload() {
        if (launching || preparing) return;
        preparing = true;
        EngineCompatibility.recordDiagnostic(this, "Preparing game payload after Core check", null);
        screen.setStatusTexts("Проверяем файлы игры",
                "Это займёт несколько секунд. Ничего нажимать не нужно.");
        new Thread(new MobsikLoaderTask(this, 14),
                "Mobsik-direct-payload").start();
    }

    /**
     * Reached when the Core check finds no Core-first requirement: the payload carries its Core
     * inside the archive, or has no signed manifest, so it is prepared from the archive itself.
     */
    public final void onCoreRequirementMissing() {
        prepareGamePayload();
    }

    /**
     * Reached when a check-only QA request is refused, or when the QA check is done but qaSetup is
     * still null.
     */
    public final void prepareRemoteQaSetup() {
        if (launching || preparing) return;
        preparing = true;
        EngineCompatibility.recordDiagnostic(this, "Preparing remote QA setup after Core check", null);
        screen.setStatusTexts("Проверяем тестовую среду",
                "Если пакет уже сохранён, повторной загрузки не будет.");
        new Thread(new MobsikLoaderTask(this, 13),
                "Mobsik-qa-setup-before-game").start();
    }

    /**
     * Turns the compatibility status into the next UI step. The order of the branches matters: a
     * granted install permission or a pending install is handled before statuses 2 and 3.
     */
    public final void checkEngineAndProceed() {
        screen.setStatusTexts(
                "Проверяем игровой компонент",
                "Если потребуется одно действие, мы покажем точную инструкцию."
        );
        String packageName = deliveryConfig.optString("enginePackageName", "");
        int state = checkEngineCompatibility(packageName);
        if (state == 1) {
            waitingUnknownSources = false;
            waitingEngineInstall = false;
            tryLaunchEngine();
        } else if (waitingUnknownSources && getPackageManager().canRequestPackageInstalls()) {
            waitingUnknownSources = false;
            installEngineApk();
        } else if (waitingEngineInstall && state != 2) {
            checkEngineInstall();
        } else if (state == 2) {
            waitingUnknownSources = false;
            waitingEngineInstall = false;
            screen.addActionButton("Нужен совместимый движок Mobsik",
                    "На телефоне установлен другой игровой компонент. Откройте его настройки "
                            + "и удалите только приложение движка. ROM и сохранения мы не трогаем.",
                    "ОТКРЫТЬ НАСТРОЙКИ",
                    new LoaderUiTask(this, packageName, 1));
        } else if (state == 3) {
            MobsikLoaderTask task = new MobsikLoaderTask(this, 10);
            screen.addActionButton(
                    "Нужно подтвердить обновление",
                    "Android откроет стандартное окно. Нажмите «Обновить», затем вернитесь сюда. "
                            + "Игра и сохранения останутся на месте.",
                    "ПРОДОЛЖИТЬ", task);
        } else {
            // For a missing Core, the title and text come from the game config's preloader object,
            // with built-in defaults when that object or its keys are absent.
            JSONObject preloader = gameConfig.optJSONObject("preloader");
            if (preloader == null) preloader = new JSONObject();
            String title = preloader.optString(
                    "installInstructionTitle", "Нужен один простой шаг");
            String text = preloader.optString("installInstructionText",
                    "Android откроет системное окно. Подтвердите установку и дождитесь "
                            + "сообщения «Готово» — затем игра продолжит запуск сама.");
            MobsikLoaderTask task = new MobsikLoaderTask(this, 10);
            screen.addActionButton(title, text, "ПРОДОЛЖИТЬ", task);
        }
    }

    public final void tryLaunchEngine() {
        // QA is pending only when the delivery config has localQA, the game config has
        // remoteQASetup, and the Core has not yet verified it. For example, with no payload and
        // qaSetupDone false, this sends a check-only request. Once qaSetup is set, the next call
        // sends the full setup.
        boolean qaPending = deliveryConfig.optBoolean("localQA", false)
                && gameConfig.optBoolean("remoteQASetup", false)
                && !remoteQaVerified;
        if (gamePayload == null && qaPending) {
            if (!qaSetupDone) startQaSetup(true);
            else if (qaSetup == null) prepareRemoteQaSetup();
            else startQaSetup(false);
            return;
        }
        // If the Core requirement is known but no payload is ready yet, the payload is prepared
        // and this method is entered again later.
        if (gamePayload == null && coreRequirement != null) {
            prepareGamePayload();
            return;
        }
        // The guard is checked again under the monitor, so two callers cannot both set launching
        // and start two launch threads.
        synchronized (this) {
            if (launching || gamePayload == null) return;
            launching = true;
            waitingUnknownSources = false;
            waitingEngineInstall = false;
            new Thread(new MobsikLoaderTask(this, 15),
                    "Mobsik-engine-launch").start();
        }
    }

    public final void startQaSetup(boolean verificationOnly) {
        // `!verificationOnly && qaSetup == null` binds tighter than `||`, so only a full run needs
        // qaSetup. A check-only request goes ahead without it.
        if (launching || qaSetupRunning || !verificationOnly && qaSetup == null) return;
        try {
            final String engine = deliveryConfig.optString("enginePackageName", "");
            final String activityName = deliveryConfig.optString("engineQASetupActivity", "");
            // Missing entries throw so the catch below shows the QA error screen instead of
            // sending an incomplete intent.
            if (engine.isEmpty() || activityName.isEmpty()) throw new IllegalStateException("Core QA setup entry is missing");
            // The default authority is this package name plus ".mobsik.files", the same default
            // assetUri and launchEngine use.
            final String authority = deliveryConfig.optString("assetAuthority",
                    getPackageName() + ".mobsik.files");
            final Intent setup = new Intent();
            setup.setClassName(engine, activityName);
            // Only a full run attaches the setup archive. The URI goes into both the data and the
            // ClipData so the read grant flag covers it for the engine activity.
            if (!verificationOnly) {
                final Uri setupUri = assetUri(
                        deliveryConfig.optString("qaSetupAsset", "mobsik_qa_setup.zip"));
                setup.setData(setupUri);
                setup.setClipData(ClipData.newRawUri("Mobsik QA setup", setupUri));
                setup.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            setup.putExtra("mobsikConfig", gameConfig.toString());
            setup.putExtra("mobsikAssetAuthority", authority);
            setup.putExtra("mobsikLoaderPackage", getPackageName());
            setup.putExtra("mobsikQASetupCheckOnly", verificationOnly);
            // State is set before starting the activity so onResume leaves things alone while the
            // Core screen is showing. The catch sets qaSetupRunning back if the start fails.
            qaSetupRunning = true;
            qaSetupCheckOnly = verificationOnly;
            screen.setStatusTexts(verificationOnly
                            ? "Проверяем готовность Core"
                            : "Завершаем тестовую настройку",
                    "Core проверяет сохранённые файлы. ROM пока не загружается.");
            // The result arrives in onActivityResult under request code 6203.
            startActivityForResult(setup, 6203);
        } catch (Throwable t) {
            qaSetupRunning = false;
            EngineCompatibility.recordDiagnostic(this, "Core QA setup could not start", t);
            screen.showErrorAction("Не удалось завершить тестовую настройку",
                    "Проверьте сохранённый QA-пакет и нажмите «Повторить». "
                            + "Загрузка ROM ещё не начиналась.",
                    new MobsikLoaderTask(this, 12));
        }
    }

    /**
     * Returns 1 when the Core is installed, compatible and has its Bridge,
     * 0 when the Core or its Bridge is missing, 3 when the Core needs an update
     * and 2 when the installed package cannot be used.
     */
    public final int checkEngineCompatibility(String enginePackage) {
        try {
            PackageManager packageManager = getPackageManager();
            // Both packages are read with the same flags. From API 28 on, the signing-certificate
            // data is requested as well as the older signatures.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_META_DATA
                            | PackageManager.GET_SIGNATURES | PackageManager.GET_ACTIVITIES
                    : PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES
                            | PackageManager.GET_ACTIVITIES;
            // If either package is unknown, NameNotFoundException is thrown and caught below,
            // giving status 0.
            PackageInfo targetPackage = packageManager.getPackageInfo(enginePackage, flags);
            PackageInfo loaderPackage = packageManager.getPackageInfo(getPackageName(), flags);
            boolean signatureMatches;
            // Any failure while computing a digest counts as a signature mismatch, which gives
            // status 2.
            try {
                signatureMatches = Arrays.equals(
                        EngineCompatibility.signatureDigest(targetPackage),
                        EngineCompatibility.signatureDigest(loaderPackage));
            } catch (Throwable t) {
                signatureMatches = false;
            }
            if (signatureMatches) {
                // getLongVersionCode from API 28 on also includes the major version code. Older
                // releases have only the int versionCode.
                long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? targetPackage.getLongVersionCode()
                        : targetPackage.versionCode;
                long assetVersion = 0L;
                if (gamePayload != null) {
                    assetVersion = PayloadLoader.archiveVersionCodeOrMin(this, gamePayload.engineFile, gamePayload.manifest);
                }
                // The requirement is the larger of the archive's version and the Core requirement.
                // For example, an archive needing 120 and a requirement of 150 give 150, so an
                // installed 140 returns 3. When both are 0, the version-code check is skipped.
                long requirement = Math.max(assetVersion,
                        coreRequirement == null ? 0L : coreRequirement.minVersionCode);
                if (requirement > 0L && installedVersion < requirement) {
                    logCoreState("version outdated", targetPackage, requirement, "");
                    return 3;
                }
                if (coreRequirement != null) {
                    String installedName = targetPackage.versionName;
                    String minimumName = coreRequirement.minVersionName;
                    // An empty minimum name accepts any version. Otherwise the installed
                    // versionName must be present, and comparing it after trim must not give a
                    // negative result. A null versionName therefore returns 3.
                    boolean nameSatisfied = minimumName.length() == 0 || installedName != null
                            && PayloadLoader.compareVersions(installedName.trim(), minimumName) >= 0;
                    if (!nameSatisfied) {
                        logCoreState("version name outdated", targetPackage,
                                requirement, coreRequirement.minVersionName);
                        return 3;
                    }
                }
                // Checks the contract against the delivery config and the payload manifest, or a
                // null manifest before the payload exists. Any status other than 1 means the Core
                // must be updated.
                CompatResult contract = EngineCompatibility.checkCompatibility(
                        targetPackage, deliveryConfig,
                        gamePayload == null ? null : gamePayload.manifest);
                if (contract.status != 1) {
                    logCoreState("contract ".concat(IncompatibilityReasons.reasonName(contract.status)),
                            targetPackage, contract.requiredVersion, contract.detail);
                    return 3;
                }
                String bridge = deliveryConfig.optString("engineBridgeActivity", "");
                // If the Bridge activity is absent, getActivityInfo throws NameNotFoundException,
                // which gives status 0. An empty package or Bridge name goes on to status 2
                // instead.
                if (!enginePackage.isEmpty() && !bridge.isEmpty()) {
                    packageManager.getActivityInfo(
                            new ComponentName(enginePackage, bridge),
                            PackageManager.GET_META_DATA);
                    logCoreState("ready", targetPackage, requirement, "");
                    return 1;
                }
                logCoreState("Bridge is not configured", targetPackage, requirement, "");
            } else logCoreState("signature mismatch", targetPackage, 0L, "");
            // Reached after a signature mismatch or an unconfigured Bridge.
            return 2;
        } catch (PackageManager.NameNotFoundException e) {
            EngineCompatibility.recordDiagnostic(this, "Core package or Bridge is missing", e);
            return 0;
        } catch (Throwable t) {
            EngineCompatibility.recordDiagnostic(this, "Core compatibility check failed", t);
            return 2;
        }
    }

    /**
     * The legacy system-UI flags cover older releases. From API 30 on, the insets controller also
     * hides the status and navigation bars. In sticky mode a swipe shows the bars only for a
     * moment.
     */
    public final void setupImmersiveWindow() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.setEdgeToEdge(getWindow());
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                WindowInsetsHelper.setTransientBarsBehavior(controller);
            }
        }
    }

    public final Uri assetUri(String fileName) {
        String authority = deliveryConfig.optString("assetAuthority",
                getPackageName() + ".mobsik.files");
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath("asset")
                .appendPath(fileName)
                .build();
    }

    /**
     * The install check runs on a thread through selector 1. The engineInstallChecking guard stops
     * a second check while one is running.
     */
    public final void checkEngineInstall() {
        if (engineInstallChecking || launching) return;
        engineInstallChecking = true;
        screen.setStatusTexts(
                "Завершаем настройку",
                "Проверяем установку. Больше ничего нажимать не нужно."
        );
        new Thread(new MobsikLoaderTask(this, 1),
                "Mobsik-engine-install-check").start();
    }

    /**
     * Clears all three install flags so the retry button can start the permission, install and
     * check steps again without a guard blocking them.
     */
    public final void showInstallRetry() {
        EngineCompatibility.recordDiagnostic(this, "Core installation was not completed", null);
        waitingUnknownSources = false;
        waitingEngineInstall = false;
        engineInstallChecking = false;
        MobsikLoaderTask task = new MobsikLoaderTask(this, 12);
        screen.addActionButton(
                "Установка не завершена",
                "Нажмите «Повторить». В системном окне Android подтвердите установку "
                        + "и дождитесь сообщения «Готово».",
                "ПОВТОРИТЬ", task);
    }

    public static void requestInstallPermission(MobsikLoaderActivity activity) {
        // Before leaving for settings, waitingUnknownSources is set so that either onResume or the
        // 6201 result can continue. When the permission is already granted, the installer opens
        // right away.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.waitingUnknownSources = true;
            activity.screen.showActionPrompt(
                    "Разрешите установку",
                    "В открывшихся настройках включите «Разрешить из этого источника» "
                            + "и вернитесь назад."
            );
            try {
                activity.startActivityForResult(
                        new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())),
                        6201);
            } catch (Throwable t) {
                // If the settings screen cannot be opened, the user gets the retry prompt instead.
                activity.showInstallRetry();
            }
        } else {
            activity.installEngineApk();
        }
    }

    public final void installEngineApk() {
        // waitingEngineInstall stops a second installer window from opening while one is pending.
        if (launching || waitingEngineInstall) return;
        try {
            waitingUnknownSources = false;
            // The flag is set before the installer starts, so onResume runs the install check even
            // when the installer never returns a result.
            waitingEngineInstall = true;
            screen.showActionPrompt(
                    "Подтвердите установку",
                    "В системном окне Android нажмите «Установить» или «Обновить». "
                            + "После этого игра продолжит запуск сама."
            );
            Uri apkUri = assetUri(deliveryConfig.optString("engineAsset", "mobsik_engine.apk"));
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            // The APK is served from this package's content URI with a read grant.
            // EXTRA_RETURN_RESULT asks the installer to report back under request code 6202.
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.setClipData(ClipData.newRawUri("Mobsik Emulator Core", apkUri));
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivityForResult(install, 6202);
        } catch (Throwable t) {
            showInstallRetry();
        }
    }

    /**
     * Hands the game asset URIs and the game config to the engine's Bridge
     * activity, then closes the Loader.
     */
    public static void launchEngine(MobsikLoaderActivity activity) {
        try {
            JSONObject delivery = activity.deliveryConfig;
            // If either precondition call throws, control reaches the catch and the error screen,
            // and nothing is launched.
            PayloadLoader.requireSharedCoreInstalled(activity,
                    delivery == null ? null : delivery.optJSONObject("payloadManifest"),
                    activity.coreRequirement);
            PayloadLoader.requireRemoteQaSetup(activity.deliveryConfig, activity.gameConfig,
                    activity.remoteQaVerified);
            String engine = activity.deliveryConfig.optString("enginePackageName", "");
            // The Core is checked again just before launching, because it may have changed since
            // tryLaunchEngine. Anything other than 1 clears launching and restarts the whole
            // preparation.
            if (activity.checkEngineCompatibility(engine) != 1) {
                activity.launching = false;
                activity.retryPreparation();
                return;
            }
            String bridge = activity.deliveryConfig.optString("engineBridgeActivity", "");
            // checkEngineCompatibility returns 1 only when both names are set, so this acts as a
            // second guard on the same rule.
            if (engine.isEmpty() || bridge.isEmpty()) {
                throw new IllegalStateException("Engine Bridge is not configured");
            }
            String authority = activity.deliveryConfig.optString("assetAuthority",
                    activity.getPackageName() + ".mobsik.files");
            Uri gameUri = activity.assetUri(activity.deliveryConfig.optString("gameAsset", "mobsik_game.chd"));
            Uri configUri = activity.assetUri("mobsik_game.json");
            String action = activity.deliveryConfig.optString("engineLaunchAction", Intent.ACTION_VIEW);
            Intent launch = new Intent(action);
            launch.setClassName(engine, bridge);
            launch.setData(gameUri);
            // The ClipData lists the game URI first, then the config, then each contentEntries
            // file. For example, two entries give four URIs in total. Entries with no file name
            // are skipped, and the read grant covers every item.
            ClipData clip = ClipData.newRawUri("Mobsik game", gameUri);
            clip.addItem(new ClipData.Item(configUri));
            JSONObject installedManifest = activity.deliveryConfig.optJSONObject("payloadManifest");
            if (installedManifest != null) {
                JSONArray pieces = installedManifest.optJSONArray("contentEntries");
                if (pieces != null) for (int index = 0; index < pieces.length(); index++) {
                    JSONObject piece = pieces.optJSONObject(index);
                    if (piece == null) continue;
                    String pieceFile = piece.optString("file", "");
                    if (pieceFile.length() > 0) clip.addItem(new ClipData.Item(activity.assetUri(pieceFile)));
                }
            }
            launch.setClipData(clip);
            launch.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            launch.putExtra("mobsikConfig", activity.gameConfig.toString());
            launch.putExtra("mobsikConfigUri", configUri.toString());
            launch.putExtra("mobsikAssetAuthority", authority);
            launch.putExtra("mobsikLoaderPackage", activity.getPackageName());
            launch.putExtra("mobsikGameID", activity.gameConfig.optString("gameID", ""));
            JSONObject gameConfig = activity.gameConfig;
            // "titleId" is tried first, then "titleID", then an empty string. copyDiagnostics uses
            // the opposite order.
            launch.putExtra("mobsikTitleID", gameConfig.optString("titleId",
                    gameConfig.optString("titleID", "")));
            launch.putExtra("mobsikPresentationRevision", activity.gameConfig.optInt("presentationRevision", 1));
            // A new random session ID is sent with every launch.
            launch.putExtra("mobsikLaunchSessionID", UUID.randomUUID().toString());
            activity.startActivity(launch);
            // Turning off the transition and finishing takes the Loader off the back stack as the
            // Bridge opens.
            activity.overridePendingTransition(0, 0);
            activity.finish();
        } catch (Throwable t) {
            // Clearing launching lets the retry button pass the guard in tryLaunchEngine.
            activity.launching = false;
            EngineCompatibility.recordDiagnostic(activity, "Engine Bridge launch failed", t);
            activity.screen.showErrorAction("Не удалось завершить подготовку",
                    "Нажмите «Повторить».",
                    new MobsikLoaderTask(activity, 12));
        }
    }

    /** Resets all preparation state and starts again from the Core check. */
    public final void retryPreparation() {
        // Every flag and cached result must be reset before prepareCoreCheck, because that method
        // returns early while launching or preparing is still true.
        EngineCompatibility.recordDiagnostic(this, "User requested preparation retry", null);
        launching = false;
        preparing = false;
        engineInstallChecking = false;
        waitingUnknownSources = false;
        waitingEngineInstall = false;
        qaSetupRunning = false;
        coreRequirement = null;
        qaSetup = null;
        remoteQaVerified = false;
        qaSetupDone = false;
        qaSetupCheckOnly = false;
        gamePayload = null;
        prepareCoreCheck();
    }

    public final void logCoreState(String state, PackageInfo installed, long required, String detail) {
        // A null PackageInfo is reported as installed=0. For example: "Core state: version
        // outdated; installed=140; required=150". A detail is added only when it is non-empty.
        long available = installed == null ? 0L
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.getLongVersionCode() : installed.versionCode;
        String message = "Core state: " + state + "; installed=" + available
                + "; required=" + required;
        if (detail != null && !detail.isEmpty()) message += "; detail=" + detail;
        Log.i("MobsikLoaderActivity", message);
        EngineCompatibility.recordDiagnostic(this, message, null);
    }

    /**
     * Copies a diagnostic report with game, Core, device and recent event
     * details to the clipboard.
     */
    public static void copyDiagnostics(MobsikLoaderActivity activity) {
        // Builds a plain-text report and copies it to the clipboard. A failed package lookup for
        // the Loader or the Core only changes what the report shows, so the report is still
        // produced.
        EngineCompatibility.recordDiagnostic(activity, "Diagnostic report requested from Loader error screen", null);
        JSONObject game = activity.gameConfig;
        JSONObject delivery = activity.deliveryConfig;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);

        PackageInfo loaderPackage = null;
        PackageInfo enginePackage = null;
        String packageName = activity.getPackageName();
        try {
            loaderPackage = activity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable e) {
            // The report is still produced without the Loader's package details.
        }
        String expectedEngine = delivery.optString("enginePackageName", "");
        if (expectedEngine.length() != 0) try {
            enginePackage = activity.getPackageManager().getPackageInfo(expectedEngine, 0);
        } catch (Throwable e) {
            // Absence of Core is a valid diagnostic state.
        }
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full physical display size, including the areas behind the
        // system bars.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memory);
        SharedPreferences diagnostics = activity.getSharedPreferences("mobsik_diagnostics", MODE_PRIVATE);
        // Reads the event journal stored as a JSON array string, falling back to an empty array
        // when the key is absent.
        String journal = diagnostics.getString("events_v1", "[]");
        StringBuilder report = new StringBuilder();
        // Formats the time in UTC with a literal Z suffix, and uses Locale.US so the digits stay
        // ASCII.
        DateFormat created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        created.setTimeZone(TimeZone.getTimeZone("UTC"));
        report.append("MOBSIK LOADER DIAGNOSTICS v1\nCreated: ")
                .append(created.format(new Date()))
                .append("\n\nGAME\nTitle: ").append(EngineCompatibility.sanitizeMessage(
                        game.optString("title", "unknown")))
                .append("\nTitle ID: ").append(EngineCompatibility.sanitizeMessage(
                        game.optString("titleID", game.optString("titleId", "unknown"))))
                .append("\n\nLOADER / CORE\nLoader: ").append(EngineCompatibility.describeVersion(loaderPackage))
                .append("\nCore package: ").append(EngineCompatibility.sanitizeMessage(expectedEngine))
                .append("\nInstalled Core: ").append(enginePackage == null ? "not installed"
                        : EngineCompatibility.describeVersion(enginePackage))
                .append("\nRequired Core code: ").append(delivery.optLong("minimumEngineVersionCode",
                        delivery.optLong("engineVersionCode", 0)))
                .append("\n\nDEVICE\nManufacturer: ").append(EngineCompatibility.sanitizeMessage(Build.MANUFACTURER))
                .append("\nBrand / model: ").append(EngineCompatibility.sanitizeMessage(Build.BRAND))
                .append(" / ").append(EngineCompatibility.sanitizeMessage(Build.MODEL))
                .append("\nDevice / hardware: ").append(EngineCompatibility.sanitizeMessage(Build.DEVICE))
                .append(" / ").append(EngineCompatibility.sanitizeMessage(Build.HARDWARE)).append('\n');
        // The SoC fields exist only from API 31 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            report.append("SoC: ").append(EngineCompatibility.sanitizeMessage(Build.SOC_MANUFACTURER))
                    .append(' ').append(EngineCompatibility.sanitizeMessage(Build.SOC_MODEL)).append('\n');
        }
        report.append("Android: ").append(EngineCompatibility.sanitizeMessage(Build.VERSION.RELEASE))
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\nABI: ")
                .append(String.join(", ", Build.SUPPORTED_ABIS))
                .append("\nCPU cores: ").append(Runtime.getRuntime().availableProcessors())
                .append("\nMemory: ").append(memory.totalMem / 1048576L).append(" MB total, ")
                .append(memory.availMem / 1048576L).append(" MB available\nLow-memory state: ")
                .append(memory.lowMemory).append("\nStorage available: ")
                .append(activity.getFilesDir().getUsableSpace() / 1048576L).append(" MB\nDisplay: ")
                .append(metrics.widthPixels).append('x').append(metrics.heightPixels).append(", ")
                .append(metrics.densityDpi).append(" dpi\n\nRECENT LOADER EVENTS\n");
        String events = "Diagnostic journal could not be read.";
        try {
            // Entries that are not objects are skipped. Each line shows the time and stage, with
            // any error indented on the next line. A malformed journal leaves the default message
            // in place.
            JSONArray array = new JSONArray(journal == null ? "[]" : journal);
            if (array.length() == 0) {
                events = "No recorded events.";
            } else {
                ArrayList<String> lines = new ArrayList<>();
                for (int index = 0; index < array.length(); index++) {
                    JSONObject event = array.optJSONObject(index);
                    if (event == null) continue;
                    String line = '[' + event.optString("time") + "] "
                            + event.optString("stage");
                    String error = event.optString("error", "");
                    if (error.length() > 0) line += "\n  " + error;
                    lines.add(line);
                }
                events = String.join("\n", lines);
            }
        } catch (Throwable e) { /* keep a readable report even when journal is malformed */ }
        report.append(events).append("\n\nPrivacy: download links, keys, signatures, device ")
                .append("serials and local paths are omitted.");

        // The report is cut to at most 32,768 characters. Math.min keeps substring in range for
        // shorter reports.
        clipboard.setPrimaryClip(ClipData.newPlainText("Mobsik Loader — отладка",
                report.substring(0, Math.min(report.length(), 32_768))));
        Toast.makeText(activity, "Отчёт скопирован. Отправьте его разработчику Mobsik.",
                Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6203) {
            qaSetupRunning = false;
            boolean verificationOnly = qaSetupCheckOnly;
            qaSetupCheckOnly = false;
            qaSetupDone = true;
            // RESULT_OK marks the QA setup as verified, which removes the QA step from
            // tryLaunchEngine. A refused check-only request moves on to preparing the full setup
            // package.
            if (resultCode == Activity.RESULT_OK) {
                remoteQaVerified = true;
                EngineCompatibility.recordDiagnostic(this, "Remote QA setup verified by Core", null);
                prepareGamePayload();
            } else if (verificationOnly) {
                EngineCompatibility.recordDiagnostic(this, "Remote QA setup package is required", null);
                prepareRemoteQaSetup();
            } else {
                EngineCompatibility.recordDiagnostic(this, "Remote QA setup was not completed", null);
                screen.showErrorAction("Не удалось завершить тестовую настройку",
                        "Проверьте сохранённый QA-пакет и нажмите «Повторить». "
                                + "Загрузка ROM ещё не начиналась.",
                        new MobsikLoaderTask(this, 12));
            }
        } else if (requestCode == 6201) {
            // The result code is ignored. The permission is checked directly, so this works
            // whatever the settings screen returns.
            if (getPackageManager().canRequestPackageInstalls()) {
                waitingUnknownSources = false;
                installEngineApk();
            } else {
                waitingUnknownSources = false;
                showInstallRetry();
            }
        } else if (requestCode == 6202) {
            // The installer's result code is also ignored. The install check decides for itself
            // whether the Core is now usable.
            checkEngineInstall();
        }
    }

}
