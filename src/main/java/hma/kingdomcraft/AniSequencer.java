package hma.kingdomcraft;

import android.util.Log;

import hma.gameengine.GL2Vector;
import hma.gameengine.GL2VectorAni;
import hma.kingdomcraft.creatures.Creature;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

//this class's resposible for loading and runnig ani sequence events.

public class AniSequencer {
	/**
	 * Parsed files cached by asset name. Entries are templates only; creatures get copies from
	 * getAnimationFile.
	 */
	public Hashtable<String, Hashtable<String, AniSequence>> aniSequences = new Hashtable<String, Hashtable<String,AniSequencer.AniSequence>>();

	/**
	 * Loads or reuses the parsed file, then puts a per-creature copy of every sequence into
	 * creature.anis and returns that same table. Entries already in creature.anis under other keys
	 * are kept; equal keys are replaced.
	 */
	public Hashtable<String, AniSequence> getAnimationFile(Util util, Creature creature, String filename){

		Hashtable<String, AniSequence> anis;
		if(aniSequences.containsKey(filename)){
			anis = aniSequences.get(filename);
		}else{
			anis = loadAnimationFile(util, filename);
			aniSequences.put(filename, anis);
		}

		Hashtable<String, AniSequence> out = creature.anis;

		Set<String> aniSet = anis.keySet();
		for(String aniKey : aniSet){
			// Each copy binds its points to this creature's vectors, so creatures sharing a file
			// never move each other.
			AniSequence sequence = new AniSequence(anis.get(aniKey), creature);
			out.put(aniKey, sequence);
		}

		// Copies still point at the shared template through next. Relinking by key makes a chain
		// stay inside this creature's copies.
		for(String aniKey : anis.keySet()){
			AniSequence sequence = out.get(aniKey);
			if(sequence.next != null){
				sequence.next = out.get(sequence.next.key);
			}
		}

		return out;
	}


	public static class AniSequence{

		public String key = null;
		public AniSequencePoint[] ani = null;
		public AniSequence next = null;
		public float desiredTime = 1;
		public long expires;

		public AniSequence(){}

		/**
		 * Copies next as the template reference; getAnimationFile relinks it afterwards.
		 */
		public AniSequence(AniSequence aniSequence, Creature creature) {
			key = aniSequence.key;
			next = aniSequence.next;
			desiredTime = aniSequence.desiredTime;
			expires = aniSequence.expires;
			ani = new AniSequencePoint[aniSequence.ani.length];
			for(int i=0; i<ani.length; i++){
				ani[i] = new AniSequencePoint(aniSequence.ani[i], creature);
			}
		}
	}

	/**
	 * A NaN axis means the file gave no value, so install leaves that axis still.
	 */
	public static class AniSequencePoint{
		public String objectName = "";
		public GL2VectorAni rotation = null;
		public float x = Float.NaN;
		public float y = Float.NaN;
		public float z = Float.NaN;
		public boolean repeat = false;
		public int loops = 1;

		public AniSequencePoint(AniSequencePoint a, Creature c){
			objectName = a.objectName;
			rotation = c.getVirtualMemVector(objectName);
			x = a.x;
			y = a.y;
			z = a.z;
			repeat = a.repeat;
			loops = a.loops;
		}

		public AniSequencePoint(String objectName, GL2VectorAni vectorAni, float x, float y, float z) {
			this.objectName = objectName;
			rotation = vectorAni;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		/**
		 * Sets per-axis rates as angle difference divided by desiredTime. A difference of 60 over
		 * desiredTime 2 gives a rate of 30. desiredTime must be non-zero. Returns desiredTime
		 * unchanged.
		 */
		public float install(float desiredTime){
			//get deltas and install animation
			float difX;
			if(Float.isNaN(x)){
				difX = 0;
			}else{
				difX = GL2Vector.getAngleDiff(x, GL2Vector.getAngleNorm2(rotation.x)); difX /= desiredTime;
			}
			float difY;
			if(Float.isNaN(y)){
				difY = 0;
			}else{
				difY = GL2Vector.getAngleDiff(y, GL2Vector.getAngleNorm2(rotation.y)); difY /= desiredTime;
			}
			float difZ;
			if(Float.isNaN(z)){
				difZ = 0;
			}else{
				difZ = GL2Vector.getAngleDiff(z, GL2Vector.getAngleNorm2(rotation.z)); difZ /= desiredTime;
			}
			//nothing to move, pause the ani.
			if(difX == 0 & difY == 0 & difZ == 0){
				rotation.pause = true;
			}else{
				if(difX != 0){
					// The range is always [lower, upper] of target and current. The target is the
					// minimum when decreasing and the maximum when increasing.
					rotation.quickAniX(difX < 0 ? x : rotation.x, rotation.x , difX > 0 ? x : rotation.x, difX, repeat, loops);
				}else{
					rotation.anix = 0;
				}

				if(difY != 0){
					rotation.quickAniY(difY < 0 ? y : rotation.y, rotation.y , difY > 0 ? y : rotation.y, difY, repeat, loops);
				}else{
					rotation.aniy = 0;
				}

				if(difZ != 0){
					rotation.quickAniZ(difZ < 0 ? z : rotation.z, rotation.z , difZ > 0 ? z : rotation.z, difZ, repeat, loops);
				}else{
					rotation.aniz = 0;
				}

				//if the minimum is above 180 and above the current value while the vector is decreasing,
				//wrap the minimum down by 360.
				if(difX < 0 & rotation.minx > 180 & rotation.minx > rotation.x){
					// Example: current 10, target 350, moving downwards gives min 350, which
					// becomes -10, so the range is [-10, 10].
					rotation.minx -= 360;
				}
				if(difY < 0 & rotation.miny > 180 & rotation.miny > rotation.y){
					rotation.miny -= 360;
				}
				if(difZ < 0 & rotation.minz > 180 & rotation.minz > rotation.z){
					rotation.minz -= 360;
				}

				rotation.pause = false;
			}


			return desiredTime;
		}
	}


