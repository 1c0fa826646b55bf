package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the other programs on the device, under Robolectric: the Core app (the APK that the
 * build makes from stubs/core, signed like the loader), the system installer, the unknown-sources
 * settings screen and the Core's QA setup activity. Each answers the intent the loader starts and
 * hands its result back to onActivityResult; any other started intent is kept in started.
 */
public final class CoreHost {
    public static final File CORE_APK = new File(DownloadHost.FILES.getParent().toFile(), "mobsik_engine.apk");
    public static final String QA_ACTIVITY = "store.androidapplications.mobsik.core.QaSetupActivity";

    public static final List<Intent> started = new ArrayList<>();

    /** Gives the loader the stand-in signer, as the device does for an installed APK. */
    public static void signLoader(Context context) throws Exception {
        byte[] certificate = LinkSealer.certificate();
        Signature signature = new Signature(certificate);
        PackageInfo loader = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        loader.signatures = new Signature[] {signature};
        loader.signingInfo = new SigningInfo(2, List.of(signature),
                List.of(CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey()), null);
    }

    /** The system installer: reads the APK, checks its signature and registers its package. */
    public static void install(Context context, InputStream apk) throws Exception {
        File file = File.createTempFile("install", ".apk");
        Files.copy(apk, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES);
        file.delete();
        if (info == null || info.signingInfo == null) throw new IllegalArgumentException("not a signed APK");
        shadowOf(packageManager).installPackage(info);
    }

    /** The Core app, installed: its APK, as the build makes it from stubs/core. */
    public static void installCore(Context context) throws Exception {
        try (InputStream apk = new FileInputStream(CORE_APK)) {
            install(context, apk);
        }
    }

    /** The Core's QA activity: a check-only request passes once a setup bundle has been imported. */
    static int qaSetup(Context context, Intent intent) throws Exception {
        SharedPreferences core = context.getSharedPreferences("core-stand-in", Context.MODE_PRIVATE);
        if (intent.getBooleanExtra("mobsikQASetupCheckOnly", false)) {
            return core.getBoolean("qaImported", false) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        }
        boolean manifest = false;
        try (ZipInputStream zip = new ZipInputStream(context.getContentResolver().openInputStream(intent.getData()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) manifest |= "manifest.json".equals(entry.getName());
        }
        core.edit().putBoolean("qaImported", manifest).commit();
        return manifest ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    public static void answer(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ContentResolver resolver = activity.getContentResolver();
        for (ShadowActivity.IntentForResult request; (request = shadow.getNextStartedActivityForResult()) != null; ) {
            Intent intent = request.intent;
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                shadow.receiveResult(intent, Activity.RESULT_OK, null);
            } else if (Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction())) {
                try (InputStream apk = resolver.openInputStream(intent.getData())) {
                    install(activity, apk);
                }
                shadow.receiveResult(intent, Activity.RESULT_OK, null);
            } else if (intent.getComponent() != null && QA_ACTIVITY.equals(intent.getComponent().getClassName())) {
                shadow.receiveResult(intent, qaSetup(activity, intent), null);
            } else {
                started.add(intent);
            }
        }
    }

    /** Lets the loader's threads and main looper run, answering intents, until done or 60 s. */
    public static boolean runUntil(Activity activity, BooleanSupplier done, Runnable eachStep) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000L;
        while (System.currentTimeMillis() < deadline) {
            if (eachStep != null) eachStep.run();
            shadowOf(Looper.getMainLooper()).idle();
            answer(activity);
            if (done.getAsBoolean()) return true;
            Thread.sleep(10L);
        }
        return false;
    }
}
