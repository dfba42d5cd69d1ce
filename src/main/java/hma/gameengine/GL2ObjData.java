/*
 * Builds indexed mesh buffers for one object from OBJ-style index data, and writes and reads them
 * to and from a flat byte array. The caller fills v, vt and vn and sets hasNormals, passes each
 * face token to addFace, then calls compile once. compile turns the deduplicated vertices into
 * float and short buffers, computes the bounding box and center, and drops the building tables.
 * toBytes writes the fields as a fixed sequence of length-prefixed blocks through SignBytes, and
 * fromBytes reads the same sequence back with ReadBytes and IncOffset, so the two must keep the
 * same field order.
 */
package hma.gameengine;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

public class GL2ObjData{
	public String o = "";
   public String usemtl = "";
	public GL2Materials.GLMaterial material = null;
	public ArrayList<Float> v = new ArrayList<Float>();
	public ArrayList<Float> vt = new ArrayList<Float>();
   public ArrayList<Float> vn = null;
	public boolean hasNormals = false;
   public int facecount = 0;
   /**
    * Maps each distinct face token to its vertex. odb keeps the same vertices in id order, and
    * faces holds one id per token added, so the index buffer points into the arrays built from
    * odb.
    */
   private Hashtable<String, RawDataVertex> db = new Hashtable<String, RawDataVertex>();
   private ArrayList<Short> faces = new ArrayList<Short>();
   private ArrayList<RawDataVertex> odb = new ArrayList<RawDataVertex>();
	
   public FloatBuffer _vb = null;
   public FloatBuffer _tb = null;
   public FloatBuffer _vn = null;
   public ShortBuffer _ib = null;
   public int _ibCapacity = 0;
   public int _vbCapacity = 0;
   
   public GL2Vector min = null;
   public GL2Vector max = null;
	public GL2Vector center = null;
	
	/**
	 * Subtracted from each 0-based index in addFace, so indices that count from an earlier point
	 * in the data address this object's own v, vt and vn lists.
	 */
	private int offsetV = 0;
	private int offsetVT = 0;
	private int offsetN = 0;
	public int TRIANGLE_MODE = GL10.GL_TRIANGLES;
	
	public GL2ObjData(){
		
	}
	
	public GL2ObjData(int offsetV, int offsetVT, int offsetN){
		this.offsetV = offsetV;
		this.offsetVT = offsetVT;
		this.offsetN = offsetN;
	}

	/**
	 * Wraps buffers that are already built. The capacities stay 0, and nothing here sets min, max
	 * or center.
	 */
	public GL2ObjData(FloatBuffer vb, FloatBuffer tb, FloatBuffer vn, ShortBuffer ib, int TRIANGLE_MODE) {
		_vb = vb;
		_tb = tb;
		_ib = ib;
		_vn = vn;
		this.TRIANGLE_MODE = TRIANGLE_MODE;
	}
	
