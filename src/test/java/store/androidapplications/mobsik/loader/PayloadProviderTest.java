/*
 * Exercises, under Robolectric, the content provider that serves the loader's files through
 * content URIs of the form <authority>/asset/<name>. The first test reads the packaged game config
 * and checks the file row and the MIME types the provider reports. The second test checks three
 * kinds of refusal. A malformed path raises SecurityException, opening for writing raises
 * FileNotFoundException("read only"), and a well-formed name with no staged or packaged file
 * raises FileNotFoundException carrying that name.
 */
package store.androidapplications.mobsik.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.PayloadLoader;

/** Serving files to other apps; the staged game is read in LoaderFlowTest after a launch. */
@RunWith(RobolectricTestRunner.class)
public class PayloadProviderTest {
    /**
     * Every request in both tests goes through the application's resolver, so the provider is
     * reached by its authority rather than called directly.
     */
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The path is appended as written, so escapes such as %2F reach the provider unchanged, and
     * the refusal test relies on that.
     */
    static Uri asset(String path) {
        return Uri.parse("content://store.androidapplications.mobsik.loader.mobsik.files/" + path);
    }

    @Test
    public void packagedAssetIsServedWhenNothingIsStaged() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so work posted that way during this
        // test ends before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (InputStream config = resolver.openInputStream(asset("asset/mobsik_game.json"))) {
            assertEquals("sample-game", new JSONObject(PayloadLoader.readString(config)).getString("gameID"));
        }
        try (Cursor row = resolver.query(asset("asset/preloader_background.png"), null, null, null, null)) {
            row.moveToFirst();
            assertEquals("preloader_background.png", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 220 is the byte count the provider reports in OpenableColumns.SIZE for the packaged
            // PNG.
            assertEquals(220L, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/png", resolver.getType(asset("asset/preloader_background.png")));
        assertEquals("application/vnd.android.package-archive", resolver.getType(asset("asset/mobsik_engine.apk")));
        // The upper-case name falls back to the generic type, so the .apk mapping is
        // case-sensitive.
        assertEquals("application/octet-stream", resolver.getType(asset("asset/GAME.APK")));
    }

    @Test
    public void badUrisWritesAndMissingFilesAreRefused() throws Exception {
        // The cases are a wrong first segment, an extra segment, a bare "..", an encoded traversal
        // and an encoded empty segment.
        for (String bad : new String[] {"other/mobsik_game.json", "asset/a/b", "asset/..", "asset/..%2Fshared_prefs%2Fx.xml", "asset/a%2F%2Fb"}) {
            try {
                resolver.openInputStream(asset(bad)).close();
                fail("served " + bad);
            } catch (SecurityException refused) {
                // Only .../asset/<name> with a clean name is served.
            }
        }
        try {
            resolver.openOutputStream(asset("asset/mobsik_game.json")).close();
            fail("opened for writing");
        } catch (FileNotFoundException refused) {
            assertEquals("read only", refused.getMessage());
        }
        try {
            // This name passes the name checks, so the refusal here comes from the file being
            // absent.
            resolver.openInputStream(asset("asset/mobsik_game.chd")).close();
            fail("served a game that is not staged or packaged");
        } catch (FileNotFoundException refused) {
            assertEquals("mobsik_game.chd", refused.getMessage());
        }
    }
}
