/*
 * Wraps one native check and kills the process when that check returns false or throws. enforce
 * asks for a full check until one call has passed, and pulse asks for a full check on every
 * seventh call and a lighter one otherwise. startWatchdog runs WatchdogTask on a daemon thread.
 */
package app.integrity;

import android.content.Context;
import android.os.Process;

public final class IntegrityGuard {
    static {
        System.loadLibrary("f4jvb5z2l3qlmq");
    }

    private static int checkCounter;
    private static boolean fullVerified;

    // Implemented in the native library loaded above.
    private static native boolean ddsuia9xfa0iskg(Context context, boolean fullCheck);

    public static void enforce(Context context) {
        try {
            // !fullVerified requests the full check until some call has passed; after that,
            // enforce runs the lighter check.
            if (!ddsuia9xfa0iskg(context, !fullVerified)) {
                terminate();
                return;
            }
            fullVerified = true;
        } catch (Throwable ignored) {
            terminate();
        }
    }

    public static void pulse(Context context) {
        checkCounter++;
        // Example: counter values 7 and 14 give a full check, values 1 to 6 a light one.
        boolean fullCheck = checkCounter % 7 == 0;
        try {
            if (!ddsuia9xfa0iskg(context, fullCheck)) {
                terminate();
            }
        } catch (Throwable ignored) {
            terminate();
        }
    }

    public static void startWatchdog(Context context) {
        WatchdogTask task = new WatchdogTask(context);
        Thread thread = new Thread(task);
        thread.setName("izz8gftjsxrd");
        // As a daemon, this thread does not keep the process alive by itself.
        thread.setDaemon(true);
        thread.start();
    }

    private static void terminate() {
        Process.killProcess(Process.myPid());
        // Reached only if killProcess returns; it then exits with status 109.
        System.exit(109);
    }

}
