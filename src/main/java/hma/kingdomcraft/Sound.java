/*
 * Plays game sound effects through a SoundPool and runs looping background music on its own
 * thread. The constructor builds the pool, then starts the music thread and a loader thread that
 * queues every effect; onLoadComplete marks clips as playable, and the play calls skip any clip
 * not yet loaded. backgroundSoundHandle uses the position given to setCamPos to pick a background
 * type from camera height and the trees and humans in the chunk there. It passes that type to the
 * music thread and plays a random ambient effect every few seconds. After dispose, loads and plays
 * do nothing.
 */
package hma.kingdomcraft;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import hma.gameengine.GL2Vector;
import hma.kingdomcraft.creatures.Creature;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.objects.ObjectTree;

import java.util.Enumeration;
import java.util.Hashtable;

public class Sound implements android.media.SoundPool.OnLoadCompleteListener{

	/**
	 * Polls every 100 ms. A background change fades the current track out by 0.03 per tick: from
	 * the 0.25 cap that takes 9 ticks, about 0.9 s. It then swaps tracks and fades the new one in
	 * by 0.01 per tick, about 2.5 s to reach the cap.
	 */
	public static class MusicService extends Thread {
		
		public volatile boolean running = true;
		private MediaPlayer media = null;
		private int currentBackground = -1;
		/**
		 * Volatile because the game thread writes it through setBackground while this loop reads
		 * it.
		 */
		private volatile int gameBackground = -1;
		/**
		 * fade is the current player volume, kept between 0 and 0.25; fadeDir is the step added
		 * each tick, with 0 meaning idle.
		 */
		private float fadeDir = 0, fade=0;
		private Context context;
		
		public MusicService(Context context){
			setPriority(Thread.MIN_PRIORITY);
			this.context = context;
			start();
		}

		public void setBackground(final int background) {
			this.gameBackground = background;
		}
		
		@Override
		public void run(){
			Log.i("Sound","Music service started");
			while(running){
				if(currentBackground!=gameBackground) {
					fadeDir=-0.03f;
					// With no player there is nothing to fade out, so starting from 0 lets the
					// very next tick drop below zero and load the new track at once.
					if(media==null) fade = 0;
					currentBackground=gameBackground;
				}else if(fadeDir!=0 && (media!=null || (fade <= 0 && fadeDir < 0))){
					fade+=fadeDir;
					if(fade<0){
						// faded out completely: swap to the track of the new background and fade it in
						fade=0;fadeDir=0;
						if(media!=null){ media.stop(); media.release(); }
						media=null;
						// A background with no track here, such as _BACKGROUND_NOTHING, leaves
						// media null and the music silent.
						if(gameBackground==_BACKGROUND_FOREST) media = MediaPlayer.create(context, R.raw.bgforest);
						if(gameBackground==_BACKGROUND_SEA) media = MediaPlayer.create(context, R.raw.bgsea);
						if(gameBackground==_BACKGROUND_MOUNTAINS) media = MediaPlayer.create(context, R.raw.bgmountain);
						if(gameBackground==_BACKGROUND_TALKING) media = MediaPlayer.create(context, R.raw.bgcity);
						if(media!=null){
							media.setLooping(true);
							fadeDir=0.01f; fade=0;
							media.setVolume(fade, fade);
							media.start();
						}
					}else{
						if(fade>0.25){ 
							fade=0.25f;
							fadeDir=0;
						}
						if(media!=null) media.setVolume(fade, fade);
					}
				}
				try { Thread.sleep(100); } catch (Exception e) { Log.w("Sound","Music thread exception:"+e.getMessage()); }	
			}
			// The player is created and released only on this thread, once running turns false.
			if(media!=null){ media.stop(); media.release(); }
			context = null;
			Log.i("Sound","Music service stopped");
		}
	}
	
	/**
	 * created holds the load start time, used only for the timing log. loaded is set by
	 * onLoadComplete, and the play calls refuse clips until then.
	 */
	private static class Clip  {
		int rawFileId; long created; int soundPoolId; boolean loaded=false;
        public Clip(long time, int rawFileId, int soundPoolId) {
        	this.rawFileId=rawFileId; created=time; this.soundPoolId=soundPoolId;
    	}
    }	
	/**
	 * Keyed by raw resource id, so a second load of the same id replaces the first entry.
	 */
	private Hashtable<Integer, Clip> clips = new Hashtable<>();
	public SoundPool soundPool;
	public MusicService music;
	
