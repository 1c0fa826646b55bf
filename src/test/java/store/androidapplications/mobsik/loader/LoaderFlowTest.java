/*
 * Robolectric tests that drive MobsikLoaderActivity from its launcher intent through whole loader
 * runs, against stub hosts for downloads, the catalog and the Core app. They then assert on the
 * intents in CoreHost.started, the screen's status texts and buttons, and the loader's fields.
 * setUp signs the loader, refuses unknown-source installs, empties CoreHost.started and starts
 * both hosts; tearDown stops the hosts, so each test starts from the same state. Tests advance the
 * loader with CoreHost.runUntil until a condition holds, assert that it returned true, and press
 * buttons with performClick to reach the next step. Some tests build the activity with create()
 * only, so they can change its config before start, resume and visible.
 */
package store.androidapplications.mobsik.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.CatalogHost;
import stubs.CoreHost;
import stubs.DownloadHost;
import stubs.LinkSealer;
import unnamed.PayloadLoader;
import unnamed.PreloaderViewTest;

/** The loader's jobs, each from its start: the launcher intent, as the program runs them. */
@RunWith(RobolectricTestRunner.class)
public class LoaderFlowTest {
    /**
     * Package of the Core app: the Bridge component's class name is built from it, and the tests
     * read its installed version code.
     */
    static final String CORE = "store.androidapplications.mobsik.core";
    /**
     * Expected SHA-256 hex of the game bytes, compared with the hash of what the Bridge can read
     * through the content URI.
     */
    static final String GAME_SHA = "d97d0199c3225aeb660dbe6f875c029b6b2fa9df3caaf8bbff606415de590f81";

    Application app;

