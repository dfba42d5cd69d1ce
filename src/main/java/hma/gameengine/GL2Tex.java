/*
 * Keeps up to 64 GL textures in slots, looked up by their asset or file name. setTexture is the
 * entry point. On a miss it opens a stream, reserves a slot and starts a BitmapLoader thread to
 * decode the image off the GL thread. On each later call it pops one decoded entry from the
 * preloaded stack and uploads it on the calling thread, which must own the GL context. Each bind
 * refreshes a texture's expiry, and clean, run from setTexture, deletes expired textures unless
 * neverExpire is set. curResource remembers the last bind so a repeated request skips rebinding.
 */
package hma.gameengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import hma.kingdomcraft.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

public class GL2Tex {
	
	/**
	 * CLEAN_DELAY is the spacing between sweeps in clean; EXPIRE_TIME is how far past its last use
	 * a texture's expiry is set.
	 */
	private static final long CLEAN_DELAY = 10000, EXPIRE_TIME = 20000;
	
	/**
	 * GL texture names indexed by slot; the slot index is also TexDef.textureid and the value
	 * stored in resourceMap.
	 */
	private int textures[] = new int[64];
	
	/**
	 * A null entry marks a free slot; getFreeTextureId returns the lowest one.
	 */
	private TexDef inuse[] = new TexDef[textures.length];
	
	/**
	 * Filled by loader threads, drained one entry per setTexture call.
	 */
	private Stack<TexDef> preloaded = new Stack<TexDef>();
	
	private Hashtable<String,Integer> resourceMap = new Hashtable<String,Integer>();
	
	private TexDef curResource = null;
	
	/**
	 * Starting at -1 makes the first clean call sweep.
	 */
	private long nextclean = -1;
	
	public boolean MIPMAP = true;
	
	
	/**
	 * Moves the expiry of every occupied slot EXPIRE_TIME past the current wall-clock time, so
	 * sweeps soon after keep them.
	 */
	public void resetExpires() {
		for(int i=0; i < inuse.length; i++) if (inuse[i] != null) inuse[i].expires = System.currentTimeMillis() + EXPIRE_TIME;
	}
	
	/**
	 * Drops the name mapping and the slot, and deletes the GL texture of a loaded one. Clearing
	 * tex.resource stops the match in setTexture, so the next request for this name loads it
	 * again.
	 */
	public void removeResource(String resource) {
		if (resourceMap.containsKey(resource)) {
			Log.w("GLTex.removeResource", "Removing resource:"+resource);
			Integer id = resourceMap.get(resource);
			if (id != null) {
				TexDef tex = inuse[id];
				if (tex != null) tex.resource = null;
				if (tex != null && tex.loaded) GLES20.glDeleteTextures(1, textures, id);
				resourceMap.remove(resource);
				inuse[id] = null;
			}
		}
	}
	
	/**
	 * Returns true when resource is null, is already current, or is bound now; returns false while
	 * the image is still decoding, when no stream opens, or when all slots are taken, leaving
	 * texture 0 bound.
	 */
	public boolean setTexture(Util util, String resource, boolean neverExpire) {
		clean();
		
		// Only one finished decode is uploaded per call, so several pending loads are spread over
		// successive calls.
		if (!preloaded.isEmpty()) {
			TexDef tex = preloaded.pop();
			if (tex.bitmap != null || tex.cb != null) {
				tex.expires = Util.TIME + EXPIRE_TIME;
				if (tex.bitmap != null) loadGLTexture(tex.bitmap, tex.textureid);
				tex.loaded = true;
			}
		}
		
		// Unbinding and resetting the sampler uniform to unit 0 happens only if something was
		// bound.
		if (resource == null) {
			if (curResource != null) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				int mTextureUniformHandle = GLES20.glGetUniformLocation(util.activeProgram, "uTexture");
				GLES20.glUniform1i(mTextureUniformHandle, 0);
				curResource = null;
			}
		} else if (curResource != null && resource.equals(curResource.resource)) {
			curResource.expires = Util.TIME + EXPIRE_TIME;
		} else {
			boolean result = false;
			
			TexDef tex = null;

			Integer texid = resourceMap.get(resource);
			if (texid != null) tex = inuse[texid];
			
			// Assets are tried first, then the app's private files.
			if (tex == null) {
				InputStream in = null;
				try { in = util.context.getAssets().open(resource); } catch (IOException e) { }
				if (in == null) try { in = util.context.openFileInput(resource); } catch (IOException e) { }
				if (in != null) {
					tex = new TexDef();
					tex.neverExpire = neverExpire;
					// The slot and name mapping are taken before decoding finishes, so requests
					// during the decode find this entry and return false instead of starting a
					// second load.
					tex.textureid = getFreeTextureId();
					if (tex.textureid == -1) {
						Log.e("GLTex.setTexture", "Unable to get free texture id, memory full");
					} else {
						tex.resource = resource;
						tex.expires = System.currentTimeMillis() + EXPIRE_TIME;
						tex.loaded = false;
						inuse[tex.textureid] = tex;
						resourceMap.put(resource, tex.textureid);
						new BitmapLoader(tex, in);
					}
				} else {
					Log.e("GLTex.setTexture", "Unable to get stream for: " + resource);
				}
			} else if (tex.loaded) {
				result = true;
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[tex.textureid]);
				tex.expires = Util.TIME + EXPIRE_TIME;
				curResource = tex;
				return result;
			}		
			
