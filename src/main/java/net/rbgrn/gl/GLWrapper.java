/*
 * Single method that takes a GL object and returns a GL.
 */
package net.rbgrn.gl;

import javax.microedition.khronos.opengles.GL;

public interface GLWrapper {

	GL wrap(GL gl);

}
