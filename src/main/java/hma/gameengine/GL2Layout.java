package hma.gameengine;

import android.opengl.Matrix;
import android.view.Gravity;

import hma.kingdomcraft.Util;

import java.util.ArrayList;

/**
 * Lays out items as a frame (centred), a row running left to right, or a column running top to
 * bottom. Sizes grow as items are drawn, so the layout only settles after the first draw.
 */
public class GL2Layout {
	//Layout types
	public final static int _LAYOUTFRAME = 0;
	public final static int _LAYOUTHORIZONTAL = 1;
	public final static int _LAYOUTVERTICAL = 2;
	
	//Item class
	public static class Item {
		public int position = Gravity.NO_GRAVITY; //.position -> align the item in the frame area of the layout. Only applied on the
								 //axis the layout does not advance along. Gravity align. 
		public int align = Gravity.NO_GRAVITY; //.align -> displaces the object in the opposite direction to align the object in the position.
		/**
		 * A halfWidth of -1 means the size is still unknown. String and GL2Layout items keep -1
		 * until they are first drawn, and until then align and advance ignore them.
		 */
		public float halfWidth = -1.0f, halfHeight; //Are set after first draw, or after creating of the object.
		public String name = null; //A name identifier used when displaying the item.
		public Object object; //GL2Sprite, String or GL2Layout
		public Item(Object object, int position, int align) {
			this.object = object;
			this.position = position;
			this.align = align;
			if(object instanceof GL2Sprite) {
				GL2Sprite obj = (GL2Sprite) object;
				//Calc size on creation if it's a GL2Sprite
				float[] farray = Buffers.extractBuffer(obj.vb);
				float x1 = 0f, y1 = 0f, x2 = 0f, y2 = 0f;
				// Vertices are read with a stride of three floats (x, y, z). Vertex 0 seeds the
				// min and max, so an empty buffer gives a size of 0.
				for(int i = 0; i < farray.length / 3; i++) {
					if(i == 0 || farray[i * 3] < x1) {
						x1 = farray[i * 3];
					}
					if(i == 0 || farray[i * 3] > x2) {
						x2 = farray[i * 3];
					}
					if(i == 0 || farray[i * 3 + 1] < y1) {
						y1 = farray[i * 3 + 1];
					}
					if(i == 0 || farray[i * 3 + 1] > y2) {
						y2 = farray[i * 3 + 1];
					}
				}
				// Example: x spanning -2..6 gives halfWidth 4.
				halfWidth = (x2 - x1) / 2f;
				halfHeight = (y2 - y1) / 2f;
			}
		}
	}
	//Attributes
	
	//.layout -> _LAYOUTFRAME, _LAYOUTHORIZONTAL or _LAYOUTVERTICAL
	public int layout = _LAYOUTFRAME;
	//.items -> item list of GL2Layout.Item, and is drawn on request draw(). Editable.
	public ArrayList<Item> items = new ArrayList<Item>();
	//.back -> background sprite of the frame.
	private GL2Sprite back = null;
	//.halfWidth/.halfHeight -> considering frame layout, the area of the layout is the width and height on
	//							this axis. The first time is set on first draw of the layout.
	public float halfWidth = 0f, halfHeight = 0f;
	//.padding -> in frame layout, the space between the border of the layout frame area and the items.
	public float padding = 0;
	//Constructor
	
	/**
	 * Background constructor. Background sprite is created with this texture.
	 * The width and height of the frame is set on first draw.
	 * The layout is rendered on this background.
	 * */
	public GL2Layout(String back, int layout, float padding) {
		this.padding = padding;
		this.layout = layout;
		
		// The background starts as a zero-size plane and is rebuilt as draw() grows the layout.
		halfWidth = halfHeight = 0f;
		if(back != null) {
			this.back = GL2Sprite.CreateSprite("back", back, GL2Sprite.getPlaneFanXY(-halfWidth, halfWidth, -halfHeight, halfHeight), GL2Sprite.getTextureFan());
		}
	}
	
