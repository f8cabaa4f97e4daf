/*
 * Turns a step count into a distance string for display.
 */
package com.belrofen.step.lib;

public class SportStepJsonUtils {

    /**
     * Kilometres walked, two decimals, at 0.6 m a step.
     */
    public static String getDistanceByStep(int steps) {
        // At 0.0006 km a step, 5000 steps gives 3.0, printed as "3.00".
        return String.format("%1$.2f", steps * 0.0006);
    }
}
