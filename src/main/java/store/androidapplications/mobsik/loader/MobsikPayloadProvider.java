/*
 * Read-only provider serving files named by URIs of the form .../asset/<name>. openFile and query
 * first validate the name with getAssetPath, then try resolveAssetFile, which rereads
 * mobsik_delivery.json on each call and maps a configured or manifest-listed name to a staged file
 * from PayloadLoader. When no staged file exists, openFile streams the bundled asset through a
 * pipe written by AssetPipeWriter, and query measures the asset descriptor instead. getType picks
 * the MIME type from the name's extension, and nothing is cached between calls.
 */
package store.androidapplications.mobsik.loader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AssetPipeWriter;
import unnamed.MediaSource;
import unnamed.PayloadLoader;

public final class MobsikPayloadProvider extends ContentProvider {
    public static final int DEFAULT_FLAGS = 0;

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, so "w" or "rw" fail with
        // FileNotFoundException.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("read only");
        }
        // getAssetPath throws SecurityException for a malformed URI before any file lookup
        // happens.
        String name = getAssetPath(uri);
        File mirror = resolveAssetFile(name);
        // A staged file on disk takes precedence and is returned as a real, seekable read-only
        // descriptor.
        if (mirror != null && mirror.isFile()) {
            return ParcelFileDescriptor.open(mirror, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        try {
            // Opening and closing the asset only confirms it exists, so a missing name becomes
            // FileNotFoundException before any pipe is set up.
            InputStream probe = getContext().getAssets().open(name);
            probe.close();
        } catch (Exception e) {
            throw new FileNotFoundException(name);
        }
        // The asset name is passed as the pipe argument; the returned descriptor is the read end
        // of a pipe, so readers cannot seek in it.
        return openPipeHelper(uri, getType(uri), null, name, new AssetPipeWriter(this));
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Without a projection, the cursor offers display name and size.
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        // Exactly one row is returned, even when the asset does not exist.
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        String name = getAssetPath(uri);
        File mirror = resolveAssetFile(name);
        for (int index = 0; index < columns.length; index++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
                row[index] = name;
            } else if (OpenableColumns.SIZE.equals(columns[index])) {
                // Size stays -1 when there is neither a staged file nor an openable asset
                // descriptor; openFd also fails for compressed assets.
                long size = -1L;
                if (mirror != null && mirror.isFile()) {
                    size = mirror.length();
                } else {
                    try (AssetFileDescriptor descriptor = getContext().getAssets().openFd(name)) {
                        size = descriptor.getLength();
                    } catch (Exception e) {
                        size = -1L;
                    }
                }
                row[index] = size;
            } else {
                row[index] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public final String getType(Uri uri) {
        String name = getAssetPath(uri);
        // The extension match is case-sensitive, so "X.APK" gets application/octet-stream.
        if (name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        if (name.endsWith(".json")) {
            return "application/json";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Reads the whole mobsik_delivery.json asset into memory in 8 KB chunks and parses it as UTF-8
     * JSON; try-with-resources closes the stream.
     */
    public final JSONObject readDeliveryConfig() throws IOException, JSONException {
        AssetManager assets = getContext().getAssets();
        try (InputStream input = assets.open("mobsik_delivery.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
            }
            return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        }
    }

    /**
     * Returns a staged file on disk, or null so that callers fall back to the bundled asset.
     */
    public final File resolveAssetFile(String assetName) {
        try {
            JSONObject delivery = readDeliveryConfig();
            String gameAsset = delivery.optString("gameAsset", "");
            String engineAsset = delivery.optString("engineAsset", "");
            String qaSetupAsset = delivery.optString("qaSetupAsset", "");
            // contentEntry becomes true when any payloadManifest.contentEntries item has a "file"
            // value equal to the name.
            boolean contentEntry = false;
            JSONObject manifest = delivery.optJSONObject("payloadManifest");
            if (manifest != null) {
                JSONArray entries = manifest.optJSONArray("contentEntries");
                if (entries != null) {
                    for (int index = 0; index < entries.length(); index++) {
                        JSONObject entry = entries.optJSONObject(index);
                        if (entry != null && assetName.equals(entry.optString("file", ""))) {
                            contentEntry = true;
                            break;
                        }
                    }
                }
            }
            // A name that matches no configured asset and no content entry is never served from
            // disk. Empty config values never match, because getAssetPath rejects empty names.
            if (!assetName.equals(gameAsset) && !assetName.equals(engineAsset) && !assetName.equals(qaSetupAsset) && !contentEntry) {
                return null;
            }
            // The QA setup and engine assets first try their own PayloadLoader lookups; a null
            // result falls through to the staged payload.
            if (assetName.equals(qaSetupAsset)) {
                File qaSetup = PayloadLoader.qaSetupFile(getContext(), delivery);
                if (qaSetup != null) {
                    return qaSetup;
                }
            }
            if (assetName.equals(engineAsset)) {
                File engineApk = PayloadLoader.offlineEngineApk(getContext(), delivery);
                if (engineApk != null) {
                    return engineApk;
                }
            }
            // Every remaining case needs the offline-ready staged payload; when it is absent, null
            // sends callers to the bundled asset.
            MediaSource staged = PayloadLoader.loadOfflineReady(getContext(), delivery);
            if (staged == null) {
                return null;
            }
            File directMirror = staged.stagingDir;
            if (assetName.equals(gameAsset)) {
                return staged.gameFile;
            }
            if (assetName.equals(engineAsset)) {
                return staged.engineFile;
            }
            if (contentEntry) {
                // Only serve files that stay inside the staged game directory.
                File manifestMirror = new File(new File(directMirror, "game"), assetName);
                // The trailing separator keeps a sibling such as stagingDir/game2 from passing the
                // prefix test, and canonical paths resolve symlinks before the comparison.
                String root = new File(directMirror, "game").getCanonicalPath() + File.separator;
                if (manifestMirror.getCanonicalPath().startsWith(root) && manifestMirror.isFile()) {
                    return manifestMirror;
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    // Accepts only URIs of the form .../asset/<name> with a name free of empty, "." or ".." parts.
    public static String getAssetPath(Uri uri) {
        // Path segments come back decoded, so an encoded slash such as %2F inside the second
        // segment becomes part of name; that is why name is checked for slashes again below.
        List<String> segments = uri.getPathSegments();
        // Example: /asset/a.png has two segments and passes, while /asset/dir/a.png has three and
        // fails.
        if (segments.size() != 2 || !"asset".equals(segments.get(0))) {
            throw new SecurityException("invalid asset URI");
        }
        String name = segments.get(1);
        // These checks, together with the loop below, keep name a plain relative path of at most
        // 240 characters, so it cannot start at the root or carry a NUL.
        if (name == null || name.isEmpty() || name.length() > 240 || name.startsWith("/") || name.endsWith("/") || name.contains("\\") || name.indexOf('\0') >= 0) {
            throw new SecurityException("invalid asset name");
        }
        // The -1 limit keeps empty parts, so "a//b" splits into "a", "" and "b" and is rejected.
        for (String part : name.split("/", -1)) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                throw new SecurityException("invalid asset name");
            }
        }
        return name;
    }
}
