package unnamed;

import android.view.View;

/**
 * Action 0 runs the screen's primary action. Actions 1-3 open a URL from config with a fallback.
 * Any other action requires target to be a Runnable.
 */
public final class ClickRouter implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ClickRouter(Object obj, int i) {
        super();
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        String string;
        PreloaderView screen;
        // For actions 0-3, target must be a PreloaderView, or the cast throws.
        switch (this.action) {
            case 0:
                ((PreloaderView) this.target).primaryAction.run();
                return;
            case 1:
                screen = (PreloaderView) this.target;
                string = screen.config.optString("telegramUrl", "https://t.me/example_channel");
                screen.openUrl(string);
                return;
            case 2:
                screen = (PreloaderView) this.target;
                string = screen.config.optString("storeUrl", "https://store.example/");
                screen.openUrl(string);
                return;
            case 3:
                screen = (PreloaderView) this.target;
                string = screen.config.optString("telegramUrl", "https://t.me/example_channel");
                screen.openUrl(string);
                return;
            default:
                ((Runnable) this.target).run();
        }
    }
}
