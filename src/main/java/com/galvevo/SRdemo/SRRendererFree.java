/*
 * Draws a particle scene of a glowing fireball and a field of stars, and serves as the renderer
 * for both a GLSurfaceView and a GL wallpaper service. onSurfaceCreated loads the particle texture
 * and onSurfaceChanged sets the projection. Each onDrawFrame then measures the elapsed time, reads
 * back the projection and modelview matrices to rebuild six frustum planes, and moves the fireball
 * along chained cubic Bezier segments. It then emits the fireball and star particles into a single
 * ParticleSystem, which it updates and draws. Settings come from static fields on
 * SRWallpaperService. The class also captures the frame into a bitmap, saves bitmaps as PNG files,
 * tracks touch drags and can log the frame rate.
 */
package com.galvevo.SRdemo;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;

import com.galvevo.MatrixTracker.MatrixGetter;
import com.galvevo.utils.MersenneTwisterFast;
import com.galvevo.utils.ParticleSystem;
import com.galvevo.utils.glManager;
import com.galvevo.utils.texManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.gl.GLWallpaperService;

public class SRRendererFree implements GLSurfaceView.Renderer, GLWallpaperService.Renderer {
    private SR S;

    /**
     * Field initializers such as starcount and mParticleSystem have already run when this body
     * starts, and the static generator gen exists from class load, so the arrays below can be
     * sized from starcount.
     */
    public SRRendererFree(Context context) {
	mContext = context;
	int i;

	Fireballs = new Fireball[4];

	for (i = 0; i < 4; i++) {
	    Fireballs[i] = new Fireball();
	}

	S = new SR();

	col = new float[starcount][3];

	for (i = 0; i < starcount; i++) {

	    // Every star gets a pale tint: each channel of every branch stays between 0.5 and 1.
	    switch ((int) (gen.nextFloat() * 3)) {
	    case 0:
		col[i][0] = 0.5f + gen.nextFloat() * 0.5f;
		col[i][1] = 0.8f + gen.nextFloat() * 0.2f;
		col[i][2] = 0.8f + gen.nextFloat() * 0.2f;
		break;
	    case 1:
		col[i][0] = 1;
		col[i][1] = 0.5f + gen.nextFloat() * 0.5f;
		col[i][2] = 0.5f + gen.nextFloat() * 0.5f;
		break;
	    case 2:
		col[i][0] = 0.8f + gen.nextFloat() * 0.2f;
		col[i][1] = 0.5f + gen.nextFloat() * 0.5f;
		col[i][2] = 0.8f + gen.nextFloat() * 0.2f;
		break;
	    case 3:
		col[i][0] = 0.8f + gen.nextFloat() * 0.2f;
		col[i][1] = 0.8f + gen.nextFloat() * 0.2f;
		col[i][2] = 0.5f + gen.nextFloat() * 0.5f;
		break;
	    }
	}

	xp = new float[starcount];
	yp = new float[starcount];
	zp = new float[starcount];

	sp = new float[starcount];

	for (i = 0; i < starcount; i++) {
	    // A star starts with x and y in [-20, 20), depth z in [0, 40) and speed sp in [0.5, 1), so
	    // stars begin spread through the whole volume rather than all at the far end.
	    xp[i] = gen.nextFloat() * 40 - 20;
	    yp[i] = gen.nextFloat() * 40 - 20;
	    zp[i] = gen.nextFloat() * 40;

	    sp[i] = gen.nextFloat() * 0.5f + 0.5f;
	}

    }

    /**
     * Sizes all five star arrays at construction, so changing it later would leave the arrays out
     * of step with the loops that read it.
     */
    private int starcount = 300;

    private Fireball[] Fireballs;

    /**
     * xp, yp, zp, sp and col are parallel arrays indexed by star number.
     */
    private float[] xp;

    private float[] yp;

    private float[] zp;

    private float[] sp;

    private float[][] col;

    private Context mContext;

    public float mAngle1 = 0.0f;
    private ParticleSystem mParticleSystem = new ParticleSystem();

    float[] tmp_hsv = new float[3];

    private float oldX;
    private float oldY;