			// Reached while the texture is still loading or after a failure.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			curResource = null;
			return result;
		}
		
		return true;
	}
	
	private int getFreeTextureId() {
		int i;
		for (i = 0; i < textures.length; i++) if (inuse[i] == null) return i;
		return -1;
	}
	
	/**
	 * Generates the GL name into textures[texture_id], sets repeat wrapping and filters, uploads
	 * level 0, then recycles the bitmap, so the bitmap must not be used again. curResource is
	 * cleared because the bind here changes the current binding.
	 */
	private void loadGLTexture(Bitmap bitmap, int texture_id) {
		
		GLES20.glGenTextures(1, textures, texture_id);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[texture_id]);

		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		
		if (MIPMAP) {
			GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST);
		} else {
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);			
		}
		
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		
		if (MIPMAP) {
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		}
		
		GLES20.glFlush();
		
		bitmap.recycle();
		
		curResource = null;

	}
	
	/**
	 * Sweeps only once Util.TIME passes nextclean. For example, a sweep at 5000 sets the next one
	 * to 15000. Only loaded, expired, non-neverExpire textures are deleted.
	 */
	private void clean() {
		if (nextclean < Util.TIME) {
			nextclean = Util.TIME + CLEAN_DELAY;
			for(int i = 0; i < inuse.length; i++) {
				if (inuse[i] != null && inuse[i].loaded) {
					if (inuse[i].expires < Util.TIME) {
						if (!inuse[i].neverExpire) {
							Log.v("GLTex.clean", "Cleaning up texture: " + inuse[i].resource);
							GLES20.glDeleteTextures(1, textures, inuse[i].textureid);
							GLES20.glFlush();
							resourceMap.remove(inuse[i].resource);
							inuse[i] = null;
							// Cleared because the deleted texture may have been the current one.
							curResource = null;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Deletes all 64 names, including free slots, and ignores any exception. It then nulls every
	 * table.
	 */
	public void destroy() {
		if (textures != null) {
			try {
				GLES20.glDeleteTextures(textures.length, textures, 0);
				GLES20.glFlush();
			} catch (Exception e) { }
		}
		textures = null;
		inuse = null;
		preloaded = null;
		resourceMap = null;
		curResource = null;
		Log.v("GLTex", "Destroy completed.");
	}
	
	/**
	 * Starts itself from the constructor. A failed decode leaves bitmap null, so setTexture pops it
	 * without marking it loaded.
	 */
	private class BitmapLoader extends Thread {
		TexDef tex;
		InputStream stream;
		public BitmapLoader(TexDef texDef, InputStream stream) {
			tex = texDef;
			this.stream = stream;
			this.start();
		}
		@Override
		public void run() {
			if (stream != null) {
				tex.bitmap = BitmapFactory.decodeStream(stream);
				try { stream.close(); } catch (IOException e) { }
				if (tex.bitmap != null) Log.e("GL2Tex", "Loaded bitmap: " + tex.bitmap.getWidth());
				// The null check covers destroy having run while this thread was decoding.
				if (preloaded != null && tex != null) preloaded.push(tex);
			}
		}
	}
	
	public static class TexDef {
		public String resource = "";
		public long expires = -1;
		public boolean loaded = false, neverExpire;
		public int textureid = -1;
		public Bitmap bitmap = null;
		public InputStream cb = null;
	}
}
