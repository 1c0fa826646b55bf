/*
 * Builds the loader's whole preloader screen in code from the "preloader" object of the given
 * config, and exposes its views and state so other classes can drive it. The constructor stacks
 * the layers from bottom to top: the fading colour background, an optional Ken Burns image, an
 * optional video, the theme decor, and then a row holding the main column and a fixed-width side
 * panel. It then collects the enabled scenes and shows the game's side panel. start sets
 * everything in motion and posts the slideshow on the main handler. The status, action and
 * side-panel methods rewrite texts and rebuild their button rows, clearing each row first so
 * repeated calls do not stack buttons.
 */
package unnamed;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

/**
 * The whole preloader screen, built in code: a background (an asset image with Ken Burns motion,
 * or an asset video), the theme decor, the indicator with the status and tip texts, the download
 * panel, the action and link buttons, and a side panel for the game or the current scene.
 */
public final class PreloaderView extends FrameLayout {
    /**
     * The full loader config; the side panel's game title and description and the link buttons
     * read from it.
     */
    public final JSONObject config;
    public final JSONObject preloaderConfig;
    /**
     * Bound to the main looper, so the slideshow posted by start runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SpinnerView indicator;
    public final TextView statusView;
    public final TextView tipView;
    /**
     * Starts hidden (GONE); the panel is shown from outside.
     */
    public final LinearLayout downloadPanel;
    public final TextView gameFilesLabel;
    public final ProgressBar downloadProgress;
    public final TextView downloadPercentView;
    public final TextView gameFilesSize;
    public final TextView downloadSpeedView;
    public final TextView downloadEtaView;
    /**
     * Taken from "showProgress", and true when that key is absent.
     */
    public final boolean showProgress;
    // ProgressUpdateTask's bookkeeping: the step last seen, then the bytes of finished steps and
    // the current step's downloaded and total bytes.
    public int progressStep;
    public long finishedStepBytes;
    public long stepDownloadedBytes;
    public long stepTotalBytes;
    /**
     * Holds only the scene objects that are not switched off, in config order; start runs the
     * slideshow only when this has entries.
     */
    public final JSONArray enabledScenes = new JSONArray();
    public int shownScenes;
    public boolean paused;
    public int miniGameTaps;
    /**
     * Holds the action from the latest addActionButton call; each call replaces it.
     */
    public Runnable primaryAction;
    /**
     * Read when showErrorAction builds its report button, so it must be set before that call; a
     * later change does not reach a button already shown.
     */
    public Runnable diagnosticCallback;
    public VideoView backgroundVideo;
    public KenBurnsView kenBurnsView;
    /** The background slowly fading between two dark tones. */
    public final AnimationDrawable animator = new AnimationDrawable();
    /**
     * volatile, so a write from one thread is seen by other threads without locking.
     */
    public volatile boolean destroyed;

    private final LinearLayout actionRow;
    private final TextView sideTitle;
    private final TextView sideText;
    private final LinearLayout sideActions;
    /**
     * A single shared instance, which lets start remove it from the handler before posting it
     * again.
     */
    private final SlideshowTask slideshow = new SlideshowTask(this);

