/*
 * Applies one of three UI states to a view when run, chosen by kind. Kinds 0 and 1 treat the view
 * as a PreloaderView and rewrite its texts, download panel and progress indicator. Any other kind
 * treats it as a Button and animates it back to rest. Each branch casts the view without checking,
 * so passing the wrong view type for the kind throws ClassCastException.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

// kind 0: shows the "ready" state and starts; kind 1: shows the lost network;
// other values: returns the button to its normal form.
public final class ViewStateTask implements Runnable {
    public final int kind;

    public final View view;

    public ViewStateTask(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                PreloaderView preloaderView = (PreloaderView) this.view;
                preloaderView.downloadPanel.setVisibility(View.GONE);
                TextView statusView = preloaderView.statusView;
                JSONObject preloaderConfig = preloaderView.preloaderConfig;
                // The ready texts come from preloaderConfig, with fixed fallbacks used when a key
                // is absent.
                statusView.setText(preloaderConfig.optString("readyText", "Всё готово"));
                preloaderView.tipView.setText(preloaderConfig.optString("readyTip", "Запускаем игру"));
                // Resets the indicator completely before drawing the check label: the animation is
                // cancelled, the colour restored, countdown set to 0 and progress to -1.
                // invalidate then asks for a redraw with these values.
                preloaderView.indicator.cancelAnimation();
                preloaderView.indicator.currentColor = preloaderView.indicator.color;
                preloaderView.indicator.countdown = 0;
                preloaderView.indicator.progress = -1;
                preloaderView.indicator.label = "✓";
                preloaderView.indicator.invalidate();
                // start is called only after the ready state has been fully set up.
                preloaderView.start();
                return;
            }
            case 1:
                PreloaderView downloadView = (PreloaderView) this.view;
                downloadView.statusView.setText("Загрузка приостановлена");
                downloadView.tipView.setText("Интернет пропал. Подключитесь к сети — продолжим автоматически с этого же места.");
                downloadView.gameFilesLabel.setText("Ожидаем подключение");
                downloadView.gameFilesSize.setText("Уже загруженные данные сохранены");
                downloadView.downloadSpeedView.setText("Нет сети");
                downloadView.downloadEtaView.setText("Продолжим сами");
                // The panel is shown only if showProgress is true, so the paused texts appear in
                // the panel only when progress was already being displayed.
                downloadView.downloadPanel.setVisibility(downloadView.showProgress ? View.VISIBLE : View.GONE);
                downloadView.indicator.cancelAnimation();
                downloadView.indicator.countdown = 0;
                downloadView.indicator.progress = -1;
                downloadView.indicator.currentColor = downloadView.indicator.color;
                downloadView.indicator.label = "→";
                downloadView.indicator.invalidate();
                return;
            // Restores rotation 0 and scale 1 over 120 ms, undoing any earlier rotation or scaling
            // of the button.
            default:
                ((Button) this.view).animate().rotation(0.0f).scaleX(1.0f).scaleY(1.0f).setDuration(120L).start();
                return;
        }
    }
}
