/*
 * Static helpers that let the window draw behind the system bars and let swiped-in bars show only
 * transiently; both calls need API 30.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
	public static void setEdgeToEdge(Window window) {
		window.setDecorFitsSystemWindows(false);
	}

	public static void setTransientBarsBehavior(WindowInsetsController controller) {
		controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}
}
