/*
 * Runs the integrity check before the base context is attached, then starts the watchdog thread
 * once attachment has finished.
 */
package app.integrity;

import android.app.Application;
import android.content.Context;

public final class GuardApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        IntegrityGuard.enforce(base);
        super.attachBaseContext(base);
        IntegrityGuard.startWatchdog(base);
    }
}
