package com.hp.eos.animtion;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * Base of the animators. The timing is done by the platform animator it wraps; its callbacks are
 * passed on to the listeners added here with this wrapper as the argument.
 */
public abstract class Animator {

    public interface AnimatorListener {
        void onAnimationStart(Animator animation);

        void onAnimationEnd(Animator animation);

        void onAnimationCancel(Animator animation);

        void onAnimationRepeat(Animator animation);
    }

    final android.animation.Animator animator;

    private final ArrayList<AnimatorListener> listeners = new ArrayList<AnimatorListener>(2);

    Animator(android.animation.Animator animator) {
        this.animator = animator;
        // Listeners may be added after start, so one forwarder is installed for good and reads
        // a copy of the list at each callback.
        animator.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {
                for (AnimatorListener l : new ArrayList<AnimatorListener>(listeners)) {
                    l.onAnimationStart(Animator.this);
                }
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                for (AnimatorListener l : new ArrayList<AnimatorListener>(listeners)) {
                    l.onAnimationEnd(Animator.this);
                }
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                for (AnimatorListener l : new ArrayList<AnimatorListener>(listeners)) {
                    l.onAnimationCancel(Animator.this);
                }
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {
                for (AnimatorListener l : new ArrayList<AnimatorListener>(listeners)) {
                    l.onAnimationRepeat(Animator.this);
                }
            }
        });
    }

    /**
     * Must be called on a thread with a Looper, normally the UI thread.
     */
    public void start() {
        animator.start();
    }

    public Animator setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public void setInterpolator(Interpolator value) {
        animator.setInterpolator(value);
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    public void addListener(AnimatorListener listener) {
        listeners.add(listener);
    }
}
