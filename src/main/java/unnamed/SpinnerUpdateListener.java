package unnamed;

import android.animation.ValueAnimator;

public final class SpinnerUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final SpinnerView spinner;

    public SpinnerUpdateListener(SpinnerView spinnerView) {
        super();
        this.spinner = spinnerView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator runs 0..360, so angle is in degrees.
        this.spinner.angle = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.spinner.invalidate();
    }
}