	/**
	 * Reads the thirteen blocks that toBytes writes, in the same order, starting at offset.
	 * Returns the offset just past the last block, so a following object can be read from there. A
	 * null block leaves the field at its current value. The vertex capacity counts points, so a
	 * 36-float buffer gives 12.
	 */
	public int fromBytes(byte[] instream, int offset){
		int aoff = offset; // aoff - all offset
		byte[] b_o           	= ReadBytes(instream, aoff); aoff = IncOffset(b_o, aoff);
		byte[] b_usemtl      	= ReadBytes(instream, aoff); aoff = IncOffset(b_usemtl, aoff);
		byte[] b_vb          	= ReadBytes(instream, aoff); aoff = IncOffset(b_vb, aoff);
		byte[] b_tb          	= ReadBytes(instream, aoff); aoff = IncOffset(b_tb, aoff);
		byte[] b_vn          	= ReadBytes(instream, aoff); aoff = IncOffset(b_vn, aoff);
		byte[] b_ib          	= ReadBytes(instream, aoff); aoff = IncOffset(b_ib, aoff);
		
		byte[] b_min			= ReadBytes(instream, aoff); aoff = IncOffset(b_min, aoff);
		byte[] b_max			= ReadBytes(instream, aoff); aoff = IncOffset(b_max, aoff);
		byte[] b_center		= ReadBytes(instream, aoff); aoff = IncOffset(b_center, aoff);
		byte[] b_offsetV   	= ReadBytes(instream, aoff); aoff = IncOffset(b_offsetV, aoff);
		byte[] b_offsetVT  	= ReadBytes(instream, aoff); aoff = IncOffset(b_offsetVT, aoff);
		byte[] b_offsetN   	= ReadBytes(instream, aoff); aoff = IncOffset(b_offsetN, aoff);
		byte[] b_triangleMode= ReadBytes(instream, aoff); aoff = IncOffset(b_triangleMode, aoff);
		
		if(b_vb != null){
			_vb = Buffers.createFloatBuffer(b_vb);
			_vbCapacity = _vb.capacity() / 3;
		}
		if(b_tb != null)
			_tb = Buffers.createFloatBuffer(b_tb);
		
		if(b_vn != null)
			_vn = Buffers.createFloatBuffer(b_vn);
		
		if(b_ib != null){
			_ib = Buffers.createShortBuffer(b_ib);
			_ibCapacity = _ib.capacity();
		}
		
		if(b_o != null)
			o = new String(b_o);
		if(b_usemtl != null)
			usemtl = new String(b_usemtl);
      
		if(b_min != null)
			min = new GL2Vector(new String(b_min));
		if(b_max != null)
			max = new GL2Vector(new String(b_max));
		if(b_center != null)
			center = new GL2Vector(new String(b_center));
      
		if(b_offsetV != null)
			offsetV = Integer.parseInt(new String(b_offsetV));
		if(b_offsetVT != null)
			offsetVT = Integer.parseInt(new String(b_offsetVT));
		if(b_offsetN != null)
			offsetN = Integer.parseInt(new String(b_offsetN));
		if(b_triangleMode != null)
			TRIANGLE_MODE = Integer.parseInt(new String(b_triangleMode));
		
		return aoff;
	}
	
	/**
	 * Each block is a 5-byte header plus its payload, and an absent block is the header alone, so
	 * a 12-byte payload advances the offset by 17.
	 */
	public static int IncOffset(byte[] in, int offset){
		return offset + (in == null ? 0 : in.length) + 5;
	}
	
	/**
	 * Returns null if any write throws. Numbers and vectors are stored as text, and fromBytes
	 * parses them back.
	 */
	public byte[] toBytes(){
		byte[] out = null;
      try{
      	ByteArrayOutputStream os = new ByteArrayOutputStream();
         os.write(SignBytes(o.getBytes()));
    	   os.write(SignBytes(usemtl.getBytes()));
      	os.write(SignBytes(Buffers.extractBytes(_vb)));
      	os.write(SignBytes(Buffers.extractBytes(_tb)));
      	os.write(SignBytes(Buffers.extractBytes(_vn)));
      	os.write(SignBytes(Buffers.extractBytes(_ib)));
				os.write(SignBytes(min == null ? null : min.toString().getBytes()));
				os.write(SignBytes(max == null ? null : max.toString().getBytes()));
				os.write(SignBytes(center == null ? null : center.toString().getBytes()));
      	os.write(SignBytes(new String(""+offsetV).getBytes()));
   		os.write(SignBytes(new String(""+offsetVT).getBytes()));
   		os.write(SignBytes(new String(""+offsetN).getBytes()));
   		os.write(SignBytes(new String(""+TRIANGLE_MODE).getBytes()));
   		out = os.toByteArray();
			
      }catch(Exception e){e.printStackTrace();}
      return out;
	}
	
