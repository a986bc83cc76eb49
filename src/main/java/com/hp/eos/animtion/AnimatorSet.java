package com.hp.eos.animtion;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Plays a group of animators; duration and interpolator set here apply to each of them.
 */
public class AnimatorSet extends Animator {

    public AnimatorSet() {
        super(new android.animation.AnimatorSet());
    }

    public void playTogether(Collection<Animator> items) {
        ArrayList<android.animation.Animator> list = new ArrayList<android.animation.Animator>(items.size());
        for (Animator item : items) {
            list.add(item.animator);
        }
        ((android.animation.AnimatorSet) animator).playTogether(list);
    }
}
