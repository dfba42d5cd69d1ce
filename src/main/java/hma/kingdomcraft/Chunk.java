/*
 * Holds one 32×32×32 block of voxel bytes, builds OpenGL ES 2.0 triangle meshes from it, draws the
 * mesh, a water layer and the objects placed in the chunk, and reads and writes the chunk through
 * the save system. prepareChunk reads this grid plus the border cells of the six neighbouring
 * chunks. It emits only exposed cube faces into static scratch arrays shared by every chunk, then
 * copies the used part into this chunk's float buffers. draw uses those buffers only once prepared
 * is true, and unprepareChunk drops them. drawObjects caches each object's camera distance and
 * angle until cameraChanged is set again, which prepareChunk or outside code does.
 */
package hma.kingdomcraft;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import hma.XmlRapidParser;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Vector;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class Chunk implements SaveSystem.Saveable {

	/**
	 * Tells prepareCubeColor which face of a cube it is colouring, which picks the face's light
	 * offset, texture axes and, for some block types, its tile.
	 */
	private enum Position {TOP, BOTTOM, LEFT, RIGHT, FRONT, BACK}

	/**
	 * A chunk spans 32 * 0.06 = 1.92 units, and half of that, 0.96, is the offset that draw and
	 * drawObjects translate by.
	 */
	public static final float VOXEL_SIZE = 0.06f;
	public static final int CHUNK_SIZE = 32;
	/**
	 * Shift amounts used by grid(): 32 = 2^5, so z takes bits 0-4, y bits 5-9 and x bits 10-14 of
	 * the array index.
	 */
	public static final int BIT_X = 10, BIT_Y = 5;

	/**
	 * The three buffers hold 3, 4 and 2 floats per vertex. prepareChunk and unprepareChunk always
	 * set them together, so unprepareChunk only tests vertexBuffer for null.
	 */
	private FloatBuffer vertexBuffer = null;
	private FloatBuffer colorBuffer = null;
	private FloatBuffer textureBuffer = null;

	/**
	 * Updated only when prepareChunk produces a non-empty mesh, so it can keep an old count while
	 * empty is true; draw never reads it in that case.
	 */
	private int vertexBufferCount = -1;

	public boolean changed = true; // chunk changed recently, need to regenerate
	public boolean empty = false; // chunk is empty, nothing to draw
	public boolean prepared = false; // chunk is prepared and can access buffers
	public boolean queued = false; // is the chunk in the update queue?
	public boolean cameraChanged = true; // camera changed and chunk should check for it again
	public long lastUsed = -1; // last used timestamp (weak reference)

	public ArrayList<ChunkObject> objects = new ArrayList<ChunkObject>();
	/**
	 * Filled and cleared within each drawObjects call, so it never carries objects from one frame
	 * to the next.
	 */
	private ArrayList<ChunkObject> aDrawObjects = new ArrayList<ChunkObject>(); // objects to draw, sorted by camera distance

	public boolean chunkCameraVisible = true;
	private boolean hasWater = false; // does the chunk have water?

	public long chunkX, chunkY, chunkZ; // position in world
	public byte[] grid = null; // chunk block data
	public long checked = -1; //for graph algorithms. Last graph id checked

	/** Is it drawable, to place something to walk ? */
	public static final boolean isVortexDraweable(byte type){ return (type > 0 && type < 85 && type < 126); }
    /** Does it block view ? */
    public static final boolean isVortexSolid(byte type){ return (type != 0); }
    /** Can it be walked over, are we standing into it? */
    public static final boolean isVortexWalkeable(byte type) { return (type == 0 || type == BluePrint.WALKONLY); }

    /** Returns unique key to identify the chunk */
    public String getKey() { return "k" + chunkX + "," + chunkY + "," + chunkZ; }

	/**
	 * Allocates a zeroed grid of 32768 bytes, so every cell starts as type 0, which isVortexSolid
	 * treats as open and isVortexWalkeable treats as walkable.
	 */
	public Chunk(long x, long y, long z) {
		chunkX = x;
		chunkY = y;
		chunkZ = z;
        grid = new byte[CHUNK_SIZE * CHUNK_SIZE * CHUNK_SIZE];
	}

	/**
	 * Leaves grid null; load sets the position and allocates the grid from the saved data.
	 */
	public Chunk() {
	}

	/**
	 * Does nothing if the object already has this chunk as parent. Otherwise it takes the object
	 * out of its old parent's list first, so it sits in only one chunk's list.
	 */
	public void addObject(ChunkObject o) {
		if(!equals(o.parent)) {
			if(o.parent != null) {
				o.parent.objects.remove(o);
			}
			objects.add(o);
			o.parent = this;
		}
	}

    /** returns true is all blocks surrounding this block is SOLID */
    public boolean isVortexSurounded(int x, int y, int z){
        // Cells on any chunk face (index 0 or 31) always return false, because neighbouring chunks
        // are not consulted here; only interior cells with all six neighbours non-zero return
        // true.
        return (x > 0 && x < CHUNK_SIZE-1 && y > 0 && y < CHUNK_SIZE-1 && z > 0 && z < CHUNK_SIZE-1 &&
                isVortexSolid(grid(x-1,y,z)) && isVortexSolid(grid(x+1,y,z)) && isVortexSolid(grid(x,y-1,z)) &&
                isVortexSolid(grid(x,y+1,z)) & isVortexSolid(grid(x,y,z-1)) & isVortexSolid(grid(x,y,z+1)));
    }

    /** Draws the chunk using given OpenGL context */
	public void draw(Util util, float waveZ) {
		// Marks the chunk as recently used even when it is not prepared yet.
		lastUsed = Util.TIME;
		if(prepared) {
			// Shifts by -0.96 so that the block centres, written at index * 0.06, sit around the
			// chunk centre. Every path out of this block undoes the shift, including the early
			// return below.
			Matrix.translateM(util.activeMatrix, 0, -0.96f, -0.96f, -0.96f);
			if(!empty) {
				//Draw the chunk
				if(!util.tex.setTexture(util, "terrain.png", false)) {
					Matrix.translateM(util.activeMatrix, 0, 0.96f, 0.96f, 0.96f);
					return;
				}
				// Prepare the triangle data
				GLES20.glVertexAttribPointer(util.aPositionHandle, 3, GLES20.GL_FLOAT, false, 3*4, vertexBuffer);
				// Byte strides match the float counts per vertex: 12, 16 and 8 bytes.
				GLES20.glVertexAttribPointer(util.aColorHandle, 4, GLES20.GL_FLOAT, false, 4*4, colorBuffer);
                GLES20.glVertexAttribPointer(util.aTexHandle, 2, GLES20.GL_FLOAT, false, 2*4, textureBuffer);
				// Apply a ModelView Projection transformation
				util.publishMatrix();
				// Draw the triangle
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexBufferCount);
			}
			// Water geometry comes from shared buffers in util.chunks, not from this chunk, and is
			// drawn between a push and a pop so its extra transform does not leak into later
			// draws.
			if(hasWater && util.tex.setTexture(util, "water2.jpg", false)){
				util.matrixPush();
				// Prepare the triangle data
				GLES20.glVertexAttribPointer(util.aPositionHandle, 3, GLES20.GL_FLOAT, false, 3*4, util.chunks.wVertexBuffer);
				GLES20.glVertexAttribPointer(util.aColorHandle, 4, GLES20.GL_FLOAT, false, 4*4, util.chunks.wColorBuffer);
                GLES20.glVertexAttribPointer(util.aTexHandle, 2, GLES20.GL_FLOAT, false, 2*4, util.chunks.wTextureBuffer);
                // Apply a ModelView Projection transformation
				Matrix.translateM(util.activeMatrix, 0, 0.0f, 0.0f, 0.48f);
				Matrix.scaleM(util.activeMatrix, 0, 1.0f, 1.0f, waveZ);
				util.publishMatrix();
				// Draw the triangle
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, util.chunks.wVertexBufferCount);
				util.matrixPop();
			}
			//undo the original translation
			Matrix.translateM(util.activeMatrix, 0, 0.96f, 0.96f, 0.96f);
		}
	}

	/**
	 * Chooses which objects to draw and draws them farthest-first. Each call rebuilds
	 * aDrawObjects, and cameraChanged is cleared once the pass ends.
	 */
	public void drawObjects(Util util) {
		if(!objects.isEmpty()) {
			// Converts chunk-local object cells to world cells: -16 + chunk index * 32; for
			// example chunkX 2 gives 48, so an object at x 5 lies at cell 53, or 3.18 units.
			float tmpX = (-CHUNK_SIZE/2) + (chunkX * CHUNK_SIZE), tmpY = (-CHUNK_SIZE/2) + (chunkY * CHUNK_SIZE), tmpZ = (-CHUNK_SIZE/2) + (chunkZ * CHUNK_SIZE);
			Matrix.translateM(util.activeMatrix, 0, -0.96f, -0.96f, -0.96f);
			float thisAngle = GL2Vector.getAngleNorm(-util.camera.rotateZ);
			try {
				int objectsLenght, objectPosition;
				for(objectsLenght = objects.size(), objectPosition = 0; objectPosition < objectsLenght; objectPosition++) {
					ChunkObject obj = objects.get(objectPosition);
					// Cached values are reused until the camera flag is set or the object still
					// holds the unset marker -1.
					if(cameraChanged || obj.camDistance == -1) { // need to calc distance from camera
						obj.camDistance = GL2Vector.lengthSquared((obj.x + tmpX) * VOXEL_SIZE, (obj.y + tmpY) * VOXEL_SIZE, (obj.z + tmpZ) * VOXEL_SIZE, -util.camera.x, -util.camera.y, -util.camera.z);
						float alpha = GL2Vector.getAngle(-util.camera.x, (obj.x + tmpX) * VOXEL_SIZE, -util.camera.y, (obj.y + tmpY) * VOXEL_SIZE);
						obj.camAngle = GL2Vector.getAngleNorm(alpha-90.0f);
					}
					float angleDif = GL2Vector.getAngleDiff(obj.camAngle, thisAngle);
					// An object is kept if its distance value is under 15 and its direction lies
					// within 95 degrees either side of the camera heading, or if the distance
					// value is under 0.5, in which case direction is ignored.
					if(obj.camDistance < 15.0f && ((angleDif > -95.0f && angleDif < 95.0f) || obj.camDistance < 0.5f)) {
						// find object postion from the draw list
						int max = aDrawObjects.size();
						// Insertion keeps the list in ascending camDistance order; an object that
						// ties with existing entries goes after them.
						for(int i = 0; i < max; i++) {
							ChunkObject o = aDrawObjects.get(i);
							if(obj.camDistance < o.camDistance) {
								aDrawObjects.add(i, obj);
								break;
							}
						}
						// need to add to the end of "to-draw" list
						if(aDrawObjects.size() == max) aDrawObjects.add(obj);
					}
				}
				// Walks from the end, so objects are drawn from the largest distance value to the
				// smallest.
				for(int i=(aDrawObjects.size()-1); i>=0; i--){
					aDrawObjects.get(i).draw(util);
				}
			} catch (IndexOutOfBoundsException e) {
			} catch (Exception e) {
				Log.e("Chunk.drawObjects", "Array changed, cannot draw object.");
				e.printStackTrace();
			}

			// Runs after both catch paths, so the shift is undone and the list emptied even if
			// drawing stopped early; an IndexOutOfBoundsException ends drawing without a log
			// entry.
			Matrix.translateM(util.activeMatrix, 0, 0.96f, 0.96f, 0.96f);
			aDrawObjects.clear();
			// Only cleared when the chunk has objects, so a chunk without objects keeps the flag
			// set.
			cameraChanged = false;
		}
	}

	/**
	 * Marks the mesh unusable before dropping it, so draw skips the chunk until prepareChunk runs
	 * again.
	 */
	public void unprepareChunk() {
		prepared = false;
		if(vertexBuffer != null) {
			vertexBuffer.clear();
			colorBuffer.clear();
            textureBuffer.clear();
        }
        textureBuffer = null;
		colorBuffer = null;
		vertexBuffer = null;
	}

	/**
	 * Scratch arrays allocated once by the first prepareChunk call and reused by every chunk, so
	 * two chunks must not be prepared at the same time.
	 */
	private static float[] prepV = null; // shared between all chunks
	private static float[] prepC = null; // shared between all chunks
    private static float[] prepT = null; // shared between all chunks

	public void prepareChunk(Util util) {
		cameraChanged = true;
		// Cleared before the grid is read, so an edit made during preparation is prepared again.
		changed = false;
		lastUsed = Util.TIME;
		// load global settings
		if (prepV == null) {
			// The three arrays have the same vertex capacity, 589824 vertices, at 3, 4 and 2
			// floats per vertex.
			prepV = new float[1769472];
			prepC = new float[2359296];
            prepT = new float[1179648];
        }
		// prepare
		int vertexBufferCount = 0;
		int waterBufferCount = 0;

		// prefetch all chunks around this chunk
		Chunk frontChunk = util.chunks.getChunk(chunkX, chunkY - 1, chunkZ);
		Chunk backChunk = util.chunks.getChunk(chunkX, chunkY + 1, chunkZ);

		Chunk leftChunk = util.chunks.getChunk(chunkX - 1, chunkY, chunkZ);
		Chunk rightChunk = util.chunks.getChunk(chunkX + 1, chunkY, chunkZ);

		Chunk bottomChunk = util.chunks.getChunk(chunkX, chunkY, chunkZ - 1);
		Chunk topChunk = util.chunks.getChunk(chunkX, chunkY, chunkZ + 1);
		// prepare water squares
		float[][] waveOffsets = new float[CHUNK_SIZE+1][CHUNK_SIZE+1];
		for(int x = 1; x < CHUNK_SIZE-1; x++) {
			for(int y = 1; y < CHUNK_SIZE-1; y++) {
                waveOffsets[x][y] = (float) (Math.random() - 0.5) * VOXEL_SIZE;
			}
		}
		for(int x = 0; x < CHUNK_SIZE; x++) {
			for(int y = 0; y < CHUNK_SIZE; y++) {
				for(int z = 0; z < CHUNK_SIZE; z++) {
					// Only cells above z 7 get faces, so drawable blocks at z 0-7 produce no
					// geometry.
					if (Chunk.isVortexDraweable(grid(x, y, z)) && z > 7) {
						// map surface
						boolean top = true;
						boolean bottom = true;
						boolean left = true;
						boolean right = true;
						boolean front = true;
						boolean back = true;
						// hide sides covered by a neighbouring block
						if (x > 0 && isVortexDraweable(grid(x - 1, y, z))) left = false;
						if (x < CHUNK_SIZE - 1 && isVortexDraweable(grid(x + 1, y, z))) right = false;
						if (y > 0 && isVortexDraweable(grid(x, y - 1, z))) front = false;
						if (y < CHUNK_SIZE - 1 && isVortexDraweable(grid(x, y + 1, z))) back = false;
						if (z > 0 && isVortexDraweable(grid(x, y, z - 1))) bottom = false;
						if (z < CHUNK_SIZE - 1 && isVortexDraweable(grid(x, y, z + 1))) top = false;
						// Border cells are checked against the opposite border of the neighbour;
						// for example x == 0 is compared with leftChunk's cell at x 31.
						if (x == 0 && leftChunk != null && isVortexDraweable(leftChunk.grid(CHUNK_SIZE - 1, y, z))) left = false;
						//noinspection ConstantConditions
						if (x == (CHUNK_SIZE - 1) && rightChunk != null && isVortexDraweable(rightChunk.grid(0, y, z))) right = false;
						if (z == 0 && bottomChunk != null && isVortexDraweable(bottomChunk.grid(x, y, CHUNK_SIZE - 1))) bottom = false;
						//noinspection ConstantConditions
						if (z == (CHUNK_SIZE - 1) && topChunk != null && isVortexDraweable(topChunk.grid(x, y, 0))) top = false;
						if (y == 0 && frontChunk != null && isVortexDraweable(frontChunk.grid(x, CHUNK_SIZE - 1, z))) front = false;
						//noinspection ConstantConditions
						if (y == (CHUNK_SIZE - 1) && backChunk != null && isVortexDraweable(backChunk.grid(x, 0, z))) back = false;
						// prepare buffers
						vertexBufferCount = Chunk.prepareCube(Chunk.prepV, Chunk.prepC, Chunk.prepT,
								vertexBufferCount,
								x * VOXEL_SIZE,
								y * VOXEL_SIZE,
								z * VOXEL_SIZE,
								top, bottom, left, right, front, back, grid(x, y, z));
					} else
                    {
                        // Any non-drawable cell at z == 8 turns on the water layer; the count
                        // itself only matters as zero or non-zero.
                        if(z == 8){ // at sea level, add water
                            waterBufferCount+=6;
                        }
                    }
				}
			}
		}
		// finished looping through all blocks and edges

		empty = (vertexBufferCount == 0);
		// empty means no exposed face was found; the buffers are dropped and vertexBufferCount
		// keeps its old value.
		if (empty) {
			vertexBuffer = null;
			colorBuffer = null;
            textureBuffer = null;
        } else {
			// Copies only the filled prefix: one exposed face gives 6 vertices, so 18 position
			// floats, 24 colour floats and 12 texture floats.
			vertexBuffer = Buffers.createFloatBuffer(prepV, 0, vertexBufferCount * 3);

			colorBuffer = Buffers.createFloatBuffer(prepC, 0, vertexBufferCount * 4);

            textureBuffer = Buffers.createFloatBuffer(prepT, 0, vertexBufferCount * 2);

			this.vertexBufferCount = vertexBufferCount;
		}

		hasWater = waterBufferCount != 0;
		// Set last, after the buffers and hasWater are in place, so draw never sees half-built
		// data.
		prepared = true;
	}

	/**
	 * Called after all chunks are loaded.
	 * It will call post load functions for all world objects and items
	 * @param util Util object
	 */
	public void postLoad(Util util) {
		// Passes util to each object's postLoad, in list order.
		for(int i = 0; i < objects.size(); i++) {
			objects.get(i).postLoad(util);
		}
	}

    // prepare the visible sides of a cube with given position and type
	private static int prepareCube(float[] v, float[] c, float[] t, final int vOffset, float tmpX, float tmpY, float tmpZ, boolean top, boolean bottom, boolean left, boolean right, boolean front, boolean back, byte colorType) {
        // Writes two triangles (6 vertices) for each visible face, centred on the given block
        // position with half-size 0.03, and returns the next free vertex index.
        int vertexBufferCount = vOffset;
        float v3 = VOXEL_SIZE / 2.0f;
        float v2 = VOXEL_SIZE / 2.0f;
        float v1 = VOXEL_SIZE / 2.0f;
        // Face order is front (y minimum), back (y maximum), top (z maximum), bottom (z minimum),
        // right (x maximum) and left (x minimum). Each face fills v first, then calls
        // prepareCubeColor on the same six vertices.
        if(front) { //front
            v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
            // Rewinds by 6 so colour and texture data line up with the six vertices just written;
            // the call returns the index advanced by 6 again.
            vertexBufferCount = prepareCubeColor(tmpX, tmpY, tmpZ, v, c, t,vertexBufferCount - 6, colorType, Position.FRONT);
        }
        if(back) { //BACK
            v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
            vertexBufferCount = prepareCubeColor(tmpX, tmpY, tmpZ, v, c, t,vertexBufferCount - 6, colorType, Position.BACK);
        }
        if(top) { //TOP
            v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
            vertexBufferCount = prepareCubeColor(tmpX, tmpY, tmpZ, v, c, t,vertexBufferCount - 6, colorType, Position.TOP);
        }
        if(bottom) { //BOTTOM
            v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
            v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
            vertexBufferCount = prepareCubeColor(tmpX, tmpY, tmpZ, v, c, t,vertexBufferCount - 6, colorType, Position.BOTTOM);
        }
		if(right) { //RIGHT
			v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
			v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
			v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
			v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
			v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
			v[(vertexBufferCount*3)+0] =  v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
            vertexBufferCount = prepareCubeColor(tmpX, tmpY, tmpZ, v, c, t,vertexBufferCount - 6, colorType, Position.RIGHT);
        }
		if(left) { //left
			v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
			v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
			v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
			v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
			v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] = -v2+tmpY; v[(vertexBufferCount*3)+2] = -v3+tmpZ; vertexBufferCount++;
			v[(vertexBufferCount*3)+0] = -v1+tmpX; v[(vertexBufferCount*3)+1] =  v2+tmpY; v[(vertexBufferCount*3)+2] =  v3+tmpZ; vertexBufferCount++;
            vertexBufferCount = prepareCubeColor(tmpX, tmpY, tmpZ, v, c, t, vertexBufferCount - 6, colorType, Position.LEFT);
        }
		// For a block with only its top showing, starting at 0, this returns 6.
		return vertexBufferCount;
	}

    /** Returns a byte from position, using byte array ordered by BIT_X and BIT_Y */
    public byte grid(int x, int y, int z) {
        // With 32 cells per axis this is x*1024 + y*32 + z; for example (1, 2, 3) gives index
        // 1091, and (31, 31, 31) gives the last index, 32767.
        return grid[(x<<BIT_X)+(y<<BIT_Y)+z];
    }

    // prepare the color of rectangle with given dimension and position
	private static int prepareCubeColor(float x, float y, float z, float[] v, float[] c, float[] t, int offset, byte type, Position side) {
        // The texture atlas is treated as a grid of 8 tiles per row and column, so one tile is 1/8
        // = 0.125 of the texture width and height.
        float cube_t = 8.0f;
        float ty = (0.0f/cube_t);
        float torad = 0.001f;
        // The block type splits into a tile column (type / 5) and a shade (type % 5); for example
        // type 12 gives column 2 and shade 2.
        int cube_t_type = type/5;
        float cube_c = (type%5);
        // Types 30-34: shade 3 and 4 move one and two tile rows down, and the shade is then fixed
        // at 4.
        if(cube_t_type == 6) { //liquids
            if (cube_c == 3.0f) {
                ty += (1.0f / cube_t);
            } else if (cube_c == 4.0f) {
                ty += (1.0f / cube_t) + (1.0f / cube_t);
            }
            cube_c = 4.0f;
        }
        // Types 35-54. Groups 9 and 10 map to columns 1 and 2 in tile row 4; front and back faces
        // then use column 6, and left and right use columns 7 and 8, both in row 0. Groups 7 and 8
        // use column 6 on left and right faces.
        if(cube_t_type == 7 || cube_t_type == 8 || cube_t_type == 9 || cube_t_type == 10){
            if(cube_t_type > 8) {
                cube_t_type -= 8;
                ty = 4 * (1.0f / cube_t);
            }
            if(cube_t_type == 1 || cube_t_type == 2){
                if(side == Position.LEFT || side == Position.RIGHT) {
                    cube_t_type += 6;
                    ty = 0;
                } else
                if(side == Position.FRONT || side == Position.BACK) {
                    cube_t_type = 6;
                    ty = 0;
                }
            } else {
                if(side == Position.LEFT || side == Position.RIGHT) {
                    cube_t_type = 6;
                }
            }
            // As with liquids, shade 3 and 4 add one or two tile rows, and the shade is fixed at
            // 4.
            if(cube_c == 3.0f) {
                ty += (1.0f / cube_t);
            } else if (cube_c == 4.0f) {
                    ty += (1.0f / cube_t) + (1.0f / cube_t);
            }
            cube_c = 4.0f;
        }
        //++ Find out the sun shine
        cube_c /= 5.0f;
        float tx = (cube_t_type-1)*(1.0f/cube_t), light = 0.0f;
        // Front and left faces are brightened by 0.15, back and right darkened by 0.15, bottom by
        // 0.30, and top is unchanged.
        if(side == Position.FRONT || side == Position.LEFT){ light = 0.15f; }
        if(side == Position.BACK || side == Position.RIGHT){ light = -0.15f; }
        if(side == Position.BOTTOM){ light = -0.30f; }
        //-- find out the gradient of light
        int h1, h2;
        float xt, yt;
        // Picks the face's two in-plane axes (0 = x, 1 = y, 2 = z) and the block centre along
        // them, for the texture mapping below.
        if(side == Position.FRONT || side == Position.BACK){ h1 = 0; h2 = 2; xt = x; yt = z; } else
        if(side == Position.LEFT || side == Position.RIGHT){ h1 = 1; h2 = 2; xt = y; yt = z; } else { h1 = 0; h2 = 1; xt = x; yt = y;} // TOP or BOTTOM
        // z is already in world units, so this equals cell height / 32 * 0.8; for example cell z
        // 16 adds 0.4.
        float levelLight = (z)/VOXEL_SIZE/CHUNK_SIZE*0.8f;
        for(int i = 0; i < 6; i++){
            c[(offset*4) + 0] = 0.2f + cube_c / 3.0f + light + levelLight;
            c[(offset*4)+1] = 0.2f+cube_c/3.0f+light+levelLight;
            // Blue gets no side light, so lit and shaded faces differ in hue as well as
            // brightness.
            c[(offset*4)+2] = 0.2f+cube_c/3.0f + levelLight;
            c[(offset*4)+3] = 1.0f;
            // A vertex past the block centre on an axis gets the far tile edge, otherwise the near
            // one, each pulled 0.001 inward; for example tile start 0.125 gives 0.126 or 0.249.
            t[(offset*2)+0] = v[(offset*3)+(h1)] > xt ? tx + (1.0f/cube_t)-torad : tx + torad;
            t[(offset*2)+1] = v[(offset*3)+(h2)] > yt ? ty + (1.0f/cube_t)-torad : ty + torad;
            offset++;
        }
        return offset;
	}

    /** Chunks are loaded from node with key '<chunk key="">' */
    @Override
	public void load(Util util, SaveSystem save, XmlRapidParser.Node node) throws Exception {
		// try to parse the string
		String strKey = node.getAttributes().get("key");
        // The key has the form built by getKey, for example "k3,-1,0": substring(1) drops the
        // leading k from the first part, giving 3, -1 and 0.
        String[] strKeyParts = strKey.split(",");
        chunkX = Integer.parseInt(strKeyParts[0].substring(1));
        chunkY = Integer.parseInt(strKeyParts[1]);
        chunkZ = Integer.parseInt(strKeyParts[2]);
		// The chunk is registered under its rebuilt key before its grid is read.
		util.chunks.registerChunk(getKey(), this);
		String strBinPointer = node.getAttributes().get("bin");
		int binPointer = Integer.parseInt(strBinPointer);
		// -1 marks a chunk saved without block data; it gets a zeroed grid and is flagged empty.
		if(binPointer == -1){
			empty = true;
            grid = new byte[(CHUNK_SIZE) * (CHUNK_SIZE) * (CHUNK_SIZE)];
		} else
		{
			empty = false;
			// Seeks to the pointer stored in the tag, then reads one full grid of 32768 bytes.
			save.readBinDataSeek(binPointer);
            grid = new byte[(CHUNK_SIZE) * (CHUNK_SIZE) * (CHUNK_SIZE)];
			save.readBinData(grid, grid.length);
		}
		ArrayList<XmlRapidParser.Node> children = node.children;
		// A node without children yields no loop passes.
		int mapChildrenTotal = children==null?0:children.size();
		for (int i = 0; i < mapChildrenTotal; i++) {
			XmlRapidParser.Node c = children.get(i);
			switch (c.name) {
			case "chunkobject":
				ChunkObject chunkObject = new ChunkObject(util);
				chunkObject.load(util, save, c);
				objects.add(chunkObject);
				break;
			// Other tags go to the save system; a returned ChunkObject is added only if it already
			// has a parent.
			default:
				Object o = save.handleExtraTag(util, c);
				if(o != null && o instanceof ChunkObject) {
					if(((ChunkObject) o).parent != null) {
						objects.add((ChunkObject)o);
					}
				}
			}
		}
	}

    /** Saves a chunk on the file given in hands */
	@Override
	public void save(Util util, SaveSystem save) throws Exception {
		// check if the chunk is empty
		boolean saveNull = false;
		// The grid is scanned only when empty is set, and bin -1 is written only if that scan
		// finds every byte zero; otherwise the full grid is written.
		if(empty) {
			saveNull = true;
            for(int i = 0; saveNull && i < CHUNK_SIZE; i++) {
                for(int j = 0; saveNull && j < CHUNK_SIZE; j++) {
                    for(int k = 0; saveNull && k < CHUNK_SIZE; k++) {
						if(grid(i,j,k) != 0){
							saveNull &= false;
						}
                    }
                }
            }
		}
		if(saveNull) {
            Log.w("chunk save", "chunk empty:"+getKey());
			save.writeData("<chunk key='"+getKey()+"' bin='-1'>");
		} else
		{
			// The binary pointer is read before the grid is written, so the stored value is where
			// load's seek will find this grid.
			save.writeData("<chunk key='"+getKey()+"' bin='"+save.getPointerBin()+"'>");
            save.writeBinary(grid);
		}
		try{
		// Only objects with relatedParent set are written; an exception here is printed and the
		// loop stops, but the closing tag is still written.
		for(ChunkObject chunkObject:objects) { //store objects only when related to the parent
			if(chunkObject.relatedParent) chunkObject.save(util, save);
		}
		}catch (Exception e){
			e.printStackTrace();
		}
		// Closes the tag even when saving objects failed, so load can parse the rest of the file.
		save.writeData("</chunk>");
	}
}
