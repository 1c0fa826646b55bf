package stubs;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host shadow (Robolectric plays the device): lets the platform's APK signature verifier read an
 * archive with pread, so getPackageArchiveInfo returns the signers of a real signed APK.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