    long curtime = System.currentTimeMillis();
    long tf;
    /**
     * Milliseconds since the fireball colors were last recomputed; onDrawFrame resets it after
     * 5000.
     */
    long counter = 0;
    /**
     * Starts at 0, so the first frame's delta is the whole current epoch time, which onDrawFrame
     * clamps for motion.
     */
    long lasttime;
    /**
     * Column-major 4x4 matrices filled each frame by MatrixGetter and combined in ExtractFrustum.
     */
    float mProj[] = new float[16];
    float mModel[] = new float[16];
    /**
     * Six planes (a, b, c, d), static and therefore shared by every instance; SphereInFrustum,
     * being static, can read only this shared copy.
     */
    static float[][] frustum = new float[6][4];
    static float[] clip = new float[16];

    static private MersenneTwisterFast gen = new MersenneTwisterFast();

    public static final int FRAMERATE_SAMPLEINTERVAL_MS = 1000;

    // ==========================================================================================================================================================
    // private class trace

    private class trace {
	/**
	 * The four control points of one cubic Bezier segment; points[0] is the start and points[3]
	 * the end.
	 */
	point[] points = new point[4];

	private float tp; // ----- trace position

	private trace() {
	    tp = 0;

	    for (int i = 0; i < 4; i++) {
		points[i] = new point();

		// The first segment gets x and y in [-20, 20) and z in (-40, 0], in front of the camera
		// that looks down -z.
		points[i].x = gen.nextFloat() * 40 - 20;
		points[i].y = gen.nextFloat() * 40 - 20;
		points[i].z = -gen.nextFloat() * 40;
	    }

	}
    }

    // ==========================================================================================================================================================
    // private class fireball

    private class Fireball {
	private float R;
	private float G;
	private float B;
	private float A = 1;

	/**
	 * Rate in tp units per second; updateTP recomputes it for each new segment so the apparent
	 * speed stays roughly constant.
	 */
	public float normSpeed = 1; // ---- Скорость движения траектории

	float[] hsv = new float[3];

	public trace trace = new trace();
	public point curCorePos = new point();
	private int texindex; // ----- цвет

	Fireball() {

	    curCorePos.x = curCorePos.y = curCorePos.z = 0;

	    setTexAndColor();

	}

	/**
	 * With setting 0 a random index is drawn and offset by one; any other setting is used directly
	 * as the index. Only indices 1 to 4 set R, G and B, so any other value leaves the previous
	 * color (0 before the first call).
	 */
	private void setTexAndColor() {

	    // 0 means a random color
	    if (SRWallpaperService.FireballColorSettings == 0)
		texindex = fMath.Round(gen.nextFloat() * 3) + 1;
	    else
		texindex = SRWallpaperService.FireballColorSettings;

	    switch (texindex - 1) {
	    case 0:
		// The flame setting scales brightness: 0.2 + flame * 0.008 runs from 0.2 at 0 to 1.0 at
		// 100. For example, flame 50 gives 0.6, so this red-dominant case yields R 0.54, G 0.3, B
		// 0.18.
		R = (0.2f + SRWallpaperService.FireballFlameSettings * 0.8f / 100) * 0.9f;
		G = (0.2f + SRWallpaperService.FireballFlameSettings * 0.8f / 100) * 0.5f;
		B = (0.2f + SRWallpaperService.FireballFlameSettings * 0.8f / 100) * 0.3f;
		break;
	    case 1:
		R = (0.2f + SRWallpaperService.FireballFlameSettings * 0.8f / 100) * 0.3f;
		G = (0.2f + SRWallpaperService.FireballFlameSettings * 0.8f / 100) * 0.9f;
		B = (0.2f + SRWallpaperService.FireballFlameSettings * 0.8f / 100) * 0.5f;
		break;
	    case 2:
		R = (0.2f + SRWallpaperService.FireballFlameSettings * 0.8f / 100) * 0.5f;
		G = (0.2f + SRWallpaperService.FireballFlameSettings * 0.8f / 100) * 0.5f;
		B = (0.2f + SRWallpaperService.FireballFlameSettings * 0.8f / 100) * 0.9f;
		break;
	    case 3:
		R = (0.2f + SRWallpaperService.FireballFlameSettings * 0.8f / 100) * 0.9f;
		G = (0.2f + SRWallpaperService.FireballFlameSettings * 0.8f / 100) * 0.5f;
		B = (0.2f + SRWallpaperService.FireballFlameSettings * 0.8f / 100) * 0.9f;
		break;
	    }

	}

    }

