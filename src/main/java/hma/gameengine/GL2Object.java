/*
 * Loads Wavefront OBJ models from app assets into a tree of GL2Object nodes. It draws that tree
 * with OpenGL ES 2.0 and ray-tests it against the active touch. Loading starts in Load or
 * BackgroundLoad. The constructor first tries a binary cache (loadBin/fromBytes); if that fails,
 * init detects animation frames, parses each frame's text with fromInputStream, and saveBin writes
 * the cache. toBytes and fromBytes use length-prefixed fields from GL2ObjData.SignBytes/ReadBytes,
 * in one fixed order that both methods must keep. draw pushes the matrix, applies this node's
 * transforms, draws the current frame, runs hit tests, recurses into children and pops.
 */
package hma.gameengine;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import hma.kingdomcraft.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/** 
 * Wavefront Object container, which contains one or more GL2ObjData
 */
public class GL2Object {
	private static GL2Vector scratchVector1 = new GL2Vector();
	private static GL2Vector scratchVector2 = new GL2Vector();
	/**
	 * In draw, pos, scale and rotate are applied in that order; a GL2VectorAni instance here can
	 * advance itself per frame and set animated.
	 */
	public GL2Vector pos = null;
    public GL2Vector scale = null;
    public GL2Vector rotate = null;
    /**
     * When set, draw translates to centre before the other transforms and back after them, so
     * scaling and rotation pivot around this point.
     */
    public GL2Vector centre = null;
    public String objname = "";
    /**
     * One entry per animation frame, read as data[frameid - 1]; clones share this same array.
     */
    public GL2ObjData[] data = null;
    public GL2Object[] children = null;
    public GL2Object parent = null;
    /**
     * Children without their own materials fall back to the nearest ancestor's, via getMaterials.
     */
    public GL2Materials materials = null;
    public boolean visible = true;
    /**
     * Set to Util.TIME at the end of init; clones get -1.
     */
    public long objectId = -1L;
    
    /**
     * Directory of the source file with a trailing slash, or "" when the file has no directory
     * part.
     */
    private String root = null;
    
    public boolean transparent = false;
    
    /**
     * Set only at the end of init.
     */
    public boolean loaded = false;
    public String filename = null;
    
    // used for hit testing only, never drawn
    public boolean hitOnlyObject = false;
    
    // animation is running
    public boolean animated = false;
    /**
     * 1-based frame number; draw and the bounding-box code index data with frameid - 1.
     */
    public int frameid = 1;
    /**
     * Also sizes the per-object data arrays in fromInputStream, so it must be final before any
     * frame is parsed.
     */
    public int framecount = 1;
    
    /**
     * Carried unchanged into each GestureEvent this object registers.
     */
    public Object parentClass = null;
    
    /**
     * Integer.MIN_VALUE switches hit testing off, -1 matches any motion action, and any other
     * value must equal activeMotion.action.
     */
    public int action = Integer.MIN_VALUE;
    /**
     * Carried into the GestureEvent to rank competing hits.
     */
    public int priority = 1;
    /**
     * Reset and recomputed on every draw; descendants read the top-most object's value to decide
     * whether to test on its behalf.
     */
    private boolean hit = false;
    /**
     * When true, this object's own hit registers no event; descendants register events under this
     * object instead.
     */
    public boolean enableChildHitTesting = false;
    
    public GL2Object(){
    	
    }
    
    /**
     * The ".objbin" cache is tried first. Only on failure are the text assets parsed and the cache
     * rewritten, so parent and size take effect only on that path.
     */
    private GL2Object(Util util, String objectFilename, String parent, float size){
    	Log.v("GL2Object", "Loading object: " + objectFilename);
    	long startTime = System.currentTimeMillis();
    	if (!loadBin(util, objectFilename + ".objbin")){
        	Log.w("GL2Object", "Loaded object from text file. " + (System.currentTimeMillis() - startTime) + " milis.");
    		init(util, objectFilename, parent, size);
    		Log.w("GL2Object", "Saving new bin object file: " + objectFilename);
    		saveBin(util, objectFilename + ".objbin");
    	}else{
    		Log.v("GL2Object", "Loaded object from bin file." + (System.currentTimeMillis() - startTime) + " milis.");
    	}
    }
    
    /**
     * Writes the serialized tree to app-private storage; any exception, including a null result
     * from toBytes, is swallowed, so a failed save only means reparsing next time.
     */
    public void saveBin(Util util, String objectFilename){
    	try{
    		OutputStream os = util.context.openFileOutput(objectFilename, Context.MODE_PRIVATE);
    		os.write(toBytes());
    		os.close();
    	}catch(Exception e){}
    }
    
    /**
     * Returns false on any exception, such as a missing cache file, which sends the constructor to
     * the text parser; the root is decoded with a null parent.
     */
    public boolean loadBin(Util util, String objectFilename){
    	boolean result = false;
    	try{
	    	InputStream in = util.context.openFileInput(objectFilename);
	    	// The whole file is read in one go, with available() taken as its size.
	    	byte[] b = new byte[in.available()];
	    	in.read(b);
	    	in.close();
	    	fromBytes(null, b, 0);
	    	result = true;
    	}catch(Exception e){
    	}
    	return result;
    }
    
