package com.galvevo.MatrixTracker;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the matrices that MatrixTrackingGL keeps for the GL it wrapped.
 */
public class MatrixGetter {

    /**
     * Fills m with the current GL_PROJECTION or GL_MODELVIEW matrix of gl, column-major.
     */
    public static void getMatrix(GL10 gl, int mode, float[] m) {
        ((MatrixTrackingGL) Proxy.getInvocationHandler(gl)).getMatrix(mode, m);
    }
}
