/*
 * Feeds particle parameters to a native engine and draws the quads it produces with OpenGL ES 1.x.
 * The constructor builds a fixed index list for 700 quads, plus the vertex, texture and color
 * buffers that the native calls fill and draw reads. Particles spawn at once through
 * emitParticles, or emitParticlesBatch queues them and the next updateBatch spawns them while also
 * advancing the simulation. Each native call returns the live count that draw uses to size its
 * index range.
 */
package com.galvevo.utils;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ParticleSystem {
    final short _angle = 3;
    final short _alpha = 12;
    final short _InitialAlpha = 16;
    final short _tag = 19;
    final short _sizeChange = 21;
    final short _particleObjectSize = 25;
    /**
     * Floats per queued emitter: record n starts at n * 28, so the third queued emitter fills
     * slots 56 to 83.
     */
    final int commandLen = 28;
    /**
     * Holds 560 floats, which is 20 records of commandLen, so at most 20 emitParticlesBatch calls
     * fit between two updateBatch calls; a 21st writes at index 560 and throws
     * ArrayIndexOutOfBoundsException.
     */
    private float[] commandArray = null;
    private int emittersToRespawn = 0;
    private final int PARTICLECOUNT = 700;
    /**
     * Corners of a unit quad centered at the origin, counter-clockwise from top-right;
     * textureCoords lists each corner's texture position in the same order.
     */
    float[] coords = {0.5f, 0.5f, 0.0f, -0.5f, 0.5f, 0.0f, -0.5f, -0.5f, 0.0f, 0.5f, -0.5f, 0.0f};
    float[] textureCoords = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Live count last returned by native code; draw renders this many quads, and the index list
     * only covers PARTICLECOUNT of them.
     */
    private int ACTIVEPARTICLE = 0;
    private short[] IndexBufferArr = null;
    private FloatBuffer VertexBufferFast = null;
    private FloatBuffer TextureBufferFast = null;
    private ShortBuffer IndexBufferFast = null;
    private FloatBuffer ColorBufferFast = null;
    final short _x = 0;
    final short _y = 1;
    final short _z = 2;
    final short _size = 4;
    final short _InitialSize = 5;
    final short _vx = 6;
    final short _vy = 7;
    final short _vz = 8;
    final short _red = 9;
    final short _green = 10;
    final short _blue = 11;
    final short _InitialRed = 13;
    final short _InitialGreen = 14;
    final short _InitialBlue = 15;
    final short _timeToLive = 17;
    final short _initialTTL = 18;
    final short _colorChange = 20;
    final short _xGravity = 22;
    final short _yGravity = 23;
    final short _zGravity = 24;
    private static MersenneTwisterFast gen = new MersenneTwisterFast();

    private native int emitParticlesJNI(float cx, float cy, float cz, float dx, float dy, float dz, float vx, float vy, float vz, float dvx, float dvy, float dvz, float grx, float gry, float grz, float csize, float dsize, float sizeChange, float r, float g, float b, float a, float colorChange, int textureIndex, float cTTL, float dTTL, int countOfParticles, float tag, FloatBuffer vertexBuffer, FloatBuffer colorBuffer, FloatBuffer textureBuffer);

    private native int updateBatchJNI(float timeFrame, int emitterCount, float[] commands, FloatBuffer vertexBuffer, FloatBuffer colorBuffer, FloatBuffer textureBuffer);

    private native int updateJNI(float timeFrame, FloatBuffer vertexBuffer, FloatBuffer colorBuffer, FloatBuffer textureBuffer);

    static {
        // Runs once at class initialization; if the library is missing, the native methods cannot
        // link and this throws UnsatisfiedLinkError.
        System.loadLibrary("particle");
    }

    public ParticleSystem() {
        this.commandArray = new float[560];
        this.IndexBufferArr = new short[4200];
        int p = 0;
        int v = 0;
        // two triangles per particle quad
        while (p < PARTICLECOUNT) {
            // Quad p uses vertices 4p to 4p+3, split along its 0-2 diagonal: p = 2 gives 8, 9, 10
            // and 8, 10, 11. The highest value, 699 * 4 + 3 = 2799, fits the unsigned shorts that
            // draw uses.
            this.IndexBufferArr[(p * 6) + 0] = (short) (0 + v);
            this.IndexBufferArr[(p * 6) + 1] = (short) (1 + v);
            this.IndexBufferArr[(p * 6) + 2] = (short) (2 + v);
            this.IndexBufferArr[(p * 6) + 3] = (short) (0 + v);
            this.IndexBufferArr[(p * 6) + 4] = (short) (2 + v);
            this.IndexBufferArr[(p * 6) + 5] = (short) (3 + v);
            p++;
            v += 4;
        }
        // Sizes come from 700 quads of 4 vertices: 3 position floats per vertex give 8400, 2
        // texture floats give 5600 and 4 color floats give 11200, matching the component counts
        // draw passes to GL.
        this.VertexBufferFast = BufferUtils.newFloatBuffer(8400);
        this.TextureBufferFast = BufferUtils.newFloatBuffer(5600);
        this.IndexBufferFast = BufferUtils.newShortBuffer(4200);
        this.ColorBufferFast = BufferUtils.newFloatBuffer(11200);
        BufferUtils.copy(this.IndexBufferArr, 0, this.IndexBufferFast, 4200);
    }

    public void draw(GL10 gl) {
        glManager.glEnableClientState(gl, GL10.GL_TEXTURE_COORD_ARRAY);
        glManager.glEnableClientState(gl, GL10.GL_VERTEX_ARRAY);
        glManager.glEnableClientState(gl, GL10.GL_COLOR_ARRAY);
        glManager.glDisableClientState(gl, GL10.GL_NORMAL_ARRAY);
        // GL ES 1.1 reads these pointers as offsets while a buffer object is bound, so this draw
        // needs buffer 0 bound on both the array and the element targets.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.VertexBufferFast);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.TextureBufferFast);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, this.ColorBufferFast);
        // Six indices per live quad, so 150 particles draw 900 indices; a count of 0 draws
        // nothing.
        gl.glDrawElements(GL10.GL_TRIANGLES, this.ACTIVEPARTICLE * 6, GL10.GL_UNSIGNED_SHORT, this.IndexBufferFast);
    }

    /**
     * Only records the emitter in commandArray for the next updateBatch; textureIndex and
     * countOfParticles are stored as floats, which are exact for integers up to 16777216.
     */
    public void emitParticlesBatch(float cx, float cy, float cz, float dx, float dy, float dz, float vx, float vy, float vz, float dvx, float dvy, float dvz, float grx, float gry, float grz, float csize, float dsize, float SizeChange, float r, float g, float b, float a, float ColorChange, int textureIndex, float cTTL, float dTTL, int countOfParticles, float TAG) {
        int comPos = this.emittersToRespawn * commandLen;
        this.commandArray[comPos + 0] = cx;
        this.commandArray[comPos + 1] = cy;
        this.commandArray[comPos + 2] = cz;
        this.commandArray[comPos + 3] = dx;
        this.commandArray[comPos + 4] = dy;
        this.commandArray[comPos + 5] = dz;
        this.commandArray[comPos + 6] = vx;
        this.commandArray[comPos + 7] = vy;
        this.commandArray[comPos + 8] = vz;
        this.commandArray[comPos + 9] = dvx;
        this.commandArray[comPos + 10] = dvy;
        this.commandArray[comPos + 11] = dvz;
        this.commandArray[comPos + 12] = grx;
        this.commandArray[comPos + 13] = gry;
        this.commandArray[comPos + 14] = grz;
        this.commandArray[comPos + 15] = csize;
        this.commandArray[comPos + 16] = dsize;
        this.commandArray[comPos + 17] = SizeChange;
        this.commandArray[comPos + 18] = r;
        this.commandArray[comPos + 19] = g;
        this.commandArray[comPos + 20] = b;
        this.commandArray[comPos + 21] = a;
        this.commandArray[comPos + 22] = ColorChange;
        this.commandArray[comPos + 23] = textureIndex;
        this.commandArray[comPos + 24] = cTTL;
        this.commandArray[comPos + 25] = dTTL;
        this.commandArray[comPos + 26] = countOfParticles;
        this.commandArray[comPos + 27] = TAG;
        this.emittersToRespawn++;
    }

    public void emitParticles(float cx, float cy, float cz, float dx, float dy, float dz, float vx, float vy, float vz, float dvx, float dvy, float dvz, float grx, float gry, float grz, float csize, float dsize, float SizeChange, float r, float g, float b, float a, float ColorChange, int textureIndex, float cTTL, float dTTL, int countOfParticles, float TAG) {
        // Spawns at once in native code, which writes into the shared buffers and returns the new
        // live count.
        this.ACTIVEPARTICLE = emitParticlesJNI(cx, cy, cz, dx, dy, dz, vx, vy, vz, dvx, dvy, dvz, grx, gry, grz, csize, dsize, SizeChange, r, g, b, a, ColorChange, textureIndex, cTTL, dTTL, countOfParticles, TAG, this.VertexBufferFast, this.ColorBufferFast, this.TextureBufferFast);
    }

    public void update(float timeFrame) {
        this.ACTIVEPARTICLE = updateJNI(timeFrame, this.VertexBufferFast, this.ColorBufferFast, this.TextureBufferFast);
    }

    public void updateBatch(float timeFrame) {
        // Passes emittersToRespawn so native code knows how many commandArray records are queued;
        // resetting it afterward applies each command once and lets the next batch refill from
        // record 0.
        this.ACTIVEPARTICLE = updateBatchJNI(timeFrame, this.emittersToRespawn, this.commandArray, this.VertexBufferFast, this.ColorBufferFast, this.TextureBufferFast);
        this.emittersToRespawn = 0;
    }
}
