/*
 * Paints thin decorative strokes in the accent color behind the preloader, with the pattern picked
 * by the config's theme string. "racing" and "racingNitro" draw diagonal stripes, "fantasy",
 * "kids" and "shooter" draw circles (the shooter adds a crosshair), "horror" draws slanted line
 * pairs and "action" draws one zigzag. "minimal" draws nothing, and any other theme, including the
 * default "mobsik", draws two zigzags. The paint and path are reused on every draw.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.json.JSONObject;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class ThemeDecorView extends View {
    public final Paint paint;
    public final Path path;
    public final int accentColor;
    public final String theme;

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(3.0f);
        this.paint.setColor(PreloaderView.withAlpha(this.accentColor, 85));
        // The path is shared between draws, so it is reset here to drop the shape from the
        // previous frame.
        this.path.reset();
        if ("racing".equals(this.theme) || "racingNitro".equals(this.theme)) {
            // Stripes start 300 px before the left edge and end past the right edge, so the edges
            // are covered after the slant. On a 1080 px wide view, a stripe every 180 px gives 10
            // stripes, each rising 310 px to the right.
            for (int i = -300; i < width + 300; i += 180) {
                canvas.drawLine(i, height, i + 310, 0.0f, this.paint);
            }
        } else if ("fantasy".equals(this.theme)) {
            canvas.drawCircle(width * 0.18f, height * 0.32f, height * 0.22f, this.paint);
            canvas.drawCircle(width * 0.82f, height * 0.62f, height * 0.17f, this.paint);
        } else if ("horror".equals(this.theme)) {
            // Each 130 px step draws two offset slanted lines.
            for (int i = -100; i < width + 100; i += 130) {
                canvas.drawLine(i, height * 0.14f, i + 80, height * 0.86f, this.paint);
                canvas.drawLine(i + 30, height * 0.1f, i + 100, height * 0.66f, this.paint);
            }
        } else if ("kids".equals(this.theme)) {
            canvas.drawCircle(width * 0.12f, height * 0.24f, height * 0.09f, this.paint);
            canvas.drawCircle(width * 0.34f, height * 0.76f, height * 0.09f, this.paint);
            canvas.drawCircle(width * 0.67f, height * 0.22f, height * 0.09f, this.paint);
            canvas.drawCircle(width * 0.88f, height * 0.68f, height * 0.09f, this.paint);
        } else if ("action".equals(this.theme)) {
            this.path.moveTo(-20.0f, height * 0.68f);
            this.path.lineTo(width * 0.18f, height * 0.22f);
            this.path.lineTo(width * 0.34f, height * 0.62f);
            this.path.lineTo(width * 0.54f, height * 0.14f);
            this.path.lineTo(width * 0.72f, height * 0.58f);
            this.path.lineTo(width + 20, height * 0.2f);
            canvas.drawPath(this.path, this.paint);
        } else if ("shooter".equals(this.theme)) {
            float centerX = width * 0.78f;
            float centerY = height * 0.34f;
            float radius = height * 0.17f;
            canvas.drawCircle(centerX, centerY, radius, this.paint);
            float size = radius * 1.5f;
            canvas.drawLine(centerX - size, centerY, centerX + size, centerY, this.paint);
            canvas.drawLine(centerX, centerY - size, centerX, centerY + size, this.paint);
        } else if (!"minimal".equals(this.theme)) {
            this.path.moveTo(-40.0f, height * 0.3f);
            this.path.lineTo(width * 0.22f, height * 0.08f);
            this.path.lineTo(width * 0.46f, height * 0.4f);
            this.path.lineTo(width * 0.7f, height * 0.12f);
            this.path.lineTo(width + 50, height * 0.31f);
            canvas.drawPath(this.path, this.paint);
            // The reset keeps the second drawPath from drawing the upper zigzag again.
            this.path.reset();
            this.path.moveTo(-30.0f, height * 0.74f);
            this.path.lineTo(width * 0.2f, height * 0.94f);
            this.path.lineTo(width * 0.48f, height * 0.7f);
            this.path.lineTo(width * 0.73f, height * 0.93f);
            this.path.lineTo(width + 40, height * 0.72f);
            canvas.drawPath(this.path, this.paint);
        }
    }

    public ThemeDecorView(MobsikLoaderActivity activity, JSONObject preloaderConfig) {
        super(activity);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.path = new Path();
        String accentHex = preloaderConfig.optString("accentHex", "#4DFF18");
        // The fallback equals the default "#4DFF18" at full alpha. Color.parseColor throws on text
        // it cannot parse, and the catch keeps this value in that case.
        int color = 0xFF4DFF18;
        try {
            color = Color.parseColor(accentHex);
        } catch (Throwable unused) {
        }
        this.accentColor = color;
        this.theme = preloaderConfig.optString("theme", "mobsik");
    }
}
