/*
 * Float helpers over Math: Round gives the nearest int, with halves rounding up, and Sqrt gives a
 * float square root.
 */
package com.galvevo.SRdemo;

/**
 * The float maths the renderers use.
 */
public class fMath {

    public static int Round(float value) {
        return Math.round(value);
    }

    public static float Sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