    // ==========================================================================================================================================================
    // private class point

    private class point {
	float x;
	float y;
	float z;
    }

    // ==========================================================================================================================================================
    // updateTP

    private void updateTP(float timefactor) {

	// The loop runs for index 0 alone, so only Fireballs[0] moves and is drawn, although four are
	// built.
	for (int i = 0; i < 1; i++) {

	    // Advancing by normSpeed times seconds makes progress depend on time rather than on frame
	    // rate.
	    Fireballs[i].trace.tp += Fireballs[i].normSpeed * timefactor;

	    // The position is evaluated before the wrap check, so on the frame tp passes 1 the point
	    // lies just past the segment end.
	    bezier_point(Fireballs[i].trace, Fireballs[i].curCorePos);

	    if (Fireballs[i].trace.tp >= 1) {

		// The new segment starts where the old one ended. points[1] is the old points[2] reflected
		// about that joint, so the path stays smooth; it must be set before the loop below
		// overwrites points[2].
		Fireballs[i].trace.points[0].x = Fireballs[i].trace.points[3].x;
		Fireballs[i].trace.points[0].y = Fireballs[i].trace.points[3].y;
		Fireballs[i].trace.points[0].z = Fireballs[i].trace.points[3].z;

		Fireballs[i].trace.points[1].x = 2 * Fireballs[i].trace.points[0].x - Fireballs[i].trace.points[2].x;
		Fireballs[i].trace.points[1].y = 2 * Fireballs[i].trace.points[0].y - Fireballs[i].trace.points[2].y;
		Fireballs[i].trace.points[1].z = 2 * Fireballs[i].trace.points[0].z - Fireballs[i].trace.points[2].z;

		float range = 40;

		if (SRWallpaperService.FireballMoveSettings.equals("randomMove"))
		    range = 40;
		else
		    range = 20;

		// New control points: with range 40, x and y come from nextInt(40) - 20, giving -20 to 19,
		// and z from -nextInt(39), giving -38 to 0; with range 20 everything is halved.
		for (int f = 2; f < 4; f++) {
		    Fireballs[i].trace.points[f].x = gen.nextInt((int) range) - range / 2;
		    Fireballs[i].trace.points[f].y = gen.nextInt((int) range) - range / 2;
		    Fireballs[i].trace.points[f].z = -gen.nextInt((int) range - 1) + 0;
		}

		// Forces the new end point to the opposite side of x = 0 from the start, so each segment
		// swings across the screen.
		if (Fireballs[i].trace.points[0].x > 0)
		    Fireballs[i].trace.points[3].x = -Math.abs(Fireballs[i].trace.points[3].x);
		else
		    Fireballs[i].trace.points[3].x = Math.abs(Fireballs[i].trace.points[3].x);

		point[] p = Fireballs[i].trace.points;

		// Adds the three legs of the control polygon, a quick upper bound on the curve length.
		float totalTraceDist = fMath.Sqrt((p[1].x - p[0].x) * (p[1].x - p[0].x) + (p[1].y - p[0].y) * (p[1].y - p[0].y) + (p[1].z - p[0].z) * (p[1].z - p[0].z));
		totalTraceDist += fMath.Sqrt((p[2].x - p[1].x) * (p[2].x - p[1].x) + (p[2].y - p[1].y) * (p[2].y - p[1].y) + (p[2].z - p[1].z) * (p[2].z - p[1].z));
		totalTraceDist += fMath.Sqrt((p[3].x - p[2].x) * (p[3].x - p[2].x) + (p[3].y - p[2].y) * (p[3].y - p[2].y) + (p[3].z - p[2].z) * (p[3].z - p[2].z));

		// Speed is 50 units per second along that length. For example, a polygon of 100 gives
		// normSpeed 0.5, so the segment takes 2 seconds.
		Fireballs[i].normSpeed = 50 / totalTraceDist;

		// Overshoot past 1 is dropped, so the next segment starts exactly at its first point.
		Fireballs[i].trace.tp = 0;

	    }
	}

    }

