/*
 * Linearly interpolates between two numbers as floats: start 10, end 20 and fraction 0.25 give
 * 12.5.
 */
package com.hp.eos.animtion;

public class FloatEvaluator implements TypeEvaluator<Number> {

    @Override
    public Float evaluate(float fraction, Number startValue, Number endValue) {
        float startFloat = startValue.floatValue();
        return startFloat + fraction * (endValue.floatValue() - startFloat);
    }

}
