/*
 * Checks the rules that PayloadLoader and EngineCompatibility apply, mostly through static calls
 * on JSON built inline, so each test stands alone. The rules cover version ordering and
 * CoreVersionPolicy, redaction of diagnostics and the 32-entry event log, and confinement of
 * staged names to their folders. They also cover opening sealed download links, the plain-HTTP
 * allowance, and the status codes of Core compatibility. The last rules are the preconditions
 * before a game is prepared and the parsing of catalog pages and versions. Only the link test
 * needs the app to carry a signer, because a link opens only for its package and signer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CoreHost;
import stubs.LinkSealer;

/** The rules that the loader's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PayloadRulesTest {
    /**
     * The Core package and its bridge activity. core() and the compatibility manifest both use
     * them, so those checks see matching names.
     */
    static final String CORE = "store.androidapplications.mobsik.core";
    static final String BRIDGE = CORE + ".BridgeActivity";

    @Test
    public void versionsCompareByNumericParts() {
        // Parts compare as numbers, so 10 > 9 makes 1.10 newer even though string order would say
        // otherwise.
        assertTrue(PayloadLoader.compareVersions("1.10", "1.9") > 0);
        // A leading "v" is ignored and missing parts count as zero, so [2,0] equals [2].
        assertEquals(0, PayloadLoader.compareVersions("v2.0", "2"));
        // The "-beta" suffix does not count, so 1.2-beta ties with 1.2.0.
        assertEquals(0, PayloadLoader.compareVersions("1.2-beta", "1.2.0"));
        assertTrue(PayloadLoader.compareVersions("1.2.3", "1.2.4") < 0);
        // Acceptance needs both the name and the code at or above the minimum. 1.1.9/130 fails on
        // the name, 1.3/119 fails on the code, and an empty name fails.
        CoreVersionPolicy policy = new CoreVersionPolicy("1.2.0", 120L, true, 0);
        assertTrue(policy.accepts("1.2.0", 120L));
        assertFalse(policy.accepts("1.1.9", 130L));
        assertFalse(policy.accepts("1.3", 119L));
        assertFalse(policy.accepts("", 130L));
    }

    @Test
    public void diagnosticsHideLinksPathsAndHashesAndKeepTheNewest32() throws Exception {
        // A 64-character hex string, which sanitizeMessage replaces as a hash.
        String hash = "ab".repeat(32);
        // Path, link and hash each get their own placeholder, and the link's query string goes
        // with it.
        assertEquals("open <path hidden> from <link hidden> sum <hash hidden>",
                EngineCompatibility.sanitizeMessage("open /data/x/y.apk from https://host/x?k=1 sum " + hash));
        // A content URI counts as a link, so its authority is hidden as well.
        assertFalse(EngineCompatibility.sanitizeMessage("via content://a.b/asset/c").contains("a.b"));
        // A short token with a slash is not taken for a path and stays as it is.
        assertEquals("v1.2/3", EngineCompatibility.sanitizeMessage("v1.2/3"));
        Context context = RuntimeEnvironment.getApplication();
        // Forty events are recorded, and only the last carries an exception, so the trimming and
        // the error format can be checked separately.
        for (int index = 0; index < 40; index++) {
            EngineCompatibility.recordDiagnostic(context, "stage " + index + " /tmp/file", index == 39 ? new Exception("at http://x/y") : null);
        }
        // The log is a JSON array stored in the "mobsik_diagnostics" preferences under events_v1.
        JSONArray events = new JSONArray(context.getSharedPreferences("mobsik_diagnostics", 0).getString("events_v1", "[]"));
        assertEquals(32, events.length());
        // The newest 32 of 40 are kept, so 40 − 32 = 8 drops stages 0 to 7 and stage 8 comes
        // first. The stage text is redacted too.
        assertEquals("stage 8 <path hidden>", events.getJSONObject(0).getString("stage"));
        // The error is stored as "Type: message" followed by stack frames indented by four spaces,
        // with the link in the message hidden.
        assertTrue(events.getJSONObject(31).getString("error").startsWith("Exception: at <link hidden>\n    at "));
    }

    @Test
    public void stagedFilesStayInsideTheirFolders() throws Exception {
        File target = Files.createTempDirectory("payload").toFile();
        // Slashes in the name become underscores, so "../../x.nsp" stays a single file inside
        // game/.
        File update = PayloadLoader.contentFile(target, new JSONObject().put("role", "update").put("file", "../../x.nsp"));
        assertEquals(new File(target, "game/.._.._x.nsp"), update);
        // A texture pack also lands in game/.
        assertEquals(new File(target, "game/pack.zip"),
                PayloadLoader.contentFile(target, new JSONObject().put("role", "texture-pack").put("file", "pack.zip")));
        // Each object pairs a role and a file name that contentFile refuses. The last one has an
        // empty name.
        for (JSONObject bad : new JSONObject[] {
                new JSONObject().put("role", "save").put("file", "a.chd"),
                new JSONObject().put("role", "disc").put("file", "a.nsp"),
                new JSONObject().put("role", "dlc").put("file", "")}) {
            try {
                PayloadLoader.contentFile(target, bad);
                fail("accepted " + bad);
            } catch (Exception refused) {
                // Wrong role or name.
            }
        }
        // payloadFile uses the given folder and the same slash replacement.
        assertEquals(new File(target, "engine/.._core.apk"),
                PayloadLoader.payloadFile(target, "engine", new JSONObject().put("engineFile", "../core.apk"), "engineFile"));
        try {
            // A bare ".." has no slash to replace, so it is refused outright.
            PayloadLoader.payloadFile(target, "game", new JSONObject().put("gameFile", ".."), "gameFile");
            fail("accepted ..");
        } catch (Exception refused) {
            assertEquals("invalid payload name", refused.getMessage());
        }
    }

    @Test
    public void linkEnvelopeOpensOnlyForItsPurposePackageAndSigner() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Opening a link depends on the app's signer, so one is set before any envelope is built.
        CoreHost.signLoader(context);
        String url = "http://127.0.0.1:18765/game-payload.zip";
        byte[] signer = LinkSealer.certificate();
        // The envelope is sealed for purpose "rom", this package and the signer certificate.
        JSONObject envelope = new JSONObject(LinkSealer.seal("rom", context.getPackageName(), signer, url));
        assertEquals(url, PayloadLoader.decryptDownloadLink(context, envelope, "rom"));
        // A wrong purpose, a null envelope or another format yields "" rather than an exception.
        assertEquals("", PayloadLoader.decryptDownloadLink(context, envelope, "core"));
        assertEquals("", PayloadLoader.decryptDownloadLink(context, null, "rom"));
        assertEquals("", PayloadLoader.decryptDownloadLink(context, new JSONObject(envelope.toString()).put("format", "plain"), "rom"));
        // A wrong package or signer throws instead of returning "", so callers face both outcomes.
        for (JSONObject other : new JSONObject[] {
                new JSONObject(LinkSealer.seal("rom", "other.package", signer, url)),
                new JSONObject(LinkSealer.seal("rom", context.getPackageName(), new byte[] {1, 2, 3}, url))}) {
            try {
                PayloadLoader.decryptDownloadLink(context, other, "rom");
                fail("opened a link sealed for another package or signer");
            } catch (Exception refused) {
                // The GCM tag does not match.
            }
        }
        // The shipped links are sealed for this package and the stand-in signer.
        JSONObject delivery = new JSONObject(PayloadLoader.readString(context.getAssets().open("mobsik_delivery.json")));
        // The delivery file's engineDownload opens only under the "core" purpose.
        assertEquals("http://127.0.0.1:18765/mobsik-core.zip",
                PayloadLoader.decryptDownloadLink(context, delivery.getJSONObject("engineDownload"), "core"));
    }

    @Test
    public void plainHttpOnlyToLoopbackWithLocalQa() throws Exception {
        // https passes whatever the flag is. Plain http passes only with the flag set and a
        // loopback host, and any other scheme fails even on loopback.
        assertTrue(PayloadLoader.isAllowedUrl(new URL("https://cdn.example/rom.zip"), false));
        assertTrue(PayloadLoader.isAllowedUrl(new URL("http://127.0.0.1:1/rom.zip"), true));
        assertTrue(PayloadLoader.isAllowedUrl(new URL("http://localhost/rom.zip"), true));
        assertFalse(PayloadLoader.isAllowedUrl(new URL("http://127.0.0.1/rom.zip"), false));
        assertFalse(PayloadLoader.isAllowedUrl(new URL("http://cdn.example/rom.zip"), true));
        assertFalse(PayloadLoader.isAllowedUrl(new URL("ftp://127.0.0.1/rom.zip"), true));
    }

    /**
     * Builds a Core PackageInfo with name 1.2.0, the given code and metadata, and one bridge
     * activity. The exported flag and permission of that activity decide status 9.
     */
    static PackageInfo core(long version, Bundle meta, boolean exported, String permission) {
        PackageInfo info = new PackageInfo();
        info.packageName = CORE;
        info.versionName = "1.2.0";
        info.setLongVersionCode(version);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.metaData = meta;
        ActivityInfo bridge = new ActivityInfo();
        bridge.name = BRIDGE;
        bridge.exported = exported;
        bridge.permission = permission;
        info.activities = new ActivityInfo[] {bridge};
        return info;
    }

    @Test
    public void compatibilityReportsTheFirstFailingCheck() throws Exception {
        // The manifest requires the Core package, code 120, the bridge activity, permission "p"
        // and the capability "vulkan".
        JSONObject manifest = new JSONObject().put("enginePackageName", CORE).put("engineMinimumVersionCode", 120)
                .put("engineBridgeActivity", BRIDGE).put("engineSignaturePermission", "p")
                .put("requiredCoreCapabilities", new JSONArray().put("vulkan"));
        Bundle meta = new Bundle();
        // The list has spaces and empty items and "vulkan" is still found, so items are trimmed
        // and blanks are skipped.
        meta.putString("mobsik.engineCapabilities", "gles, vulkan,,");
        // Status 1 means every check passed.
        assertEquals(1, EngineCompatibility.checkCompatibility(core(120, meta, true, "p"), manifest, null).status);
        // Below contract 2 a Core whose metadata names no platform passes whatever platform is asked for.
        assertEquals(1, EngineCompatibility.checkCompatibility(core(120, meta, true, "p"), manifest, new JSONObject().put("platformID", "android")).status);
        // Status 4 covers both a missing Core and a manifest that names no Core requirements.
        assertEquals(4, EngineCompatibility.checkCompatibility(null, manifest, null).status);
        assertEquals(4, EngineCompatibility.checkCompatibility(core(120, meta, true, "p"), new JSONObject(), null).status);
        // Code 118 is below 120, so status 5 is reported, and the exception message gives both
        // codes.
        CompatResult old = EngineCompatibility.checkCompatibility(core(118, meta, true, "p"), manifest, null);
        assertEquals(5, old.status);
        assertEquals("engine version outdated: actual=118 required=120", new IncompatibleEngineException(old).getMessage());
        // Status 9 covers a bridge that is not exported and a bridge with the wrong permission.
        assertEquals(9, EngineCompatibility.checkCompatibility(core(120, meta, false, "p"), manifest, null).status);
        assertEquals(9, EngineCompatibility.checkCompatibility(core(120, meta, true, "q"), manifest, null).status);
        // Empty metadata lacks the capability, so status 8 is reported.
        assertEquals(8, EngineCompatibility.checkCompatibility(core(120, new Bundle(), true, "p"), manifest, null).status);
        // A strict contract needs the same platform and at least the same contract version.
        JSONObject strict = new JSONObject(manifest.toString()).put("engineContractVersion", 2).put("platformID", "android");
        meta.putString("mobsik.platformID", "android");
        meta.putString("mobsik.engineContractVersion", "1");
        CompatResult contract = EngineCompatibility.checkCompatibility(core(120, meta, true, "p"), strict, null);
        assertEquals(7, contract.status);
        assertEquals("engine incompatible: contract_outdated", new IncompatibleEngineException(contract).getMessage());
        meta.putString("mobsik.platformID", "other");
        // The contract is still "1" here, yet status 6 comes back, so the platform is checked
        // before the contract.
        assertEquals(6, EngineCompatibility.checkCompatibility(core(120, meta, true, "p"), strict, null).status);
        // The first object's value wins, even when it is not a number.
        assertEquals(0L, EngineCompatibility.optLongValue(new JSONObject().put("k", "x"), new JSONObject().put("k", 5), "k", 0L));
        // With the first object null, the value comes from the second.
        assertEquals(5L, EngineCompatibility.optLongValue(null, new JSONObject().put("k", 5), "k", 0L));
    }

    @Test
    public void gameNeedsTheSharedCoreAndTheQaSetupFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A null manifest, or one naming only engineEntry, asks for no shared Core and passes.
        PayloadLoader.requireSharedCoreInstalled(context, null, null);
        PayloadLoader.requireSharedCoreInstalled(context, new JSONObject().put("engineEntry", "core.apk"), null);
        try {
            PayloadLoader.requireSharedCoreInstalled(context, new JSONObject().put("enginePackageName", CORE), null);
            fail("prepared a game without its shared Core");
        } catch (LoaderException expected) {
            // No Core requirement is known yet.
        }
        // Passes when localQA is set and the third argument is true, and also when the manifest
        // lacks localQA. Fails only when localQA is set and the third argument is false.
        JSONObject local = new JSONObject().put("localQA", true);
        PayloadLoader.requireRemoteQaSetup(local, new JSONObject().put("remoteQASetup", true), true);
        PayloadLoader.requireRemoteQaSetup(new JSONObject(), new JSONObject().put("remoteQASetup", true), false);
        try {
            PayloadLoader.requireRemoteQaSetup(local, new JSONObject().put("remoteQASetup", true), false);
            fail("prepared a game before the QA setup");
        } catch (QaSetupException expected) {
            // The Core has not imported the setup.
        }
    }

    @Test
    public void catalogPageAndVersionFallBackToSafeValues() {
        // The id on a catalog URL is replaced, and the link is rewritten to index.php on the same
        // host.
        assertEquals("https://catalog.example/index.php?newsid=7",
                PayloadLoader.resolveGamePageUrl("https://catalog.example/engine/ajax/x?newsid=1", "7").toString());
        // A catalog page on the www host is kept as it is.
        assertEquals("https://www.catalog.example/games/12-core.html",
                PayloadLoader.resolveGamePageUrl("https://www.catalog.example/games/12-core.html", "7").toString());
        // Another host and plain http both give null.
        assertNull(PayloadLoader.resolveGamePageUrl("https://other.example/index.php?newsid=3", "7"));
        assertNull(PayloadLoader.resolveGamePageUrl("http://catalog.example/index.php?newsid=3", "7"));
        // Reads the version from a meta tag or from JSON. A non-numeric value such as "latest", or
        // null input, gives "".
        assertEquals("2.4.1", PayloadLoader.parseSoftwareVersion("<meta itemprop=\"softwareVersion\" content=\"2.4.1\">"));
        assertEquals("1.5", PayloadLoader.parseSoftwareVersion("{\"softwareVersion\": \"1.5\"}"));
        assertEquals("", PayloadLoader.parseSoftwareVersion("<meta itemprop=\"softwareVersion\" content=\"latest\">"));
        assertEquals("", PayloadLoader.parseSoftwareVersion(null));
    }
}
