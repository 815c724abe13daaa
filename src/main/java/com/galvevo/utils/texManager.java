/*
 * Keeps a static registry that maps each hash name to a raw resource id, a GL texture name and a
 * dirty flag. addToTextureLoadList records which resource a name should use, and marks the name
 * dirty when that resource changes. loadOneTexture and loadTextures run with a live GL context,
 * store the Context and turn dirty names into freshly generated GL textures. contextDirty marks
 * every flagged name dirty again and drops its GL name, so the next load rebuilds it. bindTexture
 * caches the last bound name to skip repeated binds.
 */
package com.galvevo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class texManager {
	
	private static texManager _instance = null;
	/**
	 * Generated GL texture name per hash name; its size is what size() reports.
	 */
	private static HashMap<String, Integer> TextureIds = new HashMap<String, Integer>(); 
	/**
	 * Raw resource id per hash name; its keys are the names that the load methods walk.
	 */
	private static HashMap<String, Integer> ResIdsToLoad = new HashMap<String, Integer>(); 
	/**
	 * Absent entries mean never loaded, which isDirty treats as dirty.
	 */
	private static HashMap<String, Boolean> DirtyControl = new HashMap<String, Boolean>(); 
	/**
	 * Last name bound by this class, compared in bindTexture.
	 */
	private static int curTextureBinded = 0;

	private static Context mContext = null ;
	
	private texManager () {}
	
	 public static synchronized texManager getInstance( ) {
	      if (_instance == null) {
	         _instance = new texManager();
	      }
	      return _instance; 
	   }

     public static void addToTextureLoadList( String texfile, String HashName, Context context ) {
    	 	// getIdentifier returns 0 when no raw resource of that name exists, and that 0 is
    	 	// stored as is.
    	 	int resId = context.getResources().getIdentifier(context.getPackageName() + ":raw/" + texfile, null, null);  
        	// Re-registering a name with a different resource id forces a reload, while the same
        	// id keeps the current flag.
        	if ( texManager.ResIdsToLoad.get(HashName) != null ) {
        		if ( texManager.ResIdsToLoad.get(HashName) != resId ) {
        			texManager.setDirtyFlag(HashName);
        		}
        	}
        	texManager.ResIdsToLoad.put(HashName, resId);
     }

     private static void loadTexture( GL10 gl, String HashName ) {
	    Bitmap bitmap = null; 
                 	     
    	if(texManager.isDirty(HashName)) {
    		 // Every reload generates a new GL name, replaces the stored one for this name and
    		 // deletes the old one, unless contextDirty already has.
    		 Integer oldId = texManager.TextureIds.put(HashName, texManager.GLGetTexId( gl ));
    		 if ( oldId != null ) {
    			 gl.glDeleteTextures(1, new int[] {oldId}, 0);
    		 }
             gl.glBindTexture(GL11.GL_TEXTURE_2D, texManager.TextureIds.get(HashName));
             // Keeps the bind cache in step with the direct glBindTexture above.
             texManager.curTextureBinded = texManager.TextureIds.get(HashName);
             gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_NEAREST);
             gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
             gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
             gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE); 
	         // Reads the Context stored by loadOneTexture or loadTextures, so it must run after
	         // one of them sets it.
	         Utils.CreateTextureFromBitmapResource(texManager.mContext, texManager.ResIdsToLoad.get(HashName), bitmap ); 
	         texManager.clearDirtyFlag(HashName);
	        Log.e("TexManager", "Texture loaded. GLID=" + texManager.TextureIds.get(HashName) + " HashName=" + HashName );
    	}else{
    		Log.e("TexManager", "Texture already loaded. GLID=" + texManager.TextureIds.get(HashName) + " HashName=" + HashName );
    	}
     }

     /**
      * Loads at most one dirty texture per call and returns true, or false when none is dirty.
      * HashMap order decides which one goes first, not the order of registration.
      */
     public static boolean loadOneTexture(  GL10 gl, Context mCont  )
     {
    	 texManager.mContext = mCont;
    	 for ( String key : texManager.ResIdsToLoad.keySet() ) {
    	    if ( texManager.isDirty( key ) ) {
     	        loadTexture( gl, key );
    	        return true;
    	    }
    	}
    	return false;
     }	
	

     /**
      * Clean names are only logged, not reloaded.
      */
     public static void loadTextures(  GL10 gl, Context mCont  )
     {
    	 texManager.mContext = mCont;
    	 for ( String key : texManager.ResIdsToLoad.keySet() ) {
    		 texManager.loadTexture( gl, key );
    	}
     }
 
     
     public static int GetStoredTexId( String HashName ) {
    	 // Names with no generated texture yet give 0, which binds no texture.
    	 int retval=0;
    	 if ( texManager.TextureIds.get(HashName) != null ) {
    			retval = texManager.TextureIds.get(HashName);
         }
    	 return retval;
     }
    
    private static int GLGetTexId(GL10 gl)
    {
        int[] tmp = new int[1];
        gl.glGenTextures(1, tmp, 0);
        return tmp[0];
    }
    
    /**
     * Counts names that have a GL texture, not names that are merely registered.
     */
    public static int size( )
    {
    	return texManager.TextureIds.size();
    }
    
    private static void setDirtyFlag( String HashName ) {
    	 texManager.DirtyControl.put( HashName, true );
    }

    private static void clearDirtyFlag( String HashName ) {
    	 texManager.DirtyControl.put( HashName, false );
    }
    
    
    // Textures never seen before count as dirty, so they get loaded
    private static boolean isDirty( String HashName ) {
    	if ( texManager.DirtyControl.get( HashName ) != null )
    		return texManager.DirtyControl.get( HashName );
    	else
    		return true;
    }
    
    public static void contextDirty( GL10 gl ) {
    	
        // Only names that already have a flag are marked dirty here; those with a GL name have it
        // deleted and dropped.
        for ( String key : DirtyControl.keySet() ) {
    	    texManager.setDirtyFlag(key);
            Log.e("TexManager", "Texture dirty. GLID=" + texManager.TextureIds.get(key) + " HashName=" + key );
            Integer id = texManager.TextureIds.remove(key);
            if ( id != null ) {
                gl.glDeleteTextures(1, new int[] {id}, 0);
            }
    	}
        // -1 matches no bound id, so the next bindTexture call always binds.
        texManager.curTextureBinded = -1;
    	
    }
    
    /**
     * Counts only names that have a flag. A name that was registered but never loaded has no flag,
     * so it isn't counted even though isDirty treats it as dirty.
     */
    public static int dirtyCount() {
    	int retval = 0 ;
        for ( String key : DirtyControl.keySet() ) {
        	if ( texManager.isDirty(key) ) {
        		retval++;
        	}
    	}
		return retval;
    }
    
    public static void bindTexture( GL10 gl, int id) {
    	  
    	 // A repeated id, such as binding 7 twice in a row, issues only one GL call.
    	 if ( texManager.curTextureBinded != id ) {
    		 gl.glBindTexture(GL11.GL_TEXTURE_2D, id);
    		 curTextureBinded = id;
    	 }
    }

}
