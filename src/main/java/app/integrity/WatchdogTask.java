package app.integrity;

import android.content.Context;
import android.os.SystemClock;

/**
 * Runs IntegrityGuard.pulse at a steady interval for as long as the process lives.
 */
public final class WatchdogTask implements Runnable {
    private static final long INTERVAL_MS = 10_000L;

    public final Context context;

    public WatchdogTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        while (true) {
            SystemClock.sleep(INTERVAL_MS);
            IntegrityGuard.pulse(this.context);
        }
    }
}