	/**
	 * Linear scan over the table, returning null when no clip has that pool id.
	 */
	private Clip getClipFromSoundPoolId(final int soundPoolId){
		Enumeration<Clip> e = clips.elements(); Clip cl,res=null;
		while(e.hasMoreElements()){
			cl = e.nextElement();
			if(cl.soundPoolId==soundPoolId){ res=cl; break; }
		}
		return res;
	}
	
	public Sound(Util u){
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
			SoundPool.Builder builder = new SoundPool.Builder();
		    // At most five effects sound at once.
		    builder.setMaxStreams(5);
			builder.setAudioAttributes(audioAttributes);
			soundPool = builder.build();
		} else {
			Log.w("Sound", "Using pre Lollipop sound.");
	        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		}
		soundPool.setOnLoadCompleteListener(this);
		music = new MusicService(u.context);
		new BackLoader(u);
	}
	
	/**
	 * Queues the effects off the caller's thread. Each loadSound takes the Sound lock, so loads
	 * interleave safely with load callbacks and dispose. An id not listed here can never play.
	 */
	public class BackLoader extends Thread{
		Util u;
        public BackLoader(Util u) { this.u=u; start(); }
		public void run(){
			loadSound(u, R.raw.knock);
			loadSound(u, R.raw.emptybag);
			loadSound(u, R.raw.pickupstone);
			loadSound(u, R.raw.chopwood);
			loadSound(u, R.raw.droprock);
			loadSound(u, R.raw.hammer);
			loadSound(u, R.raw.dooropenclose);
			loadSound(u, R.raw.arrow);
			loadSound(u, R.raw.sword);
			loadSound(u, R.raw.hit);
			loadSound(u, R.raw.alert);
			loadSound(u, R.raw.chime);
			loadSound(u, R.raw.treefalling);
			loadSound(u, R.raw.mining);
			loadSound(u, R.raw.malealright);
			loadSound(u, R.raw.maleok);
			loadSound(u, R.raw.maleyes);
			loadSound(u, R.raw.maleyessir);
			loadSound(u, R.raw.malerightaway);						
			loadSound(u, R.raw.smashstone);
			loadSound(u, R.raw.death1);
			loadSound(u, R.raw.death2);
			loadSound(u, R.raw.deathogre1);
			loadSound(u, R.raw.deathogre2);
			loadSound(u, R.raw.bgwind1);
			loadSound(u, R.raw.bgwind2);
			loadSound(u, R.raw.bgbird1);
			loadSound(u, R.raw.bgbird2);
			loadSound(u, R.raw.bgbird3);
			loadSound(u, R.raw.bgbird4);
			loadSound(u, R.raw.bgbird5);
			loadSound(u, R.raw.bgwave1);
			loadSound(u, R.raw.bgwave2);
			loadSound(u, R.raw.bgwave3);
			loadSound(u, R.raw.bgwolf1);
			loadSound(u, R.raw.bgsheep1);
			loadSound(u, R.raw.bgsheep2);		
            u=null;
        }
    }
	
	/**
	 * Clearing running makes the music thread release its player within one tick. Only clips
	 * reported as loaded are unloaded before the pool is released.
	 */
	public synchronized void dispose(){
		Log.i("sound","dispose");
		if(music!=null) music.running=false;
		if(soundPool!=null){
			Enumeration<Clip> e = clips.elements();
			Clip cl;
			while(e.hasMoreElements()){
				cl = e.nextElement(); if(cl.loaded) soundPool.unload(cl.soundPoolId);
			}
			clips.clear();
			soundPool.release();
		}
		soundPool=null;
	}

	public static final int _BACKGROUND_NOTHING = 0;
	public static final int _BACKGROUND_SEA = 1;
	public static final int _BACKGROUND_FOREST = 2;
	public static final int _BACKGROUND_MOUNTAINS = 3;
	public static final int _BACKGROUND_TALKING = 6;

	private int backgroundSoundType=0;
	private boolean backgroundSoundChanged=false;
	
	/**
	 * Only a real change reaches the music thread, so repeating the current type does not restart
	 * a fade.
	 */
	public void setBackgroundSoundType(final int type){
		if(backgroundSoundType!=type){
			backgroundSoundType=type; 
			backgroundSoundChanged=true;
			music.setBackground(type);
		} 
	}
	
	private GL2Vector camPos = new GL2Vector(), lastCamPos = new GL2Vector();
	private long bgNextSound = -1;

	public void backgroundSoundHandle(Util u){
		// The background is recomputed only after the camera has moved, by more than 1 in squared
		// distance, since the last recompute.
		if(GL2Vector.lengthSquared(camPos, lastCamPos)>1){
			lastCamPos.copy(camPos);

			if(camPos.z==-1) u.sound.setBackgroundSoundType(Sound._BACKGROUND_SEA);
			else if(camPos.z>15) u.sound.setBackgroundSoundType(Sound._BACKGROUND_MOUNTAINS);
			else{
				// The cast to int applies to the coordinate before division, so this is integer
				// chunk division of a truncated position.
				int x = (int) camPos.x / Chunk.CHUNK_SIZE;
				int y = (int) camPos.y / Chunk.CHUNK_SIZE;
				int z = (int) camPos.z / Chunk.CHUNK_SIZE;
				Chunk cAt = u.chunks.getChunk(x, y, z);
				int trees = 0, humans = 0;				
				if(cAt!=null){
					ChunkObject o;
					for(int i=0,ie=cAt.objects.size();i<ie;i++){
						o = cAt.objects.get(i);
						if(o instanceof ObjectTree) trees++; else
						if(o instanceof Human) humans++;
					}
				}
				// Humans win over trees: 3 humans and 5 trees in the chunk give
				// _BACKGROUND_TALKING.
				if(humans>=3) u.sound.setBackgroundSoundType(Sound._BACKGROUND_TALKING);
				else if(trees>=3) u.sound.setBackgroundSoundType(Sound._BACKGROUND_FOREST);
				else u.sound.setBackgroundSoundType(Sound._BACKGROUND_NOTHING);
			}
			
		}
		// The call that changes the background plays no ambient effect; the timer is left as it
		// is.
		if(backgroundSoundChanged){
			Log.e("backgroundSoundChanged",""+backgroundSoundType);
			backgroundSoundChanged=false;
		}else{
			// bgNextSound starts at -1, so the first eligible call plays at once; each later one
			// is scheduled 3 to 13 seconds after the current time.
			if(bgNextSound<Util.TIME){
				bgNextSound = Util.TIME + 3000 + (long) (Math.random() * 10000);
				if(bgNextSound!=-1){
					int[] sfx = null;
					switch(backgroundSoundType){
					case Sound._BACKGROUND_FOREST:
						sfx = new int[5];
						sfx[0] = R.raw.bgbird1;
						sfx[1] = R.raw.bgbird2;
						sfx[2] = R.raw.bgbird3;
						sfx[3] = R.raw.bgbird4;
						sfx[4] = R.raw.bgbird5;
						break;
					case Sound._BACKGROUND_MOUNTAINS:
						// Five of the eight slots hold bgbird1, so the mountains pick it with a
						// 5-in-8 chance.
						sfx = new int[8];
						sfx[0] = R.raw.bgbird1;
						sfx[1] = R.raw.bgbird1;
						sfx[2] = R.raw.bgbird1;
						sfx[3] = R.raw.bgbird1;
						sfx[4] = R.raw.bgbird1;
						sfx[5] = R.raw.bgwind1;
						sfx[6] = R.raw.bgwave2;
						sfx[7] = R.raw.bgwolf1;
						break;
					case Sound._BACKGROUND_SEA:
						sfx = new int[5];
						sfx[0] = R.raw.bgwave1;
						sfx[1] = R.raw.bgwave2;
						sfx[2] = R.raw.bgwave3;
						sfx[3] = R.raw.bgbird1;
						sfx[4] = R.raw.bgbird2;
						break;
					case Sound._BACKGROUND_TALKING:
					case Sound._BACKGROUND_NOTHING:
						// The three zero slots mean silence, so about 3 draws in 10 play nothing
						// here.
						sfx = new int[10];
						sfx[0] = R.raw.bgbird1;
						sfx[1] = R.raw.bgbird2;
						sfx[2] = R.raw.bgbird3;
						sfx[3] = R.raw.bgbird4;
						sfx[4] = R.raw.bgbird5;
						sfx[5] = R.raw.bgsheep1;
						sfx[6] = R.raw.bgsheep2;
						sfx[7] = 0;
						sfx[8] = 0;
						sfx[9] = 0;
						break;
					}
					if(sfx!=null){
						int i = (int) (Math.random() * sfx.length);
						int sID = sfx[i];
						// Volume 60 becomes 0.6 on both channels in playSound.
						if(sID!=0) playSound(sID, 60f);
					}					
				}
			}
		}
	}
	
	public void setCamPos(final long x, final long y, final long z) {
		this.camPos.set(x, y, z);
	}
	
	public synchronized Clip loadSound(Util u, final int rawFileId){
		// Load priority is 1. Loading the same raw id again replaces its table entry. Nothing
		// loads after dispose, and the lock keeps onLoadComplete waiting until the clip is listed.
		if(soundPool==null) return null;
		Clip cl = new Clip(Util.TIME,rawFileId, soundPool.load(u.context, rawFileId, 1));
		clips.put(rawFileId, cl);
		return cl;
	}

	@Override
	public synchronized void onLoadComplete(SoundPool soundPool, int soundId, int status) {
		long t = -1;
		Clip cl = getClipFromSoundPoolId(soundId);
		if(cl!=null){ cl.loaded=true; t = System.currentTimeMillis()-cl.created; }
        Log.i("Sound.onLoadComplete","Loaded sound:"+soundId+", status:"+status+" in: "+t+" milis.");
	}	
	
	/**
	 * Returns false when nothing plays. dist is treated as a squared distance until the square
	 * root below; creatures supply their cached camera distance and angle.
	 */
	public boolean playSound(Util u, final ChunkObject fromO, final int rawFileId, float baseVolume){
		boolean result=true;
		if(soundPool != null && fromO!=null && fromO.parent!=null){
			Clip clip = clips.get(rawFileId);
			if(clip==null || !clip.loaded){
				Log.w("playSound","Clip not found or loaded: "+rawFileId);
				result = false;
			}else{
				// The camera's facing angle comes from its negated rotateZ, normalised like the
				// source angle so the two can be compared.
				float cAngle = GL2Vector.getAngleNorm(-u.camera.rotateZ);
				float dist = -1, toAngle=-1;
				if(fromO instanceof Creature){
					Creature c = (Creature) fromO;
					toAngle = c.camAngle;
					dist = c.camDistance;
				}
				if(dist==-1){
					GL2Vector vo = fromO.getGlobalVector();
					// For objects other than creatures, the global position is scaled by
					// VOXEL_SIZE and measured against the negated camera position.
					dist = GL2Vector.lengthSquared(vo.x*Chunk.VOXEL_SIZE, vo.y*Chunk.VOXEL_SIZE, vo.z*Chunk.VOXEL_SIZE, -u.camera.x, -u.camera.y, -u.camera.z);
					toAngle = GL2Vector.getAngleNorm(GL2Vector.getAngle(-u.camera.x, vo.x*Chunk.VOXEL_SIZE, -u.camera.y, vo.y*Chunk.VOXEL_SIZE) - 90);
				}
				float angleDif = GL2Vector.getAngleDiff(toAngle,cAngle);
				if(dist>10 || angleDif < -90 || angleDif > 90){
					// The selected object is still heard when far or behind, at a flat volume of
					// 90 with no panning, and result stays true.
					if(fromO.equals(u.selected)){ playSound(rawFileId); }
					else{
						if(u.debugMode) Log.w("playSound","Criteria not met distance:"+dist+","+angleDif);
						result=false;
					}
				}else{
					dist = (float) Math.sqrt(dist);

Log.e("distance",""+dist);
					// Volume falls linearly to zero at distance 3: base 90 at distance 1.5 gives
					// 45.
					if(dist > 3f) result=false;
					else{
						baseVolume = (baseVolume/3)*(3f-dist);
Log.e("volumne",""+baseVolume);
	
						// Pans by angle: a difference of -90 gives ratio 0, all on the left
						// channel; 0 gives equal halves; 90 gives all on the right. With base 45
						// and a difference of 45, the ratio is 0.75, so left is about 0.11 and
						// right about 0.34.
						float angleRatio = ((angleDif/180f)+0.5f);
Log.e("offset",""+angleRatio);
						float v1 = (baseVolume/100) * (1f - angleRatio);
						float v2 = (baseVolume/100) * angleRatio;
Log.e("volume",""+v1+","+v2);
						soundPool.play(clip.soundPoolId, v1, v2, 1, 0, 1);
					}
				}

			}
		}else result=false;
		return result;
	}
	
	/**
	 * Defaults to volume 90 out of 100.
	 */
	public boolean playSound(final int rawFileId){ return playSound(rawFileId,90); }
	public boolean playSound(final int rawFileId, float volume){
		boolean result=false;
		if(soundPool!=null){
			Clip clip = clips.get(rawFileId);
			if(clip!=null && clip.loaded){
				// Converts the 0–100 volume to the pool's 0–1 range.
				volume = volume/100;
				soundPool.play(clip.soundPoolId, volume, volume, 1, 0, 1);
				result=true;
			}
		}
		return result;
	}	

}
