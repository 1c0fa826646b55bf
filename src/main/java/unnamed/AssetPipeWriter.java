/*
 * Streams a named app asset into a pipe for MobsikPayloadProvider; the asset name arrives as the
 * untyped last argument of writeDataToPipe. The try-with-resources closes both streams when the
 * copy finishes or fails, and closing the output stream closes the descriptor it wraps, so the
 * reading side sees the end of the data.
 */
package unnamed;

import android.content.ContentProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.InputStream;

import store.androidapplications.mobsik.loader.MobsikPayloadProvider;

public final class AssetPipeWriter implements ContentProvider.PipeDataWriter {
    public final MobsikPayloadProvider provider;

    public AssetPipeWriter(MobsikPayloadProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle options, Object assetName) {
        String name = (String) assetName;
        // Copies the asset into the pipe; failures while opening or copying are ignored.
        try (InputStream inputStream = provider.getContext().getAssets().open(name);
             FileOutputStream outputStream = new FileOutputStream(output.getFileDescriptor())) {
            // Copies in chunks of up to 1 MiB (1048576 bytes) until read returns -1 at the end of
            // the asset.
            byte[] buffer = new byte[1048576];
            while (true) {
                int read = inputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (Exception unused) {
        }
    }
}
