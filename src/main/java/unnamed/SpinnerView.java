/*
 * Draws the round loading indicator in one of three styles: "bars", "pulse", or a ring for any
 * other value. The fields count, progress, label and countdown are set by outside tasks, and the
 * centered text picks countdown first, then a percentage, then the label, then "M". startAnimation
 * and cancelAnimation own the single ValueAnimator that turns angle from 0 to 360; a null animator
 * is how the ring tells that it is not spinning.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import store.androidapplications.mobsik.loader.MobsikLoaderActivity;

public final class SpinnerView extends View {
    public ValueAnimator animator;
    public float angle;
    public final RectF bounds;
    public final int color;
    public int countdown;
    public int currentColor;
    public String label;
    public final Paint paint;
    public int progress;
    public final String style;

    @Override
    public final void onDraw(Canvas canvas) {
        // The inset is 13% of the width on every side, so the ring assumes a roughly square view.
        float inset = getWidth() * 0.13f;
        float right = getWidth() - inset;
        float bottom = getHeight() - inset;
        this.bounds.set(inset, inset, right, bottom);
        if ("bars".equals(this.style)) {
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(this.currentColor);
            float centerX = getWidth() / 2.0f;
            float barWidth = getWidth() * 0.065f;
            float spacing = getWidth() * 0.105f;
            // Five bars sit 10.5% of the width apart, each 52 degrees further along the wave, so
            // their heights ripple between 22% and 32% of the view height as angle turns.
            for (int i = -2; i <= 2; i++) {
                float wave = (float) Math.sin(Math.toRadians(this.angle + i * 52));
                float barHeight = (Math.abs(wave) * 0.1f + 0.22f) * getHeight();
                float halfWidth = barWidth / 2.0f;
                float barX = i * spacing + centerX;
                float halfHeight = barHeight / 2.0f;
                canvas.drawRoundRect(barX - halfWidth, getHeight() / 2.0f - halfHeight, barX + halfWidth,
                        getHeight() / 2.0f + halfHeight, halfWidth, halfWidth, this.paint);
            }
        } else if ("pulse".equals(this.style)) {
            // The radius moves between 21.5% and 28.5% of the width. A halo at 1.55 times that
            // radius, a ring and a solid center dot are layered on top of each other.
            float radius = ((float) Math.sin(Math.toRadians(this.angle)) * 0.035f + 0.25f) * getWidth();
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(PreloaderView.withAlpha(this.currentColor, 35));
            canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, 1.55f * radius, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(getWidth() * 0.035f);
            this.paint.setColor(PreloaderView.withAlpha(this.currentColor, 180));
            canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, radius, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(this.currentColor);
            canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, getWidth() * 0.075f, this.paint);
        } else {
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeCap(Paint.Cap.ROUND);
            this.paint.setStrokeWidth(getWidth() * 0.09f);
            this.paint.setColor(PreloaderView.withAlpha(this.currentColor, 70));
            canvas.drawArc(this.bounds, 0.0f, 360.0f, false, this.paint);
            this.paint.setColor(this.currentColor);
            if (this.progress >= 0) {
                // The arc starts at the top (-90 degrees) and sweeps 3.6 degrees per percent, so
                // 25% gives 90 degrees. At 0% a minimum sweep of 3.6 degrees still shows a sliver.
                canvas.drawArc(this.bounds, -90.0f, Math.max(3.6f, this.progress * 3.6f), false, this.paint);
            } else {
                // A 112-degree arc rotates with angle while spinning. A full circle is drawn when
                // no animator exists.
                canvas.drawArc(this.bounds, this.angle, this.animator == null ? 360.0f : 112.0f, false, this.paint);
            }
        }
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.WHITE);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Countdown digits are drawn largest, at 30% of the width; percentages at 21%; the label
        // at 18%.
        this.paint.setTextSize(getWidth() * (this.countdown > 0 ? 0.3f : this.progress >= 0 ? 0.21f : 0.18f));
        String text;
        if (this.countdown > 0) {
            text = Integer.toString(this.countdown);
        } else if (this.progress >= 0) {
            text = this.progress + "%";
        } else {
            text = this.label;
            if (text == null) {
                text = "M";
            }
        }
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;
        float ascent = this.paint.ascent();
        // Moving the baseline by half of ascent plus descent centers the text vertically around
        // the middle of the view.
        canvas.drawText(text, centerX, centerY - (this.paint.descent() + ascent) / 2.0f, this.paint);
    }

    @Override
    public final void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    public SpinnerView(MobsikLoaderActivity activity, String style, int color) {
        super(activity);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.bounds = new RectF();
        this.progress = -1;
        this.style = style;
        this.color = color;
        this.currentColor = color;
    }

    public final void startAnimation() {
        this.currentColor = this.color;
        this.countdown = 0;
        this.progress = -1;
        this.label = null;
        // Cancelling first keeps two animators from driving angle at once.
        cancelAnimation();
        this.animator = ValueAnimator.ofFloat(0.0f, 360.0f);
        this.animator.setDuration(1150);
        // One turn takes 1150 ms and repeats until cancelled.
        this.animator.setRepeatCount(ValueAnimator.INFINITE);
        this.animator.addUpdateListener(new SpinnerUpdateListener(this));
        this.animator.start();
    }

    public final void cancelAnimation() {
        if (this.animator != null) {
            this.animator.cancel();
            this.animator = null;
        }
    }
}