    /**
     * Unknown-source installs start out refused, so flows that install the Core must pass the
     * permission step. Clearing started keeps intents from an earlier test from satisfying sent or
     * pageOpened.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CoreHost.signLoader(app);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        CoreHost.started.clear();
        DownloadHost.start();
        CatalogHost.start();
    }

    @After
    public void tearDown() throws Exception {
        DownloadHost.stop();
        CatalogHost.stop();
    }

    /**
     * Only builds the controller; callers pick setup() for a full start or create() to edit
     * configs first.
     */
    ActivityController<MobsikLoaderActivity> controller() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MobsikLoaderActivity.class, launcher);
    }

    /**
     * Returns the first started intent whose explicit component has this class name, or null;
     * intents without a component are skipped.
     */
    static Intent sent(String className) {
        for (Intent intent : CoreHost.started) {
            if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    /** A page opened in the browser: a view intent with no component. */
    static Intent pageOpened() {
        // Returns the first match, so a test that later expects no page clears started beforehand.
        for (Intent intent : CoreHost.started) {
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getComponent() == null) return intent;
        }
        return null;
    }

    static boolean bridgeSent() {
        return sent(CORE + ".BridgeActivity") != null;
    }

    /**
     * Finds a button in the view tree by its label through PreloaderViewTest.find; the tests treat
     * null as the button not being shown yet.
     */
    static Button button(View view, String label) {
        return PreloaderViewTest.find(view, Button.class, label);
    }

    static String status(MobsikLoaderActivity loader) {
        return loader.screen.statusView.getText().toString();
    }

    @Test
    public void installedCoreDownloadsTheGameAndLaunchesTheBridge() throws Exception {
        // With the Core already installed no install step is needed, so the run goes straight to
        // the game download and the Bridge.
        CoreHost.installCore(app);
        MobsikLoaderActivity loader = controller().setup().get();
        assertTrue(CoreHost.runUntil(loader, LoaderFlowTest::bridgeSent, null));
        Intent bridge = sent(CORE + ".BridgeActivity");
        // The game is handed over as a content URI under the app's own ".mobsik.files" authority,
        // not as a file path.
        assertEquals("content://" + app.getPackageName() + ".mobsik.files/asset/mobsik_game.chd", bridge.getDataString());
        // Two clip data items travel with the read-URI grant flag.
        assertEquals(2, bridge.getClipData().getItemCount());
        assertTrue((bridge.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("sample-game", bridge.getStringExtra("mobsikGameID"));
        assertEquals("SAMPLE-00001", bridge.getStringExtra("mobsikTitleID"));
        // The loader finishes itself after handing over to the Bridge.
        assertTrue(loader.isFinishing());
        // On a first run the payload was just installed, not reused.
        assertFalse(loader.gamePayload.reusedExisting);
        // At the end the downloaded and total sizes are equal, both formatted by formatBytes.
        assertEquals("Загружено 512.1 КБ из 512.1 КБ", loader.screen.gameFilesSize.getText().toString());
        // The Bridge reads the downloaded game through the provider.
        try (InputStream game = app.getContentResolver().openInputStream(bridge.getData())) {
            // A matching hash shows the provider serves the same bytes that were downloaded.
            assertEquals(GAME_SHA, PayloadLoader.sha256Hex(game));
        }
    }

    @Test
    public void missingCoreIsDownloadedInstalledThroughTheProviderAndLaunched() throws Exception {
        // There is no installCore here, so the loader has to fetch and install the Core before
        // launching.
        MobsikLoaderActivity loader = controller().setup().get();
        assertTrue(CoreHost.runUntil(loader, () -> button(loader.screen, "ПРОДОЛЖИТЬ") != null, null));
        assertEquals("Нужен один простой шаг", status(loader));
        button(loader.screen, "ПРОДОЛЖИТЬ").performClick();
        // The settings stand-in grants unknown sources, the installer reads the APK from the provider.
        assertTrue(CoreHost.runUntil(loader, LoaderFlowTest::bridgeSent, null));
        // The installed Core's version code of 120 shows that the install through the provider
        // completed.
        assertEquals(120L, app.getPackageManager().getPackageInfo(CORE, 0).getLongVersionCode());
        assertTrue(loader.isFinishing());
    }

    @Test
    public void installFlowContinuesAfterRecreationInSettings() throws Exception {
        ActivityController<MobsikLoaderActivity> controller = controller().setup();
        MobsikLoaderActivity loader = controller.get();
        assertTrue(CoreHost.runUntil(loader, () -> button(loader.screen, "ПРОДОЛЖИТЬ") != null, null));
        button(loader.screen, "ПРОДОЛЖИТЬ").performClick();
        // After the click the loader waits for the settings answer, and this flag records that.
        assertTrue(loader.waitingUnknownSources);
        assertEquals("Разрешите установку", status(loader));
        // The user allows the source in settings; meanwhile the system recreates the loader.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Without the saved waiting flag the recreated loader would ask for the button again.
        MobsikLoaderActivity recreated = controller.recreate().get();
        assertTrue(CoreHost.runUntil(recreated, LoaderFlowTest::bridgeSent, null));
    }

    @Test
    public void refusedQaCheckDownloadsTheBundleRunsFullSetupThenLaunches() throws Exception {
        CoreHost.installCore(app);
        // create() only, so gameConfig can be changed before the loader starts working.
        ActivityController<MobsikLoaderActivity> controller = controller().create();
        MobsikLoaderActivity loader = controller.get();
        // A copy of gameConfig with remoteQASetup turned on replaces the field.
        loader.gameConfig = new JSONObject(loader.gameConfig.toString()).put("remoteQASetup", true);
        controller.start().resume().visible();
        assertTrue(CoreHost.runUntil(loader, LoaderFlowTest::bridgeSent, null));
        // The QA check ended verified, and the setup file now exists for the delivery config.
        assertTrue(loader.remoteQaVerified);
        assertNotNull(PayloadLoader.qaSetupFile(loader, loader.deliveryConfig));
    }

    @Test
    public void gameWithItsCoreInsideIsPreparedFirstThenItsCoreInstalled() throws Exception {
        // Unsigned, the loader can't open its links: the first check fails and offers a retry.
        android.content.pm.PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Clearing both signing fields leaves the loader unsigned.
        own.signingInfo = null;
        own.signatures = null;
        MobsikLoaderActivity loader = controller().setup().get();
        assertTrue(CoreHost.runUntil(loader, () -> button(loader.screen, "ПОВТОРИТЬ") != null, null));
        // Signed again before the retry, so the second attempt can open its links.
        CoreHost.signLoader(app);
        JSONObject delivery = new JSONObject(loader.deliveryConfig.toString());
        String sha;
        try (InputStream apk = new FileInputStream(CoreHost.CORE_APK)) {
            // The Core APK's hash goes into the manifest, so engineSHA256 matches the engine entry
            // named below.
            sha = PayloadLoader.sha256Hex(apk);
        }
        delivery.getJSONObject("payloadManifest").put("engineEntry", "mobsik_engine.apk").put("engineSHA256", sha);
        // romDownload is replaced by a link sealed for this package and certificate, pointing at
        // the game-with-core zip on the local download host.
        delivery.put("romDownload", new JSONObject(LinkSealer.seal("rom", app.getPackageName(),
                LinkSealer.certificate(), "http://127.0.0.1:18765/game-with-core.zip")));
        // The edited delivery config must be in place before the retry click that reads it.
        loader.deliveryConfig = delivery;
        button(loader.screen, "ПОВТОРИТЬ").performClick();
        assertTrue(CoreHost.runUntil(loader, () -> button(loader.screen, "ПРОДОЛЖИТЬ") != null, null));
        // With the engine inside the payload no separate Core requirement is set, and the engine
        // file is in the payload.
        assertNull(loader.coreRequirement);
        assertTrue(loader.gamePayload.engineFile.isFile());
        button(loader.screen, "ПРОДОЛЖИТЬ").performClick();
        assertTrue(CoreHost.runUntil(loader, LoaderFlowTest::bridgeSent, null));
        // After the continue step, the Core from the payload is installed at version code 120.
        assertEquals(120L, app.getPackageManager().getPackageInfo(CORE, 0).getLongVersionCode());
    }

    @Test
    public void catalogNamingANewerCoreStopsTheOlderOneUntilTheCatalogAgrees() throws Exception {
        CoreHost.installCore(app);
        // The catalog names version code 130 for game 1001 while the installed Core is 120, so
        // preparation fails with a retry and no Bridge launch.
        CatalogHost.versions.put("1001", new JSONObject().put("versionName", "1.3.0").put("versionCode", 130));
        MobsikLoaderActivity loader = controller().setup().get();
        assertTrue(CoreHost.runUntil(loader, () -> button(loader.screen, "ПОВТОРИТЬ") != null, null));
        assertEquals("Не удалось подготовить приложение", status(loader));
        assertFalse(bridgeSent());
        // Once the catalog answers 120 again, the retry goes through to the Bridge.
        CatalogHost.versions.put("1001", new JSONObject().put("versionName", "1.2.0").put("versionCode", 120));
        button(loader.screen, "ПОВТОРИТЬ").performClick();
        assertTrue(CoreHost.runUntil(loader, LoaderFlowTest::bridgeSent, null));
    }

    @Test
    public void catalogPageDecidesWhenTheVersionApiDoesNotKnowTheGame() throws Exception {
        CoreHost.installCore(app);
        // The version API no longer knows game 1001, so the loader has to fall back to the catalog
        // page.
        CatalogHost.versions.remove("1001");
        CatalogHost.pages.put("1001", "1.3.0");
        ActivityController<MobsikLoaderActivity> controller = controller().create();
        MobsikLoaderActivity loader = controller.get();
        // The page URL is set before start, because create() has not run the loader yet.
        loader.gameConfig.getJSONObject("engineUpdates").put("pageURL", "https://catalog.example:18766/index.php?newsid=1001");
        controller.start().resume().visible();
        assertTrue(CoreHost.runUntil(loader, () -> button(loader.screen, "ПОВТОРИТЬ") != null, null));
        // The log shows the order: the API POST answered 404, then the page GET answered 200.
        assertEquals("[POST /api/app_version.php news_id=1001: 404, GET /index.php newsid=1001: 200]",
                CatalogHost.answered.toString());
        // The page names 1.3.0, so preparation fails as in the newer-Core case.
        assertEquals("Не удалось подготовить приложение", status(loader));
        assertFalse(bridgeSent());
    }

    @Test
    public void failedDownloadShowsNetworkLossThenErrorWithReportAndRetry() throws Exception {
        CoreHost.installCore(app);
        // The download host is down and no active network is reported, so the loader first shows
        // the paused texts.
        DownloadHost.stop();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        MobsikLoaderActivity loader = controller().setup().get();
        assertTrue(CoreHost.runUntil(loader, () -> "Загрузка приостановлена".equals(status(loader)), null));
        assertEquals("Ожидаем подключение", loader.screen.gameFilesLabel.getText().toString());
        // With no network coming back, the loader then gives up and shows the error with a retry.
        assertTrue(CoreHost.runUntil(loader, () -> button(loader.screen, "ПОВТОРИТЬ") != null, null));
        assertEquals("Не удалось завершить подготовку", status(loader));

        // The report goes to the clipboard; the checks cover its header line, the installed Core,
        // the failure, and that the local host address is left out.
        button(loader.screen, "СКОПИРОВАТЬ ОТЧЁТ").performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report.startsWith("MOBSIK LOADER DIAGNOSTICS v1\n"));
        assertTrue(report.contains("Installed Core: 1.2.0 (120)"));
        assertTrue(report.contains("Game payload preparation failed"));
        assertFalse(report.contains("127.0.0.1"));

        // Restarting the host before the retry lets the same loader finish.
        DownloadHost.start();
        button(loader.screen, "ПОВТОРИТЬ").performClick();
        assertTrue(CoreHost.runUntil(loader, LoaderFlowTest::bridgeSent, null));
    }

    @Test
    public void partLeftLongerThanTheGameZipIsDroppedAndTheDownloadStartsOver() throws Exception {
        CoreHost.installCore(app);
        // Resuming past the end of the file that the host now serves is refused (416).
        File part = new File(app.getFilesDir(), "mobsik-delivery/sample-game/game-payload.zip.part");
        part.getParentFile().mkdirs();
        // 1024 * 1024 = 1048576 zero bytes, longer than the 512.1 КБ game, so the resumed request
        // is refused and the download starts over.
        Files.write(part.toPath(), new byte[1024 * 1024]);
        assertTrue(CoreHost.runUntil(controller().setup().get(), LoaderFlowTest::bridgeSent, null));
    }

    @Test
    public void preparedGameIsReusedAndWithoutCoreAsksForTheCoreUpdatePage() throws Exception {
        CoreHost.installCore(app);
        // The first run downloads and prepares the game.
        assertTrue(CoreHost.runUntil(controller().setup().get(), LoaderFlowTest::bridgeSent, null));
        CoreHost.started.clear();
        // With the download host stopped, a second loader can only succeed by reusing the prepared
        // payload.
        DownloadHost.stop();
        MobsikLoaderActivity again = controller().setup().get();
        assertTrue(CoreHost.runUntil(again, LoaderFlowTest::bridgeSent, null));
        assertTrue(again.gamePayload.reusedExisting);

        // Removing the Core makes the loader ask for its update page.
        shadowOf(app.getPackageManager()).removePackage(CORE);
        MobsikLoaderActivity loader = controller().setup().get();
        assertTrue(CoreHost.runUntil(loader, () -> button(loader.screen, "ОТКРЫТЬ САЙТ") != null, null));
        assertEquals("Нужно обновить Mobsik Core", status(loader));
        button(loader.screen, "ОТКРЫТЬ САЙТ").performClick();
        CoreHost.answer(loader);
        assertEquals("https://apps-portal.example/index.php?newsid=1001#updatelink", pageOpened().getDataString());
        // Cleared so the next pageOpened check sees only what follows.
        CoreHost.started.clear();

        // An update page off the trusted host is not opened.
        loader.gameConfig.getJSONObject("engineUpdates").put("pageURL", "https://apps-portal.example.evil/");
        // An empty newsID combined with a page off the expected host.
        loader.gameConfig.getJSONObject("engineUpdates").put("newsID", "");
        // Runs kind 11 of MobsikLoaderTask directly, without a button.
        new unnamed.MobsikLoaderTask(loader, 11).run();
        CoreHost.answer(loader);
        assertNull(pageOpened());
        // In this case the loader shows the update-page failure instead of opening the page.
        assertEquals("Не удалось открыть страницу обновления", status(loader));
    }
}