    // =============================================================================================================================================
    // updateStarsPos

    public void updateStarsPos() {

	for (int i = 0; i < starcount; i++) {

	    // Each star moves toward the camera by its own speed per call and respawns at depth 40
	    // with a new x and y once its depth falls to 1 or below.
	    if (zp[i] > 1) {
		zp[i] -= sp[i] * 1;
		// When enabled, each call shifts x by 0.5 minus the service's x, so a value of 0.5 gives
		// no drift.
		if (SRWallpaperService.StarsFollowLRSettings)
		    xp[i] -= (0.5f - SRWallpaperService.x);
	    } else {
		zp[i] = 40;
		xp[i] = gen.nextFloat() * 40 - 20;
		yp[i] = gen.nextFloat() * 40 - 20;
	    }
	}
    }

    // =============================================================================================================================================
    // bezier_point

    public void bezier_point(trace tr, point result) {
	// cubic Bezier curve through the four trace points at position tr.tp
	final float t3 = tr.tp * tr.tp * tr.tp;
	// These are the Bernstein weights. At tp = 0.5 they are 0.125, 0.375, 0.375 and 0.125, which
	// sum to 1, so the result is a weighted average of the control points.
	final float t2 = tr.tp * tr.tp;

	final float t = tr.tp;

	final float D3 = (1 - tr.tp) * (1 - tr.tp) * (1 - tr.tp);
	final float D2 = (1 - tr.tp) * (1 - tr.tp);

	float D = (1 - tr.tp);

	// t3coef weights points[1] and t2coef weights points[2], despite their names.
	final float t3coef = 3 * D2 * t;
	final float t2coef = 3 * D * t2;

	result.x = tr.points[0].x * D3 + tr.points[1].x * t3coef + tr.points[2].x * t2coef + tr.points[3].x * t3;
	result.y = tr.points[0].y * D3 + tr.points[1].y * t3coef + tr.points[2].y * t2coef + tr.points[3].y * t3;
	result.z = tr.points[0].z * D3 + tr.points[1].z * t3coef + tr.points[2].z * t2coef + tr.points[3].z * t3;

    }

    // =============================================================================================================================================

