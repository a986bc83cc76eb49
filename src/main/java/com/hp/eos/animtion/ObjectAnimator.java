package com.hp.eos.animtion;

/**
 * Animates a named property of a target object through its setter, e.g. "alpha", "x" or
 * "rotation" of a View.
 */
public class ObjectAnimator extends ValueAnimator {

    ObjectAnimator(android.animation.ObjectAnimator animator) {
        super(animator);
    }

    /**
     * With a single value the animation runs from the property's current value to that value.
     */
    public static ObjectAnimator ofFloat(Object target, String propertyName, float... values) {
        return new ObjectAnimator(android.animation.ObjectAnimator.ofFloat(target, propertyName, values));
    }
}
