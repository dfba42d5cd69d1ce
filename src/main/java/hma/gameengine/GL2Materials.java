/*
 * Keeps named materials read from MTL text, each newmtl line starting a material that the
 * following property lines fill in, and turns the whole table into bytes and back. loadMtlStream
 * reads a stream into a string and hands it to loadMtlString. toBytes writes a count and then each
 * material's own bytes, all wrapped by GL2ObjData.SignBytes; fromBytes must read them in the same
 * order with ReadBytes and IncOffset, and it returns the offset after the last field so callers
 * can read on. forceTexture edits map_Kd in place after loading.
 */
package hma.gameengine;

import android.annotation.SuppressLint;
import android.util.Log;

import hma.kingdomcraft.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class GL2Materials {
	//Classes
	public static class GLMaterial {
		/**
		 * Used as the key in the materials table, so a later material with the same name replaces
		 * the earlier one.
		 */
		public String newmtl = "";
		/**
		 * Ns has one slot, which the ns command writes. The colour arrays hold four components and
		 * start from these defaults; Ka, Kd and Ks lines overwrite only as many components as they
		 * give, from index 0.
		 */
		public float[] Ns = new float[] { 0f },
					   ambient = new float[] { 0f, 0f, 0f, 1f },
					   ambientfull = new float[] { 1f, 1f, 1f, 1f },
					   diffuse = new float[] { 0.8f, 0.8f, 0.8f, 1f },
					   specular = new float[] { 0.8f, 0.8f, 0.8f, 1f };
		public float d = 1f, illum = 2f;
		public String map_Kd = "";
		/**
		 * With no texture path there is nothing to load, so true is returned; otherwise the result
		 * of util.tex.setTexture is passed on.
		 */
		public boolean install(Util util) {
			if(map_Kd == null || map_Kd.length() == 0) {
				return true;
			}else{
				return util.tex.setTexture(util, map_Kd, false);
			}
		}
		@Override
		public GLMaterial clone() {
			// The float arrays are assigned, not copied, so the clone and this material share them
			// and a change to one array shows in both; ambientfull is not assigned and keeps its
			// default.
			GLMaterial out = new GLMaterial();
			out.newmtl = newmtl;
			out.Ns = Ns;
			out.ambient = ambient;
			out.diffuse = diffuse;
			out.specular = specular;
			out.d = d;
			out.illum = illum;
			out.map_Kd = map_Kd;
			return out;
		}
		
		/**
		 * Field order is newmtl, map_Kd, d and illum as decimal text, then Ns, ambient, diffuse
		 * and specular as float buffer bytes; fromBytes depends on this order. Returns null if
		 * writing throws.
		 */
		public byte[] toBytes() {
			byte[] out = null;
			try{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bytes.write(GL2ObjData.SignBytes(newmtl.getBytes()));
				bytes.write(GL2ObjData.SignBytes(map_Kd.getBytes()));
				bytes.write(GL2ObjData.SignBytes(new String(""+d).getBytes()));
				bytes.write(GL2ObjData.SignBytes(new String(""+illum).getBytes()));
				
				bytes.write(GL2ObjData.SignBytes(Buffers.extractBytes(Buffers.createFloatBuffer(Ns))));
				bytes.write(GL2ObjData.SignBytes(Buffers.extractBytes(Buffers.createFloatBuffer(ambient))));
				bytes.write(GL2ObjData.SignBytes(Buffers.extractBytes(Buffers.createFloatBuffer(diffuse))));
				bytes.write(GL2ObjData.SignBytes(Buffers.extractBytes(Buffers.createFloatBuffer(specular))));
				out = bytes.toByteArray();
			}catch(Exception e){
				e.printStackTrace();
			}
			return out;
		}
		/**
		 * A field whose ReadBytes result is null leaves the current value in place, but the offset
		 * is still passed through IncOffset for it.
		 */
		public int fromBytes(byte[]data,int offset) {
			//Read from bytes
			byte[] _newmtl = GL2ObjData.ReadBytes(data, offset);
			offset = GL2ObjData.IncOffset(_newmtl, offset);
			byte[] _map_Kd = GL2ObjData.ReadBytes(data, offset);
			offset = GL2ObjData.IncOffset(_map_Kd, offset);
			byte[] _d = GL2ObjData.ReadBytes(data, offset);
			offset = GL2ObjData.IncOffset(_d, offset);
			byte[] _illum = GL2ObjData.ReadBytes(data, offset);
			offset = GL2ObjData.IncOffset(_illum, offset);
			
			byte[] _Ns = GL2ObjData.ReadBytes(data, offset);
			offset = GL2ObjData.IncOffset(_Ns, offset);
			byte[] _ambient = GL2ObjData.ReadBytes(data, offset);
			offset = GL2ObjData.IncOffset(_ambient, offset);
			byte[] _diffuse = GL2ObjData.ReadBytes(data, offset);
			offset = GL2ObjData.IncOffset(_diffuse, offset);
			byte[] _specular = GL2ObjData.ReadBytes(data, offset);
			offset = GL2ObjData.IncOffset(_specular, offset);
			
			//Set item values
			if(_newmtl != null) {
				this.newmtl = new String(_newmtl);
			}
			if(_map_Kd != null) {
				this.map_Kd = new String(_map_Kd);
			}
			if(_d != null) {
				this.d = Float.parseFloat(new String(_d));
			}
			if(_illum != null) {
				this.illum = Float.parseFloat(new String(_illum));
			}
			
			if(_Ns != null) {
				this.Ns = Buffers.extractBuffer(Buffers.createFloatBuffer(_Ns));
			}
			if(_ambient != null) {
				this.ambient = Buffers.extractBuffer(Buffers.createFloatBuffer(_ambient));
			}
			if(_diffuse != null) {
				this.diffuse = Buffers.extractBuffer(Buffers.createFloatBuffer(_diffuse));
			}
			if(_specular != null) {
				this.specular = Buffers.extractBuffer(Buffers.createFloatBuffer(_specular));
			}
			return offset;
		}
	}
	//Attributes
	public Hashtable<String, GL2Materials.GLMaterial> materials = new Hashtable<String, GL2Materials.GLMaterial>();
		
	//Methods
	/**
	 * Loads a material definition (.mtl) from the given stream and
	 * appends it to the current definitions or substitutes everything with it.
	 * */
	public void loadMtlStream(String basepath, InputStream stream, boolean append) {
		if(stream != null) {
			try {
		        // Reads to the end of the stream, whatever available() reports, and decodes the
		        // bytes with the platform default charset.
		        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		        byte[] chunk = new byte[4096];
		        for(int n; (n = stream.read(chunk)) != -1;) buffer.write(chunk, 0, n);
		        loadMtlString(basepath, buffer.toString(), append);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}else{
			Log.e("GL2Materials.loadMtlStream", "Unable to read stream.");
		}
	}
	@Override
	public GL2Materials clone() {
		GL2Materials o = new GL2Materials();
		// The table is copied, but the GLMaterial objects are shared, so forceTexture on the copy
		// also changes this instance's materials.
		for(Enumeration<String> keys = materials.keys();keys.hasMoreElements();) {
			String key = keys.nextElement();
			o.materials.put(key,materials.get(key));
		}
		return o;
	}
	/**
	 * Afterwards materials is null, so no other method may be called on this object.
	 */
	public void dispose() {
		if(materials != null) {
			materials.clear();
			materials = null;
		}
	}
	/**
	 * Loads a material definition (.mtl) from string and
	 * appends it to the current definitions or substitutes everything from string onto it.
	 * */
	@SuppressLint("DefaultLocale")
	public void loadMtlString(String basepath, String string, boolean append) {
		// Without append the old materials are dropped before parsing.
		if(!append) {
			materials.clear();
		}
		GLMaterial mat = null;
		String[] lines = string.split("\n");
		int lineCount = lines.length;
		for(int y = 0; y < lineCount; y++) {
			String line = lines[y].trim();
			int space = line.indexOf(' ');
			// Only lines with a command word followed by a space are read; blank lines and lines
			// with no space are skipped, and any property line before the first newmtl is ignored
			// because mat is still null.
			if(space > 0) {
				String cmd = line.substring(0, space).toLowerCase(Locale.ENGLISH);
				if(cmd.equals("newmtl")) {
					mat = new GLMaterial();
					// The name is everything after "newmtl ", so "newmtl Red Brick" stores the
					// name "Red Brick".
					mat.newmtl = (line.length() > cmd.length() + 1 ? line.substring(cmd.length() + 1) : "");
					materials.put(mat.newmtl, mat);
				}else if(mat != null) {
					if(cmd.equals("ns")) {
						// p[0] is the command itself, so the value is p[1].
						String[] p = line.split(" +");
						if(p.length > 1) {
							mat.Ns[0] = Float.parseFloat(p[1]);
						}
					}else if(cmd.equals("ka")) {
						String[] p = line.split(" +");
						// Values are split on runs of spaces. Missing components keep their
						// defaults.
						for(int i = 0; i < p.length - 1; i++) {
							mat.ambient[i] = Float.parseFloat(p[i + 1]);
						}
						// An ambient of "Ka 0 0 0" sets the field to null; the alpha component is
						// not checked.
						if(mat.ambient[0] == 0 && mat.ambient[1] == 0 && mat.ambient[2] == 0) {
							mat.ambient = null;
						}
					}else if(cmd.equals("kd")) {
						String[] p = line.split(" +");
						for(int i = 0; i < p.length - 1; i++) {
							mat.diffuse[i] = Float.parseFloat(p[i + 1]);
						}
					}else if(cmd.equals("ks")) {
						String[] p = line.split(" +");
						for(int i = 0; i < p.length - 1; i++) {
							mat.specular[i] = Float.parseFloat(p[i + 1]);
						}
					}else if(cmd.equals("d") || cmd.equals("tr")) {
						String[] p = line.split(" +");
						if(p.length > 1) {
							mat.d = Float.parseFloat(p[1]);
						}
					}else if(cmd.equals("illum")) {
						String[] p = line.split(" +");
						if(p.length > 1) {
							mat.illum = Float.parseFloat(p[1]);
						}
					}else if(cmd.equals("map_kd")) {
						if(line.length() > cmd.length() + 1) {
							// Keeps only the text after the last backslash. Example: "map_Kd
							// tex\grass.png" becomes basepath + "grass.png".
							if(line.contains("\\")) {
								mat.map_Kd = basepath + line.substring(line.lastIndexOf('\\') + 1);								
							}else{
								// Without a backslash the whole rest of the line is taken, so
								// "map_Kd tex/grass.png" becomes basepath + "tex/grass.png".
								mat.map_Kd = basepath + line.substring(cmd.length() + 1);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Associates that texture in every material
	 * */
	public void forceTexture(String texturename) {
		Enumeration<GLMaterial> mats = materials.elements();
		while(mats.hasMoreElements()) {
			// The name is stored as given; unlike map_Kd lines read by loadMtlString, basepath is
			// not put in front of it.
			mats.nextElement().map_Kd = texturename;
		}
	}
	
	/**
	 * Associates that texture in an especific material
	 * */
	public boolean forceTexture(String material, String texturename) {
		// An unknown material name leaves every material unchanged.
		if(!materials.containsKey(material)) {
			return false;
		}
		materials.get(material).map_Kd = texturename;
		return true;
	}
	public byte[] toBytes() {
		byte[] out = null;
		try{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The count is written as decimal text because fromBytes reads it back with
			// Integer.parseInt.
			bytes.write(GL2ObjData.SignBytes(new String(""+(materials.size())).getBytes()));
			Enumeration<GLMaterial> ele = materials.elements();
			while(ele.hasMoreElements()) {
				bytes.write(GL2ObjData.SignBytes(ele.nextElement().toBytes()));
			}
			out = bytes.toByteArray();
		}catch(Exception e){
		}
		return out;
	}
	public int fromBytes(byte[] data, int offset) {
		//Read number of items
		byte[] _count = GL2ObjData.ReadBytes(data, offset);
		offset = GL2ObjData.IncOffset(_count, offset);

		if(_count != null) {
			int count = Integer.parseInt(new String(_count));
			for(int i = 0; i < count; i++) {
				//Read item
				byte[] _mat = GL2ObjData.ReadBytes(data, offset);
				offset = GL2ObjData.IncOffset(_mat, offset);
				GLMaterial mat = new GLMaterial();
				if(_mat != null) {
					// Each material is parsed from its own byte array starting at 0, so its
					// internal offset does not touch the outer one.
					mat.fromBytes(_mat, 0);
				}
				//Add item
				materials.put(mat.newmtl, mat);
			}
		}
		return offset;
	}
}
