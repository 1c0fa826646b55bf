/*
 * Checks the preloader screen after a full launch. Setup signs the loader and installs the Core,
 * starts the download and catalog hosts, and builds MobsikLoaderActivity from its launcher intent.
 * It then runs the activity until it starts the Core and keeps its PreloaderView. The tests drive
 * that screen through its buttons and through ProgressUpdateTask and LoaderErrorTask, then read
 * the view fields. stopHost shuts down both hosts after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;
import stubs.CatalogHost;
import stubs.CoreHost;
import stubs.DownloadHost;

/** The preloader screen as onCreate builds it from the shipped config, after a launch. */
@RunWith(RobolectricTestRunner.class)
public class PreloaderViewTest {
    MobsikLoaderActivity loader;
    PreloaderView screen;

    @Before
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CoreHost.signLoader(app);
        // Cleared before the launch so the wait sees only this launch's intents. Cleared again
        // afterwards so each test sees only its own.
        CoreHost.started.clear();
        CoreHost.installCore(app);
        DownloadHost.start();
        CatalogHost.start();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        loader = Robolectric.buildActivity(MobsikLoaderActivity.class, launcher).setup().get();
        // runUntil gives up after 60 s and returns false, which this assertion turns into a
        // failure.
        assertTrue(CoreHost.runUntil(loader, () -> !CoreHost.started.isEmpty(), null));
        CoreHost.started.clear();
        screen = loader.screen;
    }

    @After
    public void stopHost() throws Exception {
        DownloadHost.stop();
        CatalogHost.stop();
    }

    /**
     * Searches depth-first and returns the first match in child order. A label is compared by
     * casting to Button, so pass a label only for button types.
     */
    public static <T extends View> T find(View view, Class<T> type, String label) {
        if (type.isInstance(view) && (label == null || label.contentEquals(((Button) view).getText()))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = find(((ViewGroup) view).getChildAt(index), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void screenShowsThemeScenesLinksErrorButtonsAndProgress() throws Exception {
        ThemeDecorView decor = find(screen, ThemeDecorView.class, null);
        assertEquals("racing", decor.theme);
        // The indicator color the shipped config sets for the "racing" theme.
        assertEquals(0xFF4DFF18, screen.indicator.color);
        assertTrue(screen.kenBurnsView.animating);
        assertEquals(3, screen.enabledScenes.length());

        find(screen, Button.class, "МАГАЗИН").performClick();
        // The store link is neither installer nor QA, so answer files it in CoreHost.started.
        CoreHost.answer(loader);
        assertEquals("https://store.example/", CoreHost.started.get(0).getDataString());

        // The slideshow reaches the mini-game scene, whose button counts the taps.
        for (int second = 0; second < 15 && find(screen, Button.class, "ПОЙМАЙ МЕНЯ") == null; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Button target = find(screen, Button.class, "ПОЙМАЙ МЕНЯ");
        target.performClick();
        assertEquals("ПОЙМАНО: 1", target.getText().toString());

        int[] retries = {0};
        // An array lets the lambda change the count.
        screen.showErrorAction("Ошибка", "Нажмите «Повторить».", () -> retries[0]++);
        find(screen, Button.class, "ПОВТОРИТЬ").performClick();
        assertEquals(1, retries[0]);
        find(screen, Button.class, "СКОПИРОВАТЬ ОТЧЁТ").performClick();
        ClipboardManager clipboard = (ClipboardManager) loader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Title: Sample Game"));

        // Reset so step accounting starts fresh for this task.
        screen.progressStep = 0;
        // Step 1 of 1 with 512 of 1024 bytes at 256 B/s gives 50%, which is 500 on a 0–1000 bar.
        // The time left is (1024 − 512) / 256 = 2 s.
        new ProgressUpdateTask(new ActivityHolder(loader), 1, 1, 512L, 1024L, 256L).run();
        assertEquals(View.VISIBLE, screen.downloadPanel.getVisibility());
        assertEquals(500, screen.downloadProgress.getProgress());
        assertEquals("50%", screen.downloadPercentView.getText().toString());
        assertEquals("Загружено 512 Б из 1.0 КБ", screen.gameFilesSize.getText().toString());
        assertEquals("256 Б/с", screen.downloadSpeedView.getText().toString());
        assertEquals("Осталось ≈ 2 с", screen.downloadEtaView.getText().toString());
        assertEquals(50, screen.indicator.progress);
    }

    @Test
    public void laterStepsAddTheBytesOfFinishedSteps() {
        screen.progressStep = 0;
        // Step 2 finishes 300 of 300, then step 3 is at 50 of 200 at 1 B/s. Totals are 300 + 50 =
        // 350 of 300 + 200 = 500, which is 70%, and (500 − 350) / 1 = 150 s, which is 2 min 30 s.
        new ProgressUpdateTask(new ActivityHolder(loader), 2, 3, 300L, 300L, 0L).run();
        new ProgressUpdateTask(new ActivityHolder(loader), 3, 3, 50L, 200L, 1L).run();
        assertEquals("ФАЙЛЫ ИГРЫ · ШАГ 3 ИЗ 3", screen.gameFilesLabel.getText().toString());
        assertEquals("Загружено 350 Б из 500 Б", screen.gameFilesSize.getText().toString());
        assertEquals("70%", screen.downloadPercentView.getText().toString());
        assertEquals("Осталось ≈ 2 мин 30 с", screen.downloadEtaView.getText().toString());
        // An unknown total spins the indicator instead of showing a percentage.
        new ProgressUpdateTask(new ActivityHolder(loader), 3, 3, 60L, -1L, 0L).run();
        assertTrue(screen.downloadProgress.isIndeterminate());
        assertEquals(-1, screen.indicator.progress);
        assertNotNull(screen.indicator.animator);
    }

    @Test
    public void errorScreensFollowTypeThenKeywordOrder() {
        // The message also holds "http", so the disk-space words win over the network words.
        new LoaderErrorTask(loader, new Exception("No space left (ENOSPC) during http write"), 0).run();
        assertEquals("Нужно освободить место", screen.statusView.getText().toString());
        new LoaderErrorTask(loader, new Exception("payload hash changed over network"), 0).run();
        assertEquals("Файл игры обновляется", screen.statusView.getText().toString());
        new LoaderErrorTask(loader, new Exception(), 0).run();
        assertEquals("Не удалось завершить подготовку", screen.statusView.getText().toString());
        // A status-5 result makes the tip name the code offered and the code required.
        new LoaderErrorTask(loader, new IncompatibleEngineException(new CompatResult(5, 118L, 120L, "1.1.8")), 0).run();
        assertTrue(screen.tipView.getText().toString().startsWith("На сайте доступно ядро 1.1.8 (код 118), а этой игре требуется код 120."));
        new LoaderErrorTask(loader, new LoaderException("shared Core must be installed"), 0).run();
        assertEquals("Сначала обновим игровой компонент", screen.statusView.getText().toString());
        // The Core branch checks types before the network words.
        new LoaderErrorTask(loader, new CoreUnavailableException(), 1).run();
        assertEquals("Не удалось проверить обновление", screen.statusView.getText().toString());
        new LoaderErrorTask(loader, new Exception("connect timeout"), 1).run();
        assertEquals("Загрузка приостановлена", screen.statusView.getText().toString());
        // After an error the activity is no longer preparing.
        assertTrue(!loader.preparing);
    }
}