	/**
	 * Byte 0 marks the block as present or absent, and bytes 1 to 4 hold the length big-endian,
	 * padded on the left with zeros. For example, a length of 300 gives the bytes 0x01 0x2C from
	 * BigInteger, which are stored as 0, 0, 0x01, 0x2C.
	 */
	public static byte[] SignBytes(byte[] in){
		byte[] out;
		if(in == null){
			out = new byte[5];
			out[0] = 0x31;
			for(int i = 0; i < 4; i++)
				out[i+1] = 0;
		}else{
			out = new byte[5 + in.length];
			out[0] = 0x30;
			byte[] lenBytes = BigInteger.valueOf(in.length).toByteArray();
			for(int i = 0; i < 4 - lenBytes.length; i++)
				out[i+1] = 0;
			for(int i = 0; i < lenBytes.length; i++)
				out[i + 1 + (4 - lenBytes.length)] = lenBytes[i];
         System.arraycopy(in,0,out,5,in.length);
		}
		return out;
	}
	
	public static byte[] ReadBytes(byte[] in, int offset){
		byte[] out = null;
		// The length is read as unsigned, which matches the zero padding from SignBytes. Any other
		// header byte is logged and returns null, as an absent block does.
		if(in[offset] == 0x30){
			byte[] len = new byte[4];
			System.arraycopy(in,offset + 1,len,0,4);
			int length = new BigInteger(1, len).intValue();
			out = new byte[length];
         System.arraycopy(in,offset + 5,out,0,length);
		}else if(in[offset] == 0x31){
			out = null;
		}else
			Log.e("readBytes", "Fatel error head should be value of 48, or 49");
		return out;
	}
	
	/**
	 * Scales the box about center. With max (2,2,2), center (1,1,1) and mag 2, the half size
	 * (1,1,1) becomes (2,2,2), which gives min (-1,-1,-1) and max (3,3,3). Needs max and center to
	 * be set.
	 */
	public void scaleBounds(float mag){
		GL2Vector dif = GL2Vector.Subtract(max,center);
		dif.multiply(mag);
		min = GL2Vector.Subtract(center, dif);
		max = GL2Vector.Add(center, dif);
	}
	
	/**
	 * ind is one 1-based face token: "v", "v/vt", "v/vt/vn" or "v//vn". A token seen before reuses its
	 * vertex id, and a new one gets the next id. For "5/3/2" with offsetV 4, x is read at
	 * (5-1-4)*3 = 0.
	 */
	public void addFace(String ind){
	   // A repeated token only appends the existing id, so a corner shared by several faces
	   // becomes a single vertex.
	   RawDataVertex d = db.get(ind);
		if(d != null){
			faces.add(d.id);
		}else{
			d = new RawDataVertex();
			int vfirst = ind.indexOf('/');
			int vsecond = -1;
			int vIndex;
			int vtIndex = -1;
			int vnIndex = -1;
			if(vfirst == -1){
				vIndex = ((Short.parseShort(ind) - 1 - offsetV) * 3);
			}else{
				vsecond = ind.indexOf('/',vfirst + 1);// second slash in one part
			   int index = Short.parseShort(ind.substring(0,vfirst)) - 1;
			   vIndex = ((index - offsetV) * 3); // three because a point is v, v + 1, v + 2
			   // "v//vn" has no texture coordinate, and vtIndex stays -1.
			   if(vsecond != vfirst + 1){
			      // When there is no second slash, as in "v/vt", the texture index runs to the end
			      // of the token.
			      index = Short.parseShort(ind.substring(vfirst + 1,vsecond != -1 ? vsecond : ind.length())) - 1;
			      vtIndex = ((index - offsetVT) * 2);
			   }
		   	if(vsecond != -1){
			      index = Short.parseShort(ind.substring(vsecond + 1)) - 1;
			      vnIndex = ((index - offsetN) * 3);
		   	}
			}
			
	   	d.x = (v.get(vIndex));
	   	d.y = (v.get(vIndex + 1));
	   	d.z = (v.get(vIndex + 2));
		   if(vtIndex != -1){
		   	d.tx = (vt.get(vtIndex));
		   	d.ty = (vt.get(vtIndex + 1));
		   }
		   // Normals are read only when hasNormals is set. An out-of-range normal index is logged,
		   // and that normal stays zero.
		   if(hasNormals && vnIndex != -1){
		   	if(vn.size() > vnIndex + 2 && vnIndex >= 0){
			      d.nx = (vn.get(vnIndex));
			      d.ny = (vn.get(vnIndex + 1));
			      d.nz = (vn.get(vnIndex + 2));
		   	} else Log.e("GL2ObjData.addFace", vnIndex + " of " + vn.size());
		   }
	   	// Ids follow insertion order and equal each vertex's position in odb. They are shorts, so
	   	// the number of distinct tokens must fit in a short.
	   	d.id = (short)db.size();
	   	db.put(ind, d);
	   	odb.add(d);
	   	faces.add(d.id);
		}
	}
   