	/**
	 * Field order here must match fromBytes exactly. Null fields are passed to SignBytes as null;
	 * booleans and ints are written as decimal text. centre, action, priority, objectId and
	 * hitOnlyObject are not written.
	 */
	public byte[] toBytes(){
		byte[] result = null;
		try{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(GL2ObjData.SignBytes(objname.getBytes()));
			os.write(GL2ObjData.SignBytes(filename == null ? null: filename.getBytes()));
			os.write(GL2ObjData.SignBytes(pos == null ? null : pos.toString().getBytes()));
			os.write(GL2ObjData.SignBytes(scale == null ? null : scale.toString().getBytes()));
			os.write(GL2ObjData.SignBytes(rotate == null ? null : rotate.toString().getBytes()));
			os.write(GL2ObjData.SignBytes(materials == null ? null : materials.toBytes()));
			os.write(GL2ObjData.SignBytes(new String("" + visible).getBytes()));
			os.write(GL2ObjData.SignBytes(root == null ? null : root.getBytes()));
			os.write(GL2ObjData.SignBytes(new String("" + transparent).getBytes()));
			os.write(GL2ObjData.SignBytes(new String("" + frameid).getBytes()));
			os.write(GL2ObjData.SignBytes(new String("" + framecount).getBytes()));
			// The count goes before the child blobs so fromBytes knows how many nested blobs to
			// read; each child is a full recursive toBytes result.
			os.write(GL2ObjData.SignBytes(new String("" + (children == null ? 0 : children.length)).getBytes()));
			if (children != null){
				for (int i = 0; i < children.length; i++){
					os.write(GL2ObjData.SignBytes(children[i].toBytes()));
				}
			}
			os.write(GL2ObjData.SignBytes(new String("" + (data == null ? 0 : data.length)).getBytes()));
			if (data != null){
				for (int i = 0; i < data.length; i++){
					byte[] b = data[i] == null ? null : data[i].toBytes();
					if (b == null) Log.e("warning", "encoding null data file:" + i);
					os.write(GL2ObjData.SignBytes(b));
				}
			}
			result = os.toByteArray();
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads the eleven scalar fields in write order, advancing offset with IncOffset after each.
	 * It then applies them and decodes the children and frame data. It returns the offset just
	 * past the last data blob.
	 */
	public int fromBytes(GL2Object parent, byte[] data, int offset){
		this.parent = parent;
		byte[] b_objname = GL2ObjData.ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(b_objname, offset);
		byte[] b_filename = GL2ObjData.ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(b_filename, offset);
		byte[] b_pos = GL2ObjData.ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(b_pos, offset);
		byte[] b_scale = GL2ObjData.ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(b_scale, offset);
		byte[] b_rotate = GL2ObjData.ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(b_rotate, offset);
		byte[] b_materials = GL2ObjData.ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(b_materials, offset);
		byte[] b_visible = GL2ObjData.ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(b_visible, offset);
		byte[] b_root = GL2ObjData.ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(b_root, offset);
		byte[] b_transparent = GL2ObjData.ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(b_transparent, offset);
		byte[] b_frameid = GL2ObjData.ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(b_frameid, offset);
		byte[] b_framecount = GL2ObjData.ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(b_framecount, offset);
		// Marks where the child count starts, since the locals below are reused for the count and
		// entry blobs.
		int co = offset;
		if (b_objname != null) objname = new String(b_objname);
		if (b_filename != null) filename = new String(b_filename);
		// Vectors are rebuilt from their toString text as GL2VectorAni, so draw's animation check
		// applies to cached objects too.
		if (b_pos != null) pos = new GL2VectorAni(new String(b_pos));
		if (b_scale != null) scale = new GL2VectorAni(new String(b_scale));
		if (b_rotate != null) rotate = new GL2VectorAni(new String(b_rotate));
		if (b_materials != null){
			this.materials = new GL2Materials();
			this.materials.fromBytes(b_materials, 0);
		}else{
			this.materials = null;
		}
		if (b_visible != null) visible = Boolean.parseBoolean(new String(b_visible));
		if (b_root != null) root = new String(b_root);
		if (b_transparent != null) transparent = Boolean.parseBoolean(new String(b_transparent));
		if (b_frameid != null) frameid = Integer.parseInt(new String(b_frameid));
		if (b_framecount != null) framecount = Integer.parseInt(new String(b_framecount));
		// b_objname now holds the child count text.
		b_objname = GL2ObjData.ReadBytes(data, co);
		offset = GL2ObjData.IncOffset(b_objname, co);
		if (b_objname != null){
			co = Integer.parseInt(new String(b_objname));
			// A count of zero or less leaves children null and skips the loop.
			if (co <= 0) this.children = null; else this.children = new GL2Object[co];
			for (int i = 0; i < co; i++){
				b_filename = GL2ObjData.ReadBytes(data, offset);
				offset = GL2ObjData.IncOffset(b_filename, offset);
				if (b_filename != null){
					GL2Object obj = new GL2Object();
					// Each child decodes from its own blob at offset 0 with this as parent, so its
					// getMaterials can climb to this node.
					obj.fromBytes(this, b_filename, 0);
					this.children[i] = obj;
				}else{
					this.children[i] = null;
				}
			}
		}else{
			this.children = null;
		}
		b_objname = GL2ObjData.ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(b_objname, offset);
		if (b_objname != null){
			co = Integer.parseInt(new String(b_objname));
			if (co <= 0) this.data = null; else this.data = new GL2ObjData[co];
			for (int i = 0; i < co; i++){
				b_filename = GL2ObjData.ReadBytes(data, offset);
				offset = GL2ObjData.IncOffset(b_filename, offset);
				if (b_filename != null){
					GL2ObjData obj = new GL2ObjData();
					obj.fromBytes(b_filename, 0);
					this.data[i] = obj;
					// Material lookup climbs the parent chain, so this.materials and this.parent
					// must already be set, as they are above.
					this.data[i].installMaterial(this.getMaterials());
				}else{
					this.data[i] = null;
				}
			}
		}else{
			this.data = null;
		}
		return offset;
	}
	
	/**
	 * Returns the first non-null materials found walking from this node up through parents, or
	 * null at the root.
	 */
	private GL2Materials getMaterials() {
		GL2Object t = this;
		while (t != null){
			if (t.materials != null) return t.materials;
			t = t.parent;
		}
		return null;
	}

	/**
	 * Geometry is shared, because o.data is the same array, while materials and children are
	 * copied. Children keep their names, and the new root gets newName when it is non-null. pos,
	 * scale, rotate, centre, action and priority are not copied.
	 */
	public GL2Object clone(String newName){
    	GL2Object o = new GL2Object();
    	o.filename = filename;
    	o.objname = newName == null ? objname : newName;
		o.data = data;
    	if (materials != null){
    		o.materials = materials.clone();
    	}
    	if (children != null){
	    	o.children = new GL2Object[children.length];
	    	for (int i = 0; i < children.length; i++){
	    		o.children[i] = children[i].clone(null);
	    	}
    	}
    	o.visible = visible;
    	o.objectId = -1L;
    	return o;
    }
	
	/**
	 * Throws when data is null or frameid is outside 1..data.length.
	 */
	public GL2ObjData curdata(){
		return data[frameid - 1];
	}

	/**
	 * Returns null when the asset cannot be opened; init uses that null to stop probing for frame
	 * files.
	 */
	private InputStream openStream(Util util, String filename){
		InputStream s = null;
		try{
	    	s = util.context.getAssets().open(filename);
		}catch(Exception e){
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Splits a name like "walk_0001.obj" at its first '_' into start "walk_", frame id "0001" and
	 * ext ".obj". It then looks for "walk_0001.ani" or probes numbered siblings, parses frame 1
	 * and the remaining frames, applies parent and size, and sets loaded.
	 */
	private void init(Util util, String objectFilename, String parent, float size){
		filename = objectFilename;
		long objectTime = System.currentTimeMillis();
		ArrayList<String> framefiles = new ArrayList<String>();
		root = new File(objectFilename).getParent();
		root = root == null || root.length() == 0 ? "" : root + "/";
		String dirPath = root;
		int frameidpos = objectFilename.indexOf('_');
		int [] framecopy = null;
		if (frameidpos > 0){
			String start = objectFilename.substring(0, frameidpos + 1);
			String frameid = objectFilename.substring(frameidpos + 1);
			String ext = "";
			// The extension is taken only when the frame id part has a '.' past its first
			// character.
			if (frameid.indexOf('.') > 0){
				ext = frameid.substring(frameid.indexOf('.'));
			}
			if (ext.length() > 0){
				frameid = frameid.substring(0, frameid.length() - ext.length());
			}
			InputStream in = openStream(util, start + frameid + ".ani");
			
			if (in != null){
				Log.v("GL2Object.init", "Found animation file.");
				try{
					byte[] b = new byte[in.available()];
					in.read(b);
					in.close();
					// ".ani" lines are split on CRLF. "frames,N" sets framecount and fills
					// framecopy[1..N] with -1. "copy,to,from" makes frame to reuse frame from's
					// data. A copy line before frames throws, and the catch ends parsing.
					String[] lines = new String(b).split("\r\n");
					for (int i = 0; i < lines.length; i++){
						if (lines[i].length() > 0){
							String[] p = lines[i].split(",");
							if (p[0].equals("frames")){
								framecount = Integer.parseInt(p[1]);
								framecopy = new int[framecount + 1];
								for (int fid = 1; fid <= framecount; fid++){
									framecopy[fid] = -1;
								}
								Log.v("GL2Object.init", "Animation frames:" + framecount);
							}else if (p[0].equals("copy")){
								int copyto = Integer.parseInt(p[1]);
								int copyfrom = Integer.parseInt(p[2]);
								framecopy[copyto] = copyfrom;
								Log.v("GL2Object.init", "Animation copy from:" + copyfrom + ", to:" + copyto);
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			// framecount still 1 means no usable frame count, so numbered files are probed until
			// one fails to open.
			if (framecount == 1){
				// no animation file: probe for numbered frame files
				int fid = 1;
				String testframeid;
				while(true){
					testframeid = "000" + (++fid);
					// Padding only adds zeros. For frame id "0001" and fid 2 this gives "0002";
					// for "01" the candidate also stays "0002".
					while(testframeid.length() < frameid.length()){
						testframeid = "0" + testframeid;
					}
					in = openStream(util, start + testframeid + ext);
					if (in == null){
						break;
					}else{
						try{
							in.close();
						}catch (Exception e){}
					}
					framecount = fid;
					framefiles.add(start + testframeid + ext);
				}
			}else{
				// With a known frame count, names are built the same way without checking that the
				// files exist.
				for (int fid = 2; fid <= framecount; fid++){
					String testframeid = "000" + fid;
					while(testframeid.length() < frameid.length()){
						testframeid = "0" + testframeid;
					}
					framefiles.add(start + testframeid + ext);
				}
			}
		}
		
		InputStream in = openStream(util, objectFilename);
		// Frame 1 always comes from the named file; its objects fix the order that later frames
		// map onto.
		fromInputStream(dirPath, in, util, 1);
		
		
		if (framecount > 1){
			for(int fid = 2; fid <= framecount; fid++){
				if (framecopy != null && framecopy[fid] != -1){
					// Copied frames share the source frame's GL2ObjData object; framecopy holds
					// 1-based frame numbers, hence the - 1.
					data[fid - 1] = data[framecopy[fid] - 1];
				}else{
					in = openStream(util, framefiles.get(fid - 2));
					fromInputStream(dirPath, in, util, fid);
				}
			}
		}
		
		objectId = Util.TIME;
		if (parent != null){
			// The named object is searched for within this freshly loaded tree and handed to
			// setParent.
			GL2Object p = getObject(parent);
			if (p == null)Log.e("GL2Object.init", "Unable to find parent: " + parent); else setParent(p);
		}
		
		// Without own data, build a bounding box enclosing all children
		if (data == null && children != null && children.length > 0 && 
			children[0].data != null &&
			children[0].data[frameid - 1] != null &&
			children[0].data[frameid - 1].min != null &&
			children[0].data[frameid - 1].max != null
			){
			// Only the current frame's slot gets a box. It starts as a copy of child 0's min/max
			// and grows per axis: boxes x 0..1 and x -2..0.5 give x -2..1.
			if (data == null){
				data = new GL2ObjData[framecount];
			}
			data[frameid -1] = new GL2ObjData(0, 0, 0);
			data[frameid -1].min = children[0].data[frameid - 1].min.clone();
			data[frameid -1].max = children[0].data[frameid - 1].max.clone();
			for (int i = 1; i < children.length; i++){
				if (children[i].data != null && 
					children[i].data[frameid - 1].min != null && children[i].data[frameid - 1].max != null){
					if (children[i].data[frameid - 1].min.x < data[frameid - 1].min.x) 
						data[frameid - 1].min.x = children[i].data[frameid - 1].min.x;
					if (children[i].data[frameid - 1].max.x > data[frameid - 1].max.x) 
						data[frameid - 1].max.x = children[i].data[frameid - 1].max.x;
					
					if (children[i].data[frameid - 1].min.y < data[frameid - 1].min.y) 
						data[frameid - 1].min.y = children[i].data[frameid - 1].min.y;
					if (children[i].data[frameid - 1].max.y > data[frameid - 1].max.y) 
						data[frameid - 1].max.y = children[i].data[frameid - 1].max.y;
					
					if (children[i].data[frameid - 1].min.z < data[frameid - 1].min.z) 
						data[frameid - 1].min.z = children[i].data[frameid - 1].min.z;
					if (children[i].data[frameid - 1].max.z > data[frameid - 1].max.z) 
						data[frameid - 1].max.z = children[i].data[frameid - 1].max.z;
				}
			}
		}
		
		// Scales uniformly so the largest box extent equals size. For extents (2, 4, 1) and size
		// 1, the scale is 0.25 on every axis.
		if (data != null && size != -1f){
			GL2Vector bv = GL2Vector.Subtract(data[frameid - 1].max, data[frameid - 1].min);
			float bigest = bv.x > bv.y ? bv.x : bv.y;
			bigest = bigest > bv.z ? bigest : bv.z;
			bigest = size / bigest;
			this.scale = new GL2Vector(bigest, bigest, bigest);
		}
		objectTime = System.currentTimeMillis() - objectTime;
		Log.v("GL2Object.init", "Loaded object:" + objectFilename + ", in: " + objectTime + " milis.");
		loaded = true;
	}
	
	/**
	 * A size of -1f means no rescaling.
	 */
	public static GL2Object Load(Util util, String objectFilename){
		return new GL2Object(util, objectFilename, null, -1f);
	}
	
	public static GL2Object Load(Util util, String objectFilename, String parent, float size){
		return new GL2Object(util, objectFilename, parent, size);
	}
	
	public static GL2Object Load(Util util, String objectFilename, String parent, float size, int action, int priority){
		GL2Object result = new GL2Object(util, objectFilename, parent, size);
		result.action = action;
		result.priority = priority;
		return result;
	}
	
	/**
	 * Returns an empty object at once while init runs on a new thread; this path does not use the
	 * binary cache. The handler is called on that worker thread after init finishes.
	 */
	public static GL2Object BackgroundLoad(Util util, String objectFilename, String parent, float size, int action, int priority, GLObjectLoadHandler loadhandler){
		GL2Object result = new GL2Object();
		result.action = action;
		result.priority = priority;
		new BackgroundLoader(result, util, objectFilename, parent, size, loadhandler).start();
		return result;
	}
	
	public interface GLObjectLoadHandler{
		public void GLObjectLoaded(GL2Object obj);
	}
	/**
	 * Holds the load arguments and clears its references after run so the thread does not keep the
	 * object alive.
	 */
	private static class BackgroundLoader extends Thread{
		private GL2Object object = null;
		private Util util = null;
		private String objectFilename = null;
		private String parent = null;
		private float size = -1f;
		private GLObjectLoadHandler loadhandler = null;
		
		public BackgroundLoader(GL2Object obj, Util util, String objectFilename, String parent, float size, GLObjectLoadHandler loadhandler){
			object = obj;
			this.util = util;
			this.objectFilename = objectFilename;
			this.parent = parent;
			this.size = size;
			this.loadhandler = loadhandler;
		}
		
		@Override
		public void run(){
			object.init(util, objectFilename, parent, size);
			if (loadhandler != null) loadhandler.GLObjectLoaded(object);
			object = null;
			util = null;
			loadhandler = null;
		}
	}
	
	/**
	 * Copies the given object's name and data into this node and drops it from children. It
	 * expects newparent to be exactly one entry of a non-null children array; otherwise the
	 * shorter copy array overflows.
	 */
	public void setParent(GL2Object newparent){
		if (!newparent.equals(this)){
			objname = newparent.objname;
			data = newparent.data;
			
			GL2Object[] tmpo = new GL2Object[this.children.length - 1];
			int x = 0;
			for (int i = 0; i < this.children.length; i++){
				if (!this.children[i].equals(newparent)){
					tmpo[x++] = this.children[i];
				}
			}
			this.children = tmpo;
		}
	}
	
	/**
	 * Depth-first, pre-order search on exact name, returning the first match or null. Parsed names
	 * are lowercased and cut at '_', so queries must match that form.
	 */
	public GL2Object getObject(String objname){
		GL2Object obj = this;
		if (!this.objname.equals(objname)){
			obj = null;
			if (children != null){
				for (int i = 0; i < children.length; i++)
				if (children[i] != null){
					obj = children[i].getObject(objname);
					if (obj != null) break;
				}
			}
		}
		return obj;
	}
	
	/**
	 * Detaches the child from its previous parent first, then appends it by copying into an array
	 * one slot longer.
	 */
	public void addChild(GL2Object child){
		if (child.parent != null) child.parent.removeChild(child);
		if (this.children == null){
			this.children = new GL2Object[1];
			this.children[0] = child;
		}else{
			GL2Object[] tmpo = new GL2Object[this.children.length + 1];
			for (int i = 0; i < this.children.length; i++){
				tmpo[i] = this.children[i];
			}
			tmpo[tmpo.length - 1] = child;
			this.children = tmpo;
		}
		child.parent = this;
	}
	/**
	 * Expects children to be non-null. Every entry equal to child is dropped, and child.parent is
	 * cleared only when it points here.
	 */
	public void removeChild(GL2Object child){
		boolean hasChild = false;
		for (int i = 0; i < this.children.length; i++){
			if (this.children[i].equals(child)){
				hasChild = true;
			}
		}
		if (hasChild){
			if (this.children.length == 1){
				this.children = null;
			}else{
				GL2Object[] tmpo = new GL2Object[this.children.length - 1];
				int x = 0;
				for (int i = 0; i < this.children.length; i++){
					if (!this.children[i].equals(child)){
						tmpo[x++] = this.children[i];
					}
				}
				this.children = tmpo;
			}
		}
		if (this.equals(child.parent)) child.parent = null;
	}
	
  	/**
  	 * Stores the position in pos, reusing the existing vector, then draws.
  	 */
  	public boolean draw(Util util, float x, float y, float z){
  		if (pos == null){
  			pos = new GL2Vector(x, y, z);
  		}else{
  			pos.set(x, y, z);
  		}
  		return draw(util);
  	}
  	
  	/**
  	 * Returns true only when this node itself was hit, not its children. animated becomes true if
  	 * any animated vector advanced in render() or any child reports animation. The push/pop pair
  	 * makes every transform here apply to all children as well.
  	 */
  	public boolean draw(Util util){
  		animated = false;
  		boolean hasHit = false;
  		if (!visible){
  			hasHit = false;
  		}else{
  			hasHit = false;
			util.matrixPush();
			if (centre != null){
				Matrix.translateM(util.activeMatrix, 0, centre.x, centre.y, centre.z);
			}
			if (pos != null){
				if (pos instanceof GL2VectorAni && ((GL2VectorAni)pos).render()) animated = true;
				Matrix.translateM(util.activeMatrix, 0, pos.x, pos.y, pos.z);
			}
			if (scale != null){
				if (scale instanceof GL2VectorAni && ((GL2VectorAni)scale).render()) animated = true;
				Matrix.scaleM(util.activeMatrix, 0, scale.x, scale.y, scale.z);
			}
			if (rotate != null){
				if (rotate instanceof GL2VectorAni && ((GL2VectorAni)rotate).render()) animated = true;
				// Rotations are post-multiplied z, then y, then x, so vertices are effectively
				// turned about x first; zero angles are skipped.
				if (rotate.z != 0f) Matrix.rotateM(util.activeMatrix, 0, rotate.z, 0f, 0f, 1f);
				if (rotate.y != 0f) Matrix.rotateM(util.activeMatrix, 0, rotate.y, 0f, 1f, 0f);
				if (rotate.x != 0f) Matrix.rotateM(util.activeMatrix, 0, rotate.x, 1f, 0f, 0f);
			}			
			if (centre != null){
				Matrix.translateM(util.activeMatrix, 0, -centre.x, -centre.y, -centre.z);
			}
			// Draws only for visible geometry whose current frame has a vertex buffer. Frame 0's
			// material is installed for every frame, and a failed install skips the draw.
			if (!hitOnlyObject && data != null && data[frameid - 1]._vb != null && (data[0].material == null || data[0].material.install(util))){
				if (transparent){
			        GLES20.glEnable( GLES20.GL_BLEND );
			        // Premultiplied-alpha blending, turned off again after this draw.
			        GLES20.glBlendFunc( GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA );
				}
		        // Strides are 12 bytes (3 floats) for positions and 8 bytes (2 floats) for texture
		        // coordinates.
		        GLES20.glVertexAttribPointer(util.aPositionHandle, 3, GLES20.GL_FLOAT, false, 12, data[frameid - 1]._vb);
				GLES20.glVertexAttribPointer(util.aTexHandle, 2, GLES20.GL_FLOAT, false, 8, data[frameid - 1]._tb);
				util.publishMatrix();
		    	// Uses the index buffer as unsigned shorts when present, otherwise draws the
		    	// vertex buffer in order.
		    	if (data[frameid - 1]._ib != null){
		    		GLES20.glDrawElements(data[frameid - 1].TRIANGLE_MODE, data[frameid - 1]._ibCapacity, GLES20.GL_UNSIGNED_SHORT, data[frameid - 1]._ib);
		    	}else{
					GLES20.glDrawArrays(data[frameid - 1].TRIANGLE_MODE, 0, data[frameid - 1]._vbCapacity);
		    	}
				if (transparent){
					GLES20.glDisable(GLES20.GL_BLEND);
				}
			}
			hit = false;
			// Casts a ray from the touch point through the current model-view and projection
			// matrices and tests it against frame 0's box. The ray origin and hit point are then
			// scaled and their squared distance is stored.
			if (action != Integer.MIN_VALUE && util.input.activeMotion != null &&
				(action == -1 || action == util.input.activeMotion.action)){
				GL2Vector[] ray = GL2HitTesting.getRay(util.input.activeMotion.x1, util.input.activeMotion.y1, util.activeMatrix, util.matProjection, util.SCREEN_WIDTH, util.SCREEN_HEIGHT);
				GL2Input.HitResult res = GL2HitTesting.hitRectangle(ray, data[0].min, data[0].max);
				if (res.hit){
					if (scale != null){
						ray[0].multiply(scale);
						res.hitpos.multiply(scale);
					}
					res.distance = GL2Vector.lengthSquared(ray[0], res.hitpos);
					hit = true;
					if (!enableChildHitTesting) util.input.registeredEvents.add(new GL2Input.GestureEvent(res, objname, this, util.input.activeMotion.action, priority, parentClass));
				}
				if (hit){
					hasHit = true;
				}
			}else if (parent != null){
				GL2Object p = getParent();
				if (p.enableChildHitTesting && p.hit && p.action != Integer.MIN_VALUE && util.input.activeMotion != null &&
					(p.action == -1 || p.action == util.input.activeMotion.action)){
					GL2Vector[] ray = GL2HitTesting.getRay(util.input.activeMotion.x1, util.input.activeMotion.y1, util.activeMatrix, util.matProjection, util.SCREEN_WIDTH, util.SCREEN_HEIGHT);
					GL2Input.HitResult res = GL2HitTesting.hitRectangle(ray, data[0].min, data[0].max);
					if (res.hit){
						if (scale != null){
							ray[0].multiply(scale);
							res.hitpos.multiply(scale);
						}
						res.distance = GL2Vector.lengthSquared(ray[0], res.hitpos);
						hit = true;
						util.input.registeredEvents.add(new GL2Input.GestureEvent(res, p.objname, p, util.input.activeMotion.action, p.priority, p.parentClass));
					}
					if (hit){
						hasHit = true;
					}
				}
			}
			// Children draw inside this node's matrix push, inheriting its transforms.
			if (children != null){
				for (GL2Object g : children) {
					g.draw(util);
					if (g.animated) animated = true;
				}
			}
			util.matrixPop();
  		}
  		return hasHit;
  	}
	
    /**
     * Parses one frame's OBJ text. Each "o" line starts a sub-object; in frame 1 it is new, and in
     * later frames it is the matching existing child (or this node) in order. At the end, several
     * sub-objects become children, and a single one is merged into this node.
     */
    private void fromInputStream(String root, InputStream in, Util util, int frameid) {
		// One normals list is shared by every sub-object of this frame.
		ArrayList<Float> vn = new ArrayList<Float>();
		GL2Object childobj = null;
		// Running counts of vertices and texture coordinates in earlier sub-objects, passed to
		// each new GL2ObjData; OBJ face indices count across the whole file.
		int vo = 0;
		int vto = 0;
		ArrayList<GL2Object> child = new ArrayList<GL2Object>(0);
		int childCount = 0;
		try {
			BufferedReader lineReader = new BufferedReader(new InputStreamReader(in, "ASCII"));
			while (true) {
				String line = lineReader.readLine();
				if (line == null) {
					break;
				}
				int space = line.indexOf(' ');
				if (space > 0) {
					String command = line.substring(0, space).toLowerCase(Locale.ENGLISH);
					if (command.equals("o")){
						if (childobj != null && childobj.data != null){
							vo += childobj.data[frameid - 1].v.size() / 3;
							vto += childobj.data[frameid - 1].vt.size() / 2;
						}
						if (frameid == 1){
							childobj = new GL2Object();
							child.add(childobj);
						}else{
							// Later frames rely on their "o" lines appearing in the same order as
							// frame 1's.
							childobj = this.children == null ? this : this.children[childCount++];
							child.add(childobj);
						}
						if (childobj.data == null) childobj.data = new GL2ObjData[framecount];
						childobj.data[frameid - 1] = new GL2ObjData(vo, vto, 0);
						childobj.data[frameid - 1].vn = vn;
						// Names are lowercased, trimmed and cut before the first '_', so
						// "Door_Mesh" becomes "door".
						childobj.objname = line.substring(2).toLowerCase(Locale.ENGLISH).trim();
						if (childobj.objname.indexOf('_') > 0){
							childobj.objname = childobj.objname.substring(0, childobj.objname.indexOf('_'));
						}
						childobj.data[frameid - 1].o = childobj.objname;
					}else if (command.equals("mtllib")){
						if (frameid == 1){
							// Material libraries are read only in frame 1 and resolved relative to
							// the model's directory.
							String matfilename = line.length() > command.length() + 1 ? line.substring(command.length() + 1) : "";
							if (materials == null) materials = new GL2Materials();
							materials.loadMtlStream(root, openStream(util, root + matfilename), true);
						}
					}else{
						if (childobj != null){
							if (command.equals("v")){
								String[] p = line.split(" ");
								if (p.length == 4){
									childobj.data[frameid - 1].v.add(Float.parseFloat(p[1]));
									childobj.data[frameid - 1].v.add(Float.parseFloat(p[2]));
									childobj.data[frameid - 1].v.add(Float.parseFloat(p[3]));
								}
							}else if (command.equals("vn")){
								String[] p = line.split(" ");
								if (p.length == 4){
									childobj.data[frameid - 1].hasNormals = true;
									vn.add(Float.parseFloat(p[1]));
									vn.add(Float.parseFloat(p[2]));
									vn.add(Float.parseFloat(p[3]));
								}
							}else if (command.equals("vt")){
								String[] p = line.split(" ");
								if (p.length == 3){
									childobj.data[frameid - 1].vt.add(Float.parseFloat(p[1]));
									// V is stored as 1 - v, so 0.25 becomes 0.75.
									childobj.data[frameid - 1].vt.add(1f - Float.parseFloat(p[2]));
								}
							}else if (command.equals("usemtl")){
								// Only the first usemtl is kept, and it goes on frame 0's data
								// whatever frame is being parsed.
								if (childobj.data[0].usemtl.length() == 0){
									childobj.data[0].usemtl = line.length() > command.length() + 1 ? line.substring(command.length() + 1) : "";
								}
							}else if (command.equals("f")){
								String[] p = line.split(" ");
								// Every "f" line is counted, including ones with a vertex count
								// other than 3 or 4 that add no faces.
								childobj.data[frameid - 1].facecount++;
								if (p.length == 4){
									childobj.data[frameid - 1].addFace(p[1]);
									childobj.data[frameid - 1].addFace(p[2]);
									childobj.data[frameid - 1].addFace(p[3]);
								}else if (p.length == 5){
									// quad: split into two triangles
									childobj.data[frameid - 1].addFace(p[1]);
									childobj.data[frameid - 1].addFace(p[2]);
									childobj.data[frameid - 1].addFace(p[3]);
									childobj.data[frameid - 1].addFace(p[1]);
									childobj.data[frameid - 1].addFace(p[3]);
									childobj.data[frameid - 1].addFace(p[4]);
								}
							}
						}
					}
				}
			}
			// Each frame's data is compiled with this node's materials as soon as it is parsed.
			if (child.size() > 1){
				this.children = new GL2Object[child.size()];
				for (int i = 0; i < child.size(); i++){
					this.children[i] = child.get(i);
					this.children[i].parent = this;
					this.children[i].data[frameid - 1].compile(materials);
				}
			}else if (child.size() == 1){
				this.children = null;
				objname = child.get(0).objname;
				this.data = child.get(0).data;
				this.data[frameid - 1].compile(materials);
			}else{
				Log.e("GL2Object.fromString", "Failed to load wavefront object.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try{
				in.close();
			}catch (Exception e){}
		}
    }
    /**
     * Recursively drops geometry, children, parent links and materials; every child entry is
     * expected to be non-null.
     */
    public void destroy(){
    	data = null;
    	if (children != null){
	    	for (int i = 0; i < children.length; i++){
	    		children[i].destroy();
	    	}
    	}
    	children = null;
    	parent = null;
    	materials = null;    	
    }
    
    /**
     * Sets every frame of this node and all descendants back to filled triangles for draw.
     */
    public void wireframeDisable(){
    	if (children != null){
        	for (int i = 0; i < children.length; i++){
        		if (children[i] != null){
        			children[i].wireframeDisable();
        		}
        	}
    	}
    	if (data != null){
    		for (int i = 0; i < data.length; i++){
    			if (data[i] != null){
    				data[i].TRIANGLE_MODE = GLES20.GL_TRIANGLES; 
    			}
    		}
    	}
    }
    
    /**
     * Switches every frame of this node and all descendants to GL_LINE_LOOP, which draw passes to
     * the GL draw call.
     */
    public void wireframeEnable(){
    	if (children != null){
        	for (int i = 0; i < children.length; i++){
        		if (children[i] != null){
        			children[i].wireframeEnable();
        		}
        	}
    	}
    	if (data != null){
    		for (int i = 0; i < data.length; i++){
    			if (data[i] != null){
    				data[i].TRIANGLE_MODE = GLES20.GL_LINE_LOOP; 
    			}
    		}
    	}
    }

	/**
	 * Traverse up to the topmost object
	 */
	public GL2Object getParent() {
		GL2Object obj = this;
		while(obj.parent != null){
			obj = obj.parent;
		}
		return obj;
	}
	

	public boolean pointInBox(float ax, float ay, float az){
		// children are visited, but the result is always false
		if (children != null){
			for (int i = 0; i < children.length; i++){
				children[i].pointInBox(ax, ay, az);
			}
		}
		return false;
	}

	/**
	 * Passes when the point is on the inner side of all three edges and near the triangle's plane:
	 * |dot(c1 - point, n)| <= 0.01. n is an unnormalized cross product, so the tolerance shrinks
	 * as the triangle grows.
	 */
	public static boolean pointInTriangle2(GL2Vector point, GL2Vector c1, GL2Vector c2, GL2Vector c3){
		if (	sameSide(point, c1, c2, c3) &&
				sameSide(point, c2, c1, c3) &&
				sameSide(point, c3, c1, c2)){
			GL2Vector vc1 = GL2Vector.Cross(GL2Vector.Subtract(c1, c2),GL2Vector.Subtract(c1, c3));
			float D = Math.abs(GL2Vector.Dot(GL2Vector.Subtract(c1, point), vc1));
			if (D <= 0.01f) return true;
		}
		return false;
	}
	/**
	 * Both points are on the same side of line AB when their cross products with AB point the same
	 * way; a point on the line gives a zero dot, which also counts as true.
	 */
	private static boolean sameSide(GL2Vector p1, GL2Vector p2, GL2Vector A, GL2Vector B){
		GL2Vector cp1 = GL2Vector.Cross(GL2Vector.Subtract(B, A), GL2Vector.Subtract(p1, A));
		GL2Vector cp2 = GL2Vector.Cross(GL2Vector.Subtract(B, A), GL2Vector.Subtract(p2, A));
		if (GL2Vector.Dot(cp1, cp2) >= 0) return true;
		return false;
	}
}