    @Override
    public void onDrawFrame(GL10 gl) {

	curtime = System.currentTimeMillis();
	tf = curtime - lasttime;
	lasttime = curtime;

	// The counter is incremented before the clamp. On the first frame the epoch-sized delta pushes
	// it past 5000, so the fireball colors are recomputed at once.
	counter += tf;

	// Caps each step at 80 ms so that a long pause does not make the fireball and particles jump.
	if (tf > 80)
	    tf = 80;

	gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

	gl.glMatrixMode(GL10.GL_MODELVIEW);
	gl.glLoadIdentity();
	// The camera sits at the origin, looks down -z with +y up, matching the negative z values used
	// for points and emitters.
	GLU.gluLookAt(gl,

	0, 0, 0,

	0, 0, -10,

	0, 1, 0

	);

	// The matrices must be read after the modelview is loaded, because ExtractFrustum needs this
	// frame's camera together with the projection set in onSurfaceChanged.
	MatrixGetter.getMatrix(gl, GL10.GL_PROJECTION, mProj);
	MatrixGetter.getMatrix(gl, GL10.GL_MODELVIEW, mModel);

	ExtractFrustum();

	glManager.glDisable(gl, GL10.GL_LIGHTING);

	glManager.glDisable(gl, GL10.GL_DEPTH_TEST);

	// With source-alpha-to-one blending and depth testing off, overlapping particles add up and
	// brighten, and draw order does not matter.
	glManager.glEnable(gl, GL10.GL_BLEND);
	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

	// The name matches the second argument queued in onSurfaceCreated.
	texManager.bindTexture(gl, texManager.GetStoredTexId("particles"));

	updateTP(tf / 1000f);

	if (SRWallpaperService.FireballEnableSettings)
	    for (int i = 0; i < 1; i++) {
		// One random delta in [-1.5, 1.5) per frame feeds several emitter parameters, so the flame
		// jitters together.
		float delta = gen.nextFloat() * 3 - 1.5f;

		mParticleSystem.emitParticlesBatch(Fireballs[i].curCorePos.x, Fireballs[i].curCorePos.y, Fireballs[i].curCorePos.z, 0.0f, 0.0f, 0.0f, delta,
			delta, 10, delta, delta, delta, 0, 0, 0, 3, 2.1f, 1f, Fireballs[i].R, Fireballs[i].G, Fireballs[i].B, 0f, 1.0f, 0, 0.35999998f, 0.2f, 100, i);
	    }

	float R = 0;
	float G = 0;
	float B = 0;

	// this version always uses the rainbow colors, whatever the stars color setting
	String starsColor = "rainbow";

	if (starsColor.equals("rainbow")) {

	    // One color is chosen per frame and shared by the whole star batch, so color varies from
	    // batch to batch, not star to star.
	    switch (gen.nextInt(4)) {
	    case 0:
		R = 0.5f + gen.nextFloat() * 0.5f;
		G = 0.8f + gen.nextFloat() * 0.2f;
		B = 0.8f + gen.nextFloat() * 0.2f;
		break;
	    case 1:
		R = 1;
		G = 0.5f + gen.nextFloat() * 0.5f;
		B = 0.5f + gen.nextFloat() * 0.5f;
		break;
	    case 2:
		R = 0.8f + gen.nextFloat() * 0.2f;
		G = 0.5f + gen.nextFloat() * 0.5f;
		B = 0.8f + gen.nextFloat() * 0.2f;
		break;
	    case 3:
		R = 0.8f + gen.nextFloat() * 0.2f;
		G = 0.8f + gen.nextFloat() * 0.2f;
		B = 0.5f + gen.nextFloat() * 0.5f;
		break;
	    }

	} else if(starsColor.equals("coldSpace")) {
	    R = 0f + gen.nextFloat() * 0.2f;
	    G = 0.2f + gen.nextFloat() * 0.8f;
	    B = 0.8f + gen.nextFloat() * 0.2f;
	} else if (starsColor.equals("hotGalactic")) {
	    R = 0.8f + gen.nextFloat() * 0.1f;
	    G = 0.1f + gen.nextFloat() * 0.8f;
	    B = 0;
	} else if (starsColor.equals("oldGalactic")) {
	    R = 0.8f + gen.nextFloat() * 0.2f;
	    G = 0.2f + gen.nextFloat() * 0.4f;
	    B = 0f + gen.nextFloat() * 0.2f;
	}

	float deltaStarsSpeed = gen.nextFloat() * 3;

	// Stars are emitted at depth -40, the far clip distance set in onSurfaceChanged, with random x
	// and y offsets in [-20, 20).
	mParticleSystem.emitParticlesBatch(0,0,-40, gen.nextFloat() * 40 - 20, gen.nextFloat() * 40 - 20, 0,

		0.0f, 0.0f, 10, 0.00f, 0.0f, 0.0f + deltaStarsSpeed * 1f, 0, 0, 0.0f, 2f, 1f, 0, R, G, B, 1f, 2f, 1,

		1 / 0.175f, 1.0f, 300, 300 / 100.0f);

	// Calling setTexAndColor again every 5 seconds picks up changed settings and, in random mode,
	// a new color.
	if (counter >= 5000) {
	    for (int i = 0; i < 1; i++)
		Fireballs[i].setTexAndColor();
	    counter = 0;
	}

	// Particles are updated with the clamped delta in seconds, then drawn with the blend state set
	// above.
	mParticleSystem.updateBatch(tf / 1000f);

	mParticleSystem.draw(gl);
	mAngle1 += 0.1;

	// A positive drag delta shrinks by 0.3 each frame; starting from 20 it reaches zero or below
	// after 67 frames.
	if (dx > 0)
	    dx -= 0.3f;
	if (dy > 0)
	    dy -= 0.3f;

	if (_logFps)
	    doFps();

    }

    // =============================================================================================================================================
    // ExtractFrustum

