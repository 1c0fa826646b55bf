/*
 * Rotates the preloader's side panel through enabledScenes, one scene per run, then posts itself
 * again on mainHandler. While the screen is paused it neither shows a scene nor reposts, so the
 * cycle stops until something posts it again.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SlideshowTask implements Runnable {
    public final PreloaderView screen;

    public SlideshowTask(PreloaderView screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        if (!this.screen.paused) {
            JSONArray scenes = this.screen.enabledScenes;
            JSONObject scene = scenes.optJSONObject(this.screen.shownScenes % scenes.length());
            this.screen.shownScenes += 1;
            if (scene != null) {
                this.screen.showSidePanel(scene.optString("kind", "game"), scene);
            }
            // The duration is rounded and clamped to 2..15 s, with 4 s as the default. For
            // example, 20 gives 15 s and 1.4 gives 2 s.
            int seconds = scene == null ? 4
                    : Math.max(2, Math.min(15, (int) Math.round(scene.optDouble("durationSeconds", 4.0))));
            this.screen.mainHandler.postDelayed(this, seconds * 1000L);
        }
    }
}
