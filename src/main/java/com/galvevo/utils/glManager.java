/*
 * Mirrors OpenGL ES state in static fields so that calls which would not change it never reach GL.
 * Each capability and client array has a code: 0 is unknown, so the next enable or disable always
 * goes to GL, 1 is enabled and 2 is disabled. Each buffer binding keeps the last bound name, with
 * -1 meaning unknown. init clears the cache and forces a known state, and every later change must
 * go through these methods: a direct gl call leaves the cache stale, and a later call that matches
 * the stale value would be skipped.
 */
package com.galvevo.utils;

import android.content.Context;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class glManager {
    /**
     * Every method is static, so the instance from getInstance holds no state. The cache is plain
     * statics, read and written by whichever thread calls; for GL calls that is the thread with
     * the context current.
     */
    private static glManager _instance = null;
    private static Context mContext;
    static int GL10GL_TEXTURE_2D = 0;
    static int GL10GL_LIGHTING = 0;
    static int GL10GL_BLEND = 0;
    static int GL10GL_DEPTH_TEST = 0;
    static int GL10GL_DITHER = 0;
    static int GL10GL_VERTEX_ARRAY = 0;
    static int GL10GL_TEXTURE_COORD_ARRAY = 0;
    static int GL10GL_COLOR_ARRAY = 0;
    static int GL10GL_NORMAL_ARRAY = 0;
    // Not a flag: it starts at GL's default depth mask, true, so only a change reaches GL.
    static boolean GL10DEPTH_MASK = true;
    /**
     * -1 rather than 0 marks unknown, because 0 is a real name meaning unbind; the first bind of
     * any value therefore reaches GL.
     */
    static int vertBUFFNUM = -1;
    static int textBUFFNUM = -1;
    static int colorBUFFNUM = -1;
    static int normBUFFNUM = -1;
    static int indexBUFFNUM = -1;

    private glManager() {
    }

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls still share one
     * instance.
     */
    public static synchronized glManager getInstance() {
        if (_instance == null) {
            _instance = new glManager();
        }
        return _instance;
    }

    /**
     * Capabilities outside the five cases fall to default and are neither passed to GL nor cached,
     * so glEnable(gl, GL_CULL_FACE) does nothing.
     */
    public static void glEnable(GL10 gl, int prop) {
        switch (prop) {
            case GL10.GL_LIGHTING:
                if (GL10GL_LIGHTING != 1) {
                    gl.glEnable(GL10.GL_LIGHTING);
                    GL10GL_LIGHTING = 1;
                    return;
                }
                return;
            case GL10.GL_DEPTH_TEST:
                if (GL10GL_DEPTH_TEST != 1) {
                    gl.glEnable(GL10.GL_DEPTH_TEST);
                    GL10GL_DEPTH_TEST = 1;
                    return;
                }
                return;
            case GL10.GL_DITHER:
                if (GL10GL_DITHER != 1) {
                    gl.glEnable(GL10.GL_DITHER);
                    GL10GL_DITHER = 1;
                    return;
                }
                return;
            case GL10.GL_BLEND:
                if (GL10GL_BLEND != 1) {
                    gl.glEnable(GL10.GL_BLEND);
                    GL10GL_BLEND = 1;
                    return;
                }
                return;
            case GL10.GL_TEXTURE_2D:
                if (GL10GL_TEXTURE_2D != 1) {
                    gl.glEnable(GL10.GL_TEXTURE_2D);
                    GL10GL_TEXTURE_2D = 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Same scheme with 2 as the mark: from 0 the first call reaches GL and a repeat is skipped,
     * and other capabilities are ignored here too.
     */
    public static void glDisable(GL10 gl, int prop) {
        switch (prop) {
            case GL10.GL_DITHER:
                if (GL10GL_DITHER != 2) {
                    gl.glDisable(GL10.GL_DITHER);
                    GL10GL_DITHER = 2;
                }
                return;
            case GL10.GL_LIGHTING:
                if (GL10GL_LIGHTING != 2) {
                    gl.glDisable(GL10.GL_LIGHTING);
                    GL10GL_LIGHTING = 2;
                    return;
                }
                return;
            case GL10.GL_DEPTH_TEST:
                if (GL10GL_DEPTH_TEST != 2) {
                    gl.glDisable(GL10.GL_DEPTH_TEST);
                    GL10GL_DEPTH_TEST = 2;
                    return;
                }
                return;
            case GL10.GL_BLEND:
                if (GL10GL_BLEND != 2) {
                    gl.glDisable(GL10.GL_BLEND);
                    GL10GL_BLEND = 2;
                    return;
                }
                return;
            case GL10.GL_TEXTURE_2D:
                if (GL10GL_TEXTURE_2D != 2) {
                    gl.glDisable(GL10.GL_TEXTURE_2D);
                    GL10GL_TEXTURE_2D = 2;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Only these four arrays are tracked, with the same 0, 1 and 2 codes; any other value is
     * ignored.
     */
    public static void glEnableClientState(GL10 gl, int prop) {
        switch (prop) {
            case GL10.GL_VERTEX_ARRAY:
                if (GL10GL_VERTEX_ARRAY != 1) {
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    GL10GL_VERTEX_ARRAY = 1;
                    return;
                }
                return;
            case GL10.GL_NORMAL_ARRAY:
                if (GL10GL_NORMAL_ARRAY != 1) {
                    gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                    GL10GL_NORMAL_ARRAY = 1;
                    return;
                }
                return;
            case GL10.GL_COLOR_ARRAY:
                if (GL10GL_COLOR_ARRAY != 1) {
                    gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
                    GL10GL_COLOR_ARRAY = 1;
                    return;
                }
                return;
            case GL10.GL_TEXTURE_COORD_ARRAY:
                if (GL10GL_TEXTURE_COORD_ARRAY != 1) {
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    GL10GL_TEXTURE_COORD_ARRAY = 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public static void glDisableClientState(GL10 gl, int prop) {
        switch (prop) {
            case GL10.GL_VERTEX_ARRAY:
                if (GL10GL_VERTEX_ARRAY != 2) {
                    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                    GL10GL_VERTEX_ARRAY = 2;
                    return;
                }
                return;
            case GL10.GL_NORMAL_ARRAY:
                if (GL10GL_NORMAL_ARRAY != 2) {
                    gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
                    GL10GL_NORMAL_ARRAY = 2;
                    return;
                }
                return;
            case GL10.GL_COLOR_ARRAY:
                if (GL10GL_COLOR_ARRAY != 2) {
                    gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
                    GL10GL_COLOR_ARRAY = 2;
                    return;
                }
                return;
            case GL10.GL_TEXTURE_COORD_ARRAY:
                if (GL10GL_TEXTURE_COORD_ARRAY != 2) {
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    GL10GL_TEXTURE_COORD_ARRAY = 2;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Binds buf to the GL_ARRAY_BUFFER target, which all four attribute binders share, and points
     * the vertex array at its start with three floats per vertex. A pointer keeps the buffer that
     * was bound when it was set, so each attribute's cache stays valid while the others rebind the
     * target.
     */
    public static void glBindVertBuffer(GL10 gl, int buf) {
        if (vertBUFFNUM != buf) {
            ((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, buf);
            // Binding 0 returns the target to client memory and sets no pointer, so the caller
            // must supply a client-side pointer afterward.
            if (buf != 0) {
                ((GL11) gl).glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
            }
            vertBUFFNUM = buf;
        }
    }

    public static void glBindTextBuffer(GL10 gl, int buf) {
        if (textBUFFNUM != buf) {
            ((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, buf);
            if (buf != 0) {
                ((GL11) gl).glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
            }
            textBUFFNUM = buf;
        }
    }

    public static void glBindNormBuffer(GL10 gl, int buf) {
        if (normBUFFNUM != buf) {
            ((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, buf);
            if (buf != 0) {
                ((GL11) gl).glNormalPointer(GL10.GL_FLOAT, 0, 0);
            }
            normBUFFNUM = buf;
        }
    }

    public static void glBindColorBuffer(GL10 gl, int buf) {
        if (colorBUFFNUM != buf) {
            ((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, buf);
            // ES 1.x takes four color components only, so colors from a buffer object are read as
            // four floats per vertex, like ParticleSystem's client-side colors.
            if (buf != 0) {
                ((GL11) gl).glColorPointer(4, GL10.GL_FLOAT, 0, 0);
            }
            colorBUFFNUM = buf;
        }
    }

    /**
     * While a nonzero element buffer is bound, glDrawElements takes its index argument as an
     * offset into that buffer, so client-side indices, as in ParticleSystem.draw, need 0 bound
     * here.
     */
    public static void glBindIndexBuffer(GL10 gl, int buf) {
        if (indexBUFFNUM != buf) {
            ((GL11) gl).glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, buf);
            indexBUFFNUM = buf;
        }
    }

    public static void glDepthMask(GL10 gl, boolean DM) {
        if (GL10DEPTH_MASK != DM) {
            gl.glDepthMask(DM);
            GL10DEPTH_MASK = DM;
        }
    }

    /**
     * Resets the cache, then disables texturing, lighting, blending and the four client arrays and
     * unbinds both buffer targets directly on gl. The codes return to 0, not 2, so the first later
     * enable or disable of each still reaches GL once. Depth test and dither are left as they are,
     * and the depth mask is assumed to be true without a glDepthMask call.
     */
    public static void init(GL10 gl) {
        GL10GL_TEXTURE_2D = 0;
        GL10GL_LIGHTING = 0;
        GL10GL_BLEND = 0;
        GL10GL_DEPTH_TEST = 0;
        GL10GL_DITHER = 0;
        GL10GL_VERTEX_ARRAY = 0;
        GL10GL_TEXTURE_COORD_ARRAY = 0;
        GL10GL_COLOR_ARRAY = 0;
        GL10GL_NORMAL_ARRAY = 0;
        GL10DEPTH_MASK = true;
        vertBUFFNUM = -1;
        textBUFFNUM = -1;
        colorBUFFNUM = -1;
        normBUFFNUM = -1;
        indexBUFFNUM = -1;
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        ((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        ((GL11) gl).glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
}
