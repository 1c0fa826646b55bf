/*
 * Copies each animated value (0 to 360) into the spinner's angle and redraws it, which lets the
 * ValueAnimator drive the rotation.
 */
package unnamed;

import android.animation.ValueAnimator;

public final class SpinnerUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final SpinnerView spinner;

    public SpinnerUpdateListener(SpinnerView spinner) {
        this.spinner = spinner;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        this.spinner.angle = (Float) animator.getAnimatedValue();
        this.spinner.invalidate();
    }
}