    private void ExtractFrustum() {

	float t;

	// clip is projection times modelview in column-major order. Each plane below is row 3 of clip
	// plus or minus row 0, 1 or 2.
	clip[0] = mModel[0] * mProj[0] + mModel[1] * mProj[4] + mModel[2] * mProj[8] + mModel[3] * mProj[12];
	clip[1] = mModel[0] * mProj[1] + mModel[1] * mProj[5] + mModel[2] * mProj[9] + mModel[3] * mProj[13];
	clip[2] = mModel[0] * mProj[2] + mModel[1] * mProj[6] + mModel[2] * mProj[10] + mModel[3] * mProj[14];
	clip[3] = mModel[0] * mProj[3] + mModel[1] * mProj[7] + mModel[2] * mProj[11] + mModel[3] * mProj[15];

	clip[4] = mModel[4] * mProj[0] + mModel[5] * mProj[4] + mModel[6] * mProj[8] + mModel[7] * mProj[12];
	clip[5] = mModel[4] * mProj[1] + mModel[5] * mProj[5] + mModel[6] * mProj[9] + mModel[7] * mProj[13];
	clip[6] = mModel[4] * mProj[2] + mModel[5] * mProj[6] + mModel[6] * mProj[10] + mModel[7] * mProj[14];
	clip[7] = mModel[4] * mProj[3] + mModel[5] * mProj[7] + mModel[6] * mProj[11] + mModel[7] * mProj[15];

	clip[8] = mModel[8] * mProj[0] + mModel[9] * mProj[4] + mModel[10] * mProj[8] + mModel[11] * mProj[12];
	clip[9] = mModel[8] * mProj[1] + mModel[9] * mProj[5] + mModel[10] * mProj[9] + mModel[11] * mProj[13];
	clip[10] = mModel[8] * mProj[2] + mModel[9] * mProj[6] + mModel[10] * mProj[10] + mModel[11] * mProj[14];
	clip[11] = mModel[8] * mProj[3] + mModel[9] * mProj[7] + mModel[10] * mProj[11] + mModel[11] * mProj[15];

	clip[12] = mModel[12] * mProj[0] + mModel[13] * mProj[4] + mModel[14] * mProj[8] + mModel[15] * mProj[12];
	clip[13] = mModel[12] * mProj[1] + mModel[13] * mProj[5] + mModel[14] * mProj[9] + mModel[15] * mProj[13];
	clip[14] = mModel[12] * mProj[2] + mModel[13] * mProj[6] + mModel[14] * mProj[10] + mModel[15] * mProj[14];
	clip[15] = mModel[12] * mProj[3] + mModel[13] * mProj[7] + mModel[14] * mProj[11] + mModel[15] * mProj[15];

	// Right plane

	frustum[0][0] = clip[3] - clip[0];
	frustum[0][1] = clip[7] - clip[4];
	frustum[0][2] = clip[11] - clip[8];
	frustum[0][3] = clip[15] - clip[12];

	// Normalize the result

	t = fMath.Sqrt(frustum[0][0] * frustum[0][0] + frustum[0][1] * frustum[0][1] + frustum[0][2] * frustum[0][2]);
	frustum[0][0] /= t;
	frustum[0][1] /= t;
	frustum[0][2] /= t;
	frustum[0][3] /= t;

	// Left plane

	frustum[1][0] = clip[3] + clip[0];
	frustum[1][1] = clip[7] + clip[4];
	frustum[1][2] = clip[11] + clip[8];
	frustum[1][3] = clip[15] + clip[12];

	// Normalize the result

	t = fMath.Sqrt(frustum[1][0] * frustum[1][0] + frustum[1][1] * frustum[1][1] + frustum[1][2] * frustum[1][2]);
	frustum[1][0] /= t;
	frustum[1][1] /= t;
	frustum[1][2] /= t;
	frustum[1][3] /= t;

	// Bottom plane

	frustum[2][0] = clip[3] + clip[1];
	frustum[2][1] = clip[7] + clip[5];
	frustum[2][2] = clip[11] + clip[9];
	frustum[2][3] = clip[15] + clip[13];

	// Normalize the result

	t = fMath.Sqrt(frustum[2][0] * frustum[2][0] + frustum[2][1] * frustum[2][1] + frustum[2][2] * frustum[2][2]);
	frustum[2][0] /= t;
	frustum[2][1] /= t;
	frustum[2][2] /= t;
	frustum[2][3] /= t;

	// Top plane

	frustum[3][0] = clip[3] - clip[1];
	frustum[3][1] = clip[7] - clip[5];
	frustum[3][2] = clip[11] - clip[9];
	frustum[3][3] = clip[15] - clip[13];

	// Normalize the result

	t = fMath.Sqrt(frustum[3][0] * frustum[3][0] + frustum[3][1] * frustum[3][1] + frustum[3][2] * frustum[3][2]);
	frustum[3][0] /= t;
	frustum[3][1] /= t;
	frustum[3][2] /= t;
	frustum[3][3] /= t;

	// Far plane

	frustum[4][0] = clip[3] - clip[2];
	frustum[4][1] = clip[7] - clip[6];
	frustum[4][2] = clip[11] - clip[10];
	frustum[4][3] = clip[15] - clip[14];

	// Normalize the result

	t = fMath.Sqrt(frustum[4][0] * frustum[4][0] + frustum[4][1] * frustum[4][1] + frustum[4][2] * frustum[4][2]);
	frustum[4][0] /= t;
	frustum[4][1] /= t;
	frustum[4][2] /= t;
	frustum[4][3] /= t;

	// Near plane

	frustum[5][0] = clip[3] + clip[2];
	frustum[5][1] = clip[7] + clip[6];
	frustum[5][2] = clip[11] + clip[10];
	frustum[5][3] = clip[15] + clip[14];

	// Normalize the result

	t = fMath.Sqrt(frustum[5][0] * frustum[5][0] + frustum[5][1] * frustum[5][1] + frustum[5][2] * frustum[5][2]);
	frustum[5][0] /= t;
	frustum[5][1] /= t;
	frustum[5][2] /= t;
	frustum[5][3] /= t;

    }

