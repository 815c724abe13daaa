package com.galvevo.utils;

/**
 * The Mersenne Twister generator the renderers and ParticleSystem draw from (nextFloat(),
 * nextInt(int)), as served by scijava-common.
 */
public class MersenneTwisterFast extends org.scijava.util.MersenneTwisterFast {
}