	/**
	 * Background constructor. Background sprite is created with this texture.
	 * With the given width and height, the layout is rendered on this background.
	 * */
	public GL2Layout(String back, int layout, float padding, float width, float height) {
		this.padding = padding;
		this.layout = layout;
		this.halfWidth = width / 2f;
		this.halfHeight = height / 2f;
		if(back != null) {
			this.back = GL2Sprite.CreateSprite("back", back, GL2Sprite.getPlaneFanXY(-halfWidth, halfWidth, -halfHeight, halfHeight), GL2Sprite.getTextureFan());
		}
	}
	
	//Methods
	public void draw(Util util) {
		if(back != null) {
			back.draw(util);
		}
		// This push wraps every item so that no translation leaks to the caller. The background is
		// drawn before it, centred on the caller's origin.
		util.matrixPush();
		float hoffset = 0f, voffset = 0f;
		//Move the origin to the edge the layout starts drawing from
		if(layout == _LAYOUTHORIZONTAL && halfWidth > 0f) {
			Matrix.translateM(util.activeMatrix, 0, -halfWidth, 0f, 0f);
		}else if(layout == _LAYOUTVERTICAL && halfWidth > 0f) {
			Matrix.translateM(util.activeMatrix, 0, 0f, halfHeight, 0f);
		}
		util.publishMatrix();
		int itemc = items.size();
		for(int itemi = 0; itemi < itemc; itemi++) {
			Item item = items.get(itemi);
			if(item != null) {
				// Each item gets its own push and pop, so translations never stack. Only hoffset
				// and voffset carry the running position.
				util.matrixPush();
				//Set offset back to center with align
				if(item.align != Gravity.NO_GRAVITY && item.halfWidth != -1.0f) {
					float f1 = 0f, f2 = 0f;
					if(Gravity.isHorizontal(item.align)) {
						int hgravity = item.align & Gravity.HORIZONTAL_GRAVITY_MASK;
						if(hgravity == Gravity.LEFT) {
							f1 = item.halfWidth + padding;
						}
						if(hgravity == Gravity.RIGHT) {
							f1 = -item.halfWidth - padding;
						}
					}
					if(Gravity.isVertical(item.align)) {
						int vgravity = item.align & Gravity.VERTICAL_GRAVITY_MASK;
						if(vgravity == Gravity.TOP) {
							f2 = -item.halfHeight - padding;
						}
						if(vgravity == Gravity.BOTTOM) {
							f2 = item.halfHeight + padding;
						}
					}
					if(f1 != 0f || f2 != 0f) {
						Matrix.translateM(util.activeMatrix, 0, f1, f2, 0f);
					}
				}
				//Set offset to position, but only on the axis the layout does not advance along
				float f1 = 0f, f2 = 0f;
				// The translation below uses -f1 and -f2. LEFT moves to x = -halfWidth and TOP
				// moves to y = +halfHeight.
				if(layout != _LAYOUTHORIZONTAL && Gravity.isHorizontal(item.position)) {
					int hgravity = item.position & Gravity.HORIZONTAL_GRAVITY_MASK;
					if(hgravity == Gravity.LEFT) {
						f1 = this.halfWidth;
					}
					if(hgravity == Gravity.RIGHT) {
						f1 = -this.halfWidth;
					}
				}
				if(layout != _LAYOUTVERTICAL && Gravity.isVertical(item.position)) {
					int vgravity = item.position & Gravity.VERTICAL_GRAVITY_MASK;
					if(vgravity == Gravity.TOP) {
						f2 = -this.halfHeight;
					}
					if(vgravity == Gravity.BOTTOM) {
						f2 = this.halfHeight;
					}
				}
				if(f1 != 0f || f2 != 0f) {
					Matrix.translateM(util.activeMatrix, 0, -f1, -f2, 0f);
				}
				//Set offset to next horizontal/vertical position
				if(layout == _LAYOUTHORIZONTAL) {
					if(item.halfWidth != -1.0f) {
						hoffset += item.halfWidth + padding;
					}
				}else if(layout == _LAYOUTVERTICAL) {
					if(item.halfWidth != -1.0f) {
						voffset -= item.halfHeight + padding;
					}
				}
				if(hoffset != 0f || voffset != 0f) {
					Matrix.translateM(util.activeMatrix, 0, hoffset, voffset, 0f);
				}
				util.publishMatrix();
				//Draw item
				if(item.object instanceof GL2Layout) {
					((GL2Layout)(item.object)).draw(util);
					// A nested layout's size is only known after it has drawn, so it is copied
					// afterwards.
					item.halfWidth = ((GL2Layout)(item.object)).halfWidth;
					item.halfHeight = ((GL2Layout)(item.object)).halfHeight;
				} else if(item.object instanceof GL2Sprite) {
					if(item.name != null) {
						((GL2Sprite)(item.object)).name = item.name;
					}
					((GL2Sprite)(item.object)).draw(util);
				} else if(item.object instanceof String) {
					// A label's width is only known by drawing it. Its half height is a fixed
					// value.
					item.halfWidth = util.font.drawLabel(util, (String)item.object, Gravity.NO_GRAVITY) / 2f; 
					item.halfHeight = 6f * util.GL_PER_DP2; 
				}
				//Set new dimensions of layout
				if(layout == _LAYOUTHORIZONTAL && item.halfWidth != -1.0f) {
					hoffset += item.halfWidth;
					// The layout only grows. hoffset is measured from the left edge, so a run of
					// 34 gives halfWidth 17. The background is rebuilt only when the size changes.
					if(halfWidth < hoffset / 2f || halfHeight < item.halfHeight) {
						if(halfWidth < hoffset / 2f) halfWidth = hoffset / 2f;
						if(halfHeight < item.halfHeight) halfHeight = item.halfHeight;
						if(back != null) {
							//Resize background sprite
							back = GL2Sprite.CreateSprite("back", back.texture, GL2Sprite.getPlaneFanXY(-halfWidth, halfWidth, -halfHeight, halfHeight), GL2Sprite.getTextureFan());
						}
					}
				} else if(layout == _LAYOUTVERTICAL && item.halfWidth != -1.0f) {
					voffset -= item.halfHeight;
					// voffset runs negative downward, so -voffset is the column's full height.
					if(halfWidth < item.halfWidth || halfHeight < -voffset / 2f) {
						if(halfWidth < item.halfWidth) halfWidth = item.halfWidth;
						if(halfHeight < -voffset / 2f) halfHeight = -voffset / 2f;
						if(back != null) {
							//Resize background sprite
							back = GL2Sprite.CreateSprite("back", back.texture, GL2Sprite.getPlaneFanXY(-halfWidth, halfWidth, -halfHeight, halfHeight), GL2Sprite.getTextureFan());
						}
					}
				} else if(layout == _LAYOUTFRAME && item.halfWidth != -1.0f) {
					// A frame takes the size of its largest item.
					if(halfWidth < item.halfWidth || halfHeight < item.halfHeight) {
						if(halfWidth < item.halfWidth) halfWidth = item.halfWidth;
						if(halfHeight < item.halfHeight) halfHeight = item.halfHeight;
						if(back != null) {
							//Resize background sprite
							back = GL2Sprite.CreateSprite("back", back.texture, GL2Sprite.getPlaneFanXY(-halfWidth, halfWidth, -halfHeight, halfHeight), GL2Sprite.getTextureFan());
						}
					}
				}
				util.matrixPop();
			}
		}
		util.matrixPop();
	}
	
	public Item addItem(Object obj) {
		// With Gravity.NO_GRAVITY the item is neither positioned nor aligned.
		return addItem(obj, Gravity.NO_GRAVITY, Gravity.NO_GRAVITY);
	}

	public Item addItem(Object obj, int positionAndAlignment) {
		// One gravity value serves as both position and align.
		return addItem(obj, positionAndAlignment, positionAndAlignment);
	}
	
	public Item addItem(Object obj, int position, int align) {
		Item item = new Item(obj, position, align);
		items.add(item);
		return item;
	}
}
