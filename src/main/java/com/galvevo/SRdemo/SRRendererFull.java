/*
 * Renders an OpenGL ES 1.x particle scene for a live wallpaper or a GLSurfaceView: up to four
 * fireballs travel along chained cubic Bezier curves while star particles are emitted from the far
 * end of the view. Each onDrawFrame measures elapsed time, rebuilds the camera, reads back both
 * matrices to refresh the static frustum planes, advances the fireball paths through updateTP and
 * bezier_point, emits fireball and star batches into one ParticleSystem, then updates and draws
 * it. Most tuning comes from static settings on SRWallpaperService read every frame, so changes
 * apply without rebuilding the renderer. onSurfaceChanged sets the projection each frame reads
 * back, and onSurfaceCreated loads the particle texture before drawing. savePixels and saveBitmap
 * capture the framebuffer into a bitmap and write it out as a numbered PNG.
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

public class SRRendererFull implements GLSurfaceView.Renderer, GLWallpaperService.Renderer{

	private ActivityManager.MemoryInfo _memoryInfo;
	/**
	 * Shared by every instance and by the inner classes; all random placement, colour and jitter
	 * in this renderer draws from it.
	 */
	private static MersenneTwisterFast gen = new MersenneTwisterFast();
	/**
	 * lasttime starts at 0, so the first frame sees the whole epoch time as tf: it is clamped to
	 * 80 ms, but counter jumps past 5000 and triggers a colour refresh at once.
	 */
	long lasttime;
	long curtime=System.currentTimeMillis();
	long counter=0;
	/**
	 * Filled each frame by MatrixGetter and consumed by ExtractFrustum, in OpenGL's column-major
	 * 4x4 layout.
	 */
	float [] mProj=new float [16];
	float [] mModel=new	float [16];

	/**
	 * Sizes xp, yp, zp, sp and col; every star loop runs to this count, so it must match those
	 * arrays.
	 */
	private int starcount=300;
	/**
	 * Per-star positions; z runs from 40 down toward 1 in updateStarsPos, and sp scales each
	 * star's step between 0.5 and 1.
	 */
	private float [] xp;
	private float [] yp;
	private float [] zp;
	private float [] sp;
	private float [][] col;
	
	public float mAngle1 = 0.0f;
	private ParticleSystem mParticleSystem = new ParticleSystem();
	float[] tmp_hsv=new float[3];

	
	private Context mContext;
	private SR S;
	
	private boolean _logFps=false;
	private long _frameCount=0;
	private long _timeLastSample;
	private float _fps=0;
	public static final int FRAMERATE_SAMPLEINTERVAL_MS = 1000;
	/**
	 * Touch-drag deltas set by onTouchEvent; onDrawFrame decays each by 0.3 per frame while
	 * positive, so the starting 20 reaches zero or below after 67 frames.
	 */
	private float dx = 20;
	private float dy = 20;
	private float oldX;
	private float oldY;
	/**
	 * Milliseconds since the previous frame, clamped to 80 in onDrawFrame and passed to updateTP
	 * and the particle update as seconds.
	 */
	long tf;
	
	/**
	 * Fixed at four entries; every loop over SRWallpaperService.FireballCountSettings indexes it,
	 * so that setting must stay between 0 and 4.
	 */
	private Fireball[] Fireballs;
	
	/**
	 * Replaced under synchronized(this) in savePixels, with the previous bitmap recycled first.
	 */
	Bitmap mSavedBM;
	
	public SRRendererFull(Context context) {
		super();
		
		mContext=context;	
		
		Fireballs = new Fireball[4];
		
		int i;
		
		for (i=0;i<4;i++){
			Fireballs[i] = new Fireball();
		}
		
		S= new SR();

		
		col = new float[starcount][3];
		for (i=0;i<starcount;i++){
			// Picks a tint family from the integer part of a random value times three; each family
			// keeps one or two channels high so stars stay pale.
			switch ((int)(gen.nextFloat()*3)){
				case 0:
					col[i][0]=0.5f+0.5f*gen.nextFloat();
					col[i][1]=0.8f+0.2f*gen.nextFloat();
					col[i][2]=0.8f+0.2f*gen.nextFloat();
					break;
				case 1:
					col[i][0]=1.0f;
					col[i][1]=0.5f+0.5f*gen.nextFloat();
					col[i][2]=0.5f+0.5f*gen.nextFloat();
					break;
				case 2:
					col[i][0]=0.8f+0.2f*gen.nextFloat();
					col[i][1]=0.5f+0.5f*gen.nextFloat();
					col[i][2]=0.8f+0.2f*gen.nextFloat();
					break;
				case 3:
					col[i][0]=0.8f+0.2f*gen.nextFloat();
					col[i][1]=0.8f+0.2f*gen.nextFloat();
					col[i][2]=0.5f+0.5f*gen.nextFloat();
					break;
				default:
					break;			
			}
		}
		xp= new float [starcount];
		yp= new float [starcount];
		zp= new float [starcount];
		sp= new float [starcount];
		for (i=0 ; i < starcount ; i++){
			// Initial star field fills a 40 by 40 square in x and y with z between 0 and 40.
			xp[i]=40*gen.nextFloat()-20;
			yp[i]=40*gen.nextFloat()-20;
			zp[i]=40*gen.nextFloat();
			sp[i]=0.5f+gen.nextFloat()*0.5f;
		}
		
	}
								
	/**
	 * Four control points of one cubic Bezier segment plus the curve parameter tp; updateTP
	 * advances tp and starts a new segment once it reaches 1.
	 */
	private class trace{
		point[] points =  new point[4]; 
		private float tp=0;
		private trace(){		
			for (int i=0;i<4;i++){
				points[i] = new point();
				// Initial control points lie in a 40 by 40 square in x and y, in front of the
				// camera with z between 0 and -40.
				points[i].x= gen.nextFloat()*40-20;	
				points[i].y= gen.nextFloat()*40-20;	
				points[i].z= -(gen.nextFloat()*40);	
			}
		}
	}
	
	private class point{
		float x;
		float y;
		float z;
	}

	
	/**
	 * One flame emitter: its core follows the trace, R, G and B give the particle tint, and
	 * normSpeed turns seconds into Bezier parameter units.
	 */
	private class Fireball{

		private float R;
		private float G;
		private float B;
		private float A = 1f;

		private int texindex;
		public float normSpeed = 1;
		float [] hsv = new float [3];
		public trace trace= new trace();	
		public point curCorePos = new point();
		
		Fireball(){
			curCorePos.x=0;
			curCorePos.y=0;
			curCorePos.z=0;

			setTexAndColor();
		}
		
		private void setTexAndColor(){
			// A setting of 0 means a random tint index; otherwise the setting itself is the index,
			// and only values 1 to 4 reach a case below, leaving R, G and B as they were for any
			// other value.
			if (SRWallpaperService.FireballColorSettings == 0){
				texindex=fMath.Round(gen.nextFloat()*3f)+1;
			}else{
				texindex=SRWallpaperService.FireballColorSettings;
			}
			switch(texindex-1){
			case 0:
				// The brightness factor is 0.2 plus 0.8 times the flame setting as a percent; at
				// 50 it is 0.6, giving R 0.54, G 0.3 and B 0.18 for this tint.
				R=0.9f*(0.2f+0.8f*SRWallpaperService.FireballFlameSettings/100);
				G=0.5f*(0.2f+0.8f*SRWallpaperService.FireballFlameSettings/100);
				B=0.3f*(0.2f+0.8f*SRWallpaperService.FireballFlameSettings/100);
				break;
			case 1:
				R=0.3f*(0.2f+0.8f*SRWallpaperService.FireballFlameSettings/100);
				G=0.9f*(0.2f+0.8f*SRWallpaperService.FireballFlameSettings/100);
				B=0.5f*(0.2f+0.8f*SRWallpaperService.FireballFlameSettings/100);
				break;
			case 2:
				R=0.5f*(0.2f+0.8f*SRWallpaperService.FireballFlameSettings/100);
				G=0.5f*(0.2f+0.8f*SRWallpaperService.FireballFlameSettings/100);
				B=0.9f*(0.2f+0.8f*SRWallpaperService.FireballFlameSettings/100);
				break;
			case 3:
				R=0.9f*(0.2f+0.8f*SRWallpaperService.FireballFlameSettings/100);
				G=0.5f*(0.2f+0.8f*SRWallpaperService.FireballFlameSettings/100);
				B=0.9f*(0.2f+0.8f*SRWallpaperService.FireballFlameSettings/100);
				break;
			}			
		}
	}


	@Override
	public void onDrawFrame(GL10 gl) {
		
		curtime = System.currentTimeMillis();
		// counter adds the raw, unclamped interval, so a long pause still counts fully toward the
		// 5 s colour refresh.
		tf=(curtime-lasttime);
		lasttime=curtime;
		counter+=tf;
		// Clamp the frame length if the previous frame was too slow
		if (tf > 80) tf = 80;

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// Set the current matrix to be the modelview matrix
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// Reset the matrix
		gl.glLoadIdentity();
		// Camera at the origin looking down -z with y up; the scene lives at negative z, inside
		// the 1 to 40 depth range set in onSurfaceChanged.
		GLU.gluLookAt(gl,0,0,0,0,0,-10,0,1,0);
		// Both matrices are read after gluLookAt so ExtractFrustum sees this frame's view; the
		// projection is whatever onSurfaceChanged last loaded.
		MatrixGetter.getMatrix(gl, GL10.GL_PROJECTION, mProj);
		MatrixGetter.getMatrix(gl, GL10.GL_MODELVIEW, mModel);
		ExtractFrustum();

		glManager.glDisable(gl, GL10.GL_LIGHTING);
		glManager.glDisable(gl, GL10.GL_DEPTH_TEST);
		glManager.glEnable(gl, GL10.GL_BLEND);
		// Additive blending with depth testing off, so overlapping particles brighten each other
		// and draw order does not matter.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

		texManager.bindTexture(gl,texManager.GetStoredTexId("particles"));
		// Moves every fireball core before emitting, so new particles start from this frame's
		// position.
		updateTP(tf/1000f);
		float ox,oy,oz;
		
		if (SRWallpaperService.FireballEnableSettings){
			for (int i=0;i<SRWallpaperService.FireballCountSettings;i++){		
				// One jitter value in -1.5 to 1.5 is shared by all jitter slots of this fireball's
				// batch.
				float delta=gen.nextFloat()*3f-1.5f;
				ox=0;
				oy=0;
				oz=0;
				// The two size-based terms give 3.0 and 2.1 at a size setting of 50; the two terms
				// divided by the speed setting are 0.9 and 0.5 at 20, and halve to 0.45 and 0.25
				// at 40.
				mParticleSystem.emitParticlesBatch(Fireballs[i].curCorePos.x,Fireballs[i].curCorePos.y,Fireballs[i].curCorePos.z, ox,oy,oz,// pX,pY,pZ, oX,oY,oZ,
						delta,delta,10,delta,delta,delta,						  // gX,gY,gZ,dgX,dgY,dgZ,
						0,0,0,
						1+SRWallpaperService.FireballSizeSettings*4/100f,
						(1+SRWallpaperService.FireballSizeSettings*4/100f)*0.7f,
						1,
						Fireballs[i].R,Fireballs[i].G,Fireballs[i].B,
						0,1,0,
						0.9f  /(SRWallpaperService.FireballSpeedSettings/20f),
						0.5f  /(SRWallpaperService.FireballSpeedSettings/20f),
						100,i
						);
			}		
			
		}

		float starR=0;
		float starG=0;
		float starB=0;
		
		// Must be non-null, since equals is called on it; a value matching none of the four names
		// leaves the tint black, which adds nothing under the additive blend.
		String starsColor=SRWallpaperService.StarsColorSettings;
		if (starsColor.equals("rainbow")){
			switch (gen.nextInt(4)){
				case 0:
					starR=0.5f+0.5f*gen.nextFloat();
					starG=0.8f+0.2f*gen.nextFloat();
					starB=0.8f+0.2f*gen.nextFloat();
					break;
				case 1:
					starR=1.0f;
					starG=0.5f+0.5f*gen.nextFloat();
					starB=0.5f+0.5f*gen.nextFloat();
					break;
				case 2:
					starR=0.8f+0.2f*gen.nextFloat();
					starG=0.5f+0.5f*gen.nextFloat();
					starB=0.8f+0.2f*gen.nextFloat();
					break;
				case 3:
					starR=0.8f+0.2f*gen.nextFloat();
					starG=0.8f+0.2f*gen.nextFloat();
					starB=0.5f+0.5f*gen.nextFloat();
					break;
				default:
					break;			
			}	
		}else if (starsColor.equals("coldSpace")) {
			starR=0.0f+0.2f*gen.nextFloat();
			starG=0.2f+0.8f*gen.nextFloat();
			starB=0.8f+0.2f*gen.nextFloat();		
		}else if (starsColor.equals("hotGalactic")) {
			starR=0.8f+0.1f*gen.nextFloat();
			starG=0.1f+0.8f*gen.nextFloat();
			starB=0.0f;			
		}else if (starsColor.equals("oldGalactic")) {
			starR=0.8f+0.2f*gen.nextFloat();
			starG=0.2f+0.4f*gen.nextFloat();
			starB=0.0f+0.2f*gen.nextFloat();			
		}
		
		// Random extra spread of 0 to 3, scaled by the same speed factor as the base value of 10.
		float deltaStarsSpeed=gen.nextFloat()*3;
		
		// Stars start at z -40, the far plane, with random x and y offsets in -20 to 20. At a
		// speed setting of 50 the z term is 10 and the first timing term 5.714286; at 100 they
		// become 15 and 2.857.
		mParticleSystem.emitParticlesBatch(0,0,-40,gen.nextFloat()*40-20,gen.nextFloat()*40-20,0,
				0,		  0,		  10.0f*(0.5f+SRWallpaperService.StarsSpeedSettings/100f),
				0,		  0,		  deltaStarsSpeed*(0.5f+SRWallpaperService.StarsSpeedSettings/100f),
				0,		  0,		  0,
				2,        1,           0,
				starR,starG,starB,
				1,2,1,
				5.714286f*(1.5f-(SRWallpaperService.StarsSpeedSettings)/100f),
				1.0f*(1.5f-(SRWallpaperService.StarsSpeedSettings)/100f),
				300,4.0f
				);							
		// periodically refresh fireball colors
		if (counter >= 5000){
			// Only active fireballs get new colours; counter resets to 0 rather than to counter
			// minus 5000, so any overshoot is dropped.
			for (int i=0;i<SRWallpaperService.FireballCountSettings;i++){
				Fireballs[i].setTexAndColor();
			}
			counter=0;			
		}

		// Uses the clamped tf, so after a stall particles advance at most 80 ms worth in one step.
		mParticleSystem.updateBatch(tf / 1000f);

		mParticleSystem.draw(gl);

		// Grows by 0.1 each frame regardless of elapsed time.
		mAngle1 += 0.1;

		if (dx>0) dx-=0.3f;
		if (dy>0) dy-=0.3f;

		if (_logFps) doFps();
	}

	/**
	 * Static, so the planes are shared by all instances and by the static SphereInFrustum; each
	 * ExtractFrustum call overwrites them.
	 */
	static float clip[]=new float[16];
	static float frustum[][]= new float[6][4];

	/**
	 * Builds clip as projection times modelview and takes each plane as the fourth row plus or
	 * minus one of the first three rows, so a positive plane value means the inside. Dividing by
	 * the normal's length turns plane values into true distances, which SphereInFrustum compares
	 * against a radius.
	 */
	private void ExtractFrustum()
	{
		/* Combine the two matrices (multiply projection by modelview) */
		clip[ 0] = mModel[ 0] * mProj[ 0] + mModel[ 1] * mProj[ 4] + mModel[ 2] * mProj[ 8] + mModel[ 3] * mProj[12];
		clip[ 1] = mModel[ 0] * mProj[ 1] + mModel[ 1] * mProj[ 5] + mModel[ 2] * mProj[ 9] + mModel[ 3] * mProj[13];
		clip[ 2] = mModel[ 0] * mProj[ 2] + mModel[ 1] * mProj[ 6] + mModel[ 2] * mProj[10] + mModel[ 3] * mProj[14];
		clip[ 3] = mModel[ 0] * mProj[ 3] + mModel[ 1] * mProj[ 7] + mModel[ 2] * mProj[11] + mModel[ 3] * mProj[15];

		clip[ 4] = mModel[ 4] * mProj[ 0] + mModel[ 5] * mProj[ 4] + mModel[ 6] * mProj[ 8] + mModel[ 7] * mProj[12];
		clip[ 5] = mModel[ 4] * mProj[ 1] + mModel[ 5] * mProj[ 5] + mModel[ 6] * mProj[ 9] + mModel[ 7] * mProj[13];
		clip[ 6] = mModel[ 4] * mProj[ 2] + mModel[ 5] * mProj[ 6] + mModel[ 6] * mProj[10] + mModel[ 7] * mProj[14];
		clip[ 7] = mModel[ 4] * mProj[ 3] + mModel[ 5] * mProj[ 7] + mModel[ 6] * mProj[11] + mModel[ 7] * mProj[15];

		clip[ 8] = mModel[ 8] * mProj[ 0] + mModel[ 9] * mProj[ 4] + mModel[10] * mProj[ 8] + mModel[11] * mProj[12];
		clip[ 9] = mModel[ 8] * mProj[ 1] + mModel[ 9] * mProj[ 5] + mModel[10] * mProj[ 9] + mModel[11] * mProj[13];
		clip[10] = mModel[ 8] * mProj[ 2] + mModel[ 9] * mProj[ 6] + mModel[10] * mProj[10] + mModel[11] * mProj[14];
		clip[11] = mModel[ 8] * mProj[ 3] + mModel[ 9] * mProj[ 7] + mModel[10] * mProj[11] + mModel[11] * mProj[15];

		clip[12] = mModel[12] * mProj[ 0] + mModel[13] * mProj[ 4] + mModel[14] * mProj[ 8] + mModel[15] * mProj[12];
		clip[13] = mModel[12] * mProj[ 1] + mModel[13] * mProj[ 5] + mModel[14] * mProj[ 9] + mModel[15] * mProj[13];
		clip[14] = mModel[12] * mProj[ 2] + mModel[13] * mProj[ 6] + mModel[14] * mProj[10] + mModel[15] * mProj[14];
		clip[15] = mModel[12] * mProj[ 3] + mModel[13] * mProj[ 7] + mModel[14] * mProj[11] + mModel[15] * mProj[15];

		/* Extract the numbers for the RIGHT plane */
		frustum[0][0] = clip[ 3] - clip[ 0];
		frustum[0][1] = clip[ 7] - clip[ 4];
		frustum[0][2] = clip[11] - clip[ 8];
		frustum[0][3] = clip[15] - clip[12];

		/* Normalize the result */
		float t =  fMath.Sqrt( frustum[0][0] * frustum[0][0] + frustum[0][1] * frustum[0][1] + frustum[0][2] * frustum[0][2] );
		frustum[0][0] /= t;
		frustum[0][1] /= t;
		frustum[0][2] /= t;
		frustum[0][3] /= t;

		/* Extract the numbers for the LEFT plane */
		frustum[1][0] = clip[ 3] + clip[ 0];
		frustum[1][1] = clip[ 7] + clip[ 4];
		frustum[1][2] = clip[11] + clip[ 8];
		frustum[1][3] = clip[15] + clip[12];

		/* Normalize the result */
		t = fMath.Sqrt( frustum[1][0] * frustum[1][0] +
					    frustum[1][1] * frustum[1][1] +
					    frustum[1][2] * frustum[1][2] );
		frustum[1][0] /= t;
		frustum[1][1] /= t;
		frustum[1][2] /= t;
		frustum[1][3] /= t;

		/* Extract the BOTTOM plane */
		frustum[2][0] = clip[ 3] + clip[ 1];
		frustum[2][1] = clip[ 7] + clip[ 5];
		frustum[2][2] = clip[11] + clip[ 9];
		frustum[2][3] = clip[15] + clip[13];

		/* Normalize the result */
		t = fMath.Sqrt( frustum[2][0] * frustum[2][0] + frustum[2][1] * frustum[2][1] + frustum[2][2] * frustum[2][2] );
		frustum[2][0] /= t;
		frustum[2][1] /= t;
		frustum[2][2] /= t;
		frustum[2][3] /= t;

		/* Extract the TOP plane */
		frustum[3][0] = clip[ 3] - clip[ 1];
		frustum[3][1] = clip[ 7] - clip[ 5];
		frustum[3][2] = clip[11] - clip[ 9];
		frustum[3][3] = clip[15] - clip[13];

		/* Normalize the result */
		t = fMath.Sqrt( frustum[3][0] * frustum[3][0] + frustum[3][1] * frustum[3][1] + frustum[3][2] * frustum[3][2] );
		frustum[3][0] /= t;
		frustum[3][1] /= t;
		frustum[3][2] /= t;
		frustum[3][3] /= t;

		/* Extract the FAR plane */
		frustum[4][0] = clip[ 3] - clip[ 2];
		frustum[4][1] = clip[ 7] - clip[ 6];
		frustum[4][2] = clip[11] - clip[10];
		frustum[4][3] = clip[15] - clip[14];

		/* Normalize the result */
		t = fMath.Sqrt( frustum[4][0] * frustum[4][0] + frustum[4][1] * frustum[4][1] + frustum[4][2] * frustum[4][2] );
		frustum[4][0] /= t;
		frustum[4][1] /= t;
		frustum[4][2] /= t;
		frustum[4][3] /= t;

		/* Extract the NEAR plane */
		frustum[5][0] = clip[ 3] + clip[ 2];
		frustum[5][1] = clip[ 7] + clip[ 6];
		frustum[5][2] = clip[11] + clip[10];
		frustum[5][3] = clip[15] + clip[14];

		/* Normalize the result */
		t = fMath.Sqrt( frustum[5][0] * frustum[5][0] + frustum[5][1] * frustum[5][1] + frustum[5][2] * frustum[5][2] );
		frustum[5][0] /= t;
		frustum[5][1] /= t;
		frustum[5][2] /= t;
		frustum[5][3] /= t;
	}

	/**
	 * True only if the point lies strictly inside all six planes; a point exactly on any plane
	 * counts as outside.
	 */
	private boolean PointInFrustum( float x, float y, float z )
	{
		int p;
		boolean result=true ;
		for( p = 0; p < 6; p++ )
		{
			if(  frustum[p][0] * x + frustum[p][1] * y + frustum[p][2] * z + frustum[p][3] <= 0 )
			{
				result = false;
				break;
			}
		}
		return(result);
	}

	/**
	 * Returns 0 when the sphere lies wholly outside some plane, 2 when it is more than radius
	 * inside all six, and 1 otherwise. With radius 1, distances of 5 on five planes and 0.5 on one
	 * give 1; any distance of -1 or less returns 0 at once.
	 */
	static int SphereInFrustum( float x, float y, float z, float radius )
	{
		int p;
		int c=0;
		int result=0;
		float d;
		for( p = 0; p < 6; p++ )
		{
			d = frustum[p][0] * x + frustum[p][1] * y + frustum[p][2] * z + frustum[p][3] ;
			if( d <= -radius ){
				result = 0;
				return(result);
			}			
			if( d > radius ) {c++;}
		}
		result=2;
		if(c != 6 ) result=1;
		return(result);
	}

	/**
	 * tf is in seconds. The core is evaluated before the wrap test, so on the frame tp reaches 1
	 * it sits at or just past P3, which becomes the new P0.
	 */
	private void updateTP(float tf){
		for (int i=0;i<SRWallpaperService.FireballCountSettings;i++){
			Fireballs[i].trace.tp+=Fireballs[i].normSpeed*tf;
			bezier_point(Fireballs[i].trace, Fireballs[i].curCorePos);
			if (Fireballs[i].trace.tp>=1){
				// Order matters: the new P0 and P1 come from the old P3 and P2 before the loop
				// below overwrites points 2 and 3. P0 = old P3, so each new segment starts where
				// the last one ended, and P1 = old P2 reflected about P0, so the path stays smooth.
				Fireballs[i].trace.points[0].x=Fireballs[i].trace.points[3].x;
				Fireballs[i].trace.points[0].y=Fireballs[i].trace.points[3].y;
				Fireballs[i].trace.points[0].z=Fireballs[i].trace.points[3].z;

				Fireballs[i].trace.points[1].x=2*Fireballs[i].trace.points[0].x-Fireballs[i].trace.points[2].x;
				Fireballs[i].trace.points[1].y=2*Fireballs[i].trace.points[0].y-Fireballs[i].trace.points[2].y;
				Fireballs[i].trace.points[1].z=2*Fireballs[i].trace.points[0].z-Fireballs[i].trace.points[2].z;

				float rx=20;
				float ry=20;
				float d=20;
				// randomMove doubles the box that new control points are drawn from.
				if (SRWallpaperService.FireballMoveSettings.equals("randomMove")) {
					rx=40;
					ry=40;
					d=40;
				}


				for (int j=2;j<4;j++){
					// With the default 20, x and y are whole numbers from -10 to 9 and z from 0 to
					// -18; with 40, x and y run -20 to 19 and z 0 to -38.
					Fireballs[i].trace.points[j].x=gen.nextInt((int)rx)-rx/2;
					Fireballs[i].trace.points[j].y=gen.nextInt((int)ry)-ry/2;
					Fireballs[i].trace.points[j].z=-gen.nextInt((int)(d-1))+0;
				}

				// Puts the new end point on the other side of x = 0 from the start, so successive
				// segments swing across the view; a start at exactly 0 sends it to the
				// non-negative side.
				if (Fireballs[i].trace.points[0].x>0){
					Fireballs[i].trace.points[3].x=-Math.abs(Fireballs[i].trace.points[3].x);
				}else{
					Fireballs[i].trace.points[3].x=Math.abs(Fireballs[i].trace.points[3].x);
				}

				point [] points= Fireballs[i].trace.points;
				// Sum of the three control-polygon legs, used as the segment's length estimate.
				float totalTraceDist=fMath.Sqrt( (points[1].x - points[0].x)*(points[1].x - points[0].x) + (points[1].y - points[0].y)*(points[1].y - points[0].y) + (points[1].z - points[0].z)*(points[1].z - points[0].z));
						  totalTraceDist+=fMath.Sqrt(
						(points[2].x - points[1].x)*(points[2].x - points[1].x) + 
						(points[2].y - points[1].y)*(points[2].y - points[1].y) + 
						(points[2].z - points[1].z)*(points[2].z - points[1].z));
						  totalTraceDist+=fMath.Sqrt(
						(points[3].x - points[2].x)*(points[3].x - points[2].x) + 
						(points[3].y - points[2].y)*(points[3].y - points[2].y) + 
						(points[3].z - points[2].z)*(points[3].z - points[2].z));
				
				// Turns the speed setting into parameter units per second: a polygon of length 30
				// at speed 20 gives 0.667, so the segment takes 1.5 s.
				Fireballs[i].normSpeed=SRWallpaperService.FireballSpeedSettings/totalTraceDist;
				Fireballs[i].trace.tp=0;
			}
		}
	}


	/**
	 * Evaluates the cubic Bernstein form at tr.tp into the caller's point instead of allocating
	 * one. At tp 0.5 the four weights are 0.125, 0.375, 0.375 and 0.125.
	 */
	public void bezier_point(trace tr, point point_bezier_retval)
	{
		float tracePosition=tr.tp;
		float fpwr2=tracePosition*tracePosition;
		float fpwr3=tracePosition*tracePosition*tracePosition;
		float mt=(1-tracePosition);
		float mt_2=(1-tracePosition)*(1-tracePosition);
		float mt_3=(1-tracePosition)*(1-tracePosition)*(1-tracePosition);
		point_bezier_retval.x = mt_3*tr.points[0].x + 3*mt_2*tracePosition*tr.points[1].x + 3*mt*fpwr2*tr.points[2].x + fpwr3*tr.points[3].x;
		point_bezier_retval.y = mt_3*tr.points[0].y + 3*mt_2*tracePosition*tr.points[1].y + 3*mt*fpwr2*tr.points[2].y + fpwr3*tr.points[3].y;
		point_bezier_retval.z = mt_3*tr.points[0].z + 3*mt_2*tracePosition*tr.points[1].z + 3*mt*fpwr2*tr.points[2].z + fpwr3*tr.points[3].z;

	}

	/**
	 * Moves each star toward the camera by sp times the speed setting over 50, e.g. 0.75 per call
	 * for sp 0.75 at setting 50, and respawns it at z 40 with fresh x and y once z is 1 or less.
	 * With follow on, an x setting of 0.5 means no sideways drift.
	 */
	public void updateStarsPos(){
		for (int i=0;i<starcount;i++){

			if (zp[i]>1){
				zp[i]-=sp[i]*(SRWallpaperService.StarsSpeedSettings/50f);
				if (SRWallpaperService.StarsFollowLRSettings){
					xp[i]-=0.5f-SRWallpaperService.x;
				}
			}else{
				zp[i]=40;
				xp[i]=40*gen.nextFloat()-20;
				yp[i]=40*gen.nextFloat()-20;
			}
		}
	}

	@SuppressWarnings("unused")
	private void doFps() {
		// count frames and log the rate once per sample interval
		_frameCount++;
		long now = System.currentTimeMillis();
		long delta = now - _timeLastSample;
		if (delta >= FRAMERATE_SAMPLEINTERVAL_MS ) {
			_fps = (_frameCount / (delta / 1000f));
			Log.v("OpenGL", "FPS: " + Math.round(_fps));
			_timeLastSample = now;
			_frameCount = 0;
		}
	}

	/**
	 * Turning logging on restarts the sample window so the first reading is not measured from a
	 * stale timestamp.
	 */
	public void logFps( boolean onOrOff) {
		_logFps=onOrOff;
		if (_logFps) {
			_timeLastSample = System.currentTimeMillis();
			_frameCount = 0;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		float ratio;

		gl.glViewport(0, 0, width, height);

		// Perpective
		ratio = (float) width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-ratio, ratio, -1, 1, 1, 40);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs on each new GL context, so the texture registry is refreshed and the particle
		// texture reloaded; the second name below is the one onDrawFrame looks up.
		glManager.init(gl);
		texManager.contextDirty(gl);
		texManager.addToTextureLoadList("particle", "particles", mContext);
		texManager.loadTextures(gl, mContext);
	}

	/**
	 * Reads rows 0 to y+h-1 of width w starting at column x, then keeps rows y to y+h-1 and flips
	 * them, since OpenGL's first row is the bottom. It needs a current GL context, so it belongs
	 * on the GL thread.
	 */
	public void savePixels(int x, int y, int w, int h, GL10 gl)
	{
		if (gl == null) {
			return;
		}
		synchronized(this)
		{
			if (mSavedBM != null) {
				mSavedBM.recycle();
				mSavedBM = null;
			}
		}
		int b[]=new int[w*(y+h)];
		int bt[]=new int[w*h];
		IntBuffer ib=IntBuffer.wrap(b);
		ib.position(0);
		gl.glReadPixels(x, 0, w, y+h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

		for(int i=0, k=0; i<h; i++, k++)
		{//remember, that OpenGL bitmap is incompatible with Android bitmap
			//and so, some correction need.             
			for(int j=0; j<w; j++)
			{
				int pix=b[(i+y)*w+j];
				// Swaps red and blue: on a little-endian device RGBA bytes read as an int come out
				// as 0xAABBGGRR, while Bitmap wants 0xAARRGGBB. For example 0xFF0000FF becomes
				// 0xFFFF0000, opaque red.
				int pb=(pix>>16)&0xff;
				int pr=(pix<<16)&0x00ff0000;
				int pix1=(pix&0xff00ff00) | pr | pb;
				// Source row k lands on row h-k-1, flipping the image vertically.
				bt[(h-k-1)*w+j]=pix1;
			}
		}

		Bitmap sb = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
		synchronized(this)
		{
			mSavedBM=sb;
		}
	}

	/**
	 * Tries filename1.png up to filename1999.png in path under external storage and writes to the
	 * first that does not exist, returning its absolute path. If all 1999 exist, the loop ends on
	 * an existing file and null is returned; any exception also gives null.
	 */
	static String saveBitmap(Bitmap bitmap,String path, String filename) {
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			File folder = new File(sdcard, path);
			folder.mkdirs();
			int i = 1;
			File file=null;
			while (i<2000){
				String totalFilename = filename+i+ ".png";
				file = new File(folder, totalFilename);
				i++;
				if (!file.exists()) break;
			}


			if (!file.exists()) {
				String path1=file.getAbsolutePath();
				try (FileOutputStream fos = new FileOutputStream(path1)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); // png always ignore quality param

					fos.flush();
				}
				return path1;
			}else{
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}	
	
	/** Touch event handler. */
	public boolean onTouchEvent(MotionEvent event) 
	{
		// get touch event coordinates
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Deltas are measured from the previous event's position.
			dx = x - oldX;
			dy = y - oldY;
		}		
		else if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// nothing to do on touch down
		}
			// Updated on every action, including down, so a new drag does not start with a jump
			// from the last drag's end.
			oldX = x;
			oldY = y;

			// Returns true to consume every event.
			return true;
		}
}
