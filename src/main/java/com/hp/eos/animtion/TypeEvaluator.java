package com.hp.eos.animtion;

/**
 * Computes the value of an animated property for a fraction of the animation between a start and
 * an end value.
 */
public interface TypeEvaluator<T> {

    T evaluate(float fraction, T startValue, T endValue);

}
