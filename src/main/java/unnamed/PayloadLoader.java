package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public abstract class PayloadLoader {

    private static final String LOG_TAG = "MobsikRemotePayload";

    private static final String CORE_UPDATE_POLICY = "core-only-loader-immutable.v1";
    private static final String USER_AGENT = "Mobsik-Universal-Loader/2.1";

    private static final String PAYLOAD_DIR = "mobsik-delivery";

    private static final String PAYLOAD_READY = ".payload-ready.json";
    private static final String GAME_READY = ".game-ready.json";
    private static final String PAYLOAD_REJECTED = ".payload-rejected.json";
    private static final String QA_SETUP_READY = ".qa-setup-ready.json";
    private static final String QA_SETUP_BUNDLE = "mobsik-qa-setup.zip";
    private static final int PAYLOAD_MARKER_VERSION = 3;

    private static final long MAX_ENGINE_ARCHIVE_BYTES = 1_073_741_824L;

    private static final long MAX_PAYLOAD_ARCHIVE_BYTES = 128L * 1024 * 1024 * 1024;

    private static final int MAX_QA_SETUP_BUNDLE_BYTES = 1024 * 1024 * 1024;

    private static final long PROGRESS_REFRESH_NS = 250_000_000L;

    public static synchronized MediaSource prepareGamePayload(
            Context context,
            JSONObject manifest,
            JSONObject releaseManifest,
            MediaEntry repeatedEntry,
            boolean qaSetupAlreadyInstalled,
            LoaderStateCheck state,
            ActivityHolder activityHolder
    ) throws Exception {
        String updatePolicy = manifest.optString(
                "engineUpdatePolicy",
                CORE_UPDATE_POLICY
        );
        if (!CORE_UPDATE_POLICY.equals(updatePolicy)) {
            throw new Exception("unsupported engine update policy");
        }
        checkCoreBootstrapPolicy(manifest);
        activityHolder.showMessage(
                "Проверяем файлы игры",
                "Это займёт несколько секунд. Ничего нажимать не нужно."
        );

        File dataRoot = payloadRoot(context, manifest);
        String gameID = sanitizeFileName(manifest.optString("gameID", "game"));
        File targetDir = new File(dataRoot, PAYLOAD_DIR + '/' + gameID);

        File readyMarker = new File(targetDir, PAYLOAD_READY);
        File verifiedGameMarker = new File(targetDir, GAME_READY);
        File rejectedMarker = new File(targetDir, PAYLOAD_REJECTED);
        File bundleFile = new File(targetDir, "game-payload.zip");
        JSONObject payloadManifest = manifest.optJSONObject("payloadManifest");
        if (manifest.optInt("formatVersion", 1) >= 2 && payloadManifest == null) {
            throw new Exception("signed payload manifest missing");
        }
        requireSharedCoreInstalled(context, payloadManifest, repeatedEntry);
        requireRemoteQaSetup(manifest, releaseManifest, qaSetupAlreadyInstalled);

        if (
                repeatedEntry != null
                        && repeatedEntry.media != null
                        && sameSignedContract(repeatedEntry.media.manifest, payloadManifest)
        ) {
            writeMarkerAtomically(
                    readyMarker,
                    repeatedEntry.media.manifest.toString().getBytes(StandardCharsets.UTF_8)
            );
            rejectedMarker.delete();
            return repeatedEntry.media;
        }
        if (readyMarker.isFile()) {
            MediaSource ready = loadCachedPayload(
                    context,
                    targetDir,
                    readyMarker,
                    manifest
            );
            if (ready != null) {
                writeMarkerAtomically(
                        readyMarker,
                        ready.manifest.toString().getBytes(StandardCharsets.UTF_8)
                );
                rejectedMarker.delete();
                return ready;
            }
        }

        if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
            throw new Exception("storage unavailable");
        }

        MediaSource recovered = loadVerifiedGame(
                targetDir,
                verifiedGameMarker.isFile() ? verifiedGameMarker : readyMarker,
                manifest
        );
        if (recovered != null) {
            writeMarkerAtomically(
                    readyMarker,
                    recovered.manifest.toString().getBytes(StandardCharsets.UTF_8)
            );
            bundleFile.delete();
            rejectedMarker.delete();
            return recovered;
        }

        MediaSource commitReady = recoverVerifiedGame(
                targetDir,
                verifiedGameMarker,
                payloadManifest,
                manifest
        );
        if (commitReady != null) {
            writeMarkerAtomically(
                    readyMarker,
                    commitReady.manifest.toString().getBytes(StandardCharsets.UTF_8)
            );
            bundleFile.delete();
            rejectedMarker.delete();
            return commitReady;
        }

        boolean localQA = manifest.optBoolean("localQA", false);
        boolean prepareEngine = payloadManifest != null
                && payloadManifest.optString("engineEntry", "").length() == 0
                && !isEngineInstalledCompatible(context, payloadManifest);
        boolean prepareQaSetup = manifest.optBoolean("localQA", false)
                && releaseManifest.optBoolean("remoteQASetup", false);
        int totalSteps = prepareQaSetup ? 3 : prepareEngine ? 2 : 1;
        int payloadStep = prepareQaSetup ? 3 : 1;
        activityHolder.showMessage(
                "Подготавливаем загрузку",
                "Проверяем соединение и свободное место."
        );
        long expectedArchiveSize = manifest.optLong("payloadArchiveSize", -1L);
        String expectedArchiveSha256 = manifest.optString("payloadArchiveSHA256", "")
                .toLowerCase(Locale.ROOT);
        File bundleInCacheFile = new File(targetDir, "game-payload.zip.part");
        File resumeFile = localQA ? usbCacheFile(context, "game-payload.zip.part") : null;
        if (
                (bundleInCacheFile.isFile() && bundleInCacheFile.length() == expectedArchiveSize)
                        || resumeFile == null
        ) {
            resumeFile = bundleInCacheFile;
        }
        ReleaseInfo bundleInfo = new ReleaseInfo(-1L, "", "");
        if (
                resumeFile.isFile()
                        && expectedArchiveSize > 0L
                        && resumeFile.length() == expectedArchiveSize
                        && expectedArchiveSha256.length() == 64
                        && verifySha256(resumeFile, expectedArchiveSha256)
        ) {
            if (resumeFile.equals(bundleInCacheFile)) {
                if (bundleFile.exists() && !bundleFile.delete()) {
                    throw new Exception("cannot replace download bundle");
                }
                if (!bundleInCacheFile.renameTo(bundleFile)) {
                    throw new Exception("cannot commit completed download bundle");
                }
            } else {
                bundleFile = resumeFile;
            }
            Log.i(LOG_TAG, "Reusing a complete signed ROM transfer");
            ((MobsikLoaderActivity) activityHolder.activity).runOnUiThread(
                    new ProgressUpdateTask(
                            activityHolder,
                            payloadStep,
                            totalSteps,
                            expectedArchiveSize,
                            expectedArchiveSize,
                            0L
                    )
            );
        } else {
            String bundleUrl = decryptDownloadLink(
                    context,
                    manifest.optJSONObject("romDownload"),
                    "rom"
            );
            if (bundleUrl.length() == 0) {
                throw new GameLinkMissingException();
            }
            bundleInfo = fetchRemoteInfo(bundleUrl, localQA);
            if (rejectedMarker.isFile()) {
                Log.i(LOG_TAG, "Discarding previous transport rejection before signed content check");
                rejectedMarker.delete();
            }

            if (
                    bundleInCacheFile.isFile()
                            && bundleInfo.size > 0L
                            && bundleInCacheFile.length() == bundleInfo.size
            ) {
                if (bundleFile.exists() && !bundleFile.delete()) {
                    throw new Exception("cannot replace download bundle");
                }
                if (!bundleInCacheFile.renameTo(bundleFile)) {
                    throw new Exception("cannot commit completed download bundle");
                }
                Log.i(LOG_TAG, "Reusing complete repacked ROM transport; signed content check follows");
                ((MobsikLoaderActivity) activityHolder.activity).runOnUiThread(
                        new ProgressUpdateTask(
                                activityHolder,
                                payloadStep,
                                totalSteps,
                                bundleInfo.size,
                                bundleInfo.size,
                                0L
                        )
                );
            } else {
                downloadBundle(
                        context,
                        bundleUrl,
                        bundleFile,
                        state,
                        activityHolder,
                        localQA,
                        payloadStep,
                        totalSteps,
                        MAX_PAYLOAD_ARCHIVE_BYTES
                );
            }
        }
        activityHolder.showMessage(
                "Подготавливаем файлы игры",
                "Проверяем загрузку и распаковываем файлы. Ничего нажимать не нужно."
        );
        MediaSource installed;
        try {
            requireSharedCoreInstalled(context, payloadManifest, repeatedEntry);
            requireRemoteQaSetup(manifest, releaseManifest, qaSetupAlreadyInstalled);
            long bundleLength = bundleFile.isFile() ? bundleFile.length() : -1L;
            if (bundleLength <= 0L || bundleLength > MAX_PAYLOAD_ARCHIVE_BYTES) {
                throw new PayloadSizeException(bundleLength);
            }
            installed = installDirectRom(
                    targetDir,
                    bundleFile,
                    verifiedGameMarker,
                    manifest,
                    releaseManifest
            );
        } catch (Throwable t) {
            if (!verifiedGameMarker.isFile() && isRecoverableFailure(t)) {
                recordRejectedTransfer(
                        rejectedMarker,
                        bundleInfo,
                        bundleFile,
                        expectedArchiveSize,
                        expectedArchiveSha256
                );
            }
            bundleFile.delete();
            throw t;
        }
        writeMarkerAtomically(
                readyMarker,
                installed.manifest.toString().getBytes(StandardCharsets.UTF_8)
        );
        bundleFile.delete();
        rejectedMarker.delete();
        return installed;
    }

    public static MediaEntry preflightPayload(
            Context context,
            JSONObject manifest,
            JSONObject releaseManifest,
            LoaderStateCheck state,
            ActivityHolder activityHolder
    ) throws Exception {
        synchronized (PayloadLoader.class) {
        String updatePolicy = manifest.optString(
                "engineUpdatePolicy",
                CORE_UPDATE_POLICY
        );
        if (!CORE_UPDATE_POLICY.equals(updatePolicy)) {
            throw new Exception("unsupported engine update policy");
        }
        checkCoreBootstrapPolicy(manifest);

        JSONObject payloadManifest = manifest.optJSONObject("payloadManifest");
        if (manifest.optInt("formatVersion", 1) >= 2 && payloadManifest == null) {
            throw new Exception("signed payload manifest missing");
        }
        // Payloads with an embedded Core are prepared from the game archive itself.
        if (payloadManifest == null || payloadManifest.optString("engineEntry", "").length() > 0) {
            return null;
        }

        File dataRoot = payloadRoot(context, manifest);
        String gameID = sanitizeFileName(manifest.optString("gameID", "game"));
        File targetDir = new File(dataRoot, PAYLOAD_DIR + '/' + gameID);
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
            throw new Exception("storage unavailable");
        }

        File engineFile = payloadFile(targetDir, "engine", payloadManifest, "engineFile");
        MediaSource offlineMedia = null;
        try {
            offlineMedia = loadCachedPayload(
                    context,
                    targetDir,
                    new File(targetDir, PAYLOAD_READY),
                    manifest
            );
            if (offlineMedia == null) {
                offlineMedia = loadVerifiedGame(
                        targetDir,
                        new File(targetDir, GAME_READY),
                        manifest
                );
            }
        } catch (Throwable t) {
            Log.i(LOG_TAG, "Local offline-ready verification did not pass: "
                    + t.getClass().getSimpleName());
        }
        final boolean hasOfflineMedia = offlineMedia != null;
        final boolean hasMarker = new File(targetDir, GAME_READY).isFile()
                || new File(targetDir, PAYLOAD_READY).isFile();
        final boolean installedCoreCompatible = isEngineInstalledCompatible(context, payloadManifest);

        if (hasOfflineMedia || hasMarker) {
            if (!installedCoreCompatible) {
                // An already prepared game never starts a Core download here.
                Log.i(
                        LOG_TAG,
                        "Repeat installation requires a manual Core update; game data remains untouched and no Core or ROM URL will be opened"
                );
                throw new DeliveryException("prepared game requires manual Core update from website");
            }
            Log.i(LOG_TAG, "Repeat installation: compatible installed Core; automatic Core download skipped");
            CoreVersionPolicy minimumPolicy = minimumCoreRelease(releaseManifest, payloadManifest);
            return new MediaEntry(
                    payloadManifest,
                    minimumPolicy.minimumVersion,
                    minimumPolicy.minimumVersionName,
                    offlineMedia
            );
        }

        activityHolder.showMessage(
                "Проверяем обновления",
                "Сначала подготавливаем игровой компонент. Файлы игры пока не изменяются."
        );
        CoreVersionPolicy coreRelease = ensureCoreRelease(
                context,
                manifest,
                releaseManifest,
                payloadManifest,
                engineFile,
                state,
                activityHolder
        );
        boolean strictRelease = coreRelease.strict;
        long expectedEngineCode = coreRelease.minimumVersion;
        if (!strictRelease) {
            expectedEngineCode = Math.max(expectedEngineCode, archiveVersionCodeOrMin(context, engineFile, payloadManifest));
        }
        Log.i(LOG_TAG, "Core-first gate requires versionName="
                + coreRelease.minimumVersionName + ", versionCode=" + expectedEngineCode);
        return new MediaEntry(
                payloadManifest,
                expectedEngineCode,
                coreRelease.minimumVersionName,
                null
        );
        }
    }

    public static synchronized ActivityHolder prepareQaSetup(
            Context context,
            JSONObject manifest,
            JSONObject releaseManifest,
            LoaderStateCheck state,
            ActivityHolder activityHolder
    ) throws Exception {
        if (!manifest.optBoolean("localQA", false) || !releaseManifest.optBoolean("remoteQASetup", false)) {
            return null;
        }
        JSONObject qaDownload = manifest.optJSONObject("qaSetupDownload");
        long expectedSize = manifest.optLong("qaSetupBundleSize", -1L);
        String expectedSha = manifest.optString("qaSetupBundleSHA256", "").toLowerCase(Locale.ROOT);
        String expectedVersion = manifest.optString("qaSetupBundleVersion", "").trim();
        if (
                qaDownload == null
                        || expectedSize <= 0L
                        || expectedSize > MAX_QA_SETUP_BUNDLE_BYTES
                        || !expectedSha.matches("^[0-9a-f]{64}$")
                        || expectedVersion.length() == 0
        ) {
            throw new QaSetupException("remote QA setup contract missing");
        }
        File dataRoot = payloadRoot(context, manifest);
        String gameID = sanitizeFileName(manifest.optString("gameID", "game"));
        File targetDir = new File(dataRoot, PAYLOAD_DIR + '/' + gameID);
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
            throw new QaSetupException("QA setup storage unavailable");
        }
        File cachedBundle = new File(targetDir, QA_SETUP_BUNDLE);
        File readyMarker = new File(targetDir, QA_SETUP_READY);
        ActivityHolder ready = loadVerifiedQaSetup(
                cachedBundle,
                readyMarker,
                expectedSize,
                expectedSha,
                expectedVersion
        );
        if (ready != null) {
            Log.i(LOG_TAG, "Reusing verified remote QA setup package");
            return ready;
        }
        String bundleUrl = decryptDownloadLink(
                context,
                qaDownload,
                "qa-setup"
        );
        if (bundleUrl.length() == 0 || !isAllowedUrl(new URL(bundleUrl), true)) {
            throw new QaSetupException("remote QA setup URL missing");
        }
        activityHolder.showMessage(
                "Проверяем тестовую среду",
                "Подготавливаем системные файлы до загрузки игры."
        );
        downloadBundle(
                context,
                bundleUrl,
                cachedBundle,
                state,
                activityHolder,
                true,
                2,
                3,
                MAX_QA_SETUP_BUNDLE_BYTES
        );
        try {
            if (
                    cachedBundle.length() != expectedSize
                            || !verifySha256(cachedBundle, expectedSha)
            ) {
                throw new QaSetupException("remote QA setup integrity failed");
            }
            verifyQaSetupArchive(cachedBundle, expectedVersion);
            writeMarkerAtomically(
                    readyMarker,
                    new JSONObject()
                            .put("schemaVersion", 1)
                            .put("bundleVersion", expectedVersion)
                            .put("bundleSize", expectedSize)
                            .put("bundleSHA256", expectedSha)
                            .put("fileLastModified", cachedBundle.lastModified())
                            .toString()
                            .getBytes(StandardCharsets.UTF_8)
            );
            return new ActivityHolder(cachedBundle, expectedSha);
        } catch (Throwable t) {
            readyMarker.delete();
            cachedBundle.delete();
            if (t instanceof QaSetupException) throw (QaSetupException) t;
            throw new QaSetupException("remote QA setup archive invalid", t);
        }
    }

    public static File qaSetupFile(Context context, JSONObject manifest) {
        try {
            if (!manifest.optBoolean("localQA", false)) return null;
            long expectedSize = manifest.optLong("qaSetupBundleSize", -1L);
            String expectedSha =
                    manifest.optString("qaSetupBundleSHA256", "").toLowerCase(Locale.ROOT);
            String expectedVersion =
                    manifest.optString("qaSetupBundleVersion", "").trim();
            File dataRoot = payloadRoot(context, manifest);
            File targetDir = new File(
                    dataRoot,
                    PAYLOAD_DIR + '/' + sanitizeFileName(
                            manifest.optString("gameID", "game")
                    )
            );
            ActivityHolder ready = loadVerifiedQaSetup(
                    new File(targetDir, QA_SETUP_BUNDLE),
                    new File(targetDir, QA_SETUP_READY),
                    expectedSize,
                    expectedSha,
                    expectedVersion
            );
            return ready == null ? null : (File) ready.activity;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static File offlineEngineApk(Context context, JSONObject manifest) {
        try {
            JSONObject payloadManifest = manifest.optJSONObject("payloadManifest");
            if (
                    payloadManifest == null
                            || payloadManifest.optString("engineEntry", "").length() > 0
            ) {
                return null;
            }
            File dataRoot = payloadRoot(context, manifest);
            File file = payloadFile(
                    new File(
                            dataRoot,
                            PAYLOAD_DIR + '/' + sanitizeFileName(
                                    manifest.optString("gameID", "game")
                            )
                    ),
                    "engine",
                    payloadManifest,
                    "engineFile"
            );
            try {
                verifyEngineApk(context, file, payloadManifest);
                return file;
            } catch (Throwable ignored) {
                return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static File usbCacheFile(Context context, String name) {
        File directory = context.getExternalFilesDir("mobsik-usb");
        return directory == null ? null : new File(directory, name);
    }

    public static MediaSource loadOfflineReady(
            Context context,
            JSONObject manifest
    ) {
        try {
            File dataRoot = payloadRoot(context, manifest);
            String gameID = sanitizeFileName(manifest.optString("gameID", "game"));
            File targetDir = new File(dataRoot, PAYLOAD_DIR + '/' + gameID);
            File marker = new File(targetDir, PAYLOAD_READY);
            if (!marker.isFile()) marker = new File(targetDir, GAME_READY);
            if (!marker.isFile()) return null;
            JSONObject signed = new JSONObject(
                    readString(new FileInputStream(marker))
            );
            JSONObject current = manifest.optJSONObject("payloadManifest");
            if (!sameSignedContract(signed, current)) return null;
            JSONObject payload = current == null ? signed : current;
            File game = payloadFile(targetDir, "game", payload, "gameFile");
            long gameSize = payload.optLong("gameSize", -1L);
            if (!game.isFile() || (gameSize > 0L && game.length() != gameSize)) return null;
            if (!contentEntriesVerified(targetDir, payload, false)) return null;
            File engine = payloadFile(targetDir, "engine", payload, "engineFile");
            return new MediaSource(targetDir, game, engine, payload, true);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static File payloadRoot(Context context, JSONObject manifest) {
        if (manifest.optBoolean("localQA", false)) return context.getFilesDir();
        File root = context.getExternalFilesDir(null);
        return root == null ? context.getFilesDir() : root;
    }

    public static File payloadFile(
            File targetDir,
            String folder,
            JSONObject payload,
            String nameKey
    ) throws Exception {
        String name = sanitizeFileName(payload.optString(nameKey, ""));
        if (name.length() == 0) throw new Exception("invalid payload name");
        File baseDir = new File(targetDir, folder);
        if (!baseDir.isDirectory() && !baseDir.mkdirs()) {
            throw new Exception("cannot create payload folder");
        }
        File file = new File(baseDir, name);
        String prefix = baseDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) throw new Exception("invalid payload path");
        return file;
    }

    public static MediaSource loadCachedPayload(
            Context context,
            File targetDir,
            File marker,
            JSONObject releaseManifest
    ) throws Exception {
        if (!marker.isFile()) return null;
        JSONObject cached = new JSONObject(readString(new FileInputStream(marker)));
        JSONObject current = releaseManifest.optJSONObject("payloadManifest");
        if (!sameSignedContract(cached, current)) {
            Log.w(LOG_TAG, "Cached payload contract does not match this Loader");
            return null;
        }
        JSONObject payload = current == null ? cached : current;
        File game = payloadFile(targetDir, "game", payload, "gameFile");
        File engine = payloadFile(targetDir, "engine", payload, "engineFile");
        if (!verifySha256(game, payload.optString("gameSHA256", ""))) {
            Log.w(LOG_TAG, "Cached game is missing or failed integrity verification");
            return null;
        }
        if (!contentEntriesVerified(targetDir, payload, true)) return null;
        if (payload.optString("engineEntry", "").length() > 0) {
            if (!verifySha256(engine, payload.optString("engineSHA256", ""))) {
                Log.w(LOG_TAG, "Cached embedded Core failed integrity verification");
                return null;
            }
        } else {
            try {
                verifyEngineApk(context, engine, payload);
            } catch (Throwable engineFailure) {
                if (!isEngineInstalledCompatible(context, payload)) {
                    Log.w(LOG_TAG, "Neither cached nor installed shared Core satisfies Loader contract");
                    return null;
                }
            }
        }
        return new MediaSource(targetDir, game, engine, payload, true);
    }

    public static ActivityHolder loadVerifiedQaSetup(
            File bundle,
            File marker,
            long expectedSize,
            String expectedSha256,
            String expectedVersion
    ) {
        try {
            if (!bundle.isFile() || bundle.length() != expectedSize || !marker.isFile()) return null;
            JSONObject verified = new JSONObject(readString(new FileInputStream(marker)));
            if (
                    verified.optInt("schemaVersion", 0) != 1
                            || verified.optLong("bundleSize", -1L) != expectedSize
                            || !expectedSha256.equalsIgnoreCase(verified.optString("bundleSHA256", ""))
                            || !expectedVersion.equals(verified.optString("bundleVersion", ""))
                            || verified.optLong("fileLastModified", -1L) != bundle.lastModified()
            ) {
                return null;
            }
            return new ActivityHolder(bundle, expectedSha256);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static MediaSource recoverVerifiedGame(
            File targetDir,
            File marker,
            JSONObject payload,
            JSONObject manifest
    ) throws Exception {
        if (payload == null || payload.optString("engineEntry", "").length() > 0) return null;
        File game = payloadFile(targetDir, "game", payload, "gameFile");
        if (!verifySha256(game, payload.optString("gameSHA256", ""))) {
            Log.i(LOG_TAG, "No recoverable verified game is present");
            return null;
        }
        writeMarkerAtomically(marker, payload.toString().getBytes(StandardCharsets.UTF_8));
        Log.i(LOG_TAG, "Recovered verified game independently of failed Core preparation");
        return loadVerifiedGame(targetDir, marker, manifest);
    }

    public static void recordRejectedTransfer(
            File marker,
            ReleaseInfo transferInfo,
            File transferFile,
            long declaredSize,
            String declaredSha256
    ) {
        // Remember a transport whose signed content check failed, together with its remote identity.
        long bytes = transferInfo.size > 0L ? transferInfo.size : transferFile.isFile()
                ? transferFile.length()
                : -1L;
        if (
                bytes <= 0L
                        || declaredSize <= 0L
                        || declaredSha256 == null
                        || declaredSha256.length() != 64
        ) return;
        try {
            JSONObject rejected = new JSONObject()
                    .put("formatVersion", PAYLOAD_MARKER_VERSION)
                    .put("verificationScope", "signed-content")
                    .put("localTransportSizeHint", declaredSize)
                    .put("localTransportSHA256Hint", declaredSha256)
                    .put("remoteSize", bytes)
                    .put("etag", transferInfo.etag)
                    .put("lastModified", transferInfo.lastModified)
                    .put("rejectedAt", System.currentTimeMillis());
            writeMarkerAtomically(marker, rejected.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {}
    }

    public static MediaSource loadVerifiedGame(
            File targetDir,
            File marker,
            JSONObject releaseManifest
    ) throws Exception {
        if (!marker.isFile()) {
            Log.i(LOG_TAG, "Verified game marker is not present");
            return null;
        }
        JSONObject cached = new JSONObject(readString(new FileInputStream(marker)));
        JSONObject current = releaseManifest.optJSONObject("payloadManifest");
        if (!sameSignedContract(cached, current)) {
            Log.w(LOG_TAG, "Verified game marker has a different signed contract");
            return null;
        }
        JSONObject payload = current == null ? cached : current;
        File game = payloadFile(targetDir, "game", payload, "gameFile");
        if (!verifySha256(game, payload.optString("gameSHA256", ""))) {
            Log.w(LOG_TAG, "Verified base game is missing or changed");
            return null;
        }
        if (!contentEntriesVerified(targetDir, payload, true)) {
            Log.w(LOG_TAG, "Verified update or DLC is missing or changed");
            return null;
        }
        File engine = payloadFile(targetDir, "engine", payload, "engineFile");
        if (payload.optString("engineEntry", "").length() > 0
                && !verifySha256(engine, payload.optString("engineSHA256", ""))) {
            return null;
        }
        return new MediaSource(targetDir, game, engine, payload, true);
    }

    public static boolean contentEntriesVerified(File targetDir, JSONObject payload, boolean fullHash) {
        try {
            JSONArray entries = payload.optJSONArray("contentEntries");
            if (entries == null) return true;
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.optJSONObject(index);
                if (entry == null) return false;
                File file = contentFile(targetDir, entry);
                long size = entry.optLong("size", -1L);
                if (
                        !file.isFile()
                                || size <= 0L
                                || file.length() != size
                                || (
                                fullHash
                                        && !verifySha256(file, entry.optString("SHA256", ""))
                        )
                ) return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static File contentFile(File targetDir, JSONObject entry) throws Exception {
        String role = entry.optString("role", "");
        final boolean texturePack = "texture-pack".equals(role);
        if (
                !"disc".equals(role)
                        && !texturePack
                        && !"update".equals(role)
                        && !"dlc".equals(role)
        ) {
            throw new Exception("invalid content role");
        }
        String name = sanitizeFileName(entry.optString("file", ""));
        String lower = name.toLowerCase(Locale.ROOT);
        boolean validName = texturePack
                ? lower.endsWith(".zip")
                : "disc".equals(role)
                ? lower.matches(".*\\.(chd|pbp|iso|img)$")
                : lower.endsWith(".nsp") || lower.endsWith(".xci");
        if (name.length() == 0 || !validName) throw new Exception("invalid content name");
        File baseDir = new File(targetDir, "game");
        if (!baseDir.isDirectory() && !baseDir.mkdirs()) {
            throw new Exception("cannot create content folder");
        }
        File file = new File(baseDir, name);
        String prefix = baseDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) throw new Exception("invalid content path");
        return file;
    }

    public static void checkCoreBootstrapPolicy(JSONObject manifest) throws Exception {
        if (
                !"latest-compatible-before-launch.v1".equals(
                        manifest.optString(
                                "engineBootstrapPolicy",
                                "latest-compatible-before-launch.v1"
                        )
                )
                        || !manifest.optBoolean("checkLatestCoreBeforeLaunch", true)
        ) {
            throw new Exception("unsupported Core bootstrap policy");
        }
    }

    /**
     * Requires an installed, compatible shared Core that satisfies the version
     * recorded for the same signed contract.
     */
    public static void requireSharedCoreInstalled(
            Context context,
            JSONObject payloadManifest,
            MediaEntry repeatedEntry
    ) throws LoaderException {
        if (payloadManifest == null || payloadManifest.optString("engineEntry", "").length() > 0) return;
        if (
                repeatedEntry != null
                        && sameSignedContract(repeatedEntry.payloadManifest, payloadManifest)
                        && isEngineInstalledCompatible(context, payloadManifest)
                        && installedEngineVersionCode(context, payloadManifest)
                              >= repeatedEntry.minVersionCode
        ) {
            String installedName = installedEngineVersionName(context, payloadManifest);
            String requiredName = repeatedEntry.minVersionName;
            if (
                    requiredName.length() == 0
                            || (
                                    installedName != null
                                            && compareVersions(installedName.trim(), requiredName) >= 0
                            )
            ) {
                return;
            }
        }
        throw new LoaderException("shared Core must be installed before game preparation");
    }

    public static void requireRemoteQaSetup(
            JSONObject loaderManifest,
            JSONObject releaseManifest,
            boolean qaSetupAlreadyInstalled
    ) throws QaSetupException {
        if (
                loaderManifest.optBoolean("localQA", false)
                        && releaseManifest.optBoolean("remoteQASetup", false)
                        && !qaSetupAlreadyInstalled
        ) {
            throw new QaSetupException("remote QA setup must be imported before ROM preparation");
        }
    }

    public static URL resolveGamePageUrl(String value, String newsID) {
        try {
            String candidate = value == null ? "" : value.trim();
            URL requested = candidate.length() == 0
                    ? new URL("https://catalog.example/index.php?newsid=" + newsID)
                    : new URL(candidate);
            String path = requested.getPath() == null ? "" : requested.getPath().toLowerCase(Locale.ROOT);
            String query = requested.getQuery() == null ? "" : requested.getQuery().toLowerCase(Locale.ROOT);
            boolean newsRoute = query.matches("(?i).*(newsid|news_id)=[0-9]+.*")
                    || path.matches(".*/[0-9]+-[^/]+.*");
            boolean unsafeOrPrivateRoute = path.contains("/engine/ajax/")
                    || query.contains("mod=get_download_url")
                    || query.contains("file_id=");
            if (!newsRoute || unsafeOrPrivateRoute) {
                // Anything that is not a news page is replaced by the canonical news page.
                requested = new URL("https://catalog.example/index.php?newsid=" + newsID);
            }
            String host = requested.getHost().toLowerCase(Locale.ROOT);
            if (!"https".equalsIgnoreCase(requested.getProtocol())) return null;
            if (!host.equals("catalog.example") && !host.endsWith(".catalog.example")) {
                return null;
            }
            return requested;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String parseSoftwareVersion(String html) {
        if (html == null || html.length() == 0) return "";
        Pattern[] patterns = new Pattern[] {
                Pattern.compile(
                        "<[^>]*itemprop\\s*=\\s*[\\\"']softwareVersion[\\\"'][^>]*content\\s*=\\s*[\\\"']([^\\\"']+)[\\\"'][^>]*>",
                        Pattern.CASE_INSENSITIVE
                ),
                Pattern.compile(
                        "<[^>]*content\\s*=\\s*[\\\"']([^\\\"']+)[\\\"'][^>]*itemprop\\s*=\\s*[\\\"']softwareVersion[\\\"'][^>]*>",
                        Pattern.CASE_INSENSITIVE
                ),
                Pattern.compile(
                        "<[^>]*itemprop\\s*=\\s*[\\\"']softwareVersion[\\\"'][^>]*>\\s*([^<]{1,80})\\s*</[^>]+>",
                        Pattern.CASE_INSENSITIVE
                ),
                Pattern.compile(
                        "[\\\"']softwareVersion[\\\"']\\s*:\\s*[\\\"']([^\\\"']+)[\\\"']",
                        Pattern.CASE_INSENSITIVE
                )
        };
        for (Pattern pattern : patterns) {
            Matcher m = pattern.matcher(html);
            if (!m.find()) continue;
            String value = m.group(1).replaceAll("<[^>]+>", "").trim();
            if (
                    value.length() > 0
                            && value.length() <= 64
                            && value.matches("(?i)v?[0-9]+(?:[._-][0-9A-Za-z]+)*")
            ) {
                return value;
            }
        }
        return "";
    }

    public static boolean sameSignedContract(JSONObject first, JSONObject second) {
        if (second == null) return true;
        JSONArray firstContents = first.optJSONArray("contentEntries");
        JSONArray secondContents = second.optJSONArray("contentEntries");
        return first.optString("gameID", "").equals(second.optString("gameID", ""))
                && first.optString("gameFile", "").equals(second.optString("gameFile", ""))
                && first.optString("gameSHA256", "")
                        .equalsIgnoreCase(second.optString("gameSHA256", ""))
                && first.optLong("gameSize", -1L) == second.optLong("gameSize", -2L)
                && (firstContents == null ? "[]" : firstContents.toString())
                        .equals(secondContents == null ? "[]" : secondContents.toString());
    }

    public static MediaSource installDirectRom(
            File targetDir,
            File romFile,
            File gameMarker,
            JSONObject loaderManifest,
            JSONObject releaseManifest
    ) throws Exception {
        JSONObject directPayload = loaderManifest.optJSONObject("payloadManifest");
        if (
                directPayload != null
                        && romFile.isFile()
                        && (
                        directPayload.optJSONArray("contentEntries") == null
                                || directPayload.optJSONArray("contentEntries")
                                        .length() <= 0
                )
        ) {
            long expectedSize = directPayload.optLong("gameSize", -1L);
            String expectedSha = directPayload.optString("gameSHA256", "")
                    .toLowerCase();
            if (
                    expectedSize > 0L
                            && romFile.length() == expectedSize
                            && expectedSha.length() == 64
                            && verifySha256(romFile, expectedSha)
            ) {
                if (directPayload.optString("engineEntry", "").length() > 0) {
                    throw new Exception(
                            "direct ROM requires shared Core delivery"
                    );
                }
                File game = payloadFile(
                        targetDir,
                        "game",
                        directPayload,
                        "gameFile"
                );
                File engine = payloadFile(
                        targetDir,
                        "engine",
                        directPayload,
                        "engineFile"
                );
                if (
                        game.exists()
                                && !verifySha256(game, expectedSha)
                ) {
                    if (
                            !loaderManifest.optBoolean("localQA", false)
                                    || !releaseManifest.optBoolean(
                                    "allowPayloadUpdate",
                                    false
                            )
                    ) {
                        throw new PublishedGameMismatchException();
                    }
                    if (!game.delete()) {
                        throw new Exception(
                                "cannot replace owner QA game payload"
                        );
                    }
                }
                if (!game.isFile()) {
                    if (!romFile.renameTo(game)) {
                        throw new Exception("cannot commit direct game payload");
                    }
                } else {
                    romFile.delete();
                }
                writeMarkerAtomically(
                        gameMarker,
                        directPayload.toString().getBytes(StandardCharsets.UTF_8)
                );
                Log.i(
                        LOG_TAG,
                        "Accepted direct ROM after signed size/SHA-256 verification"
                );
                return new MediaSource(
                        targetDir,
                        game,
                        engine,
                        directPayload,
                        false
                );
            }
        }
        try (ZipFile zip = new ZipFile(romFile)) {
            JSONObject payload = loaderManifest.optJSONObject("payloadManifest");
            if (payload == null) {
                ZipEntry meta = zip.getEntry("mobsik_payload.json");
                if (meta == null) throw new Exception("payload metadata missing");
                payload = new JSONObject(
                        readString(zip.getInputStream(meta))
                );
            }
            File game = payloadFile(targetDir, "game", payload, "gameFile");
            File engine = payloadFile(targetDir, "engine", payload, "engineFile");
            extractPayloadEntry(
                    zip,
                    payload,
                    "gameEntry",
                    "gameSHA256",
                    "gameSize",
                    game,
                    loaderManifest.optBoolean("localQA", false)
                            && releaseManifest.optBoolean("allowPayloadUpdate", false),
                    true
            );
            JSONArray contents = payload.optJSONArray("contentEntries");
            if (contents != null) for (int index = 0; index < contents.length(); index++) {
                JSONObject content = contents.optJSONObject(index);
                if (content == null) throw new Exception("content contract missing");
                extractPayloadEntry(
                        zip,
                        content,
                        "entry",
                        "SHA256",
                        "size",
                        contentFile(targetDir, content),
                        false,
                        false
                );
            }
            writeMarkerAtomically(
                    gameMarker,
                    payload.toString().getBytes(StandardCharsets.UTF_8)
            );
            if (payload.optString("engineEntry", "").length() > 0) {
                extractPayloadEntry(
                        zip,
                        payload,
                        "engineEntry",
                        "engineSHA256",
                        "",
                        engine,
                        true,
                        false
                );
            } else {
                romFile.delete();
            }
            return new MediaSource(targetDir, game, engine, payload, false);
        }
    }

    public static CoreVersionPolicy ensureCoreRelease(
            Context context,
            JSONObject loaderManifest,
            JSONObject releaseManifest,
            JSONObject payloadManifest,
            File engineFile,
            LoaderStateCheck state,
            ActivityHolder activityHolder
    ) throws Exception {
        CoreVersionPolicy apiPolicy;
        boolean inspectDirectRelease;
        try {
            apiPolicy = resolveCoreRelease(context, releaseManifest);
            inspectDirectRelease = false;
        } catch (CoreUnavailableException unavailableRelease) {
            CoreVersionPolicy fallbackPolicy =
                    minimumCoreRelease(releaseManifest, payloadManifest);
            if (
                    fallbackPolicy.minimumVersion <= 0L
                            && fallbackPolicy.minimumVersionName.length() == 0
            ) throw unavailableRelease;
            if (
                    isEngineInstalledCompatible(context, payloadManifest)
                            && fallbackPolicy.accepts(
                            installedEngineVersionName(context, payloadManifest),
                            installedEngineVersionCode(context, payloadManifest)
                    )
            ) {
                Log.i(
                        LOG_TAG,
                        "Core metadata unavailable; compatible installed Core satisfies signed Loader minimum; direct download skipped"
                );
                return fallbackPolicy;
            }
            apiPolicy = fallbackPolicy;
            inspectDirectRelease = true;
            Log.i(
                    LOG_TAG,
                    "Core metadata unavailable; inspecting signed direct Core release"
            );
        }
        if (
                !inspectDirectRelease
                        && isEngineInstalledCompatible(context, payloadManifest)
                        && apiPolicy.accepts(
                        installedEngineVersionName(context, payloadManifest),
                        installedEngineVersionCode(context, payloadManifest)
                )
        ) {
            return apiPolicy;
        }
        if (!inspectDirectRelease) {
            boolean cachedEngineValid = false;
            try {
                verifyEngineApk(context, engineFile, payloadManifest);
                cachedEngineValid = true;
            } catch (Throwable cacheRejected) {
                // An invalid cached Core is replaced by the download below.
            }
            if (cachedEngineValid) {
                String cachedName = "";
                try {
                    PackageInfo cached = context.getPackageManager()
                            .getPackageArchiveInfo(engineFile.getAbsolutePath(), 0);
                    if (cached != null && cached.versionName != null) {
                        cachedName = cached.versionName.trim();
                    }
                } catch (Throwable ignored) {}
                long cachedCode = installedVersionCode(context, engineFile);
                if (apiPolicy.accepts(cachedName, cachedCode)) return apiPolicy;
            }
        }

        String engineURL = decryptDownloadLink(
                context,
                loaderManifest.optJSONObject("engineDownload"),
                "core"
        );
        boolean localQA = loaderManifest.optBoolean("localQA", false);
        if (engineURL.length() == 0 || !isAllowedUrl(new URL(engineURL), localQA)) {
            throw new Exception("Core download URL missing");
        }
        if (inspectDirectRelease) {
            final CoreVersionPolicy directRelease;
            try {
                directRelease = downloadAndInstallCore(
                        context,
                        payloadManifest,
                        engineFile,
                        engineURL,
                        state,
                        activityHolder,
                        localQA,
                        apiPolicy
                );
            } catch (IncompatibleEngineException challengerRejected) {
                if (
                        challengerRejected.status == IncompatibilityReasons.VERSION_OUTDATED
                                && isEngineInstalledCompatible(context, payloadManifest)
                                && apiPolicy.accepts(
                                installedEngineVersionName(context, payloadManifest),
                                installedEngineVersionCode(context, payloadManifest)
                        )
                ) {
                    if (engineFile.exists()) engineFile.delete();
                    String installedName = installedEngineVersionName(context, payloadManifest);
                    long installedCode = installedEngineVersionCode(context, payloadManifest);
                    Log.i(
                            LOG_TAG,
                            "Direct Core channel is older than the installed compatible Core; keeping versionName="
                                    + installedName
                                    + ", versionCode="
                                    + installedCode
                    );
                    return new CoreVersionPolicy(
                            installedName,
                            installedCode,
                            false,
                            0
                    );
                }
                throw challengerRejected;
            }
            Log.i(
                    LOG_TAG,
                    "Signed direct Core release requires versionName="
                            + directRelease.minimumVersionName
                            + ", versionCode="
                            + directRelease.minimumVersion
            );
            if (isEngineInstalledCompatible(context, payloadManifest)) {
                directRelease.accepts(
                        installedEngineVersionName(context, payloadManifest),
                        installedEngineVersionCode(context, payloadManifest)
                );
            }
            return directRelease;
        }
        downloadAndInstallCore(
                context,
                payloadManifest,
                engineFile,
                engineURL,
                state,
                activityHolder,
                localQA,
                apiPolicy
        );
        return apiPolicy;
    }

    public static CoreVersionPolicy downloadAndInstallCore(
            Context context,
            JSONObject payloadManifest,
            File engineFile,
            String engineURL,
            LoaderStateCheck state,
            ActivityHolder activityHolder,
            boolean localQA,
            CoreVersionPolicy apiPolicy
    ) throws Exception {
        if (engineFile.exists() && !engineFile.delete()) {
            throw new Exception("cannot replace cached engine");
        }
        File bundleFile = new File(engineFile.getParentFile(), "mobsik_engine_bundle.zip");
        activityHolder.showMessage(
                "Подготавливаем приложение",
                "Загружаем совместимый игровой компонент до начала подготовки игры."
        );
        downloadBundle(
                context,
                engineURL,
                bundleFile,
                state,
                activityHolder,
                localQA,
                2,
                2,
                MAX_ENGINE_ARCHIVE_BYTES
        );
        try {
            activityHolder.showMessage(
                    "Завершаем подготовку",
                    "Проверяем скачанные файлы. Ничего нажимать не нужно."
            );
            extractEngineApk(
                    context,
                    bundleFile,
                    payloadManifest,
                    engineFile,
                    state
            );
            String cachedName = "";
            try {
                PackageInfo cached = context.getPackageManager()
                        .getPackageArchiveInfo(engineFile.getAbsolutePath(), 0);
                if (cached != null && cached.versionName != null) {
                    cachedName = cached.versionName.trim();
                }
            } catch (Throwable ignored) {}
            long cachedCode = installedVersionCode(context, engineFile);
            if ((cachedName.length() == 0 && cachedCode <= 0L)
                    || !apiPolicy.accepts(cachedName, cachedCode)) {
                engineFile.delete();
                throw new Exception("Core channel returned an older release");
            }
            return new CoreVersionPolicy(
                    cachedName,
                    cachedCode,
                    false,
                    0
            );
        } finally {
            bundleFile.delete();
        }
    }

    public static ReleaseInfo fetchRemoteInfo(String address, boolean localQA) throws MalformedURLException {
        URL url = new URL(address);
        for (int redirect = 0; redirect < 10; redirect++) {
            HttpURLConnection connection = null;
            try {
                if (!isAllowedUrl(url, localQA)) return new ReleaseInfo(-1L, "", "");
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("Range", "bytes=0-0");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Accept", "application/zip,*/*");
                connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache, no-store");
                connection.setRequestProperty("Pragma", "no-cache");
                int responseCode = connection.getResponseCode();
                if (responseCode >= 300 && responseCode < 400) {
                    String next = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = null;
                    if (next == null || next.length() == 0) return new ReleaseInfo(-1L, "", "");
                    url = new URL(url, next);
                    continue;
                }
                long size = -1L;
                if (responseCode == 206) {
                    // The total size follows the slash of "bytes 0-0/<total>".
                    String range = connection.getHeaderField("Content-Range");
                    int slash = range == null ? -1 : range.lastIndexOf('/');
                    if (slash >= 0 && slash + 1 < range.length()) {
                        try {
                            size = Long.parseLong(range.substring(slash + 1).trim());
                        } catch (Throwable ignored) {}
                    }
                } else {
                    size = connection.getContentLengthLong();
                }
                ReleaseInfo info = new ReleaseInfo(
                        size,
                        connection.getHeaderField("ETag"),
                        connection.getHeaderField("Last-Modified")
                );
                connection.disconnect();
                return info;
            } catch (Throwable failure) {
                if (connection != null) connection.disconnect();
                break;
            }
        }
        return new ReleaseInfo(-1L, "", "");
    }

    /**
     * Resolves the latest Core release from the version API, falling back to
     * the public game page.
     */
    public static CoreVersionPolicy resolveCoreRelease(
            Context context,
            JSONObject releaseManifest
    ) throws Exception {
        JSONObject updates = releaseManifest == null
                ? null
                : releaseManifest.optJSONObject("engineUpdates");
        if (updates == null) {
            throw new CoreUnavailableException();
        }
        if (!updates.optBoolean("checkLatestBeforeLaunch", true)) {
            throw new CoreUnavailableException();
        }

        String policy = updates.optString(
                "policy",
                updates.optString(
                        "updatePolicy",
                        CORE_UPDATE_POLICY
                )
        );
        if (!CORE_UPDATE_POLICY.equals(policy)) {
            throw new CoreUnavailableException();
        }

        String rawNewsID = updates.optString("newsID", "");
        Matcher idMatcher = Pattern.compile("([0-9]{1,12})").matcher(
                rawNewsID == null ? "" : rawNewsID
        );
        String newsID = idMatcher.find() ? idMatcher.group(1) : "";
        if (newsID.length() <= 0) {
            String[] sources = new String[] {
                    updates.optString("pageURL", ""),
                    updates.optString("updatePageURL", ""),
                    updates.optString("downloadURL", ""),
                    updates.optString("coreURL", "")
            };
            for (String source : sources) {
                String value = source == null ? "" : source.trim();
                Matcher query = Pattern.compile(
                        "(?i)(?:newsid|news_id)=([0-9]{1,12})"
                ).matcher(value);
                if (query.find()) {
                    newsID = query.group(1);
                    break;
                }
                Matcher rewritten = Pattern.compile(
                        "(?i)/(?:programs|games)/([0-9]{1,12})(?:[-/.?]|$)"
                ).matcher(value);
                if (rewritten.find()) {
                    newsID = rewritten.group(1);
                    break;
                }
            }
        }

        String rawApiURL = updates.optString("apiURL", "");
        URL apiURL;
        try {
            String value = rawApiURL == null ? "" : rawApiURL.trim();
            apiURL = new URL(
                    value.length() == 0
                            ? "https://catalog.example/api/app_version.php"
                            : value
            );
            String host = apiURL.getHost().toLowerCase(Locale.ROOT);
            if (
                    !"https".equalsIgnoreCase(apiURL.getProtocol())
                            || (
                            !host.equals("catalog.example")
                                    && !host.endsWith(".catalog.example")
                    )
            ) {
                apiURL = null;
            }
        } catch (Throwable ignored) {
            apiURL = null;
        }
        if (newsID.length() == 0) throw new CoreUnavailableException();

        SharedPreferences state = context.getSharedPreferences("mobsik_core_bootstrap", Context.MODE_PRIVATE);
        String version = "";
        long versionCode = 0L;
        HttpURLConnection connection = null;
        try {
            if (apiURL == null) throw new Exception("Core version API missing");
            connection = (HttpURLConnection) apiURL.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("User-Agent", USER_AGENT);

            String deviceID = state.getString("anonymousInstallID", "");
            if (deviceID == null || deviceID.length() == 0) {
                deviceID = UUID.randomUUID().toString();
                state.edit().putString("anonymousInstallID", deviceID).apply();
            }
            byte[] body = new JSONObject()
                    .put("device_id", deviceID)
                    .put("news_id", Integer.parseInt(newsID))
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // Any other status silently falls back to the public page.
            if (connection.getResponseCode() == 200) {
                String bodyText;
                try (InputStream input = connection.getInputStream()) {
                    bodyText = readString(input);
                }
                JSONObject json = new JSONObject(bodyText);
                for (String candidate : new String[] {
                        json.optString("appversion", ""),
                        json.optString("versionName", ""),
                        json.optString("version", "")
                }) {
                    if (candidate != null && candidate.trim().length() > 0) {
                        version = candidate.trim();
                        break;
                    }
                }
                for (long candidate : new long[] {
                        json.optLong("versionCode", 0L),
                        json.optLong("version_code", 0L),
                        json.optLong("appversioncode", 0L),
                        json.optLong("code", 0L)
                }) {
                    if (candidate > 0L) {
                        versionCode = candidate;
                        break;
                    }
                }
            }
        } catch (Throwable apiFailure) {
            Log.i(LOG_TAG, "Core version API unavailable; checking the public page");
        } finally {
            if (connection != null) connection.disconnect();
        }

        if (version.length() == 0) {
            String pageURL = updates.optString("pageURL", "");
            HttpURLConnection page = null;
            try {
                URL gamePage = resolveGamePageUrl(pageURL, newsID);
                if (gamePage == null) throw new Exception("Core page unavailable");
                page = (HttpURLConnection) gamePage.openConnection();
                page.setRequestMethod("GET");
                page.setConnectTimeout(8_000);
                page.setReadTimeout(12_000);
                page.setInstanceFollowRedirects(true);
                page.setUseCaches(false);
                page.setRequestProperty("Accept", "text/html,application/xhtml+xml");
                page.setRequestProperty("Cache-Control", "no-cache, no-store");
                page.setRequestProperty("Pragma", "no-cache");
                page.setRequestProperty("User-Agent", USER_AGENT);
                if (page.getResponseCode() != 200) throw new Exception("Core page failed");
                URL finalPage = page.getURL();
                String finalHost = finalPage.getHost().toLowerCase(Locale.ROOT);
                if (
                        !"https".equalsIgnoreCase(finalPage.getProtocol())
                                || (
                                !finalHost.equals("catalog.example")
                                        && !finalHost.endsWith(".catalog.example")
                        )
                ) {
                    throw new Exception("Core page moved outside the site domain");
                }
                version = parseSoftwareVersion(
                        readStringLimited(page.getInputStream(), 2 * 1024 * 1024)
                );
            } catch (Throwable fallbackFailure) {
                version = "";
            } finally {
                if (page != null) page.disconnect();
            }
        }

        if (version.length() > 0) {
            String minimum = updates.optString("minimumVersion", "").trim();
            boolean belowMinimum = minimum.length() > 0 && compareVersions(version, minimum) < 0;
            return new CoreVersionPolicy(
                    belowMinimum ? minimum : version,
                    Math.max(
                            versionCode,
                            updates.optLong("minimumVersionCode", 0L)
                    ),
                    false,
                    0
            );
        }

        Log.i(LOG_TAG, "Latest Core check unavailable; game preparation is blocked");
        throw new CoreUnavailableException();
    }

    /**
     * Minimum Core release taken from the signed manifests.
     */
    public static CoreVersionPolicy minimumCoreRelease(
            JSONObject releaseManifest,
            JSONObject payloadManifest
    ) {
        JSONObject updates = releaseManifest == null
                ? null
                : releaseManifest.optJSONObject("engineUpdates");
        String versionName = updates == null
                ? ""
                : updates.optString("minimumVersion", "").trim();
        long versionCode = Math.max(
                updates == null
                        ? 0L
                        : updates.optLong("minimumVersionCode", 0L),
                payloadManifest.optLong(
                        "engineMinimumVersionCode",
                        payloadManifest.optLong("engineVersionCode", 0L)
                )
        );
        return new CoreVersionPolicy(versionName, versionCode, true, 0);
    }

    public static String readString(InputStream input) throws IOException {
        try (InputStream stream = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16_384];
            int count;
            while ((count = stream.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static String readStringLimited(InputStream input, int maximum) throws Exception {
        try (InputStream stream = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16_384];
            int count;
            int total = 0;
            while ((count = stream.read(buffer)) >= 0) {
                total += count;
                if (total > maximum) throw new Exception("response too large");
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static void verifyQaSetupArchive(
            File bundle,
            String expectedVersion
    ) throws Exception {
        try (ZipFile zip = new ZipFile(bundle)) {
            int entries = 0;
            Enumeration<? extends ZipEntry> enumeration = zip.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                if (
                        !"manifest.json".equals(name)
                                && !"prod.keys".equals(name)
                                && !"firmware.zip".equals(name)
                ) {
                    throw new QaSetupException("unexpected QA setup entry");
                }
                entries++;
            }
            if (entries != 3) throw new QaSetupException("QA setup entries missing");
            ZipEntry manifestEntry = zip.getEntry("manifest.json");
            ZipEntry keysEntry = zip.getEntry("prod.keys");
            ZipEntry firmwareEntry = zip.getEntry("firmware.zip");
            if (
                    manifestEntry == null
                            || keysEntry == null
                            || firmwareEntry == null
                            || keysEntry.getSize() <= 1_000L
                            || firmwareEntry.getSize() <= 1_048_576L
            ) throw new QaSetupException("QA setup contents incomplete");
            JSONObject manifest = new JSONObject(
                    readStringLimited(zip.getInputStream(manifestEntry), 65_536)
            );
            if (
                    manifest.optInt("schemaVersion", 0) != 1
                            || !"mobsik-switch-private-qa-setup".equals(
                            manifest.optString("bundleType", "")
                    )
            ) throw new QaSetupException("QA setup manifest invalid");
            JSONObject keys = manifest.optJSONObject("keys");
            JSONObject firmware = manifest.optJSONObject("firmware");
            if (
                    keys == null
                            || firmware == null
                            || !"prod.keys".equals(keys.optString("file", ""))
                            || !"firmware.zip".equals(firmware.optString("file", ""))
                            || !expectedVersion.equals(firmware.optString("version", ""))
            ) throw new QaSetupException("QA setup version mismatch");
        }
    }

    public static void writeMarkerAtomically(File marker, byte[] content) throws Exception {
        File temporary = new File(marker.getParentFile(), marker.getName() + ".part");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(content);
            output.getFD().sync();
        }
        if (marker.exists()) marker.delete();
        if (!temporary.renameTo(marker)) throw new Exception("cannot save payload marker");
    }

    public static boolean verifySha256(
            File file,
            String expectedHex
    ) throws IOException, NoSuchAlgorithmException {
        if (!file.isFile() || expectedHex.length() != 64) return false;
        String actual;
        try (InputStream input = new FileInputStream(file)) {
            actual = sha256Hex(input);
        }
        return expectedHex.equals(actual);
    }

    public static String sha256Hex(InputStream input) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = input) {
            byte[] buffer = new byte[1_024 * 1_024];
            int count;
            while ((count = stream.read(buffer)) >= 0) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) {
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    public static boolean isRecoverableFailure(Throwable t) {
        if (t instanceof PayloadSizeException || t instanceof ZipException) return true;
        String message = t.getMessage() == null
                ? ""
                : t.getMessage().toLowerCase(Locale.ROOT);
        return message.contains("payload file missing")
                || message.contains("payload metadata missing")
                || message.contains("payload integrity failed")
                || message.contains("content contract missing")
                || message.contains("invalid zip");
    }

    public static void extractPayloadEntry(
            ZipFile zip,
            JSONObject payload,
            String entryKey,
            String shaKey,
            String sizeKey,
            File output,
            boolean allowReplacement,
            boolean allowRenamedEntry
    ) throws Exception {
        String expectedHash = payload.optString(shaKey, "").toLowerCase();
        if (verifySha256(output, expectedHash)) return;
        if (output.exists() && !allowReplacement) {
            throw new PublishedGameMismatchException();
        }
        String expectedName = payload.optString(entryKey, "");
        ZipEntry entry = zip.getEntry(expectedName);
        if ((entry == null || entry.isDirectory()) && allowRenamedEntry) {
            // Accept a renamed entry when it is the only one with the signed size and
            // extension, or, among several such entries, the one with the signed SHA-256.
            long expectedSize = payload.optLong(sizeKey, -1L);
            String metadataSHA256 = payload.optString(shaKey, "").toLowerCase();
            int dot = expectedName.lastIndexOf('.');
            String extension = dot < 0 ? "" : expectedName.substring(dot).toLowerCase();
            if (expectedSize > 0L && metadataSHA256.length() == 64 && extension.length() != 0) {
                ZipEntry candidate = null;
                int candidateCount = 0;
                Enumeration<? extends ZipEntry> sizeEntries = zip.entries();
                while (sizeEntries.hasMoreElements()) {
                    ZipEntry item = sizeEntries.nextElement();
                    String itemName = item.getName();
                    if (item.isDirectory()
                            || itemName.startsWith("__MACOSX/")
                            || item.getSize() != expectedSize
                            || !itemName.toLowerCase().endsWith(extension)) continue;
                    candidate = item;
                    candidateCount++;
                }
                if (candidateCount == 1) {
                    entry = candidate;
                    Log.i(LOG_TAG, "Accepted renamed ROM entry after signed size/type check");
                } else if (candidateCount > 1) {
                    Enumeration<? extends ZipEntry> shaEntries = zip.entries();
                    while (shaEntries.hasMoreElements()) {
                        ZipEntry item = shaEntries.nextElement();
                        String itemName = item.getName();
                        if (item.isDirectory()
                                || itemName.startsWith("__MACOSX/")
                                || item.getSize() != expectedSize
                                || !itemName.toLowerCase().endsWith(extension)) continue;
                        if (metadataSHA256.equals(sha256Hex(zip.getInputStream(item)))) {
                            entry = item;
                            Log.i(LOG_TAG, "Accepted renamed ROM entry after signed SHA-256 check");
                            break;
                        }
                    }
                }
            }
        }
        if (entry == null || entry.isDirectory()) {
            throw new Exception("payload file missing");
        }
        File temporary = new File(
                output.getParentFile(),
                output.getName() + ".part"
        );
        if (temporary.exists()) temporary.delete();
        try (InputStream input = zip.getInputStream(entry);
             FileOutputStream outputStream =
                     new FileOutputStream(temporary)) {
            byte[] buffer = new byte[1_024 * 1_024];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, count);
            }
            outputStream.getFD().sync();
        }
        if (!verifySha256(temporary, expectedHash)) {
            temporary.delete();
            throw new Exception("payload integrity failed");
        }
        if (output.exists() && !output.delete()) {
            temporary.delete();
            throw new Exception("cannot update cached component");
        }
        if (!temporary.renameTo(output)) {
            throw new Exception("cannot commit payload");
        }
    }

    public static void downloadBundle(
            Context context,
            String url,
            File output,
            LoaderStateCheck state,
            ActivityHolder activityHolder,
            boolean localQA,
            int progressStep,
            int progressMax,
            long maximumBytes
    ) throws Exception {
        final MobsikLoaderActivity activity = (MobsikLoaderActivity) activityHolder.activity;
        File part = new File(
                output.getParentFile(),
                output.getName() + ".part"
        );
        if (output.exists() && !output.delete()) {
            throw new Exception("cannot replace download bundle");
        }
        Exception lastFailure = null;
        for (int attempt = 0; attempt < 6; attempt++) {
            URL candidate = new URL(url);
            try {
                for (int redirect = 0; redirect < 10; redirect++) {
                    if (!isAllowedUrl(candidate, localQA)) {
                        throw new Exception("download URL must use HTTPS");
                    }
                    long resumeOffset = part.isFile() ? part.length() : 0L;
                    HttpURLConnection connection = (HttpURLConnection) candidate.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(30_000);
                    connection.setReadTimeout(120_000);
                    connection.setRequestProperty("User-Agent", "Mobsik-Universal-Loader/2.0");
                    connection.setRequestProperty(
                            "Accept",
                            "application/zip,*/*"
                    );
                    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Cache-Control", "no-cache, no-store");
                    connection.setRequestProperty("Pragma", "no-cache");
                    if (resumeOffset > 0L) {
                        connection.setRequestProperty("Range", "bytes=" + resumeOffset + '-');
                    }
                    int responseCode = connection.getResponseCode();
                    if (responseCode >= 300 && responseCode < 400) {
                        String next = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (next == null || next.length() == 0) {
                            throw new Exception("download redirect missing");
                        }
                        candidate = new URL(candidate, next);
                        continue;
                    }
                    if (responseCode != 200 && responseCode != 206) {
                        connection.disconnect();
                        // A part at least as long as the file now served can't be resumed.
                        if (responseCode == 416) part.delete();
                        throw new Exception("download HTTP " + responseCode);
                    }
                    boolean resuming = responseCode == 206 && resumeOffset > 0L;
                    long completed = resuming ? resumeOffset : 0L;
                    long expected = connection.getContentLengthLong();
                    long total = expected > 0L ? expected + completed : -1L;
                    if (total > maximumBytes || completed > maximumBytes) {
                        connection.disconnect();
                        throw new Exception("download bundle too large");
                    }
                    long lastProgressTime = System.nanoTime();
                    long lastCompleted = completed;
                    double smoothedBytesPerSecond = 0.0;
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream partOutput =
                                 new FileOutputStream(part, resuming)) {
                        byte[] buffer = new byte[1_024 * 1_024];
                        int count;
                        while ((count = input.read(buffer)) >= 0) {
                            if (state.isCancelled()) throw new InterruptedException("cancelled");
                            completed += count;
                            if (completed > maximumBytes) throw new Exception("download bundle too large");
                            partOutput.write(buffer, 0, count);
                            long now = System.nanoTime();
                            long elapsed = now - lastProgressTime;
                            if (elapsed >= PROGRESS_REFRESH_NS) {
                                // Exponentially smoothed transfer speed in bytes per second.
                                double sample = (completed - lastCompleted)
                                        * 1_000_000_000.0
                                        / elapsed;
                                smoothedBytesPerSecond = smoothedBytesPerSecond <= 0.0
                                        ? sample
                                        : smoothedBytesPerSecond * 0.72 + sample * 0.28;
                                activity.runOnUiThread(
                                        new ProgressUpdateTask(
                                                activityHolder,
                                                progressStep,
                                                progressMax,
                                                completed,
                                                total,
                                                Math.max(
                                                        0L,
                                                        Math.round(smoothedBytesPerSecond)
                                                )
                                        )
                                );
                                lastProgressTime = now;
                                lastCompleted = completed;
                            }
                        }
                        partOutput.getFD().sync();
                    }
                    if (completed <= 0L || (total >= 0L && completed != total)) {
                        throw new Exception("download bundle truncated");
                    }
                    if (!part.renameTo(output)) throw new Exception("cannot commit download bundle");
                    if (total <= 0L) total = completed;
                    activity.runOnUiThread(
                            new ProgressUpdateTask(
                                    activityHolder,
                                    progressStep,
                                    progressMax,
                                    completed,
                                    total,
                                    Math.max(0L, Math.round(smoothedBytesPerSecond))
                            )
                    );
                    connection.disconnect();
                    return;
                }
                throw new Exception("too many download redirects");
            } catch (InterruptedException cancellation) {
                throw cancellation;
            } catch (Exception failure) {
                lastFailure = failure;
                if (state.isCancelled()) throw new InterruptedException("cancelled");
                ConnectivityManager manager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (
                        manager == null
                                || manager.getActiveNetwork() == null
                ) {
                    activity.runOnUiThread(new ViewStateTask(activity.screen, 1));
                }
                Thread.sleep(Math.min(5_000L, 750L * (attempt + 1L)));
            }
        }
        throw lastFailure == null ? new Exception("download failed") : lastFailure;
    }

    public static void extractEngineApk(
            Context context,
            File bundle,
            JSONObject payloadManifest,
            File target,
            LoaderStateCheck state
    ) throws Exception {
        File temporary = new File(
                target.getParentFile(),
                target.getName() + ".part.apk"
        );
        if (temporary.exists() && !temporary.delete()) {
            throw new Exception("cannot replace temporary engine");
        }
        try {
            try (ZipFile zip = new ZipFile(bundle)) {
                ZipEntry apk = null;
                Enumeration<? extends ZipEntry> enumeration =
                        zip.entries();
                while (enumeration.hasMoreElements()) {
                    ZipEntry entry = enumeration.nextElement();
                    String name = entry.getName().toLowerCase(Locale.ROOT);
                    if (entry.isDirectory() || name.startsWith("__macosx/")
                            || !name.endsWith(".apk")) continue;
                    if (apk != null) throw new Exception("engine ZIP contains multiple APK files");
                    apk = entry;
                }
                if (
                        apk == null
                                || apk.getSize() <= 0L
                                || apk.getSize() > MAX_ENGINE_ARCHIVE_BYTES
                ) throw new Exception("engine APK missing or too large");
                long copied = 0L;
                try (InputStream input = zip.getInputStream(apk);
                     FileOutputStream output =
                             new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[1_024 * 1_024];
                    int count;
                    while ((count = input.read(buffer)) >= 0) {
                        if (state.activity.destroyed) throw new InterruptedException("cancelled");
                        copied += count;
                        if (copied > MAX_ENGINE_ARCHIVE_BYTES) throw new Exception("engine APK too large");
                        output.write(buffer, 0, count);
                    }
                    output.getFD().sync();
                }
                if (copied != apk.getSize()) throw new Exception("engine bundle truncated");
                // Reject before replacing an old cache with malformed or misassigned bytes.
                verifyEngineApk(context, temporary, payloadManifest);
                if (target.exists() && !target.delete()) {
                    throw new Exception("cannot update cached engine");
                }
                if (!temporary.renameTo(target)) {
                    throw new Exception("cannot commit engine");
                }
            }
        } finally {
            temporary.delete();
        }
    }

    public static void verifyEngineApk(
            Context context,
            File apk,
            JSONObject payloadManifest
    ) throws PackageManager.NameNotFoundException, IncompatibleEngineException {
        if (!apk.isFile()) {
            throw new IncompatibleEngineException(new CompatResult(
                    IncompatibilityReasons.ARCHIVE_INVALID,
                    0L,
                    payloadManifest.optLong("engineVersionCode", 0L),
                    "missing APK"
            ));
        }
        PackageManager packageManager =
                context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                        | PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES
                : PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES;
        PackageInfo candidate;
        try {
            candidate = packageManager.getPackageArchiveInfo(
                    apk.getAbsolutePath(),
                    flags
            );
        } catch (Throwable parserFailure) {
            throw new IncompatibleEngineException(new CompatResult(
                    IncompatibilityReasons.ARCHIVE_INVALID,
                    0L,
                    payloadManifest.optLong("engineVersionCode", 0L),
                    parserFailure.getClass().getSimpleName()
            ));
        }
        if (candidate == null || candidate.applicationInfo == null) {
            throw new IncompatibleEngineException(new CompatResult(
                    IncompatibilityReasons.ARCHIVE_INVALID,
                    0L,
                    payloadManifest.optLong("engineVersionCode", 0L),
                    "unreadable APK"
            ));
        }
        candidate.applicationInfo.sourceDir = apk.getAbsolutePath();
        candidate.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        PackageInfo self = packageManager.getPackageInfo(context.getPackageName(), flags);
        boolean sameSigner = false;
        try {
            sameSigner = Arrays.equals(
                    EngineCompatibility.signatureDigest(candidate),
                    EngineCompatibility.signatureDigest(self)
            );
        } catch (Throwable ignored) {}
        if (!sameSigner) {
            throw new IncompatibleEngineException(new CompatResult(
                    IncompatibilityReasons.SIGNATURE_MISMATCH,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? candidate.getLongVersionCode()
                            : candidate.versionCode,
                    payloadManifest.optLong("engineVersionCode", 0L),
                    candidate.packageName
            ));
        }
        CompatResult compatibility = EngineCompatibility.checkCompatibility(
                candidate,
                payloadManifest,
                null
        );
        if (compatibility.status != IncompatibilityReasons.OK) {
            throw new IncompatibleEngineException(compatibility);
        }
    }

    public static long archiveVersionCodeOrMin(Context context, File apk, JSONObject payloadManifest) {
        long minimum = payloadManifest.optLong(
                "engineMinimumVersionCode",
                payloadManifest.optLong("engineVersionCode", 0L)
        );
        try {
            if (!apk.isFile()) return minimum;
            PackageInfo candidate = context.getPackageManager()
                    .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (candidate == null) return minimum;
            return Math.max(minimum, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode() : candidate.versionCode);
        } catch (Throwable ignored) {
            return minimum;
        }
    }

    public static long installedVersionCode(Context context, File file) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageArchiveInfo(file.getAbsolutePath(), 0);
            return info == null
                    ? 0L
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    public static int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        int count = Math.max(leftParts.length, rightParts.length);
        for (int index = 0; index < count; index++) {
            long leftValue = 0L;
            long rightValue = 0L;
            if (index < leftParts.length) {
                String value = leftParts[index]
                        .replaceFirst("^[^0-9]*", "")
                        .replaceAll("[^0-9].*$", "");
                if (value.length() != 0) {
                    try {
                        leftValue = Long.parseLong(value);
                    } catch (Throwable ignored) {}
                }
            }
            if (index < rightParts.length) {
                String value = rightParts[index]
                        .replaceFirst("^[^0-9]*", "")
                        .replaceAll("[^0-9].*$", "");
                if (value.length() != 0) {
                    try {
                        rightValue = Long.parseLong(value);
                    } catch (Throwable ignored) {}
                }
            }
            if (leftValue != rightValue) return leftValue > rightValue ? 1 : -1;
        }
        return 0;
    }

    public static String installedEngineVersionName(
            Context context,
            JSONObject payloadManifest
    ) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(
                            payloadManifest.optString(
                                    "enginePackageName",
                                    ""
                            ),
                            0
                    ).versionName;
            return name == null ? "" : name.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static long installedEngineVersionCode(
            Context context,
            JSONObject payloadManifest
    ) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(
                            payloadManifest.optString(
                                    "enginePackageName",
                                    ""
                            ),
                            0
                    );
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    public static boolean isEngineInstalledCompatible(
            Context context,
            JSONObject payloadManifest
    ) {
        try {
            String engine = payloadManifest.optString("enginePackageName", "");
            if (engine.length() == 0) return false;
            PackageManager packageManager = context.getPackageManager();
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                            | PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES
                    : PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES;
            PackageInfo engineInfo = packageManager.getPackageInfo(engine, flags);
            PackageInfo self = packageManager.getPackageInfo(context.getPackageName(), flags);
            boolean sameSigner = false;
            try {
                sameSigner = Arrays.equals(
                        EngineCompatibility.signatureDigest(engineInfo),
                        EngineCompatibility.signatureDigest(self)
                );
            } catch (Throwable ignored) {}
            return sameSigner
                    && EngineCompatibility.checkCompatibility(
                    engineInfo,
                    payloadManifest,
                    null
            ).status == IncompatibilityReasons.OK;
        } catch (Throwable unavailable) {
            return false;
        }
    }

    public static String sanitizeFileName(String value) {
        if (value == null) return "";
        String clean = value.replaceAll("[^A-Za-z0-9._-]", "_");
        return clean.equals(".") || clean.equals("..") ? "" : clean;
    }

    public static boolean isAllowedUrl(
            URL url,
            boolean localQA
    ) {
        if ("https".equalsIgnoreCase(url.getProtocol())) return true;
        if (localQA && "http".equalsIgnoreCase(url.getProtocol())) {
            String host = url.getHost();
            return "127.0.0.1".equals(host)
                    || "localhost".equalsIgnoreCase(host)
                    || "::1".equals(host);
        }
        return false;
    }

    public static String decryptDownloadLink(
            Context context,
            JSONObject envelope,
            String purpose
    ) throws Exception {
        if (envelope == null || !purpose.equals(envelope.optString("purpose", ""))) return "";
        String format = envelope.optString("format", "");
        final boolean boundV2 = "mobsik-link-v2".equals(format);
        final boolean compatibleV1 = "mobsik-link-v1".equals(format);
        if (!boundV2 && !compatibleV1) return "";

        byte[] salt = Base64.decode(
                envelope.getString("salt"),
                Base64.DEFAULT
        );
        byte[] sealed = Base64.decode(
                envelope.getString("sealed"),
                Base64.DEFAULT
        );
        // 12-byte IV, 16-byte GCM tag and at least one byte of ciphertext.
        if (salt.length != 16 || sealed.length < 12 + 16 + 1) {
            throw new Exception("download link envelope invalid");
        }

        PackageManager packageManager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                        | PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES
                : PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES;
        PackageInfo current = packageManager.getPackageInfo(context.getPackageName(), flags);
        byte[] signer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && current.signingInfo != null) {
            Signature[] signers =
                    current.signingInfo.getApkContentsSigners();
            if (signers == null || signers.length != 1) {
                throw new Exception("unexpected Loader signing certificates");
            }
            signer = signers[0].toByteArray();
        } else {
            Signature[] signatures = current.signatures;
            if (signatures == null || signatures.length != 1) {
                throw new Exception("unexpected Loader signing certificates");
            }
            signer = signatures[0].toByteArray();
        }
        X509Certificate certificate = (X509Certificate)
                CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(signer));
        byte[] certificateDisplayDigest = MessageDigest.getInstance("SHA-256")
                .digest(certificate.getEncoded());
        MessageDigest derivation = MessageDigest.getInstance("SHA-256");

        // The AES key is the SHA-256 of the purpose, package, signer digest and salt.
        ByteArrayOutputStream transcript = new ByteArrayOutputStream();
        transcript.write((boundV2
                ? "mobsik-direct-link-v2\u0000"
                : "mobsik-direct-link-v1\u0000"
        ).getBytes(StandardCharsets.UTF_8));
        transcript.write((purpose + '\u0000'
                + context.getPackageName() + '\u0000')
                .getBytes(StandardCharsets.UTF_8));
        transcript.write(certificateDisplayDigest);
        transcript.write(salt);
        if (boundV2) {
            byte[] expectedSecretDigest = new byte[32];
            transcript.write(expectedSecretDigest);
            Arrays.fill(expectedSecretDigest, (byte) 0);
        }

        byte[] derivedKey = derivation.digest(transcript.toByteArray());
        byte[] iv = Arrays.copyOfRange(sealed, 0, 12);
        byte[] ciphertext = Arrays.copyOfRange(sealed, 12, sealed.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                new SecretKeySpec(derivedKey, "AES"),
                new GCMParameterSpec(128, iv)
        );
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }

}
