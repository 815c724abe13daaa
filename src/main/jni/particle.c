/*
 * The particle engine behind com.galvevo.utils.ParticleSystem. Each ParticleSystem instance owns
 * a pool of up to 700 particles of 25 floats, laid out as ParticleSystem's constants say. Live
 * particles always fill slots 0..n-1, and every call writes them into the instance's vertex,
 * colour and texture buffers as quads and returns n.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define PARTICLECOUNT 700
#define SIZE 25
#define COMMANDLEN 28

enum { X, Y, Z, ANGLE, PSIZE, INITIAL_SIZE, VX, VY, VZ, RED, GREEN, BLUE, ALPHA,
       INITIAL_RED, INITIAL_GREEN, INITIAL_BLUE, INITIAL_ALPHA, TTL, INITIAL_TTL, TAG,
       COLOR_CHANGE, SIZE_CHANGE, XGRAVITY, YGRAVITY, ZGRAVITY };

/* ParticleSystem's coords (x, y of each corner) and textureCoords, in their order. */
static const float corner[8] = {0.5f, 0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, -0.5f};
static const float texCoord[8] = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

struct pool {
    jweak owner;
    int count;
    unsigned int seed;
    int cell[PARTICLECOUNT];
    float p[PARTICLECOUNT * SIZE];
    struct pool *next;
};

static struct pool *pools = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The pool of this ParticleSystem; a pool whose owner was collected is taken over empty. */
static struct pool *poolOf(JNIEnv *env, jobject thiz)
{
    struct pool *it, *unused = NULL;
    pthread_mutex_lock(&lock);
    for (it = pools; it != NULL; it = it->next) {
        if ((*env)->IsSameObject(env, it->owner, thiz))
            break;
        if (unused == NULL && (*env)->IsSameObject(env, it->owner, NULL))
            unused = it;
    }
    if (it == NULL) {
        if (unused != NULL) {
            it = unused;
            (*env)->DeleteWeakGlobalRef(env, it->owner);
        } else {
            it = malloc(sizeof *it);
            it->seed = 2463534242u;
            it->next = pools;
            pools = it;
        }
        it->owner = (*env)->NewWeakGlobalRef(env, thiz);
        it->count = 0;
    }
    pthread_mutex_unlock(&lock);
    return it;
}

/* A uniform random number in [-1, 1] (xorshift). */
static float spread(struct pool *pl)
{
    pl->seed ^= pl->seed << 13;
    pl->seed ^= pl->seed >> 17;
    pl->seed ^= pl->seed << 5;
    return (pl->seed >> 8) * (2.0f / 16777215.0f) - 1.0f;
}

/* Ages, kills and moves the live particles by t seconds. */
static void step(struct pool *pl, float t)
{
    int i = 0;
    while (i < pl->count) {
        float *q = pl->p + i * SIZE;
        float a;
        q[TTL] -= t;
        if (q[TTL] <= 0) {
            /* the last live particle takes this slot and is stepped on the next pass */
            pl->count--;
            memcpy(q, pl->p + pl->count * SIZE, SIZE * sizeof(float));
            pl->cell[i] = pl->cell[pl->count];
            continue;
        }
        q[VX] += q[XGRAVITY] * t;
        q[VY] += q[YGRAVITY] * t;
        q[VZ] += q[ZGRAVITY] * t;
        q[X] += q[VX] * t;
        q[Y] += q[VY] * t;
        q[Z] += q[VZ] * t;
        q[PSIZE] += q[SIZE_CHANGE] * t;
        a = q[INITIAL_ALPHA] + q[COLOR_CHANGE] * (q[TTL] / q[INITIAL_TTL]);
        q[ALPHA] = a < 0 ? 0 : (a > 1 ? 1 : a);
        i++;
    }
}

/* Tops the particles tagged c[27] up to c[26], as room allows. */
static void apply(struct pool *pl, const float *c)
{
    int live = 0, i, n;
    for (i = 0; i < pl->count; i++)
        if (pl->p[i * SIZE + TAG] == c[27])
            live++;
    for (n = (int) c[26] - live; n > 0 && pl->count < PARTICLECOUNT; n--) {
        float *q = pl->p + pl->count * SIZE;
        q[X] = c[0] + c[3] * spread(pl);
        q[Y] = c[1] + c[4] * spread(pl);
        q[Z] = c[2] + c[5] * spread(pl);
        q[VX] = c[6] + c[9] * spread(pl);
        q[VY] = c[7] + c[10] * spread(pl);
        q[VZ] = c[8] + c[11] * spread(pl);
        q[XGRAVITY] = c[12];
        q[YGRAVITY] = c[13];
        q[ZGRAVITY] = c[14];
        q[PSIZE] = q[INITIAL_SIZE] = c[15] + c[16] * spread(pl);
        q[SIZE_CHANGE] = c[17];
        q[RED] = q[INITIAL_RED] = c[18];
        q[GREEN] = q[INITIAL_GREEN] = c[19];
        q[BLUE] = q[INITIAL_BLUE] = c[20];
        q[ALPHA] = q[INITIAL_ALPHA] = c[21];
        q[COLOR_CHANGE] = c[22];
        q[TTL] = q[INITIAL_TTL] = c[24] + c[25] * spread(pl);
        q[TAG] = c[27];
        q[ANGLE] = 0;
        pl->cell[pl->count] = (int) c[23];
        pl->count++;
    }
}

