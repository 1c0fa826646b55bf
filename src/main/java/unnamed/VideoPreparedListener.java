/*
 * Once the background video is prepared, this sets looping and muting from the preloader config
 * (both on unless the config turns them off) and then starts playback through the screen's
 * backgroundVideo rather than through the player passed in.
 */
package unnamed;

import android.media.MediaPlayer;

import org.json.JSONObject;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final PreloaderView preloaderView;

    public VideoPreparedListener(PreloaderView preloaderView) {
        this.preloaderView = preloaderView;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        JSONObject config = this.preloaderView.preloaderConfig;
        mediaPlayer.setLooping(config.optBoolean("videoLooped", true));
        if (config.optBoolean("videoMuted", true)) {
            mediaPlayer.setVolume(0.0f, 0.0f);
        }
        this.preloaderView.backgroundVideo.start();
    }
}