    // =============================================================================================================================================
    // PointInFrustum

    @SuppressWarnings("unused")
    private boolean PointInFrustum(float x, float y, float z) {
	int p;

	// A point counts as inside only if it is strictly on the positive side of all six planes;
	// lying on a plane counts as outside.
	for (p = 0; p < 6; p++)
	    if (frustum[p][0] * x + frustum[p][1] * y + frustum[p][2] * z + frustum[p][3] <= 0)
		return false;

	return true;
    }

    // =============================================================================================================================================
    // SphereInFrustum

    static int SphereInFrustum(float x, float y, float z, float radius) {
	int p;
	int c = 0;
	float d;

	// Returns 0 when the sphere is wholly behind any plane, 2 when it is more than radius inside
	// all six, and 1 otherwise. For example, with radius 1, distances of 0.5 to one plane and 5 to
	// the rest give 1.
	for (p = 0; p < 6; p++) {
	    d = frustum[p][0] * x + frustum[p][1] * y + frustum[p][2] * z + frustum[p][3];
	    if (d <= -radius)
		return 0;
	    if (d > radius)
		c++;
	}
	return (c == 6) ? 2 : 1;
    }

    // =============================================================================================================================================
    // FPS logging

    private boolean _logFps = false;
    private long _frameCount;

    private float _fps;
    private long _timeLastSample;

    private void doFps() {

	_frameCount++;

	long now = System.currentTimeMillis();

	long timePassed = now - _timeLastSample;

	// The rate is computed only after at least one second has passed. For example, 45 frames in
	// 1500 ms gives 30 FPS.
	if (timePassed >= FRAMERATE_SAMPLEINTERVAL_MS) {

	    // time check
	    _fps = _frameCount / (timePassed / 1000.0f);
	    Log.v("OpenGL", "FPS: " + Math.round(_fps));

	    _timeLastSample = now;
	    _frameCount = 0;
	}

    }

    public void logFps(boolean logFps) {

	_logFps = logFps;
	if (_logFps) {
	    // Resets the baseline when logging is turned on; otherwise the first sample would measure
	    // from an old or zero timestamp.
	    _timeLastSample = System.currentTimeMillis();
	    _frameCount = 0;
	}

    }

    // =============================================================================================================================================
    // Surface change

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

	gl.glViewport(0, 0, width, height);

	// For example, a 1080 x 1920 surface gives 0.5625, so the horizontal extent is narrowed to
	// match the aspect ratio.
	float ratio = (float) width / height;

	gl.glMatrixMode(GL10.GL_PROJECTION);
	gl.glLoadIdentity();

