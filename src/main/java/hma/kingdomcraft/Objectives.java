/*
 * Tracks a fixed list of six game objectives, each with a caption, visible and achieved flags and
 * a texture-fan buffer built from its tbx and tby pair. The constructor fills the starting set,
 * with only the first objective visible. save and load round-trip the list through the save system
 * as an objectives element holding one objective child per entry, so load replaces the whole array
 * with whatever the saved file held.
 */
package hma.kingdomcraft;

import hma.XmlRapidParser;
import hma.gameengine.Buffers;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class Objectives implements SaveSystem.Saveable{

	private Objective[] objectives = new Objective[6];
	private FloatBuffer tbStarLit;
	private FloatBuffer tbStarUnlit;
	
	/**
	 * One objective; tbx and tby are kept alongside the buffer built from them so save can write
	 * them back and load can rebuild the same buffer.
	 */
	private static class Objective{
		boolean visible = false;
		boolean achieved = false;
		String text = null;
		FloatBuffer tb = null;
		int tbx, tby;
		
		public Objective(String text, boolean visible, boolean achieved, int tbx, int tby){
			this.text = text;
			this.visible = visible;
			this.achieved = achieved;
			this.tbx = tbx;
			this.tby = tby;
			tb = Buffers.getTbFan(tbx, tby, 4,4);
		}
	}
	
	public Objectives(Util util){
		objectives[0] = new Objective("Find wood, chop down tree.",true, false, 3, 3);
		objectives[1] = new Objective("Build a platform, to store resources.", false, false, 1, 3);
		objectives[2] = new Objective("Mine stone, get first bricks.", false, false, 2, 3);
		objectives[3] = new Objective("Build house, get more population.", false, false, 2, 4);
		objectives[4] = new Objective("Build barracks, to defend kingdom.", false, false, 3, 4);
		objectives[5] = new Objective("Train archer or arrior, to defend kingdom.", false, false, 4, 3);
		
		tbStarLit = Buffers.getTbFan(1,1,4,4);
		tbStarUnlit = Buffers.getTbFan(2,1,4,4);		
	}
	
	public void draw(Util util){
		for(Objective o: objectives){
			
		}
	}
	
	@Override
	public void load(Util util,SaveSystem saveSystem, XmlRapidParser.Node node) throws Exception{
		int x = 0;
		// The array is sized from the saved count attribute and x fills it in child order;
		// children with any other name are skipped without using up a slot.
		objectives = new Objective[Integer.parseInt(node.getAttributes().get("count"))];
		ArrayList<XmlRapidParser.Node> childs = node.children;
		for(XmlRapidParser.Node child: childs){
			switch(child.name){
			case "objective": {
				boolean achieved = Boolean.parseBoolean(child.getAttributes().get("achieved"));
				boolean visible = Boolean.parseBoolean(child.getAttributes().get("visible"));
				int tbx = Integer.parseInt(child.getAttributes().get("tbx"));
				int tby = Integer.parseInt(child.getAttributes().get("tby"));
				String caption = child.value;
				objectives[x++] = new Objective(caption, visible, achieved,tbx, tby);
				break;
			}
			}
		}		
	}

	@Override
	public void save(Util util,SaveSystem saveSystem) throws Exception {
		saveSystem.writeData("<objectives count='"+ objectives.length +"'>");
		for(Objective o: objectives){
			saveSystem.writeData("<objective achieved='" + o.achieved + "' visible='" + o.visible + "' tbx='" + o.tbx + "' tby='" + o.tby + "'>" + o.text +"</objective>");
		}
		saveSystem.writeData("</objectives>");
		
	}

	
	
}
