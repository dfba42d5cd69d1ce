/*
 * Keeps the voxel world as a table of chunks and turns global voxel coordinates into a chunk plus
 * a local cell for reading, writing and finding objects. The constructor or load() fills the
 * table, builds the shared water mesh and starts a background thread that prepares chunk meshes.
 * onCameraMove then gathers the chunks around the camera, which draw() renders each frame together
 * with touch picking and the expiry of idle meshes. It also finds walking routes with an A* search
 * over a reused node grid, collapses unsupported blocks, damages paired wall pieces and saves its
 * state as XML.
 */
package hma.kingdomcraft;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.MotionEvent;

import hma.XmlRapidParser;
import hma.gameengine.Buffers;
import hma.gameengine.GL2HitTesting;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Vector;
import hma.kingdomcraft.creatures.Creature;
import hma.kingdomcraft.creatures.Human;
import hma.kingdomcraft.creatures.Warrior;
import hma.kingdomcraft.objects.ObjectRune;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class ChunkManager implements SaveSystem.Saveable{
	/**
	 * Craft item whose purchase level lowers the chance that damageWall wears a wall down; load()
	 * looks it up by name.
	 */
	public CraftToolbar.CraftItem wallStrength;


	/**
	 * Chunks stored under their key; getChunk(long...) builds the lookup key as "k"+x+","+y+","+z,
	 * so keys stored here must use that same text form.
	 */
	private Hashtable<String, Chunk> chunks = new Hashtable<String, Chunk>();
	private BackgroundChunkPrep backPrep = null;
	/**
	 * Chunks within two chunk steps of the camera in x and y, rebuilt by onCameraMove; while it is
	 * null, draw() renders nothing.
	 */
	private Chunk[] drawArray = null;

	/**
	 * Water mesh shared by all chunks, built once by prepareWater; the count is in vertices, not
	 * floats.
	 */
	public FloatBuffer wVertexBuffer   = null;
	public FloatBuffer wColorBuffer   = null;
	public FloatBuffer wTextureBuffer  = null;
	public int wVertexBufferCount   = -1;

	/**
	 * Set to Util.TIME each time onCameraRotate reclassifies chunk visibility.
	 */
	public long camChangeId = -1;
	public Chunk cameraChunk;

	/**
	 * Camera position in voxel units, taken from the negated camera position plus 16 (see
	 * onCameraMove); picking and sound use it.
	 */
	public long worldCamX = 0;
	public long worldCamY = 0;
	public long worldCamZ = 0;

	/**
	 * Range of chunk layers in z, with maxZ exclusive, so only layer 0 exists.
	 */
	private int minZ = 0;
	private int maxZ = 1;

	/**
	 * Which touch actions make draw() run voxel picking; by default only a finger lift does.
	 */
	public boolean handleDown = false;
	public boolean handleMove = false;
	public boolean handleUp = true;


	/**
	 * Bounding box of every nonzero value ever written through globalSet; calcSpawnArea widens the
	 * spawn box with it, and save() writes it.
	 */
	private GL2Vector spawnCityMin = null;
	private GL2Vector spawnCityMax = null;

	/**
	 * Box computed by calcSpawnArea around the protected creatures, padded by 30 cells.
	 */
	public GL2Vector spawnAreaMin = null;
	public GL2Vector spawnAreaMax = null;

	/**
	 * Square centred on the origin at height 0.03; checkHit moves the matrix onto a candidate
	 * voxel and intersects the touch ray with this plane.
	 */
	private float[] hitTriangleFloats = new float[]{
			-0.03f, -0.03f, 0.03f,
			0.03f, -0.03f, 0.03f,
			0.03f, 0.03f, 0.03f,
			-0.03f, 0.03f, 0.03f,
	};
	private GL2Vector[] hittri = null;
	/**
	 * One-entry cache for getChunk; it only ever holds a chunk that was found.
	 */
	private Chunk lastChunk = null;
	/**
	 * Util.TIME value after which draw() next sweeps all chunks for idle meshes.
	 */
	private long nextExpireCheck = -1;

	/**
	 * Static pool of recycled A* nodes, shared by every search; Create takes from its end, and
	 * getZ and setZ put stale nodes back.
	 */
	private static ArrayList<AStarData> astarDataPool = new ArrayList<AStarData>();

	/**
	 * Whether the rune drop in postLoad has already run for this world; it is saved, so the drop
	 * happens once.
	 */
	private boolean airDrop = false;

	/**
	 * Leaves everything empty; load() later sets up the chunks, water mesh and background thread.
	 */
	public ChunkManager(){

	}

	/**
	 * Builds a fresh world of 16 by 16 chunks in one layer and scans the map bitmap pixel by
	 * pixel, then sets up water, the prep thread and the view.
	 */
	public ChunkManager(Util util){
		InputStream mapStream = null;
		Bitmap map = null;

		try{
			AssetManager am = util.context.getAssets();
			mapStream = am.open("map1.bmp");
			map = BitmapFactory.decodeStream(mapStream);
			mapStream.close();
		}catch(IOException e){
			e.printStackTrace();
		}

		// 16 × 16 × (maxZ − minZ) = 256 chunks, at chunk coordinates 0 to 15 in x and y.
		for(int x = 0; x < 16; x++){
			for(int y = 0; y < 16; y++){
				for(int z = minZ; z < maxZ; z++){
					Chunk chunk = new Chunk(x,y,z);
					chunks.put(chunk.getKey(), chunk);
				}
			}
		}

		Chunk chunk;
		int pix;
		int r,g,b;
		int avg;
		float avgperc;
		int height;
		long chunkx;
		long chunky;
		int cx;
		int cy;
		int cz;

		// The one-pixel border is skipped and both axes stop at 512, whatever the bitmap size.
		for(int x = 1; x < map.getWidth()-1 && x < 512; x++){
			for(int y = 1; y < map.getHeight()-1 && y < 512; y++){
				pix = map.getPixel(x, y);
				// Takes the three bytes of the pixel and averages them into a brightness from 0 to
				// 1; for example a grey of 128 gives avg 128, avgperc about 0.502 and height
				// (int)(24 × 0.502) = 12.
				r = pix&0xff;
				g = (pix>>8)&0xff;
				b = (pix>>16)&0xff;
				avg = (r+g+b)/3;
				avgperc = avg / 255.0f;
				// Integer division gives the chunk, and the remainder gives the cell inside it.
				chunkx = x/Chunk.CHUNK_SIZE;
				chunky = y/Chunk.CHUNK_SIZE;
				cx = x%Chunk.CHUNK_SIZE;
				cy = y%Chunk.CHUNK_SIZE;
				if(avgperc > 0){
					chunk = getChunk(chunkx,chunky,0);
					height = (int)(24.0f*avgperc);
					if(chunk != null){
						byte type = (byte)(Math.random()*5);
						for(cz = 1; cz < 8 || cz < (height+8); cz++){
						}
					}else{
						// Reached only when a pixel maps to a chunk outside the 16 × 16 grid built
						// above.
						Log.e("ChunkManager", "Unable to find chunk:"+chunkx+","+chunky+",0("+x+","+y+")");
					}
				}
			}
		}

		// The prep thread must exist before onCameraMove, which queues every unprepared chunk it
		// sees on that thread.
		prepareWater(util);
		backPrep = new BackgroundChunkPrep();

		onCameraMove(util);
	}

	/**
	 * Picks the humans clustered with the rest of the group, takes their bounding box (or the
	 * warriors' box when none remain), merges in the city box and pads the result by 30 on every
	 * axis.
	 */
	public void calcSpawnArea(Util util){
		ArrayList<Human> protectedHumans = new ArrayList<Human>();

		spawnAreaMax = null;
		spawnAreaMin = null;



		// For each human this takes the mean squared distance to all the others, then averages
		// those means over the group.
		if(util.humans.size() >=3){
			float totaldist = 0;
			float totalcount = 0f;
			float dist;
			float distcount;
			for(Human human: util.humans){
				dist = 0;
				distcount = 0f;
				for(Human tmpHuman: util.humans){
					if(tmpHuman.equals(human) == false) {
						dist += GL2Vector.lengthSquared(human.getGlobalVector(), tmpHuman.getGlobalVector());
						distcount++;
					}
				}
				totaldist += (dist/distcount);
				totalcount++;
			}
			float totalaverage = totaldist/totalcount;

			float avdist;

			for(Human human: util.humans){
				dist = 0;
				distcount = 0f;
				for(Human tmpHuman: util.humans){
					if(tmpHuman.equals(human) == false) {
						dist += GL2Vector.lengthSquared(human.getGlobalVector(), tmpHuman.getGlobalVector());
						distcount++;
					}
				}
				avdist = (dist/distcount);

				// A human is kept when 0.7 × its own mean is at most the group mean; with means of
				// 100, 100 and 400 the group mean is 200, so 70 and 70 pass and 280 drops the far
				// human.
				if(avdist * 0.7f <= totalaverage){
					protectedHumans.add(human);
				}
			}
		}else{
			// With fewer than three humans every human is kept; this is the same list object, not
			// a copy.
			protectedHumans = util.humans;
		}

		Log.e("calcSpawnArea", "Protected humans:"+protectedHumans.size()+"/"+util.humans.size());

		// With no peasant left, the box is taken around the warriors.
		for (ChunkObject human : protectedHumans.isEmpty() ? util.warriors : protectedHumans) {
			GL2Vector v = human.getGlobalVector();

			// The first vector is cloned, so widening the box later does not change the vector the
			// creature handed back.
			if (spawnAreaMin == null) {
				spawnAreaMin = v.clone();
			} else {
				if (v.x < spawnAreaMin.x) {
					spawnAreaMin.x = v.x;
				}
				if (v.y < spawnAreaMin.y) {
					spawnAreaMin.y = v.y;
				}
				if (v.z < spawnAreaMin.z) {
					spawnAreaMin.z = v.z;
				}
			}

			if (spawnAreaMax == null) {
				spawnAreaMax = v.clone();
			} else {
				if (v.x > spawnAreaMax.x) {
					spawnAreaMax.x = v.x;
				}
				if (v.y > spawnAreaMax.y) {
					spawnAreaMax.y = v.y;
				}
				if (v.z > spawnAreaMax.z) {
					spawnAreaMax.z = v.z;
				}
			}
		}

		// The city box can only enlarge the creature box, never shrink it.
		if(spawnCityMin != null){
			if(spawnCityMin.x < spawnAreaMin.x){
				spawnAreaMin.x = spawnCityMin.x;
			}
			if(spawnCityMin.y < spawnAreaMin.y){
				spawnAreaMin.y = spawnCityMin.y;
			}
			if(spawnCityMin.z < spawnAreaMin.z){
				spawnAreaMin.z = spawnCityMin.z;
			}
		}
		if(spawnCityMax != null){
			if(spawnCityMax.x > spawnAreaMax.x){
				spawnAreaMax.x = spawnCityMax.x;
			}
			if(spawnCityMax.y > spawnAreaMax.y){
				spawnAreaMax.y = spawnCityMax.y;
			}
			if(spawnCityMax.z > spawnAreaMax.z){
				spawnAreaMax.z = spawnCityMax.z;
			}
		}
		// Pads the box by 30 cells on each side; a minimum x of 100 becomes 70 and a maximum x of
		// 140 becomes 170.
		int tol = 30;
		spawnAreaMin.add(-tol,-tol,-tol);
		spawnAreaMax.add(tol,tol,tol);

	}

	/**
	 * Checks the cached chunk before the table lookup, so repeated calls for one chunk skip the
	 * hash lookup.
	 */
	public Chunk getChunk(String key){
		Chunk chunk;

		if(lastChunk != null && lastChunk.getKey().equals(key)){
			chunk = lastChunk;
		}else{
			chunk = chunks.get(key);
			if(chunk != null){
				lastChunk = chunk;
			}
		}

		return chunk;
	}

	/**
	 * Compares coordinates against the cache first, so a cache hit never builds the key string.
	 */
	public Chunk getChunk(long chunkX, long chunkY, long chunkZ){
		Chunk chunk = null;

		if(lastChunk != null && lastChunk.chunkX == chunkX && lastChunk.chunkY == chunkY && lastChunk.chunkZ == chunkZ){
			chunk = lastChunk;
		}else{
			String key = "k"+chunkX+","+chunkY+","+chunkZ;
			chunk = chunks.get(key);
			if(chunk != null){
				lastChunk = chunk;
			}
		}

		return chunk;
	}

	/**
	 * Builds one chunk-sized water sheet of two triangles per cell, with corner heights taken from
	 * a random grid. It is 33 × 33 because each cell also reads index x+1 and y+1, and every entry
	 * outside 1 to 30 stays 0, so the border corners sit flat.
	 */
	private void prepareWater(Util util){
		float wh[][] = new float[33][33];
		for(int x = 1; x < 31; x++){
			for(int y = 1; y < 31; y++){
				// Offsets fall in [−0.03, 0.03), since (random − 0.5) is in [−0.5, 0.5) and is
				// scaled by 0.06.
				wh[x][y] = (float)(Math.random()-0.5f)*0.06f;
			}
		}
		// Six vertices per cell (two triangles), times 3 position, 4 colour or 2 texture floats.
		int wVertLen = 2*3*Chunk.CHUNK_SIZE*Chunk.CHUNK_SIZE*3;
		int wColLen = 2*3*Chunk.CHUNK_SIZE*Chunk.CHUNK_SIZE*4;
		int wTexLen = 2*3*Chunk.CHUNK_SIZE*Chunk.CHUNK_SIZE*2;

		int wCount = 0;
		float[] mVertices = new float[wVertLen];
		float[] mColors = new float[wColLen];
		float[] mUV = new float[wTexLen];

		int offsetColor4;
		int offVertex;
		int offTexture;

		float w = 0.03f;
		float wx;
		float wy;
		float wz;
		for (int x = 0; x < Chunk.CHUNK_SIZE; x++) {
			for (int y = 0; y < Chunk.CHUNK_SIZE; y++) {
				// Cells are 2w = 0.06 apart and each quad spans wx ± w, so neighbouring quads meet
				// edge to edge.
				wx = x * w *2;
				wy = y * w *2;
				wz = 0;

				// wCount counts vertices, so each array offset is wCount times that array's floats
				// per vertex.
				offVertex = wCount*3;


				float xz11 = wh[x][y ];
				float xz21 = wh[x+1][y ];
				float xz12 = wh[x][y+1];
				float xz22 = wh[x+1][y+1];

				// First triangle: corners (+w,−w), (+w,+w), (−w,−w); the second, below, is
				// (−w,−w), (+w,+w), (−w,+w), sharing the diagonal. Each corner's z is w plus its
				// own grid height, so corners shared with neighbouring cells line up.
				mVertices[offVertex + 0] = wx + w;
				mVertices[offVertex + 1] = wy - w;
				mVertices[offVertex + 2] = wz + w + xz21;
				offVertex+=3;
				mVertices[offVertex + 0] = wx + w;
				mVertices[offVertex + 1] = wy + w;
				mVertices[offVertex + 2] = wz + w + xz22;
				offVertex+=3;
				mVertices[offVertex + 0] = wx - w;
				mVertices[offVertex + 1] = wy - w;
				mVertices[offVertex + 2] = wz + w + xz11;
				offVertex+=3;

				mVertices[offVertex + 0] = wx - w;
				mVertices[offVertex + 1] = wy - w;
				mVertices[offVertex + 2] = wz + w + xz11;
				offVertex+=3;
				mVertices[offVertex + 0] = wx + w;
				mVertices[offVertex + 1] = wy + w;
				mVertices[offVertex + 2] = wz + w + xz22;
				offVertex+=3;
				mVertices[offVertex + 0] = wx - w;
				mVertices[offVertex + 1] = wy + w;
				mVertices[offVertex + 2] = wz + w + xz12;


				offTexture = wCount*2;
				// Each cell takes a 1/32 slice of the texture, with UV corners matching the vertex
				// corners above in the same order.
				float texx = x/32f;
				float texy = y/32f;
				float w2 = 1f/32f;
				mUV[offTexture + 0] = texx + w2;
				mUV[offTexture + 1] = texy;
				offTexture+=2;
				mUV[offTexture + 0] = texx + w2;
				mUV[offTexture + 1] = texy + w2;
				offTexture+=2;
				mUV[offTexture + 0] = texx;
				mUV[offTexture + 1] = texy;
				offTexture+=2;

				mUV[offTexture + 0] = texx;
				mUV[offTexture + 1] = texy;
				offTexture+=2;
				mUV[offTexture + 0] = texx + w2;
				mUV[offTexture + 1] = texy + w2;
				offTexture+=2;
				mUV[offTexture + 0] = texx;
				mUV[offTexture + 1] = texy + w2;


				// Shifting the heights by 0.5 turns them into grey levels near 0.5 (from 0.47 to
				// 0.53), so higher corners are drawn a little lighter.
				xz11 += 0.5f;
				xz21 += 0.5f;
				xz12 += 0.5f;
				xz22 += 0.5f;

				offsetColor4 = wCount*4;

				mColors[offsetColor4 + 0] = xz21;
				mColors[offsetColor4 + 1] = xz21;
				mColors[offsetColor4 + 2] = xz21;
				mColors[offsetColor4 + 3] = 1f;
				offsetColor4+=4;
				mColors[offsetColor4 + 0] = xz22;
				mColors[offsetColor4 + 1] = xz22;
				mColors[offsetColor4 + 2] = xz22;
				mColors[offsetColor4 + 3] = 1f;
				offsetColor4+=4;
				mColors[offsetColor4 + 0] = xz11;
				mColors[offsetColor4 + 1] = xz11;
				mColors[offsetColor4 + 2] = xz11;
				mColors[offsetColor4 + 3] = 1f;
				offsetColor4+=4;

				mColors[offsetColor4 + 0] = xz11;
				mColors[offsetColor4 + 1] = xz11;
				mColors[offsetColor4 + 2] = xz11;
				mColors[offsetColor4 + 3] = 1f;
				offsetColor4+=4;
				mColors[offsetColor4 + 0] = xz22;
				mColors[offsetColor4 + 1] = xz22;
				mColors[offsetColor4 + 2] = xz22;
				mColors[offsetColor4 + 3] = 1f;
				offsetColor4+=4;
				mColors[offsetColor4 + 0] = xz12;
				mColors[offsetColor4 + 1] = xz12;
				mColors[offsetColor4 + 2] = xz12;
				mColors[offsetColor4 + 3] = 1f;

				// Six vertices were written for this cell.
				wCount+=6;

			}
		}

		// wCount equals the full array length here, so each buffer takes all of its array.
		wVertexBuffer = Buffers.createFloatBuffer(mVertices, 0, wCount*3);
		wColorBuffer = Buffers.createFloatBuffer(mColors, 0, wCount*4);
		wTextureBuffer = Buffers.createFloatBuffer(mUV, 0, wCount*2);
		wVertexBufferCount = wCount;
	}

	/**
	 * Works out the camera's voxel and chunk, clamps the camera above the ground of its column,
	 * rebuilds the 5 × 5 chunk draw list per layer and then refines visibility by view angle.
	 */
	public void onCameraMove(Util util){
		// The world is drawn opposite to the camera offset, hence the negation; the +16 offset is
		// reversed again in the mapZ formula below.
		long camX = (long)(-util.camera.x / Chunk.VOXEL_SIZE)+16;
		long camY = (long)(-util.camera.y / Chunk.VOXEL_SIZE)+16;
		long camZ = (long)(-util.camera.z / Chunk.VOXEL_SIZE)+16;

		worldCamX = camX;
		worldCamY = camY;
		worldCamZ = camZ;

		long chunkCameraX = camX/Chunk.CHUNK_SIZE;
		long chunkCameraY = camY/Chunk.CHUNK_SIZE;

		// Java's % keeps the sign of the dividend, so a negative remainder is made positive to
		// keep the local index between 0 and CHUNK_SIZE−1.
		camX %= Chunk.CHUNK_SIZE;
		camY %= Chunk.CHUNK_SIZE;
		camX = Math.abs(camX);
		camY = Math.abs(camY);
		// camZ now holds the top solid voxel of the camera's column (or −1 if none), not the
		// camera's own height.
		camZ = getMaxZ(chunkCameraX, chunkCameraY, (int) camX, (int)camY);

		// Turns the ground height back into camera units, reversing the +16 offset and the
		// negation, steps 0.2 further and caps the result at 0.279.
		float mapZ = -((camZ-16)*Chunk.VOXEL_SIZE)-0.2f;
		if(mapZ > 0.279f) mapZ = 0.279f;

		Log.v("mapZ",mapZ+"");
		util.camera.minZ = mapZ;

		// camera.z may not drop below the ground limit; when it is clamped, worldCamZ is
		// recomputed from the clamped value.
		if(mapZ < util.camera.z){
			util.camera.z = mapZ;
			worldCamZ = (long)(-util.camera.z / Chunk.VOXEL_SIZE)+16;
		}

		// Collects up to 25 chunks per layer around the camera chunk, skipping missing ones; each
		// starts out visible and any unprepared chunk is queued for meshing.
		ArrayList<Chunk> drawArray = new ArrayList<Chunk>();
		Chunk result;
		for(int z = minZ; z < maxZ; z++){
			for(int x = -2; x <= 2; x++){
				for (int y = -2; y <= 2; y++) {
					result = getChunk(chunkCameraX + x, chunkCameraY + y, z);
					if(result != null){
						drawArray.add(result);
						result.chunkCameraVisible = true;
						if(result.prepared == false)
							backPrep.requestPrepareChunk(util, result);
					}
				}
			}
		}
		this.drawArray = drawArray.toArray(new Chunk[drawArray.size()]);

		if(drawArray != null){
			// Culls by heading right away, so chunks behind the camera are not drawn this frame.
			onCameraRotate(util);
		}

		util.sound.setCamPos(worldCamX,worldCamY,camZ);
	}

	/**
	 * Marks each listed chunk visible when it lies within ±90° of the camera heading, or when its
	 * origin is within 1.92 units horizontally; if the draw list does not exist yet, onCameraMove
	 * is run first, and that builds the list and calls back here.
	 */
	public void onCameraRotate(Util util){
		if(this.drawArray == null){
			onCameraMove(util);
		}else{
			Log.e("rotate",util.camera.rotateZ+"");
			// 1.92 is the chunk spacing used in draw(), so the chunks whose origins sit closest to
			// the camera stay visible whatever the angle.
			float camtol = 1.92f;

			int saving = 0;

			float size = 1.92f;
			float angle1;
			float angle2;
			float angledif;
			float dist;
			for(Chunk pchunk: drawArray){
				pchunk.cameraChanged = true;

				// Angle from the camera to the chunk origin, with chunk positions scaled by the
				// same 1.92 spacing; the −90 moves it into the same frame as the camera's rotateZ.
				angle1 = GL2Vector.getAngle(-util.camera.x, pchunk.chunkX*size,  -util.camera.y, pchunk.chunkY*size);
				angle1 = GL2Vector.getAngleNorm(angle1-90);

				angle2 = GL2Vector.getAngleNorm(-util.camera.rotateZ);
				angledif = GL2Vector.getAngleDiff(angle1,angle2);



				// Both points use the camera's z, so only horizontal distance counts; it is
				// compared squared against camtol².
				dist = GL2Vector.lengthSquared(-util.camera.x, -util.camera.y, -util.camera.z, pchunk.chunkX*size,  pchunk.chunkY*size, -util.camera.z);


				pchunk.chunkCameraVisible = (dist < camtol*camtol) || (angledif > -90 && angledif < 90);
				if(pchunk.chunkCameraVisible == false)
					saving++;
			}
			camChangeId = Util.TIME;

			Log.i("ChunkMan.onCameraRotate", "Rotation cropping saving: "+saving+"/"+drawArray.length);
		}
	}

	/**
	 * Returns the raw voxel value at a global cell, or −1 for any negative coordinate or a missing
	 * chunk; for example gx = 2 × CHUNK_SIZE + 5 reads chunk 2, local cell 5.
	 */
	public byte globalGet(long gx, long gy, long gz){
		if(gx < 0 || gy < 0 || gz < 0)
			return (byte)-1;

		int x = (int)gx;
		int y = (int)gy;
		int z = (int)gz;

		int chunkX = x/Chunk.CHUNK_SIZE;
		int chunkY = y/Chunk.CHUNK_SIZE;
		int chunkZ = z/Chunk.CHUNK_SIZE;

		Chunk chunk = getChunk(chunkX, chunkY, chunkZ);

		if(chunk == null)
			return (byte)-1;

		x %= Chunk.CHUNK_SIZE;
		y %= Chunk.CHUNK_SIZE;
		z %= Chunk.CHUNK_SIZE;

		return chunk.grid(x,y,z);
	}

	/**
	 * Whether a creature may stand at (x, y, z): free feet cell (stairs 86 and doors 87 too), free
	 * head room (or a door), and ground below. Objects and creatures are not tested.
	 */
	public boolean isWalkeable(Creature creature, float x, float y, int z){
		// x and y round to the nearest cell while z is used as given.
		long gx = Math.round(x), gy = Math.round(y);
		byte feet = globalGet(gx, gy, z), head = globalGet(gx, gy, z + 1), ground = globalGet(gx, gy, z - 1);
		return (Chunk.isVortexWalkeable(feet) || feet == BluePrint.STAIRS || feet == BluePrint.DOOR)
				&& (Chunk.isVortexWalkeable(head) || head == BluePrint.DOOR)
				&& !Chunk.isVortexWalkeable(ground);
	}

	/**
	 * Predicate used by the object queries below; passing null means accept all where a method
	 * allows it.
	 */
	public interface ObjectFilter{
		public boolean filter(ChunkObject chunkObject);
	}

	/**
	 * Scans every chunk in the table, so results come in the table's enumeration order, not by
	 * position.
	 */
	public ArrayList<ChunkObject> universalGetObjects(ObjectFilter filter){
		ArrayList<ChunkObject> foundObjects = new ArrayList<ChunkObject>();

		Enumeration<Chunk> enumChunks = chunks.elements();

		Chunk chunk;
		while(enumChunks.hasMoreElements()){
			chunk = enumChunks.nextElement();
			if(chunk != null && chunk.objects != null){
				for(ChunkObject object: chunk.objects){
					if(filter.filter(object)){
						foundObjects.add(object);
					}
				}
			}
		}

		return foundObjects;
	}

	/**
	 * Returns objects within the given radius of a global point, or null when the radius exceeds
	 * one chunk. Because the radius is at most CHUNK_SIZE, the 27 sample points at −r, 0 and +r on
	 * each axis land in every chunk the sphere can reach.
	 */
	public ArrayList<ChunkObject> globalGetObjects(long x, long y, long z, int radious, ObjectFilter filter){
		if(radious > Chunk.CHUNK_SIZE){
			Log.e("getGlobalObjects", "Radious '"+radious+"' too large.");
			return null;
		}

		ArrayList<ChunkObject> foundObjects = new ArrayList<ChunkObject>();
		ArrayList<Chunk> checkedChunks = new ArrayList<Chunk>();
		long check = Util.TIME;
		Chunk chunk;

		float radSqr = radious*radious;

		for(int cx = -1; cx < 2; cx++){
			for(int cy = -1; cy < 2; cy++){
				for(int cz = -1; cz < 2; cz++){
					// Casting before dividing truncates toward zero, so a slightly negative sample
					// maps to chunk 0 and is filtered out by the checked stamp.
					chunk = getChunk((int)(x+cx*radious)/Chunk.CHUNK_SIZE,(int)(y+cy*radious)/Chunk.CHUNK_SIZE,(int)(z+cz*radious)/Chunk.CHUNK_SIZE);
					// Several samples often fall in the same chunk; the Util.TIME stamp lets each
					// chunk be scanned once per call.
					if(chunk != null && chunk.checked != check){
						chunk.checked = check;

						checkedChunks.add(chunk);

						for(ChunkObject object: chunk.objects){
							GL2Vector v = object.getGlobalVector();
							// Squared distance against r²; with radius 5, an object 3 and 4 cells
							// away gives 25 ≤ 25 and is kept.
							if(GL2Vector.lengthSquared(x, y, z, v.x, v.y, v.z) <= radSqr){
								if(filter == null || (filter != null && filter.filter(object) == true)){
									if(foundObjects.contains(object) == false) {
										foundObjects.add(object);
									}
								}
							}
						}
					}
				}
			}
		}

		// Clears the stamps, so another call within the same Util.TIME value can scan these chunks
		// again.
		for(Chunk checkedChunk: checkedChunks){
			checkedChunk.checked = -1;
		}

		return foundObjects;
	}

	/**
	 * Same cell query without a filter.
	 */
	public int globalGetObjects(ChunkObject caller, long x, long y, long z, ArrayList<ChunkObject> objects){
		return globalGetObjects(caller, x,y,z, objects, null);
	}

	/**
	 * Adds to the list the objects that checkOccupies says cover this cell and returns how many
	 * there were, or −1 when the chunk is missing. If the list passed in is null, the matches go
	 * into a local list and only the count reaches the caller.
	 */
	public int globalGetObjects(ChunkObject caller, long x, long y, long z, ArrayList<ChunkObject> objects, ObjectFilter filter){
		int r = 0;

		if(objects == null)
			objects = new ArrayList<ChunkObject>();

		int cx = (int)x/Chunk.CHUNK_SIZE;
		int cy = (int)y/Chunk.CHUNK_SIZE;
		int cz = (int)z/Chunk.CHUNK_SIZE;

		Chunk chunk = getChunk(cx,cy,cz);
		if(chunk == null)
			return -1;

		int pcx = (int)x%Chunk.CHUNK_SIZE;
		int pcy = (int)y%Chunk.CHUNK_SIZE;
		int pcz = (int)z%Chunk.CHUNK_SIZE;

		for(ChunkObject object: chunk.objects){
			if(object.checkOccupies(caller, pcx,pcy, pcz)){
				if(filter == null || (filter != null && filter.filter(object))) {
					objects.add(object);
					r++;
				}
			}
		}
		return r;
	}

	/**
	 * Writes one voxel by global coordinates and returns true only if the stored value changed. It
	 * also re-marks the bordering chunk meshes, updates objects standing in that column and starts
	 * a collapse check when a cell is cleared under a block.
	 */
	public boolean globalSet(Util util, long gx, long gy, long gz, byte value){
		if(gx < 0 || gy < 0 || gz < 0)
			return false;

		// The city box grows for any nonzero write before the chunk and same-value checks, so a
		// rejected write can still widen it.
		if(value != 0){
			if(spawnCityMin == null){
				spawnCityMin = new GL2Vector(gx,gy,gz);
			}else{
				if(gx < spawnCityMin.x){
					spawnCityMin.x = gx;
				}
				if(gy < spawnCityMin.y){
					spawnCityMin.y = gy;
				}
				if(gz < spawnCityMin.z){
					spawnCityMin.z = gz;
				}
			}
			if(spawnCityMax == null){
				spawnCityMax = new GL2Vector(gx,gy,gz);
			}else{
				if(gx > spawnCityMax.x){
					spawnCityMax.x = gx;
				}
				if(gy > spawnCityMax.y){
					spawnCityMax.y = gy;
				}
				if(gz > spawnCityMax.z){
					spawnCityMax.z = gz;
				}
			}
		}

		int x = (int)gx;
		int y = (int)gy;
		int z = (int)gz;

		int chunkX = x/Chunk.CHUNK_SIZE;
		int chunkY = y/Chunk.CHUNK_SIZE;
		int chunkZ = z/Chunk.CHUNK_SIZE;

		Chunk chunk = getChunk(chunkX, chunkY, chunkZ);

		if(chunk == null)
			return false;

		x %= Chunk.CHUNK_SIZE;
		y %= Chunk.CHUNK_SIZE;
		z %= Chunk.CHUNK_SIZE;

		byte oldval = chunk.grid(x,y,z);

		if(value == oldval){
			return false;
		}


		// Flat grid index: x and y are shifted by the chunk's bit widths and z fills the low bits.
		chunk.grid[(x<<Chunk.BIT_X)+(y<<Chunk.BIT_Y)+z] = value;

		chunk.changed = true;
		// A cell on a chunk face changes what the neighbouring chunk shows along that face, so the
		// neighbour is marked changed too; 0 and 31 are treated as the first and last local index.
		if(x == 0){
			Chunk tmpchunk = getChunk(chunkX-1, chunkY, chunkZ);
			if(tmpchunk != null)
				tmpchunk.changed = true;
		}
		if(y == 0){
			Chunk tmpchunk = getChunk(chunkX, chunkY-1, chunkZ);
			if(tmpchunk != null)
				tmpchunk.changed = true;
		}
		if(z == 0){
			Chunk tmpchunk = getChunk(chunkX, chunkY, chunkZ-1);
			if(tmpchunk != null)
				tmpchunk.changed = true;
		}
		if(x == 31){
			Chunk tmpchunk = getChunk(chunkX+1, chunkY, chunkZ);
			if(tmpchunk != null)
				tmpchunk.changed = true;
		}
		if(y == 31){
			Chunk tmpchunk = getChunk(chunkX, chunkY+1, chunkZ);
			if(tmpchunk != null)
				tmpchunk.changed = true;
		}
		if(z == 31){
			Chunk tmpchunk = getChunk(chunkX, chunkY, chunkZ+1);
			if(tmpchunk != null)
				tmpchunk.changed = true;
		}



		ChunkObject chunkObject;
		// Only objects in the same x/y column are touched; z matters only for arrows, which are
		// removed when their cell is cleared.
		for(int co = 0, cim = chunk.objects.size(); co < cim; co++){
			chunkObject = chunk.objects.get(co);
			if(chunkObject != null && Math.round(chunkObject.x) == x && Math.round(chunkObject.y) == y){
				if((long)chunkObject.z == z && value == 0 && (chunkObject instanceof ProjectileArrow)){
					chunkObject.remove(util);
					co--;
					cim--;
				}
				// Creatures and physics objects in the column recheck their footing after the
				// change.
				if(chunkObject instanceof Creature){
					((Creature)chunkObject).checkFloor(util);
				}
				if(chunkObject instanceof PhysicsObject){
					((PhysicsObject)chunkObject).calcGroundPos(util);
				}
			}
		}


		// Clearing a cell under a block starts a collapse check from the cell above, which may be
		// in the next chunk up when z is 31.
		if(value == 0){
			byte upperValue;
			if(z < 31)
				upperValue = chunk.grid(x,y,z+1);
			else
				upperValue = globalGet(gx,gy,gz+1);
			if(upperValue != 0){
				// Resets the visit budget; isLoose increments it first, so the first call counts
				// as visit 0.
				looseCount = -1;
				isLoose(util, gx,gy,gz+1);
			}
		}

		return true;
	}

	/**
	 * Visit counter shared by one collapse check; once more than 50 calls have been made, every
	 * later call reports loose, which ends the search.
	 */
	private int looseCount = -1;
	/**
	 * Returns true and removes the block when it is unsupported: nothing lies directly below it,
	 * and for ordinary blocks all four side neighbours are loose too. Empty cells count as loose,
	 * and any filled cell below stops it. Values pack five grades per type (type = val / 5, as
	 * damageWall also uses), so val 37 is type 7.
	 */
	private boolean isLoose(Util util, long originX, long originY, long originZ){
		looseCount++;
		if(looseCount > 50){
			return true;
		}
		byte val = globalGet(originX, originY, originZ);

		if(val == 0){
			return true;
		}

		if(globalGet(originX, originY, originZ-1) != 0){
			return false;
		}

		int type = val/5;

		// Types 7 to 10 are paired pieces whose partner lies at +x, −x, +y or −y; the piece stays
		// if the cell under the partner is filled, otherwise the partner is removed with it.
		if(type >= 7 && type <= 10){
			switch(type){
				case 7:
					if(globalGet(originX+1, originY, originZ-1) != 0){
						return false;
					}
					removeWall(util, originX+1, originY, originZ);
					break;
				case 8:
					if(globalGet(originX-1, originY, originZ-1) != 0){
						return false;
					}
					removeWall(util, originX-1, originY, originZ);
					break;
				case 9:
					if(globalGet(originX, originY+1, originZ-1) != 0){
						return false;
					}
					removeWall(util, originX, originY+1, originZ);
					break;
				case 10:
					if(globalGet(originX, originY-1, originZ-1) != 0){
						return false;
					}
					removeWall(util, originX, originY-1, originZ);
					break;
			}
		}else if(type != 6){
			if(isLoose(util, originX-1, originY, originZ) == false){
				return false;
			}
			if(isLoose(util, originX+1, originY, originZ) == false){
				return false;
			}
			if(isLoose(util, originX, originY-1, originZ) == false){
				return false;
			}
			if(isLoose(util, originX, originY+1, originZ) == false){
				return false;
			}

		}

		removeWall(util, originX, originY, originZ);
		return true;
	}

	/**
	 * Places a Voxel object with deploy 8 at the cell, then clears the cell through globalSet;
	 * that call runs its own collapse check above this cell, so removal can spread upward.
	 */
	private void removeWall(Util util, long gx, long gy, long gz){
		Voxel remVox = new Voxel(util);
		remVox.deploy = 8;
		remVox.deployPos = new GL2Vector(gx,gy,gz);
		util.chunks.globalSetObject(gx,gy,gz,remVox);

		remVox.pos = new GL2Vector(gx,gy,gz);

		globalSet(util, gx,gy,gz, (byte)0);
	}

	/**
	 * Returns the objects whose rounded local position equals this cell; it gives null instead of
	 * an empty list when there are none, and also for negative coordinates or a missing chunk.
	 */
	public ArrayList<ChunkObject> globalGetObjects(long gx, long gy, long gz){
		if(gx < 0 || gy < 0 || gz < 0)
			return null;

		int x = (int)gx;
		int y = (int)gy;
		int z = (int)gz;

		int chunkX = x/Chunk.CHUNK_SIZE;
		int chunkY = y/Chunk.CHUNK_SIZE;
		int chunkZ = z/Chunk.CHUNK_SIZE;

		Chunk chunk = getChunk(chunkX, chunkY, chunkZ);

		if(chunk == null)
			return null;

		ArrayList<ChunkObject> objects = new ArrayList<ChunkObject>();

 		x %= Chunk.CHUNK_SIZE;
		y %= Chunk.CHUNK_SIZE;
		z %= Chunk.CHUNK_SIZE;

		for(ChunkObject object: chunk.objects){
			if(Math.round(object.x) == x && Math.round(object.y) == y && Math.round(object.z) == z){
				objects.add(object);
			}
		}

		if(objects.isEmpty())
			objects = null;

		return objects;
	}

	/**
	 * Moves an object to a global position, keeping its fractional part, then moves its related
	 * children by their offsets and notifies its watchers with "moved". Returns false for negative
	 * coordinates or a missing chunk.
	 */
	public boolean globalSetObject(double gx, double gy, double gz, ChunkObject object){
		if(gx < 0 || gy < 0 || gz < 0)
			return false;

		// The cast comes before the division, so the chunk index is the truncated coordinate
		// divided by the chunk size.
		int chunkX = (int)gx/Chunk.CHUNK_SIZE;
		int chunkY = (int)gy/Chunk.CHUNK_SIZE;
		int chunkZ = (int)gz/Chunk.CHUNK_SIZE;

		Chunk chunk = null;

		// The object's current chunk is checked first, so moving within one chunk skips the table
		// lookup.
		if(object.parent != null && object.parent.chunkX == chunkX && object.parent.chunkY == chunkY && object.parent.chunkZ == chunkZ){
			chunk = object.parent;
		}else{
			chunk = getChunk(chunkX, chunkY, chunkZ);
		}

		if(chunk == null){
			Log.e("globalSetObject", "Could not find chunk:"+chunkX+","+chunkY+","+chunkZ);
			return false;
		}

		object.camDistance = -1;

		// addObject is called only when the chunk changes, so a move inside the same chunk only
		// updates the coordinates.
		if(chunk.equals(object.parent) == false) {
			chunk.addObject(object);
		}
		// The float cast binds before %, so the fraction survives: gx = CHUNK_SIZE + 6.4 stores x
		// = 6.4.
		object.x = ((float) gx % Chunk.CHUNK_SIZE);
		object.y = ((float) gy % Chunk.CHUNK_SIZE);
		object.z = ((float) gz % Chunk.CHUNK_SIZE);


		// Children are placed at their offsets from the new parent position, recursively through
		// the same method.
		if(object.relatedParent && object.related != null){
			for(ChunkObject child: object.related){
				globalSetObject(child.relatedOffsetX+gx, child.relatedOffsetY+gy, child.relatedOffsetZ+gz, child);
			}
		}

		object.watchNotify(null, "moved");

		return true;
	}

	/**
	 * Linear search over every object in every chunk; null when the id is not found.
	 */
	public ChunkObject getChunkObject(long objectId){
		Enumeration<Chunk> enumChunks = chunks.elements();

		while(enumChunks.hasMoreElements()){
			Chunk chunk = enumChunks.nextElement();
			for(ChunkObject chunkObj: chunk.objects){
				if(chunkObj.objectId == objectId){
					return chunkObj;
				}
			}
		}
		return null;
	}

	/**
	 * Repeatedly takes the nearest remaining object by squared distance and returns it as soon as
	 * A* finds a route to any walkable tile next to it; otherwise it drops that object and tries
	 * the next. The caller's list is changed: every object tried without success is removed from
	 * it.
	 */
	public ChunkObject getClosestWalkable(Util util, Creature closeCreature, ArrayList<ChunkObject> objects){
		float closeDist;
		ChunkObject closeObject;
		float tmpDist;
		GL2Vector creatureVector = closeCreature.getGlobalVector();

		if(creatureVector == null)
			return null;

		GL2Vector chunkVector;
		while(objects.isEmpty() == false){
			closeObject = null;
			closeDist = Float.MAX_VALUE;

			for(ChunkObject sp: objects){
				// Distance is MAX_VALUE for unparented objects, and with the strict < below that
				// never beats the starting MAX_VALUE.
				if(sp.parent == null){
					tmpDist = Float.MAX_VALUE;
				}else {
					chunkVector = sp.getGlobalVector();
					tmpDist = GL2Vector.lengthSquared(creatureVector, chunkVector);
				}

				if(tmpDist < closeDist){
					closeDist = tmpDist;
					closeObject = sp;
				}
			}

			if(closeObject != null) {
				GL2Vector[] adjSpot = closeObject.getWalkeableAdjacentTiles(util);
				if(adjSpot != null) {
					for (GL2Vector pvec : adjSpot){
						GL2Vector[] route = getWalkeableRoute(util, closeCreature, pvec.x,pvec.y,pvec.z);

						if(route != null){
							return closeObject;
						}
					}
				}
			}else{
				// Objects with no parent are never chosen; with only those left, none is reached
				// and they stay in the list.
				break;
			}

			objects.remove(closeObject);
		}
		return null;
	}

	/**
	 * Draws the chunk terrain, runs touch picking, draws objects of visible chunks and every 3000
	 * units of Util.TIME releases meshes of chunks that have sat idle.
	 */
	public void draw(Util util){
		if(drawArray != null){
			// Wave offset moves 0.03 per frame and reverses once it passes ±0.5; from 0 it rises
			// for 17 frames to 0.51 and then falls.
			waveZ += waveD;
			if(waveZ < -0.5f || waveZ > 0.5f){
				waveD *= -1;
			}

			final float size = 1.92f;

			GLES20.glEnableVertexAttribArray(util.aPositionHandle);
			GLES20.glEnableVertexAttribArray(util.aColorHandle);
			GLES20.glEnableVertexAttribArray(util.aTexHandle);

			// If the terrain texture cannot be set, both the terrain pass and picking are skipped
			// this frame.
			if(util.tex.setTexture(util, "terrain.png", false)){
				GLES20.glUniform1i(util.aHasColor, 1);

				Chunk chunk;
				for (int i = 0; i < drawArray.length; i++) {
					chunk = drawArray[i];
					// Clearing the flag here queues a changed chunk once instead of every frame. While
					// the chunk is queued the flag stays, so an edit made meanwhile is prepared after.
					if (chunk.changed && !chunk.queued) {
						backPrep.requestPrepareChunk(util, chunk);
						chunk.changed = false;
					}

					util.matrixPush();
					// Each chunk is drawn offset by its coordinates times the 1.92 chunk spacing.
					Matrix.translateM(util.activeMatrix, 0, chunk.chunkX * size, chunk.chunkY * size, chunk.chunkZ * size);
					if (chunk.chunkCameraVisible) {
						chunk.draw(util, waveZ);
					} else {
						// A culled chunk that is still in range has lastUsed refreshed, so the
						// expiry sweep below keeps its mesh.
						chunk.lastUsed = Util.TIME;
					}
					util.matrixPop();
				}

				GLES20.glUniform1i(util.aHasColor, 0);


				// Picking runs only for an active touch whose action is enabled by the handle
				// flags.
				if(util.input.activeMotion != null && ((util.input.activeMotion.action == MotionEvent.ACTION_DOWN && handleDown)||(util.input.activeMotion.action == MotionEvent.ACTION_MOVE && handleMove)||(util.input.activeMotion.action == MotionEvent.ACTION_UP && handleUp))){
					if(hittri == null){
						hittri = GL2Vector.floatToVectorArray(hitTriangleFloats);
					}

					util.matrixPush();
					// Moves into the camera voxel's frame; −0.96 is half of the 1.92 chunk
					// spacing.
					Matrix.translateM(util.activeMatrix, 0, worldCamX*Chunk.VOXEL_SIZE, worldCamY*Chunk.VOXEL_SIZE, worldCamZ*Chunk.VOXEL_SIZE);
					Matrix.translateM(util.activeMatrix, 0, -0.96f, -0.96f, -0.96f);

					util.updateRay(util.input.activeMotion.x1, util.input.activeMotion.y1, util.activeMatrix, util.matProjection);
					GL2Vector[] ray = new GL2Vector[]{
							new GL2Vector(util.rayClose[0], util.rayClose[1], util.rayClose[2]),
							new GL2Vector(util.rayFar[0], util.rayFar[1], util.rayFar[2]),
					};

					// The normalised far point is used as the step direction, so the march
					// advances about one voxel per step.
					ray[1].normalize();

					// The ray start is turned into voxel coordinates around the camera voxel.
					float px = worldCamX+ray[0].x/Chunk.VOXEL_SIZE;
					float py = worldCamY+ray[0].y/Chunk.VOXEL_SIZE;
					float pz = worldCamZ+ray[0].z/Chunk.VOXEL_SIZE;

					float dx = ray[1].x;
					float dy = ray[1].y;
					float dz = ray[1].z;

					boolean foundHit = false;
					float difx, dify, difz;


					// Marches up to 200 steps; each step tests the rounded cell and then its six
					// face neighbours, so a ray that grazes an edge still finds the surface block.
					// The loop ends at the start of the step after a hit.
					for(int loop = 0; loop < 200; loop++){
						if(foundHit){
							break;
						}
						difx = Math.round(px)-worldCamX;
						dify = Math.round(py)-worldCamY;
						difz = Math.round(pz)-worldCamZ;

						long lx = Math.round(px);
						long ly = Math.round(py);
						long lz = Math.round(pz);

						if(checkHit(util, ray, lx,ly,lz,difx,dify,difz)){
							foundHit = true;
						}
						if(foundHit == false) {

							if(checkHit(util, ray, lx+1,ly,lz,difx,dify,difz)){
								foundHit = true;
							}
							if(checkHit(util, ray, lx-1,ly,lz,difx,dify,difz)){
								foundHit = true;
							}
							if(checkHit(util, ray, lx,ly+1,lz,difx,dify,difz)){
								foundHit = true;
							}
							if(checkHit(util, ray, lx,ly-1,lz,difx,dify,difz)){
								foundHit = true;
							}
							if(checkHit(util, ray, lx,ly,lz+1,difx,dify,difz)){
								foundHit = true;
							}
							if(checkHit(util, ray, lx,ly,lz-1,difx,dify,difz)){
								foundHit = true;
							}

						}

						px += dx;
						py += dy;
						pz += dz;
					}

					util.matrixPop();
				}
			}

			// The object pass does not use the colour attribute; the texture and position
			// attributes stay enabled.
			GLES20.glDisableVertexAttribArray(util.aColorHandle);
			GLES20.glEnableVertexAttribArray(util.aTexHandle);
			GLES20.glEnableVertexAttribArray(util.aPositionHandle);

			for(int i = 0; i < drawArray.length; i++){
				Chunk chunk = drawArray[i];
				if(chunk.chunkCameraVisible){
					util.matrixPush();
					Matrix.translateM(util.activeMatrix, 0, chunk.chunkX * size, chunk.chunkY * size, chunk.chunkZ * size);

					drawArray[i].drawObjects(util);

					util.matrixPop();
				}
			}
			
			// Releases the meshes of prepared chunks whose lastUsed is more than 3000 behind
			// Util.TIME; −1 marks a chunk as already released (or reset by onResume), and such
			// chunks are skipped.
			if(nextExpireCheck < Util.TIME){
				nextExpireCheck = Util.TIME+3000;
				Enumeration<Chunk> chunks = util.chunks.chunks.elements();
				Chunk chunk;
				while(chunks.hasMoreElements()){
					chunk = chunks.nextElement();
					if(chunk.prepared && (chunk.lastUsed+3000 < Util.TIME) && chunk.lastUsed != -1){
						chunk.lastUsed = -1;
						Log.e("ChunkManager", "[BackgroundChunkProcess] Unprepared chunks:"+chunk.getKey());
						chunk.unprepareChunk();
					}
				}
			}
		}
	}

	/**
	 * Reports a hit when the cell is solid and not fully surrounded: it recomputes the ray in that
	 * voxel's frame, intersects it with the hit square and queues a "chunk" gesture event carrying
	 * the voxel's global position.
	 */
	private boolean checkHit(Util util, GL2Vector[] ray, long px, long py, long pz,float difx, float dify, float difz){
		byte rb = globalGet(Math.round(px),Math.round(py),Math.round(pz));
		if(Chunk.isVortexSolid(rb)){
			Chunk drawChunk = getChunk((int)(px)/Chunk.CHUNK_SIZE, (int)(py)/Chunk.CHUNK_SIZE, (int)(pz)/Chunk.CHUNK_SIZE);
			if(drawChunk != null && (drawChunk.isVortexSurounded((int)(px-drawChunk.chunkX*Chunk.CHUNK_SIZE),(int)(py-drawChunk.chunkY*Chunk.CHUNK_SIZE),(int)(pz-drawChunk.chunkZ*Chunk.CHUNK_SIZE)) == false)) {
				difx = Math.round(px)-worldCamX;
				dify = Math.round(py)-worldCamY;
				difz = Math.round(pz)-worldCamZ;

				// Translate, unproject and translate back, so the shared matrix is left as it was
				// for the next candidate.
				Matrix.translateM(util.activeMatrix, 0, Chunk.VOXEL_SIZE * difx, Chunk.VOXEL_SIZE * dify, Chunk.VOXEL_SIZE * difz);
				util.updateRay(util.input.activeMotion.x1, util.input.activeMotion.y1, util.activeMatrix, util.matProjection);
				Matrix.translateM(util.activeMatrix, 0, -Chunk.VOXEL_SIZE * difx, -Chunk.VOXEL_SIZE * dify, -Chunk.VOXEL_SIZE * difz);

				ray[0].set(util.rayClose[0], util.rayClose[1], util.rayClose[2]);
				ray[1].set(util.rayFar[0], util.rayFar[1], util.rayFar[2]);

				GL2Vector hitPos = GL2HitTesting.hitPlanePos(ray, hittri);
				if(hitPos != null && GL2HitTesting.hitPlane(hitPos, hittri)){
					GL2Input.HitResult hr = new GL2Input.HitResult();
					hr.hit = true;
					hr.hitpos = hitPos;
					// Distance is squared, from the ray's near point to the hit point.
					hr.distance = GL2Vector.lengthSquared(ray[0], hr.hitpos);

					util.input.registeredEvents.add(new GL2Input.GestureEvent(hr, "chunk", drawChunk, util.input.activeMotion.action, 1, new GL2Vector(Math.round(px), Math.round(py), Math.round(pz))));

					return true;
				}
			}
		}
		return false;
	}

	private float waveZ = 0f;
	private float waveD = 0.03f;

	/**
	 * Runs each chunk's postLoad, scatters runes once per world and places a starter warrior when
	 * one is needed.
	 */
	public void postLoad(Util util){
		Enumeration<Chunk> e = chunks.elements();
		while(e.hasMoreElements()){
			Chunk chunk = e.nextElement();
			chunk.postLoad(util);
		}


		if(airDrop == false){
			Log.e("beta", "todo airdrop");
			int dropCount = 0;

			ObjectRune rune;
			Chunk chunk;

			// Keeps trying random columns until 10 runes are placed; rejected tries do not count
			// toward the ten.
			while(dropCount < 10) {

				int id = (int) (Math.random() * chunks.size());
				e = chunks.elements();
				chunk = null;

				// The loop runs id+1 times, so the enumeration stops on entry number id; id = 0
				// takes the first chunk.
				while (id-- >= 0) {
					chunk = e.nextElement();
				}

				if (chunk == null) {
					continue;
				}

				int x, y, z = -1;
				x = (int) (Math.random() * Chunk.CHUNK_SIZE);
				y = (int) (Math.random() * Chunk.CHUNK_SIZE);

				// Scans the column from local top 31 downward to its highest filled cell; fully
				// empty columns are skipped.
				int cz = 31;
				while (cz >= 0 && z == -1) {
					if (chunk.grid(x, y, cz) != 0) {
						z = cz;
					}
					cz--;
				}

				if (z == -1) {
					continue;
				}

				rune = new ObjectRune(util, 3);

				x += chunk.chunkX * Chunk.CHUNK_SIZE;
				y += chunk.chunkY * Chunk.CHUNK_SIZE;
				z += chunk.chunkZ * Chunk.CHUNK_SIZE;
				boolean skip = false;
				for (Human human : util.humans) {
					GL2Vector v = human.getGlobalVector();
					// Squared compare against 225, so no rune lands within 15 cells of any human.
					if (GL2Vector.lengthSquared(x, y, z, v.x, v.y, v.z) < 15 * 15) {
						skip = true;
						break;
					}
				}

				if (skip)
					continue;

				// The rune is placed two cells above the top filled cell.
				globalSetObject(x, y, z + 2, rune);

				dropCount++;
			}
		}
		// Set after the check, so a loaded world with the flag saved as true never drops again.
		airDrop = true;



		if(util.warriorNeeded){
			util.warriorNeeded = false;

			Warrior warrior = new Warrior(util);
			warrior.bBow = false;
			warrior.bQuiver = false;

			// The birthdate uses the device's locale date format.
			DateFormat df = android.text.format.DateFormat.getDateFormat(util.context);
			warrior.birthdate = df.format(new Date());
			warrior.fullname = "napoleon";
			warrior.objectHomeId = 0;

			util.chunks.globalSetObject(172,183,10,warrior);
		}
	}

	/**
	 * A* node for one cell. data[x][y] holds one node per column, and the data list holds nodes of
	 * other z levels in the same column. checkid ties a node to one search; nodes from an older
	 * search count as stale and are recycled. totalCost is 0 while unvisited, −1 while being
	 * evaluated and the path cost once settled. floating records the kind of move, and the
	 * prev/next links place the node in the sorted open list.
	 */
	private static final class AStarData{
		AStarData parent = null;
		int totalCost = 0;
		int x=0,y=0,z=-1;
		int estimatedSpend=0;
		int floating = 0;
		int checkid = 0;
		private AStarData searchListPrev = null;
		private AStarData searchListNext = null;

		private ArrayList<AStarData> data = null;

		private AStarData(int cid, AStarData parent, int x, int y, int z){
			this.checkid = cid;
			this.parent = parent;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		/**
		 * Reuses the last pooled node when one exists, resetting every field, so no state from an
		 * earlier search carries over.
		 */
		public static AStarData Create(int cid, AStarData parent, int x, int y, int z){
			int c = astarDataPool.size();
			AStarData data = null;
			if(c > 0){
				data = astarDataPool.get(c-1);
				astarDataPool.remove(c-1);
			}
			if(data == null){
				data = new AStarData(cid, parent, x,y,z);
			}else{
				data.checkid = cid;
				data.data = null;
				data.x = x;
				data.y = y;
				data.z = z;
				data.parent = parent;
				data.totalCost = 0;
				data.estimatedSpend = 0;
				data.floating = 0;
				data.searchListPrev = null;
				data.searchListNext = null;
			}
			return data;
		}

		/**
		 * Finds this column's node at z for the current search. While scanning it moves stale
		 * entries from the list back into the pool; the head node itself is never pooled here.
		 */
		public AStarData getZ(int cid, int z){
			if(this.z == z && checkid == cid)
				return this;
			if(data == null)
				return null;

			AStarData d;
			for(int i = 0, im = data.size(); i < im; i++){
				d = data.get(i);
				if(d.checkid != cid){
					astarDataPool.add(d);
					data.remove(i);
					im--;
					i--;
				}else if(d.z == z){
					return d;
				}
			}
			return null;
		}

		/**
		 * Records a node for another z in this column. A head whose z is −1 copies the fields of
		 * datapoint instead of storing that object. Otherwise entries with the same z or another
		 * search id go back to the pool before datapoint is added.
		 */
		public void setZ(AStarData datapoint){
			if(datapoint != null){
				if(this.z == -1){
					this.checkid = datapoint.checkid;
					this.x = datapoint.x;
					this.y = datapoint.y;
					this.z = datapoint.z;
					this.totalCost = datapoint.totalCost;
					this.estimatedSpend = datapoint.estimatedSpend;
					this.floating = datapoint.floating;
					this.parent = datapoint.parent;
				}else {
					if (data == null)
						data = new ArrayList<AStarData>();

					AStarData d;
					for(int i = 0, im = data.size(); i < im; i++){
						d = data.get(i);
						if (d.z == datapoint.z || datapoint.checkid != d.checkid) {
							data.remove(i);
							astarDataPool.add(d);
							i--;
							im--;
						}
					}

					data.add(datapoint);
				}
			}
		}

	}

	/**
	 * Head of the open list, a doubly linked list kept in ascending order of totalCost +
	 * estimatedSpend.
	 */
	private AStarData searchList;

	/**
	 * Removes and returns the cheapest node, or null when the list is empty.
	 */
	private AStarData searchListPop(){
		if(searchList == null){
			return null;
		}
		AStarData ndp = searchList;
		if(searchList.searchListNext == null){
			searchList = null;
		}else{
			searchList = searchList.searchListNext;
			searchList.searchListPrev = null;
		}
		ndp.searchListPrev = null;
		ndp.searchListNext = null;
		return ndp;
	}

	/**
	 * Walks from the head to the first node whose cost sum is not below the new node's and inserts
	 * before it, or appends at the tail. tmp keeps the head, or becomes ndp when it goes first.
	 * With sums 20, 30, 40, a new 30 lands between 20 and the old 30.
	 */
	private void searchListAdd(AStarData ndp){
		AStarData tmp = searchList;
		int tc = ndp.totalCost+ndp.estimatedSpend;
		if(searchList == null){
			searchList = ndp;
			ndp.searchListPrev = null;
			ndp.searchListNext = null;
		}else {
			while(searchList.searchListNext != null && (searchList.totalCost + searchList.estimatedSpend) < tc){
				searchList = searchList.searchListNext;
			}

			if (searchList.searchListNext == null && (searchList.totalCost + searchList.estimatedSpend) < tc) {
				searchList.searchListNext = ndp;
				ndp.searchListPrev = searchList;
			} else {
				ndp.searchListPrev = searchList.searchListPrev;
				ndp.searchListNext = searchList;
				if (ndp.searchListPrev == null) {
					tmp = ndp;
				} else {
					ndp.searchListPrev.searchListNext = ndp;
				}
				searchList.searchListPrev = ndp;
			}

			searchList = tmp;
		}
	}

	/**
	 * Raised once per search, so the reused grid never needs clearing; entries with an older id
	 * count as empty.
	 */
	private int astarcheckid = 1;
	/**
	 * 64 × 64 column heads reused by every search and indexed relative to the search's minimum
	 * corner.
	 */
	AStarData[][] data = new AStarData[64][64];

	/**
	 * Fetches or creates the node for a cell in this search; a cell outside the 64 × 64 grid
	 * throws, which returns null and so counts as unwalkable.
	 */
	private AStarData getWalkeableRouteData(int cid, AStarData[][] data, int offX, int offY, int offZ, int x, int y, int z, AStarData parent){
		try {
			AStarData d = data[x-offX][y-offY];
			if (d != null && (d.z != z || d.checkid != cid))
				d = d.getZ(cid, z);

			if (d == null) {
				d = AStarData.Create(cid, parent, x, y, z);

				if (data[x - offX][y - offY] == null) {
					data[x - offX][y - offY] = d;
				} else {
					data[x - offX][y - offY].setZ(d);
				}
			}
			return d;
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Evaluates one candidate step and returns true only when the target cell is reached. On the
	 * way it enforces head room, climbs one block, steps down one block or takes stairs. Each
	 * accepted node gets its cost and heuristic and is added to the open list.
	 */
	private boolean getWalkeableRouteRecursive(Util util, int cid, Creature creature, AStarData[][] data, int offX, int offY, int offZ, AStarData prevData, int x, int y, int z, GL2Vector targetVector){
		AStarData nextData = null;
		AStarData d = getWalkeableRouteData(cid, data, offX,offY,offZ, x,y,z,prevData);

		if(d == null){
			return false;
		}
		// Any nonzero cost means this cell was already handled in this search.
		if(d.totalCost != 0){
			return false;
		}

		// The −1 mark stays even if the cell is rejected below, so a rejected cell is not tried
		// again in this search.
		d.totalCost = -1;

		byte bAir = globalGet(d.x, d.y, d.z+1);

		// The cell above the feet must be empty, a door or walk-only.
		if(bAir != 0 && bAir != BluePrint.DOOR && bAir != BluePrint.WALKONLY){
			return false;
		}


		byte bPos = globalGet(d.x, d.y, d.z);

		if(bPos == BluePrint.STAIRS){
			// stairs: queue the tile at the top of the stairs as the next step
			ArrayList<ChunkObject> objects = util.chunks.globalGetObjects(Math.round(d.x), Math.round(d.y), d.z);
			// floating 2 marks a stair step, which costs 11.
			d.floating = 2;
			if (objects != null && objects.size() > 0) {
				ChunkObject relChunkObject;
				for (ChunkObject chunkObject : objects) {
					relChunkObject = chunkObject.getRelatedParent();
					if (relChunkObject.object != null && relChunkObject.object.filename != null && relChunkObject.object.filename.equals("stairs.obj")) {
						// Rotation z of 0, 90 and 180 gives a stair top at +x, +y and −x; any
						// other value gives −y.
						int rot = relChunkObject.rotate == null ? 0 : (int) relChunkObject.rotate.z;

						AStarData tmpData;
						if (rot == 0) {
							tmpData = getWalkeableRouteData(cid, data, offX, offY, offZ, d.x + 1, d.y, d.z + 1, null);
						} else if (rot == 90) {
							tmpData = getWalkeableRouteData(cid, data, offX, offY, offZ, d.x, d.y + 1, d.z + 1, null);
						} else if (rot == 180) {
							tmpData = getWalkeableRouteData(cid, data, offX, offY, offZ, d.x - 1, d.y, d.z + 1, null);
						} else {
							tmpData = getWalkeableRouteData(cid, data, offX, offY, offZ, d.x, d.y - 1, d.z + 1, null);
						}
						if (tmpData != null && tmpData.totalCost == 0) {
							tmpData.parent = d;
							nextData = tmpData;
						}
					}
				}
			}
		}else if(bPos != 0 && bPos != BluePrint.DOOR && bPos != BluePrint.WALKONLY){
			// A solid cell means climbing onto it, which is refused while carrying.
			if(creature.isCarrying)
				return false;

			// A climb needs a parent on the same level; the raised node keeps that lower parent,
			// so a second climb straight from it fails and climbs cannot chain.
			if(d.parent == null || d.parent.z != d.z)
				return false;

			AStarData pd = d.parent;
			d = getWalkeableRouteData(cid, data, offX, offY, offZ, d.x, d.y, d.z + 1, null);
			if (d == null || d.totalCost != 0) {
				return false;
			}
			d.parent = pd;
			// floating 1 marks a climb, costing 50.
			d.floating = 1;

			return getWalkeableRouteRecursive(util, cid, creature,data,offX,offY,offZ, d.parent,d.x,d.y,d.z, targetVector);
		}

		byte bGround = globalGet(d.x, d.y, d.z-1);

		// An open or stair cell underfoot means a step down; if the cell two below is open too,
		// the drop is more than one block and is refused.
		if(bGround == 0 || bGround == BluePrint.STAIRS || bGround == BluePrint.WALKONLY){
			byte bGround2 = globalGet(d.x, d.y, d.z-2);
			if(bGround2 == 0 || bGround2 == BluePrint.STAIRS || bGround2 == BluePrint.WALKONLY){
				return false;
			}

			if((creature.isCarrying && bGround != BluePrint.STAIRS) || d.parent == null || d.parent.z != d.z)
				return false;

			AStarData pd = d.parent;
			d = getWalkeableRouteData(cid, data, offX, offY, offZ, d.x, d.y, d.z-1, null);
			if (d == null || d.totalCost != 0) {
				return false;
			}
			d.parent = pd;
			// −2 (cost 11) for going down stairs, −1 (cost 30) for dropping one block.
			d.floating = bGround == BluePrint.STAIRS?-2:-1;
			// Dropping into open space from a parent that stood on stairs is refused.
			boolean fallThrough = bGround == 0 && pd != null && globalGet(pd.x, pd.y, pd.z-1) == BluePrint.STAIRS;
			return fallThrough == false && getWalkeableRouteRecursive(util, cid, creature,data,offX,offY,offZ, d.parent,d.x,d.y,d.z, targetVector);
		}

		// A same-level step that changes both x and y is diagonal, floating 5, cost 12.
		if(d.parent != null && d.x != d.parent.x && d.y != d.parent.y && d.z == d.parent.z){
			d.floating = 5;
		}

		int moveCost = 10;

		switch(d.floating){
			case 1:
				moveCost = 50;
				break;
			case 2:
				moveCost = 11;
				break;
			case -2:
				moveCost = 11;
				break;
			case -1:
				moveCost = 30;
				break;
			case 5:
				moveCost = 12;
				break;
		}

		// Path cost is the step cost plus the parent's; after a parent total of 20, a climb gives
		// 70.
		d.totalCost = moveCost + ((d.parent == null?0:d.parent.totalCost));

		if(d.x == targetVector.x && d.y == targetVector.y && d.z == targetVector.z)
			return true;

		// Manhattan distance times 10; a target 3 cells away in x and 4 in y gives 70.
		d.estimatedSpend = (int)(Math.abs(d.x-targetVector.x)+Math.abs(d.y-targetVector.y)+Math.abs(d.z-targetVector.z))*10;

		searchListAdd(d);

		// After a stair tile, the tile at the top of the stairs is evaluated at once.
		if(nextData != null){
			return getWalkeableRouteRecursive(util, cid, creature, data, offX, offY, offZ, nextData.parent, nextData.x, nextData.y, nextData.z, targetVector);
		}else{
			return false;
		}
	}

	/**
	 * A* route from the creature to the target, returned start first and target last. Returns null
	 * for a negative target, a creature with no chunk, a missing target chunk, an empty open list,
	 * or a best candidate whose cost passes the budget; it also returns null after 1000 expansions
	 * without a route.
	 */
	public GL2Vector[] getWalkeableRoute(Util util, Creature creature, float tx, float ty, float tz){
		if(tx < 0 || ty < 0 || tz < 0)
			return null;

		if(creature == null || creature.parent == null){
			return null;
		}

		int x = (int)tx;
		int y = (int)ty;
		int z = (int)tz;

		int chunkX = x/Chunk.CHUNK_SIZE;
		int chunkY = y/Chunk.CHUNK_SIZE;
		int chunkZ = z/Chunk.CHUNK_SIZE;

		Chunk chunk = getChunk(chunkX, chunkY, chunkZ);

		if(chunk == null)
			return null;

		float minx,miny,minz;
		float maxx,maxy,maxz;

		// x and y round to the nearest cell while z is truncated, matching how the target is
		// converted below.
		float creatureX = Math.round(((creature.parent.chunkX*Chunk.CHUNK_SIZE)+creature.x));
		float creatureY = Math.round(((creature.parent.chunkY*Chunk.CHUNK_SIZE)+creature.y));
		float creatureZ = (int)(((creature.parent.chunkZ*Chunk.CHUNK_SIZE)+creature.z));

		minx = creatureX > tx?Math.round(tx):Math.round(creatureX);
		miny = creatureY > ty?Math.round(ty):Math.round(creatureY);
		minz = creatureZ > tz?Math.round(tz):Math.round(creatureZ);
		maxx = creatureX < tx?Math.round(tx):Math.round(creatureX);
		maxy = creatureY < ty?Math.round(ty):Math.round(creatureY);
		maxz = creatureZ < tz?Math.round(tz):Math.round(creatureZ);

		final int tol = 10;

		final int otol = 5;

		// Only the padded and clamped minimum corner is used afterward, as the grid origin; with
		// 10 cells of padding, start and target can be at most 53 cells apart on an axis before
		// cells fall outside the 64-wide grid.
		minx -= tol;
		maxx += tol;
		miny -= tol;
		maxy += tol;
		minz -= otol;
		maxz += otol;

		if(minx < 0) minx = 0;
		if(miny < 0) miny = 0;
		if(minz < 0) minz = 0;
		if(maxz >= maxZ*Chunk.CHUNK_SIZE-1){
			maxz = maxZ*Chunk.CHUNK_SIZE-1;
		}

		final int offX = (int)minx;
		final int offY = (int)miny;
		final int offZ = (int)minz;


		final AStarData[][] data = this.data;


		astarcheckid++;
		final int cid = astarcheckid;

		// Clears the open list; the start node is made directly and is not placed in the grid.
		searchList = null;

		AStarData d = new AStarData(cid, null, Math.round(creatureX),Math.round(creatureY),(int)(creatureZ));

		GL2Vector targetPos = new GL2Vector(Math.round(tx),Math.round(ty),(int)tz);

		// Already at the target: the route is just the target cell.
		if(d.x == targetPos.x && d.y == targetPos.y && d.z == targetPos.z){
			return new GL2Vector[]{
				targetPos
			};
		}

		int totalSearches = 0;
		final int maxSearches = 1000;

		// The budget is twice the first estimate, but at least 400; a target 10 cells away in x
		// and 5 in y estimates 150, which gives 300 and is raised to 400.
		int estimatedSpend = (int)(Math.abs(d.x-targetPos.x)+Math.abs(d.y-targetPos.y)+Math.abs(d.z-targetPos.z))*10;
		int maxEstimatedSpend = (int)(estimatedSpend*2f);

		if(maxEstimatedSpend < 400){
			maxEstimatedSpend = 400;
		}

		Log.e("maxSpend", maxEstimatedSpend+"");
		Log.e("astarsearch", "offset:"+offX+","+offY+","+offZ);

		boolean found = false;
		// Tries the eight neighbours of the current node, diagonals first; || stops at the first
		// that reaches the target. Otherwise it moves on to the cheapest open node.
		while(totalSearches < maxSearches && d != null){
			totalSearches ++;

			found = getWalkeableRouteRecursive(util, cid, creature,data,offX,offY,offZ, d, d.x-1, d.y-1, d.z, targetPos);
			found = found || getWalkeableRouteRecursive(util, cid, creature,data,offX,offY,offZ, d, d.x-1, d.y+1, d.z, targetPos);
			found = found || getWalkeableRouteRecursive(util, cid, creature,data,offX,offY,offZ, d, d.x+1, d.y-1, d.z, targetPos);
			found = found || getWalkeableRouteRecursive(util, cid, creature,data,offX,offY,offZ, d, d.x+1, d.y+1, d.z, targetPos);

			found = found || getWalkeableRouteRecursive(util, cid, creature,data,offX,offY,offZ, d, d.x-1, d.y, d.z, targetPos);
			found = found || getWalkeableRouteRecursive(util, cid, creature,data,offX,offY,offZ, d, d.x+1, d.y, d.z, targetPos);
			found = found || getWalkeableRouteRecursive(util, cid, creature,data,offX,offY,offZ, d, d.x, d.y-1, d.z, targetPos);
			found = found || getWalkeableRouteRecursive(util, cid, creature,data,offX,offY,offZ, d, d.x, d.y+1, d.z, targetPos);

			if(found){
				break;
			}

			d = searchListPop();
			if(d == null){
				return null;
			}

			if(d != null && (d.totalCost+d.estimatedSpend) > maxEstimatedSpend){
				Log.e("beta", "bailed out, not worth it at:"+totalSearches);
				return null;
			}
		}

		if(found == false){
			return null;
		}

		// The target's node already exists in this search, so this lookup returns it and parent
		// links lead back to the start.
		d = getWalkeableRouteData(cid, data, offX,offY,offZ, (int)targetPos.x, (int)targetPos.y, (int)targetPos.z, null);

		AStarData start = d;
		int total = 0;
		// First counts the path length, then fills the array from the end so route[0] is the start
		// cell.
		while(d != null){
			d = d.parent;
			total++;
		}
		d = start;
		GL2Vector[] route = new GL2Vector[total];
		for(int r = total-1; r >= 0; r--){
			route[r] = new GL2Vector(d.x, d.y, d.z);
			if(util.debugMode)
				util.chunks.globalSetObject(d.x,d.y,d.z, new TestCube(util, util.getObject("testcube.obj", null)));
			d = d.parent;
		}

		return route;
	}

	/**
	 * Marks every chunk as already released, so the expiry sweep skips them until drawing sets
	 * lastUsed again.
	 */
	public void onResume(Util util) {
		Enumeration<Chunk> enumChunks = chunks.elements();
		Chunk chunk;
		while(enumChunks.hasMoreElements()){
			chunk = enumChunks.nextElement();
			chunk.lastUsed = -1;
		}
	}

	/**
	 * Adds or replaces the chunk stored under this key.
	 */
	public void registerChunk(String key, Chunk c) {
		chunks.put(key, c);
	}

	/**
	 * Single worker thread with a looper that prepares chunk meshes one at a time in request
	 * order; it starts as soon as it is constructed.
	 */
	public static class BackgroundChunkPrep extends HandlerThread{
		private Handler mHandler = null;

		public BackgroundChunkPrep(){
			super("chunkprep", 1);
			start();
		}

		@Override
		protected void onLooperPrepared() {
			mHandler = new Handler(getLooper());
		}

		/**
		 * getLooper() blocks until the thread's looper exists, so a request made before
		 * onLooperPrepared still gets a usable Handler.
		 */
		public synchronized void waitUntilReady(){
			mHandler = new Handler(getLooper());
		}

		/**
		 * The queued flag is set on the caller's thread and cleared on the worker after
		 * prepareChunk, so a chunk is never queued twice at once.
		 */
		public void requestPrepareChunk(Util util, Chunk chunk){
			if(chunk.queued == false) {

				chunk.queued = true;
				if (mHandler == null){
					waitUntilReady();
				}

				mHandler.post(new Task(util, chunk));
			}
		}

		private static class Task implements Runnable{
			public Util util;
			public Chunk chunk;

			public Task(Util util, Chunk chunk){
				this.util = util;
				this.chunk = chunk;
			}

			@Override
			public void run() {
				chunk.prepareChunk(util);
				chunk.queued = false;
			}
		}
	}

	/**
	 * Ends the worker's looper and waits for the thread to finish; an interrupted wait is ignored.
	 */
	public void terminate(){
		if(backPrep != null){
			backPrep.quit();
			try {
				backPrep.join();
			}catch(Exception e){}
		}
	}

	/**
	 * Wears down a damageable wall piece (types 6 to 10) by one grade, or removes it, and its
	 * partner cell, at grade 4. The chance to act is force / 3: with purchase 3 and damage 2,
	 * force = 2 × 0.7 = 1.4, which acts about 47% of the time; a force of 3 or more always acts.
	 */
	public void damageWall(Util util, ChunkObject actor, float damage, long x, long y, long z){
		float craftGrade = 1f-(wallStrength.purchase/10.0f);
		float force = damage * craftGrade;

		if(Math.random()*3 > force)
			return;

		byte val = globalGet(x,y,z);

		// Five grades per type, so val 36 is type 7, grade 1.
		int type = val/5;
		int grade = val-type*5;

		if(type < 6 || type > 10){
			return;
		}

		if(grade < 4){
			grade++;
			val = (byte)(type*5+grade);
		}else if(grade == 4){
			val = (byte)0;
			util.sound.playSound(util, actor,R.raw.smashstone, 100);
		}

		if(val != 0){
			util.chunks.globalSet(util, x,y,z,val);

			// Partner values point back: a type 7 piece's partner at x+1 gets 40 + grade (type 8),
			// type 8 gets 35 + grade (type 7), type 9 gets 50 + grade (type 10) and type 10 gets
			// 45 + grade (type 9); val 36 becomes 37 with partner 42.
			if(type == 7) {
				util.chunks.globalSet(util, x + 1, y, z, (byte) (40 + grade));
			}else if(type == 8) {
				util.chunks.globalSet(util, x - 1, y, z, (byte) (35 + grade));
			}else if(type == 9) {
				util.chunks.globalSet(util, x, y + 1, z, (byte) (50 + grade));
			}else if(type == 10) {
				util.chunks.globalSet(util, x, y - 1, z, (byte) (45 + grade));
			}
		}else{
			removeWall(util, x,y,z);

			if(type == 7) {
				removeWall(util, x + 1, y, z);
			}else if(type == 8) {
				removeWall(util, x - 1, y, z);
			}else if(type == 9) {
				removeWall(util, x, y + 1, z);
			}else if(type == 10) {
				removeWall(util, x, y - 1, z);
			}
		}
	}

	/**
	 * Global z of the highest solid cell in the column, searched only within the chunk layer that
	 * contains gz; −1 for negative input, a missing chunk or a column with no solid cell.
	 */
	public long getGroundZ(long gx, long gy, long gz){
		if(gx < 0 || gy < 0 || gz < 0)
			return -1;

		int x = (int)gx;
		int y = (int)gy;
		int z = (int)gz;

		int chunkX = x/Chunk.CHUNK_SIZE;
		int chunkY = y/Chunk.CHUNK_SIZE;
		int chunkZ = z/Chunk.CHUNK_SIZE;

		int xpos, ypos;
		int cz;

		xpos = x-(chunkX*Chunk.CHUNK_SIZE);
		ypos = y-(chunkY*Chunk.CHUNK_SIZE);

		Chunk chunk = getChunk(chunkX,chunkY,chunkZ);
		if(chunk != null){
			cz = 31;
			while(cz >= 0){
				if(Chunk.isVortexSolid(chunk.grid(xpos,ypos,cz))){
					return chunkZ*Chunk.CHUNK_SIZE+cz;
				}
				cz--;
			}
			return -1;
		}

		return -1;
	}

	/**
	 * Returns the top solid cell of the first layer, counting up from minZ, that has one in this
	 * column; it stops at the first missing layer and returns −1 if none is found.
	 */
	private long getMaxZ(long chunkCameraX, long chunkCameraY, int localX, int localY){
		Chunk c;
		for(int z = minZ; z < maxZ; z++){
			c = chunks.get("k"+chunkCameraX+","+chunkCameraY+","+z);
			if(c == null)
				break;

			for(int chunkz = 31; chunkz >= 0; chunkz--){
				if(Chunk.isVortexSolid(c.grid(localX,localY,chunkz))){
					return chunkz+c.chunkZ*Chunk.CHUNK_SIZE;
				}
			}
		}
		return -1;
	}

	/**
	 * Rebuilds the world from a saved node: it resets view and cache state, reads the city box and
	 * drop flag, creates every chunk, then loads chunk contents and spawn directions, and finally
	 * rebuilds the water mesh, prep thread and view.
	 */
	@Override
	public void load(Util util, SaveSystem systemSave, XmlRapidParser.Node node) throws Exception {
		ScreenLoading loadingScreen;
		if(util.screen instanceof ScreenLoading) {
			loadingScreen = (ScreenLoading) util.screen;
		}else{
			loadingScreen = null;
		}

		backPrep 		= null;
		airDrop = false;
		chunks.clear();
		drawArray 		= null;
		cameraChunk = null;
		worldCamX = worldCamY = worldCamZ = 0;
		handleDown = false;
		handleMove = false;
		handleUp = true;
		hittri = null;
		lastChunk = null;

		wallStrength = util.craft.craftItems.get("Wall Strength");

		util.stats = new PanalGameStats(util);
		util.stats.setupSpawnDirection(util.waveNumber);

		ArrayList<XmlRapidParser.Node> children = node.children;
		int count = children.size();

		XmlRapidParser.Node child;

		// save() writes the text "null" for an unset box, so that text is skipped here.
		if(node.getAttributes().get("spawncitymin") != null){
			String min = node.getAttributes().get("spawncitymin");
			if(min != null && !"null".equals(min)) {
				spawnCityMin = new GL2Vector(min);
			}
		}
		if(node.getAttributes().get("spawncitymax") != null){
			String max = node.getAttributes().get("spawncitymax");
			if(max != null && !"null".equals(max)) {
				spawnCityMax = new GL2Vector(max);
			}
		}

		if(node.getAttributes().get("airdrop") != null){
			String drop = node.getAttributes().get("airdrop");
			if(drop != null){
				airDrop = Boolean.parseBoolean(drop);
			}
		}

		// Every chunk is registered before any object loads, so an object whose chunk comes later
		// in the file (a structure across a chunk border) still finds it.
		for(int i = 0; i < count; i++){
			child = children.get(i);
			if(child.name.equals("chunk")){
				// The key has the form "k<x>,<y>,<z>"; the first character is dropped and the rest
				// is split into three coordinates.
				String[] key = child.getAttributes().get("key").substring(1).split(",");
				Chunk chunk = new Chunk(Long.parseLong(key[0]), Long.parseLong(key[1]), Long.parseLong(key[2]));
				chunks.put(chunk.getKey(), chunk);
			}
		}

		for(int i = 0; i < count; i++){
			child = children.get(i);
			switch(child.name){
				case "chunk":
					// Each chunk adds 0.002 to the loading bar; 256 chunks add 0.512.
					if(loadingScreen != null) {
						loadingScreen.progress += 0.002f;
					}

					// Looks the chunk up by the saved key text, which must equal the key the chunk
					// was stored under in the first pass.
					Chunk chunk = chunks.get(child.getAttributes().get("key"));
					chunk.load(util, systemSave, child);
					break;
				case "spawn":
					String[] direction = child.value.split(",");
					util.stats.spawnNorth = Boolean.parseBoolean(direction[0]);
					util.stats.spawnEast = Boolean.parseBoolean(direction[1]);
					util.stats.spawnSouth = Boolean.parseBoolean(direction[2]);
					util.stats.spawnWest = Boolean.parseBoolean(direction[3]);
					break;
			}
		}

		if(loadingScreen != null){
			loadingScreen.progress = 0.9f;
		}

		// The prep thread must exist before onCameraMove queues the chunks it now sees.
		prepareWater(util);
		backPrep = new BackgroundChunkPrep();

		onCameraMove(util);
		
	}

	@Override
	public void save(Util util, SaveSystem systemSave) throws Exception {
		Log.e("beta","airdrop:"+airDrop);
		// Header attributes are read back by load(); minz and maxz are written, but load() does
		// not read them.
		String out = "<chunkmanager " +
				"minz='"+minZ+"' " +
				"maxz='"+maxZ+"' " +
				"airdrop='"+airDrop+"' " +
				"spawncitymin='"+(spawnCityMin == null?"null":spawnCityMin)+"' " +
				"spawncitymax='"+(spawnCityMax == null?"null":spawnCityMax)+"' " +
				">";

		systemSave.writeData(out);

		String spawndir = "<spawn>"+util.stats.spawnNorth+","+util.stats.spawnEast+","+util.stats.spawnSouth+","+util.stats.spawnWest+"</spawn>";

		systemSave.writeData(spawndir);

		// Chunks are written in the table's enumeration order; load() handles any order because it
		// registers all chunks before loading their contents.
		Enumeration<Chunk> e = chunks.elements();
		while(e.hasMoreElements()){
			Chunk chunk = e.nextElement();
			chunk.save(util, systemSave);
		}
		systemSave.writeData("</chunkmanager>");
	}
}
