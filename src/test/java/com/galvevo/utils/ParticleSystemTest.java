/*
 * Drives ParticleSystem the way the renderers do, by emitting, updating and drawing. It checks the
 * private float buffers by reflection and counts particles through a GL10 proxy that records the
 * glDrawElements index count. emit fixes every argument except position x, alpha, colour change,
 * texture cell, time to live, count and tag.
 */
package com.galvevo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native particle engine, driven through ParticleSystem as the renderers drive it. */
@RunWith(RobolectricTestRunner.class)
public class ParticleSystemTest {
    private final ParticleSystem system = new ParticleSystem();

    /** Queues count particles of this tag at (x, 2, 3), size 2 growing by 2 a second, with no spread. */
    private void emit(float x, float alpha, float colorChange, int textureIndex, float ttl, int count, float tag) {
        system.emitParticlesBatch(x, 2, 3, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, -2, 0, 2, 0, 2, 0.5f, 0.6f, 0.7f, alpha, colorChange,
                textureIndex, ttl, 0, count, tag);
    }

    private float[] read(String buffer, int from, int length) throws Exception {
        Field field = ParticleSystem.class.getDeclaredField(buffer);
        field.setAccessible(true);
        float[] values = new float[length];
        // A duplicate has its own position, so reading does not move the system's buffer.
        FloatBuffer floats = ((FloatBuffer) field.get(system)).duplicate();
        floats.position(from);
        floats.get(values);
        return values;
    }

    private int drawn() {
        int[] count = new int[1];
        // Only glDrawElements is recorded, whose second argument is the index count; with no such
        // call the count stays 0.
        system.draw((GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glDrawElements")) count[0] = (Integer) args[1];
            return null;
        }));
        // Six indices per quad, one quad per particle.
        return count[0] / 6;
    }

    @Test
    public void eachTagIsToppedUpToItsCount() {
        emit(0, 1, 0, 0, 5, 100, 0);
        emit(0, 1, 0, 1, 5, 300, 4);
        system.updateBatch(0.01f);
        assertEquals(400, drawn());

        // The first batch is still alive, with 5 seconds to live, so the repeated requests add
        // nothing: tags 0 and 4 stay at 100 and 300, and the new tag 1 adds 150, giving 550, not
        // 950.
        emit(0, 1, 0, 0, 5, 100, 0);
        emit(0, 1, 0, 1, 5, 300, 4);
        emit(0, 1, 0, 0, 5, 150, 1);
        system.updateBatch(0.01f);
        assertEquals(550, drawn());
    }

    @Test
    public void thePoolHoldsAtMost700() {
        emit(0, 1, 0, 0, 5, 1000, 0);
        system.updateBatch(0.01f);
        // 1000 requested, 700 kept.
        assertEquals(700, drawn());
    }

    @Test
    public void deadParticlesLeaveAndTheLastLiveOneTakesTheirSlot() throws Exception {
        // Unlike the batch calls, emitParticles takes effect without an update: first two
        // particles at red 0.5 in cell 0 living 1 second, then one at red 0.9 in cell 1 living 3
        // seconds.
        system.emitParticles(0, 2, 3, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0.5f, 0.6f, 0.7f, 1, 0, 0, 1, 0, 2, 0);
        system.emitParticles(9, 2, 3, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0.9f, 0.6f, 0.7f, 1, 0, 1, 3, 0, 1, 1);
        assertEquals(3, drawn());

        system.update(1.5f);
        // After 1.5 seconds the two short-lived particles are gone and the survivor sits in slot
        // 0: its red 0.9 is the first colour, and its third texture coordinate, 0.5 rather than 0,
        // is the left edge of cell 1.
        assertEquals(1, drawn());
        assertEquals(0.9f, read("ColorBufferFast", 0, 1)[0], 0);
        assertEquals(0.5f, read("TextureBufferFast", 2, 1)[0], 0);

        system.update(1.5f);
        // After 3 seconds in all, the last particle's time is up too.
        assertEquals(0, drawn());
    }

    @Test
    public void aStepMovesGrowsAndFadesEachParticle() throws Exception {
        // a fireball puff: alpha 0 and colorChange 1, time to live 2; a star: alpha 1 and colorChange 2
        emit(0, 0, 1, 0, 2, 1, 0);
        emit(0, 1, 2, 1, 2, 1, 1);
        // A zero step brings the queued particles in without ageing them.
        system.updateBatch(0);
        system.updateBatch(0.5f);

        // velocity (1, 0, 0) with gravity (0, -2, 0): x 0.5, y 2 - 0.5; size 3
        assertArrayEquals(new float[] {2, 3, 3}, read("VertexBufferFast", 0, 3), 1e-6f);
        // time left 1.5 of 2
        assertArrayEquals(new float[] {0.5f, 0.6f, 0.7f, 0.75f}, read("ColorBufferFast", 0, 4), 1e-6f);
        // The star is the second quad: four vertices of four colour floats put its first alpha at
        // 16 + 3 = 19, and with colorChange 2 it stays 1.
        assertEquals(1f, read("ColorBufferFast", 4 * 4 + 3, 1)[0], 0);
    }

    @Test
    public void quadsAreCentredAndTexturedFromTheirAtlasCell() throws Exception {
        emit(1, 1, 0, 2, 5, 1, 0);
        system.updateBatch(0);
        // Centre (1, 2, 3) and size 2 put the corners at x 1 ± 1 and y 2 ± 1, counterclockwise
        // from the upper right, all at z 3.
        assertArrayEquals(new float[] {2, 3, 3, 0, 3, 3, 0, 1, 3, 2, 1, 3}, read("VertexBufferFast", 0, 12), 0);
        // cell 2: column 0, row 1
        assertArrayEquals(new float[] {0.5f, 0.5f, 0, 0.5f, 0, 1, 0.5f, 1}, read("TextureBufferFast", 0, 8), 0);
    }
}
