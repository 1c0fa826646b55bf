/*
 * Handles two kinds of button on the preloader screen. Action 0 is the mini-game tap: it raises
 * the screen's tap counter, shows the count on the button and plays a short bump animation. Every
 * other action opens the payload as a URL.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

public final class ScreenClickListener implements View.OnClickListener {
    public final PreloaderView screen;
    public final Object payload;
    public final int action;

    public ScreenClickListener(PreloaderView screen, Object payload, int action) {
        this.action = action;
        this.screen = screen;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
        case 0:
            Button button = (Button) this.payload;
            screen.miniGameTaps = screen.miniGameTaps + 1;
            button.setText("ПОЙМАНО: " + screen.miniGameTaps);
            // Rotates by 8 degrees and scales to 108% over 90 ms. A ViewStateTask with code 2 then
            // runs when the animation ends.
            button.animate().rotationBy(8.0f).scaleX(1.08f).scaleY(1.08f).setDuration(90).withEndAction(new ViewStateTask(button, 2)).start();
            return;
        default:
            this.screen.openUrl((String) this.payload);
            return;
        }
    }
}
