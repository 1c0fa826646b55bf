/*
 * Draws one bitmap dimmed behind other content, scaled so it covers the whole view, with an
 * optional slow motion. The motion value "slowZoom" makes the scale pulse, "drift" moves the image
 * along two waves, and any other value gives a still centered crop. onDraw schedules its own next
 * frame while animating is true, and detaching from the window clears that flag, which ends the
 * loop.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public final class KenBurnsView extends View {
    public boolean animating;
    public final Bitmap bitmap;
    public final Paint bitmapPaint;
    public final RectF destRect;
    public final String motion;
    public long startTime;

    @Override
    public final void onDetachedFromWindow() {
        this.animating = false;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && !bitmap.isRecycled() && getWidth() > 0 && getHeight() > 0) {
            // Taking the larger of the two ratios covers the view and crops the overflow. For a
            // 1080x1920 view and a 1000x1000 bitmap the ratio is max(1.08, 1.92) = 1.92, so the
            // image is 1920x1920 with left edge (1080 - 1920) / 2 = -420.
            float max = Math.max(((float) getWidth()) / bitmap.getWidth(), ((float) getHeight()) / bitmap.getHeight());
            // Clamped at 0 so a start time later than the current clock gives no negative phase.
            double elapsed = Math.max(0L, SystemClock.uptimeMillis() - this.startTime);
            // With the phase in seconds divided by 1.7, one full cycle takes about 10.7 s.
            // slowZoom then moves the scale between 1.04 and 1.11.
            float sin = (float) Math.sin(elapsed / 1700.0d);
            float offsetX = 0.0f;
            float scale;
            float offsetY;
            if ("slowZoom".equals(this.motion)) {
                scale = sin * 0.035f + 1.075f;
                offsetY = 0.0f;
            } else if ("drift".equals(this.motion)) {
                // Drift moves up to 1.8% of the width sideways and 1% of the height vertically,
                // with a y cycle of about 14.5 s. The fixed 1.08 scale keeps the shifted image
                // over the edges.
                offsetX = sin * getWidth() * 0.018f;
                offsetY = ((float) Math.cos(elapsed / 2300.0d)) * getHeight() * 0.01f;
                scale = 1.08f;
            } else {
                scale = 1.0f;
                offsetY = 0.0f;
            }
            float width = bitmap.getWidth() * max * scale;
            float height = bitmap.getHeight() * max * scale;
            float left = (getWidth() - width) / 2.0f + offsetX;
            float top = (getHeight() - height) / 2.0f + offsetY;
            float right = (getWidth() + width) / 2.0f + offsetX;
            float bottom = (getHeight() + height) / 2.0f + offsetY;
            this.destRect.set(left, top, right, bottom);
            canvas.drawBitmap(bitmap, null, this.destRect, this.bitmapPaint);
            // Only the two moving modes request another frame. A null, recycled or unsized bitmap
            // skips this branch, so the redraw loop stops.
            if (this.animating && ("slowZoom".equals(this.motion) || "drift".equals(this.motion))) {
                postInvalidateOnAnimation();
            }
        }
    }

    public KenBurnsView(Context context, Bitmap bitmap, String motion) {
        super(context);
        this.destRect = new RectF();
        // Anti-aliasing plus bitmap filtering, for smooth scaling.
        this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.bitmap = bitmap;
        this.motion = motion;
        this.startTime = SystemClock.uptimeMillis();
        // Alpha 148 of 255 leaves the background partly see-through.
        this.bitmapPaint.setAlpha(148);
    }
}
