package com.hp.eos.animtion;

import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Plays a group of animators; duration and interpolator set here apply to each of them.
 */
public class AnimatorSet extends Animator {

    public AnimatorSet() {
        super(new android.animation.AnimatorSet());
    }

    /**
     * As in the animation API this package follows, the interpolator goes to the animators added
     * so far only (the platform set would apply it at start to every child).
     */
    @Override
    public void setInterpolator(Interpolator value) {
        for (android.animation.Animator child : ((android.animation.AnimatorSet) animator).getChildAnimations()) {
            child.setInterpolator(value);
        }
    }

    public void playTogether(Collection<Animator> items) {
        ArrayList<android.animation.Animator> list = new ArrayList<android.animation.Animator>(items.size());
        for (Animator item : items) {
            list.add(item.animator);
        }
        ((android.animation.AnimatorSet) animator).playTogether(list);
    }
}