	/**
	 * Any exception, such as a bad number, a missing column or a "}" with no open ani, ends the
	 * parse. It returns only the sequences stored so far, and no next links are applied because
	 * linking runs after the loop.
	 */
	protected Hashtable<String, AniSequence> loadAnimationFile(Util u, String filename){

		Hashtable<String, AniSequence> anis = new Hashtable<String, AniSequence>();

		try{
			Hashtable<String,String> links = new Hashtable<String, String>();

			//read file into string
			InputStream f;
			f = u.context.getAssets().open(filename);
			byte[] b = new byte[f.available()];
			f.read(b);
			f.close();
			String data = new String(b);

			//remove strange symbols for combining string arrays to make processing easier.

			data = data.replace("+", "");
			// Braces go onto their own lines so a closing brace can be matched as a whole line.
			data = data.replace("{", "\n{\n");
			data = data.replace("}", "\n}\n");

			String[] mainSheet = data.split("\n");
			AniSequence ani = null;
			ArrayList<AniSequencePoint> aniArray = new ArrayList<AniSequencePoint>();
			boolean keyFrames = false;
			String keyFramesKey = null;
			float keyFrameRepeat = 0;
			ArrayList<AniSequencePoint>[] keyFrame = null;
			float[] keyFrameDelays = null;

			for(int i=0; i<mainSheet.length; i++){
				//remove spaces and tabs.
				mainSheet[i] = mainSheet[i].trim().replace("\t", "");
				//gets rid of comments.
				if(mainSheet[i].length() > 0 && mainSheet[i].charAt(0) != ';'){
					int cpos = mainSheet[i].indexOf(':');
					if(cpos > -1){
						String cmd = mainSheet[i].substring(0, cpos).toLowerCase(Locale.ENGLISH);
						String param = mainSheet[i].substring(cpos+1);

						switch(cmd){
						case "ani":
							//start a ani.
							ani = new AniSequence();
							// Sequence keys are lowercased, but nextani and next targets are used
							// as written, so they only resolve when written in lowercase.
							ani.key = param.toLowerCase(Locale.ENGLISH);
							aniArray.clear();
							break;
						case "nextani":
							String[] p = param.split(",");
							links.put(p[0], p[1]);
							break;
						case "anikeyframes":
							keyFrames = true;
							keyFramesKey = param.toLowerCase(Locale.ENGLISH);
							keyFrameRepeat = 0;
							break;
						}
					}else if(mainSheet[i].equals("}")){
						//end a ani, or keyframes.

						if(!keyFrames){
							ani.ani = aniArray.toArray(new AniSequencePoint[0]);
							anis.put(ani.key, ani);
							ani = null;
							aniArray.clear();
						}else{
							for(int p=0; p<keyFrame.length; p++){
								ani = new AniSequence();
								// Frame 0 takes the block key and later frames get ".p". For
								// "walk" with three columns: walk, walk.1, walk.2. With repeat 0
								// the last frame links back to walk.
								ani.key = p == 0 ? keyFramesKey : keyFramesKey+"."+p;
								ani.ani = keyFrame[p].toArray(new AniSequencePoint[keyFrame[p].size()]);
								ani.desiredTime = keyFrameDelays[p];
								//link the animations.
								String next;
								if(p == keyFrame.length-1){
									//last keyframe need to be linked to either 0, or the specified key.
									if(keyFrameRepeat == 0){
										next = keyFramesKey;
									}else{
										next = keyFramesKey+"."+(int)keyFrameRepeat;
									}
								}else{
									next = keyFramesKey+"."+(p+1);
								}
								links.put(ani.key, next);
								anis.put(ani.key, ani);
								ani = null;
							}
							//end chapter.
							keyFrame = null;
						}

						keyFrames = false;
					}else if(keyFrames){
						//keyframes are defined by having a key per column per animation point.
						//don't fill in the cell to repeat/hold the last value
						//the keyvalue can be used to split the keys and still have 1 line per cross-ani point.
						String[] p = mainSheet[i].split(",");
						if(p.length > 0){
							String c = p[0].toLowerCase(Locale.ENGLISH);
							// "keyframe,delay,..." must come before the object rows. Until then
							// keyFrame is null and object rows are ignored.
							if(c.equals("keyframe")){
								if(p.length > 1){
									c = p[1].toLowerCase(Locale.ENGLISH);
									if(c.equals("delay")){
										//create keyframes list.
										keyFrameDelays = new float[p.length-2];
										keyFrame = new ArrayList[keyFrameDelays.length];
										//define how long each keyframe lasts
										for(int pi=0; pi<p.length-2; pi++){
											keyFrameDelays[pi] = Float.parseFloat(p[pi+2]);
											//create a array that creates a ani point object per cross ani keyframe.
											keyFrame[pi] = new ArrayList<AniSequencePoint>();
										}
									}else if(c.equals("repeat")){
										if(p.length > 2){
											keyFrameRepeat = Float.parseFloat(p[2]);
										}
									}
								}
							}else{
								//now for the cross anis keys.
								if(keyFrame != null){
									String object = p[0];
									String axis = p[1].toLowerCase(Locale.ENGLISH);

									//itterate over the current possition on the number of "keyDivisor" objects
									for(int pi=0; pi<p.length-2; pi++){
										//if the cell is empty, then repeat the last value.
										if(p[pi+2].length() > 0){

											//locate this object on the point - if one doesn't exist then create one.
											AniSequencePoint point = null;

											float xVal = Float.NaN;
											float yVal = Float.NaN;
											float zVal = Float.NaN;

											if(axis.equals("x")) xVal = Float.parseFloat(p[pi+2]);
											if(axis.equals("y")) yVal = Float.parseFloat(p[pi+2]);
											if(axis.equals("z")) zVal = Float.parseFloat(p[pi+2]);

											//check to see if it exists.
											for(int y=0; y<keyFrame[pi].size(); y++){
												if(keyFrame[pi].get(y).objectName.equals(object)){
													point = keyFrame[pi].get(y);
												}
											}
											//create one if not.
											if(point == null){
												//add a new point.
												AniSequencePoint ap = new AniSequencePoint(object, null, xVal, yVal, zVal);
												keyFrame[pi].add(ap);
											}else{
												//update the current point.
												if(!Float.isNaN(xVal)) point.x = xVal;
												if(!Float.isNaN(yVal)) point.y = yVal;
												if(!Float.isNaN(zVal)) point.z = zVal;
											}

										}
									}
								}
							}
						}
					}else if(ani != null){
						String[] p = mainSheet[i].split(",");
						// A bare object name with no values is ignored. "next" and "time" are case
						// sensitive here.
						if(p.length > 1){
							//read the command.
							switch(p[0]){
							case "next":
								links.put(ani.key, p[1]);
								break;
							case "time":
								ani.desiredTime = Float.parseFloat(p[1]);
								break;
							default:
								//any other command is a animation, for an ani point.
								String objName = p[0];
								//line is considered default as only used to move objects, and not to control the ani sequencer
								float xVal = (p.length > 1 && p[1].length() > 0) ? Float.parseFloat(p[1]) : Float.NaN;
								float yVal = (p.length > 2 && p[2].length() > 0) ? Float.parseFloat(p[2]) : Float.NaN;
								float zVal = (p.length > 3 && p[3].length() > 0) ? Float.parseFloat(p[3]) : Float.NaN;
								AniSequencePoint point = new AniSequencePoint(objName, null, xVal, yVal, zVal);
								if(p.length > 4) point.repeat = Boolean.parseBoolean(p[4]);
								if(p.length > 5) point.loops = Integer.parseInt(p[5]);
								aniArray.add(point);
								break;
							}

						}
					}
				}
			}
			//link up the anis.
			Enumeration<String> keys = links.keys();
			while(keys.hasMoreElements()){
				String key = keys.nextElement();
				String value = links.get(key);
				// A link to an unknown key is logged and skipped, leaving next null.
				if(anis.containsKey(key) & anis.containsKey(value)){
					anis.get(key).next = anis.get(value);
				}else{
					Log.e("loadAnimation", "Next ani cannot find either ani: '"+key+"' or '"+value+"'");
				}
			}
			links.clear();
		}catch(Exception e){
			e.printStackTrace();
		}

		return anis;

	}




}