	/**
	 * Copies the vertex at position i of odb into slot i of each array, so the ids in faces line
	 * up with the buffers. A vertex with no texture coordinate gets (0,0). Call it after all
	 * addFace calls and only once, because it sets db, odb and faces to null.
	 */
	public void compile(GL2Materials materials){
   	float[] _v = new float[db.size() * 3];
   	float[] _n = null;
   	if(hasNormals)
   		_n = new float[db.size() * 3];
   	float[] _t = new float[db.size() * 2];
   	short[] _i = new short[faces.size()];
   	for(int i = 0; i < odb.size(); i++){
			RawDataVertex v = odb.get(i);
			
			// The first vertex seeds the box, then each later vertex widens it on each axis. With
			// x values 3, -1 and 5, min.x ends at -1 and max.x at 5.
			if(i == 0){
				min = new GL2Vector(v.x,v.y,v.z);
				max = min.clone();
			}else{
				if(v.x < min.x)
					min.x = v.x;
				else if(v.x > max.x)
					max.x = v.x;
				
				if(v.y < min.y)
					min.y = v.y;
				else if(v.y > max.y)
					max.y = v.y;
				
				if(v.z < min.z)
					min.z = v.z;
				else if(v.z > max.z)
					max.z = v.z;
			}
			
   		_v[i*3 + 0] = v.x;
   		_v[i*3 + 1] = v.y;
   		_v[i*3 + 2] = v.z;
   		if(hasNormals){
      		_n[i*3 + 0] = v.nx;
   	   	_n[i*3 + 1] = v.ny;
   	   	_n[i*3 + 2] = v.nz;
   		}
   		_t[i*2 + 0] = v.tx;
   		_t[i*2 + 1] = v.ty;
   	}
		// Midpoint of the box: min (0,0,0) and max (4,2,6) give center (2,1,3).
		center = GL2Vector.Divide(GL2Vector.Add(min, max), 2f);
   	
      for(int i = 0; i < faces.size(); i++){
      	_i[i] = faces.get(i);
      }
   	_vb = Buffers.createFloatBuffer(_v);
   	_vn = hasNormals? Buffers.createFloatBuffer(_n) : null;
   	_tb = Buffers.createFloatBuffer(_t);
      _ib = Buffers.createShortBuffer(_i);
   	_ibCapacity = _ib.capacity();
   	_vbCapacity = _vb.capacity() / 3;
   	
   	// With no materials, material keeps its current value, whereas installMaterial clears it.
   	if(materials != null)
   		material = materials.materials.get(usemtl);
   	
   	db.clear();
   	db = null;
   	odb.clear();
   	odb = null;
   	faces.clear();
   	faces = null;
   }
   
   public void installMaterial(GL2Materials materials){
   	if(materials != null)
   		material = materials.materials.get(usemtl);
   	else material = null;
   }
   
   /**
    * One deduplicated vertex, holding its position, normal, texture coordinate and index id.
    */
   public static class RawDataVertex{
	
		float x = 0;
		float y = 0;
		float z = 0;
		float nx = 0;
		float ny = 0;
		float nz = 0;
		float tx = 0;
		float ty = 0;
		short id = 0;
	}
}
