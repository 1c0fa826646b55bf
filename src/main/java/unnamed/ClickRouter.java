/*
 * One click listener class serves several buttons, each chosen by an action code fixed in the
 * constructor. Codes 0 to 3 expect a PreloaderView target and either run its primaryAction or open
 * a link taken from its config. Any other code expects the target to be a Runnable.
 */
package unnamed;

import android.view.View;

public final class ClickRouter implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ClickRouter(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        String url;
        PreloaderView screen;
        // Codes 1 and 3 both open telegramUrl and code 2 opens storeUrl; the second argument to
        // optString is used only when the key is absent from the config.
        switch (this.action) {
            case 0:
                ((PreloaderView) this.target).primaryAction.run();
                return;
            case 1:
                screen = (PreloaderView) this.target;
                url = screen.config.optString("telegramUrl", "https://t.me/example_channel");
                screen.openUrl(url);
                return;
            case 2:
                screen = (PreloaderView) this.target;
                url = screen.config.optString("storeUrl", "https://store.example/");
                screen.openUrl(url);
                return;
            case 3:
                screen = (PreloaderView) this.target;
                url = screen.config.optString("telegramUrl", "https://t.me/example_channel");
                screen.openUrl(url);
                return;
            // A code outside 0 to 3 casts the target to Runnable instead of PreloaderView.
            default:
                ((Runnable) this.target).run();
        }
    }
}
