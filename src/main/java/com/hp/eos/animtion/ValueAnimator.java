package com.hp.eos.animtion;

/**
 * Animates between values over time; the current value is read in an update listener.
 */
public class ValueAnimator extends Animator {

    public interface AnimatorUpdateListener {
        void onAnimationUpdate(ValueAnimator animation);
    }

    ValueAnimator(android.animation.ValueAnimator animator) {
        super(animator);
    }

    /**
     * Animates through the given int values; getAnimatedValue gives an Integer.
     */
    public static ValueAnimator ofInt(int... values) {
        return new ValueAnimator(android.animation.ValueAnimator.ofInt(values));
    }

    @Override
    public ValueAnimator setDuration(long duration) {
        super.setDuration(duration);
        return this;
    }

    public void addUpdateListener(final AnimatorUpdateListener listener) {
        ((android.animation.ValueAnimator) animator).addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                listener.onAnimationUpdate(ValueAnimator.this);
            }
        });
    }

    public Object getAnimatedValue() {
        return ((android.animation.ValueAnimator) animator).getAnimatedValue();
    }
}