/* Writes each live particle as a quad; texture cell i of the 2x2 atlas is column i % 2, row i / 2. */
static jint writeBuffers(JNIEnv *env, struct pool *pl, jobject vertexBuffer, jobject colorBuffer, jobject textureBuffer)
{
    float *v = (*env)->GetDirectBufferAddress(env, vertexBuffer);
    float *col = (*env)->GetDirectBufferAddress(env, colorBuffer);
    float *tex = (*env)->GetDirectBufferAddress(env, textureBuffer);
    int k, j;
    for (k = 0; k < pl->count; k++) {
        const float *q = pl->p + k * SIZE;
        float u0 = (float) (pl->cell[k] % 2), v0 = (float) (pl->cell[k] / 2);
        for (j = 0; j < 4; j++) {
            v[k * 12 + j * 3] = q[X] + corner[j * 2] * q[PSIZE];
            v[k * 12 + j * 3 + 1] = q[Y] + corner[j * 2 + 1] * q[PSIZE];
            v[k * 12 + j * 3 + 2] = q[Z];
            col[k * 16 + j * 4] = q[RED];
            col[k * 16 + j * 4 + 1] = q[GREEN];
            col[k * 16 + j * 4 + 2] = q[BLUE];
            col[k * 16 + j * 4 + 3] = q[ALPHA];
            tex[k * 8 + j * 2] = (u0 + texCoord[j * 2]) / 2;
            tex[k * 8 + j * 2 + 1] = (v0 + texCoord[j * 2 + 1]) / 2;
        }
    }
    return pl->count;
}

JNIEXPORT jint JNICALL Java_com_galvevo_utils_ParticleSystem_emitParticlesJNI(JNIEnv *env, jobject thiz,
        jfloat cx, jfloat cy, jfloat cz, jfloat dx, jfloat dy, jfloat dz, jfloat vx, jfloat vy, jfloat vz,
        jfloat dvx, jfloat dvy, jfloat dvz, jfloat grx, jfloat gry, jfloat grz, jfloat csize, jfloat dsize,
        jfloat sizeChange, jfloat r, jfloat g, jfloat b, jfloat a, jfloat colorChange, jint textureIndex,
        jfloat cTTL, jfloat dTTL, jint countOfParticles, jfloat tag,
        jobject vertexBuffer, jobject colorBuffer, jobject textureBuffer)
{
    const float command[COMMANDLEN] = {cx, cy, cz, dx, dy, dz, vx, vy, vz, dvx, dvy, dvz, grx, gry, grz,
            csize, dsize, sizeChange, r, g, b, a, colorChange, (float) textureIndex, cTTL, dTTL,
            (float) countOfParticles, tag};
    struct pool *pl = poolOf(env, thiz);
    apply(pl, command);
    return writeBuffers(env, pl, vertexBuffer, colorBuffer, textureBuffer);
}

JNIEXPORT jint JNICALL Java_com_galvevo_utils_ParticleSystem_updateBatchJNI(JNIEnv *env, jobject thiz,
        jfloat timeFrame, jint emitterCount, jfloatArray commands,
        jobject vertexBuffer, jobject colorBuffer, jobject textureBuffer)
{
    struct pool *pl = poolOf(env, thiz);
    jfloat *c = (*env)->GetFloatArrayElements(env, commands, NULL);
    int i;
    step(pl, timeFrame);
    for (i = 0; i < emitterCount; i++)
        apply(pl, c + i * COMMANDLEN);
    (*env)->ReleaseFloatArrayElements(env, commands, c, JNI_ABORT);
    return writeBuffers(env, pl, vertexBuffer, colorBuffer, textureBuffer);
}

JNIEXPORT jint JNICALL Java_com_galvevo_utils_ParticleSystem_updateJNI(JNIEnv *env, jobject thiz,
        jfloat timeFrame, jobject vertexBuffer, jobject colorBuffer, jobject textureBuffer)
{
    struct pool *pl = poolOf(env, thiz);
    step(pl, timeFrame);
    return writeBuffers(env, pl, vertexBuffer, colorBuffer, textureBuffer);
}