	// Near plane at 1 and far plane at 40 bound the scene: stars respawn at depth 40 and are
	// emitted at -40.
	gl.glFrustumf(-ratio, ratio, -1, 1, 1, 40);

    }

    // =============================================================================================================================================
    // Surface create

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	glManager.init(gl);
	texManager.contextDirty(gl);
	// The texture must be loaded here, on the GL thread with a live context, before onDrawFrame
	// binds it by name.
	texManager.addToTextureLoadList("particle", "particles", mContext);
	texManager.loadTextures(gl, mContext);
    }

    // =============================================================================================================================================
    // Screenshot

    private ActivityManager.MemoryInfo _memoryInfo;

    Bitmap mSavedBM;

    public void savePixels(final int shotX, final int shotY, final int shotW, final int shotH, GL10 gl) {

	if (gl != null)
	{

	    // The old bitmap is recycled and replaced under the object's lock so that a reader holding
	    // the lock sees either the old or the new bitmap.
	    synchronized (this) {
		if (mSavedBM != null) {
		    mSavedBM.recycle();
		    mSavedBM = null;
		}
	    }

	    // The read covers rows from 0 up to shotY + shotH starting at column shotX, so b is sized
	    // for that many rows; the shot's own rows start at row shotY.
	    int[] b = new int[shotW * (shotH + shotY)];
	    int[] bt = new int[shotW * shotH];

	    IntBuffer ib = IntBuffer.wrap(b);
	    ib.position(0);
	    // glReadPixels fills rows from the bottom of the surface upward.
	    gl.glReadPixels(shotX, 0, shotW, shotY + shotH, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

	    int i = 0, k = 0;
	    for (i = 0, k = 0; i < shotH; i++, k++) {

		// remember, that OpenGL bitmap is incompatible with Android
		// bitmap
		// and so, some correction need.
		for (int j = 0; j < shotW; j++) {
		    // Swaps the red and blue bytes and keeps alpha and green; for example, 0xFF112233
		    // becomes 0xFF332211.
		    int pix = b[(i + shotY) * shotW + j];
		    int pb = (pix >> 16) & 0xff;
		    int pr = (pix << 16) & 0x00ff0000;
		    int pix1 = (pix & 0xff00ff00) | pr | pb;

		    // Row i is written to row shotH - 1 - i, which flips the bottom-up GL rows into
		    // top-down bitmap order.
		    bt[(shotH - k - 1) * shotW + j] = pix1;
		}
	    }

	    Bitmap sb = Bitmap.createBitmap(bt, shotW, shotH, Bitmap.Config.ARGB_8888);

	    synchronized (this) {
		mSavedBM = sb;
	    }

	}

    }

    static String saveBitmap(Bitmap bitmap, String folder, String fileName) {
	try {
	    // Create an unique file name
	    File sdCardDirectory = Environment.getExternalStorageDirectory();
	    File directory = new File(sdCardDirectory, folder);
	    directory.mkdirs();
	    File file = null;
	    for (int i = 1; i < 2000; i++) {
		String name = fileName + i + ".png";
		file = new File(directory, name);
		if (!file.exists())
		    break;
	    }
	    // If every name is taken the loop ends on an existing file, nothing is written and null is
	    // returned.
	    if (!file.exists()) {
		String filePath = file.getAbsolutePath();
		try (FileOutputStream fos = new FileOutputStream(filePath)) {
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		    fos.flush();
		}
		return filePath;
	    }
	} catch (Exception e) {
	}

	return null;

    }

    /**
     * Start at 20 and are reduced each frame in onDrawFrame.
     */
    private float dx = 20;
    private float dy = 20;

    public boolean onTouchEvent(MotionEvent event) {
	float x = event.getX();
	float y = event.getY();

	switch (event.getAction()) {

	case MotionEvent.ACTION_DOWN:

	    break;

	case MotionEvent.ACTION_MOVE:

	    // The drag delta is measured against the previous event, and ACTION_DOWN only sets that
	    // baseline through the assignments below.
	    dx = x - oldX;
	    dy = y - oldY;

	    break;

	case MotionEvent.ACTION_UP:
	    break;
	}

	// The position is stored for every action, so the first move after a touch-down measures from
	// the touch point.
	oldX = x;
	oldY = y;
	return true;
    }

}