    public PreloaderView(MobsikLoaderActivity activity, JSONObject config) {
        super(activity);
        this.config = config;
        JSONObject preloader = config.optJSONObject("preloader");
        // Never null: an absent "preloader" object becomes an empty one, so every opt lookup falls
        // back to its default.
        this.preloaderConfig = preloader == null ? new JSONObject() : preloader;
        this.showProgress = preloaderConfig.optBoolean("showProgress", true);
        // Two frames of 1600 ms each, with 1600 ms fades in and out, loop once start calls
        // animator.start; as the view's background it lies beneath every child.
        animator.addFrame(new ColorDrawable(0xFF10131A), 1600);
        animator.addFrame(new ColorDrawable(0xFF1B2233), 1600);
        animator.setEnterFadeDuration(1600);
        animator.setExitFadeDuration(1600);
        setBackground(animator);

        String image = preloaderConfig.optString("backgroundImage", "");
        if (image.length() > 0) {
            // The image is an asset path; try-with-resources closes the stream after decoding.
            try (InputStream input = activity.getAssets().open(image)) {
                kenBurnsView = new KenBurnsView(activity, BitmapFactory.decodeStream(input),
                        preloaderConfig.optString("backgroundMotion", "slowZoom"));
                // Children added later draw on top, so the image is the lowest layer, the video
                // (if any) covers it, and the decor and content lie above both.
                addView(kenBurnsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            } catch (Exception missing) {
                // A missing or unreadable image leaves the plain background.
            }
        }
        String video = preloaderConfig.optString("backgroundVideo", "");
        if (video.length() > 0) {
            backgroundVideo = new VideoView(activity);
            backgroundVideo.setOnPreparedListener(new VideoPreparedListener(this));
            // The video plays only after start calls backgroundVideo.start.
            backgroundVideo.setVideoURI(activity.assetUri(video));
            addView(backgroundVideo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        // The decor is built before the indicator and labels because its accentColor colours the
        // spinner and the game-files label.
        ThemeDecorView decor = new ThemeDecorView(activity, preloaderConfig);
        addView(decor, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.HORIZONTAL);
        // Padding is in dp: at density 2.0, dp(32) gives 64 px horizontally and dp(24) gives 48 px
        // vertically.
        content.setPadding(dp(32), dp(24), dp(32), dp(24));
        LinearLayout main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setGravity(Gravity.CENTER);
        indicator = new SpinnerView(activity, preloaderConfig.optString("spinnerStyle", "ring"), decor.accentColor);
        main.addView(indicator, new LinearLayout.LayoutParams(dp(96), dp(96)));
        statusView = text(main, 22, 0xFFFFFFFF);
        statusView.setTypeface(Typeface.DEFAULT_BOLD);
        tipView = text(main, 15, 0xCCFFFFFF);

        downloadPanel = new LinearLayout(activity);
        downloadPanel.setOrientation(LinearLayout.VERTICAL);
        downloadPanel.setVisibility(View.GONE);
        gameFilesLabel = text(downloadPanel, 12, decor.accentColor);
        downloadProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 1000 gives tenths of a percent: a value of 425 fills 42.5% of the bar.
        downloadProgress.setMax(1000);
        downloadPanel.addView(downloadProgress, new LinearLayout.LayoutParams(dp(360), LinearLayout.LayoutParams.WRAP_CONTENT));
        // The figures row shows percent, size, speed and ETA from left to right, in the order the
        // views are added.
        LinearLayout figures = row(downloadPanel);
        downloadPercentView = text(figures, 13, 0xFFFFFFFF);
        gameFilesSize = text(figures, 13, 0xCCFFFFFF);
        downloadSpeedView = text(figures, 13, 0xCCFFFFFF);
        downloadEtaView = text(figures, 13, 0xCCFFFFFF);
        main.addView(downloadPanel);

        // The action row starts empty; addActionButton and showErrorAction fill it.
        actionRow = row(main);
        LinearLayout links = row(main);
        // Each link button appears only when its key exists in the config; ClickRouter kinds 1 and
        // 2 tell the two buttons apart.
        if (config.has("telegramUrl")) button(links, "СООБЩЕСТВО").setOnClickListener(new ClickRouter(this, 1));
        if (config.has("storeUrl")) button(links, "МАГАЗИН").setOnClickListener(new ClickRouter(this, 2));
        // A width of 0 with weight 1 lets the main column take all the width left over by the 280
        // dp side panel.
        content.addView(main, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        LinearLayout sidePanel = new LinearLayout(activity);
        sidePanel.setOrientation(LinearLayout.VERTICAL);
        sidePanel.setGravity(Gravity.CENTER_VERTICAL);
        sidePanel.setPadding(dp(16), dp(16), dp(16), dp(16));
        sidePanel.setBackground(new ColorDrawable(0x66000000));
        sideTitle = text(sidePanel, 18, 0xFFFFFFFF);
        sideTitle.setTypeface(Typeface.DEFAULT_BOLD);
        sideText = text(sidePanel, 14, 0xCCFFFFFF);
        sideActions = row(sidePanel);
        content.addView(sidePanel, new LinearLayout.LayoutParams(dp(280), LinearLayout.LayoutParams.MATCH_PARENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        JSONArray scenes = preloaderConfig.optJSONArray("scenes");
        if (scenes != null) {
            // Entries that are not JSON objects are skipped, and a scene without "enabled" counts
            // as enabled.
            for (int index = 0; index < scenes.length(); index++) {
                JSONObject scene = scenes.optJSONObject(index);
                if (scene != null && scene.optBoolean("enabled", true)) enabledScenes.put(scene);
            }
        }
        // The game's own panel is shown first, before any scene.
        showSidePanel("game", null);
    }

    /** Starts the screen's motion; calling it again keeps it running and restarts the slideshow. */
    public final void start() {
        animator.start();
        if (kenBurnsView != null) {
            // The flag is set before invalidate so that the requested redraw sees it.
            kenBurnsView.animating = true;
            kenBurnsView.invalidate();
        }
        if (backgroundVideo != null) {
            backgroundVideo.start();
        }
        if (enabledScenes.length() > 0) {
            paused = false;
            // Removing the runnable before posting it keeps a second start from queuing the
            // slideshow twice.
            mainHandler.removeCallbacks(slideshow);
            mainHandler.post(slideshow);
        }
    }

    /**
     * Busy state: sets both texts, removes any action buttons and starts the indicator spinning.
     */
    public final void setStatusTexts(String title, String text) {
        statusView.setText(title);
        tipView.setText(text);
        clearActionViews();
        indicator.startAnimation();
    }

    /**
     * Sets the same texts and clears the buttons as setStatusTexts does, but leaves the indicator
     * as it is.
     */
    public final void showActionPrompt(String title, String text) {
        statusView.setText(title);
        tipView.setText(text);
        clearActionViews();
    }

    /**
     * Cancels the spinner and redraws it still, then adds one button whose kind-0 ClickRouter gets
     * this view; the action is kept in primaryAction.
     */
    public final void addActionButton(String title, String text, String label, Runnable action) {
        showActionPrompt(title, text);
        indicator.cancelAnimation();
        indicator.invalidate();
        primaryAction = action;
        button(actionRow, label).setOnClickListener(new ClickRouter(this, 0));
    }

    public final void showErrorAction(String title, String text, Runnable action) {
        // Goes through addActionButton first, which clears the row, so the row ends with exactly
        // two buttons: retry, then copy report.
        addActionButton(title, text, "ПОВТОРИТЬ", action);
        // This router is given diagnosticCallback itself rather than the view, with kind 4.
        button(actionRow, "СКОПИРОВАТЬ ОТЧЁТ").setOnClickListener(new ClickRouter(diagnosticCallback, 4));
    }

    public final void clearActionViews() {
        // Clears only the action row; the link row and the side actions stay.
        actionRow.removeAllViews();
    }

    /** Kind "game", with or without a scene, is the game's own panel; another scene's panel shows its texts. */
    public final void showSidePanel(String kind, JSONObject scene) {
        // A null scene always gives the game's texts whatever the kind, so the scene reads below
        // never touch a null scene.
        boolean game = "game".equals(kind) || scene == null;
        sideTitle.setText(game ? config.optString("title", "") : scene.optString("title", ""));
        sideText.setText(game ? config.optString("description", "") : scene.optString("text", ""));
        // Cleared on each call, so buttons from the previous scene go away.
        sideActions.removeAllViews();
        // The mini-game check comes first, so a "miniGame" kind gets the catch button even when
        // its scene has a url.
        if ("miniGame".equals(kind)) {
            Button target = button(sideActions, "ПОЙМАЙ МЕНЯ");
            target.setOnClickListener(new ScreenClickListener(this, target, 0));
        } else if (!game && scene.optString("url", "").length() > 0) {
            button(sideActions, scene.optString("linkLabel", "ОТКРЫТЬ"))
                    .setOnClickListener(new ScreenClickListener(this, scene.optString("url", ""), 1));
        } else if (game && config.has("telegramUrl")) {
            button(sideActions, "СООБЩЕСТВО").setOnClickListener(new ClickRouter(this, 3));
        }
    }

    public final void openUrl(String url) {
        try {
            // Any failure to start the view intent, such as no activity able to handle it, is
            // swallowed and the screen stays as it is.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable ignored) {
            // No app can open the address.
        }
    }

    public static int withAlpha(int color, int alpha) {
        // Keeps the RGB bits and puts the low 8 bits of alpha on top: withAlpha(0xFF336699, 0x80)
        // gives 0x80336699, and an alpha of 0x1FF is cut to 0xFF.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** For example 1536 gives "1.5 КБ" and 512 gives "512 Б". */
    public static String formatBytes(long bytes) {
        // Below 1024 the count is printed whole, as in "1023 Б"; negative values also land here.
        if (bytes < 1024L) return bytes + " Б";
        String[] units = {"КБ", "МБ", "ГБ", "ТБ"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Divides once per step up: 1048576 gives 1024.0 after the first division, the loop
        // divides again, and the result prints as "1.0 МБ". The unit check stops at ТБ, so larger
        // values stay in ТБ with a number above 1024.
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }
        // Locale.ROOT keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: dp(6) at density 1.5 is 9 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The view joins its parent at once, so the order of calls sets the order on screen.
     */
    private TextView text(LinearLayout parent, float size, int color) {
        TextView view = new TextView(getContext());
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(6), dp(4), dp(6), dp(4));
        parent.addView(view);
        return view;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        parent.addView(row);
        return row;
    }

    /**
     * Only creates and adds the button; each caller attaches its own listener.
     */
    private Button button(LinearLayout parent, String label) {
        Button button = new Button(getContext());
        button.setText(label);
        parent.addView(button);
        return button;
    }
}
