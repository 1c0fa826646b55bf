package app.integrity;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuardApplicationTest {
    /** The native library is not part of this project: the check fails closed before attaching. */
    @Test
    public void applicationStartRefusesWithoutTheNativeCheck() {
        GuardApplication app = new GuardApplication();
        try {
            app.attachBaseContext(RuntimeEnvironment.getApplication());
        } catch (Throwable refused) {
            // Here the library load fails, so IntegrityGuard never initialises.
        }
        assertNull("the start passed the integrity check", app.getBaseContext());
    }
}
