/*
 * Renders ASCII text with OpenGL ES 2.0 from a 256x256 glyph atlas. The constructor restores
 * per-character texture rectangles from a private ".db" file. If that fails, it draws all 128
 * characters onto a bitmap and saves the PNG and the ".db" file under names built from the cache
 * name. drawLabel turns a string into one triangle list, caches it by text, positions it by
 * Gravity and draws it with the texture named tex. Later drawLabel calls periodically sweep out
 * cached labels that have gone unused.
 */
package hma.gameengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;

import hma.kingdomcraft.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.FloatBuffer;
import java.util.Enumeration;
import java.util.Hashtable;

public class GL2Font
{
	/**
	 * Unit of spacingWidth: pixels, two density-based scales, or raw GL units. getSize converts
	 * each one to GL units.
	 */
	public enum SPACING { PX, DP, DP2, GL }

	public String tex = null;
	public GLChar [] chars = new GLChar [128];
	public boolean transparent = true;
	
	public boolean allowlinefeeds = true;
	
	/**
	 * Util.TIME value after which drawLabel next sweeps the label cache.
	 */
	private long lastused_checked = -1;
	private Hashtable <String,Label> labels = new Hashtable<String,Label> ();

	
	
	private static final int TEX_WIDTH = 256, TEX_HEIGHT = 256;
	
	public SPACING spacingMode = SPACING.GL;
	public float spacingWidth = 0.1f;
	
	/**
	 * Example for PX: 32 px on a 1080-px screen with GL_HALF_WIDTH 1 gives 32 / 1080 * 2, about
	 * 0.059 GL units.
	 */
	public float getSize (Util util)
	{
		float size = this.spacingWidth;
		if (spacingMode == SPACING.DP)  { size = this.spacingWidth * util.GL_PER_DP; }
		if (spacingMode == SPACING.DP2) { size = this.spacingWidth * util.GL_PER_DP2; }
		if (spacingMode == SPACING.PX)  { size = this.spacingWidth / util.SCREEN_WIDTH * (util.GL_HALF_WIDTH*2); }
		return size;
	}

	public GL2Font (Util util, String cachename, float lettersize, SPACING spacingMode, int color, Typeface fontFace)
	{
		this.spacingMode = spacingMode;
		this.spacingWidth = lettersize;
		this.tex = "font." + cachename + ".png";
		
		try
		{
			// A missing or unreadable file, or a malformed line, throws and falls through to
			// rebuilding the atlas.
			InputStream input = util.context.openFileInput (this.tex+".db");
			byte [] bytes = new byte [input.available ()];
			input.read(bytes);
			input.close ();
			
			// Creates one GLChar per line, in the order getString wrote them, which is
			// character-code order.
			String [] lines = new String(bytes).split("\n");
			for (int i = 0; i < lines.length; i ++)
			{
				chars [i] = new GLChar (lines [i]);
			}
			Log.v ("GLFont", "Restored font:" + cachename);
		}
		catch (Exception ex)
		{
			Log.e ("GLFont", "Font not found creating new font:" + this.tex + ".db");
			Paint font = new Paint ();
			font.setColor (color);
			font.setTextSize (20);
			font.setTypeface (fontFace);
			
			Bitmap bitfont = Bitmap.createBitmap (TEX_WIDTH, TEX_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas canfont = new Canvas (bitfont);
			canfont.setDrawFilter (new PaintFlagsDrawFilter (Paint.DITHER_FLAG, 0));
			
			char c;
			int x = 0;
			int y = 0;
			Rect bounds = new Rect (0, 0, 0, 0);
			// The sample holds tall and descending letters, so the row height covers both. Padding
			// is a third of it, between glyphs and between rows.
			font.getTextBounds ("AgjLli", 0, 6, bounds);
			float rowheight = (bounds.bottom - bounds.top);
			float rowheightf = rowheight / TEX_HEIGHT;
			float padding = rowheight / 3f;
			// Glyphs are drawn above their baseline, so the first row's baseline is one row down.
			y = (int) rowheight;
			for (int ii = 0; ii < 128; ii++)
			{
				c = (char)ii;
				String textc = c + "";

				float letterwidth = font.measureText (textc);
				// Wraps to a new row when the glyph plus padding would pass the right edge.
				if (x + letterwidth + padding > TEX_WIDTH)
				{
					x = 0;
					y += rowheight + padding;
				}
				
				canfont.drawText (textc, x, y, font);
				
				//add char to charlist
				chars [ii] = new GLChar (c, x/(float)TEX_WIDTH, (y+3)/(float)TEX_HEIGHT, letterwidth/TEX_WIDTH, rowheightf);
				
				// Compound assignment truncates the float advance into the int pen position.
				x += letterwidth + padding;
			}
			
			
			try
			{
				OutputStream out = util.context.openFileOutput (this.tex, Context.MODE_PRIVATE);
				bitfont.compress (Bitmap.CompressFormat.PNG, 80, out);
				out.close ();
				
				String outstring = "";
				OutputStream outdb = util.context.openFileOutput (this.tex+".db", Context.MODE_PRIVATE);
				// Each GLChar adds one line, which matches what the restore path splits on.
				for (int i=0; i < this.chars.length; i ++)
				{
					outstring += this.chars [i].getString ();
				}
				outdb.write (outstring.getBytes ());
				outdb.close ();
			}
			catch (Exception ex2) { ex2.printStackTrace (); }
			Log.v ("GLFont", "Created font:" + cachename);
		}
		
		// Delays the first cache sweep until 5000 Util.TIME units after construction.
		this.lastused_checked = Util.TIME + 5000;
	}
	
	
	/**
	 * Texture-space rectangle of one glyph. ty is its bottom edge, since the texture fan spans ty
	 * - height to ty.
	 */
	private static class GLChar
	{
		public float tx = 0, ty = 0, width = 0, height = 0;
		public FloatBuffer tb = null;
		public FloatBuffer vb = null;
		public float char_scale = 1;
		public char charector;
		
		public GLChar (char c, float tx, float ty, float w, float h)
		{
			this.charector = c;
			this.tx = tx;
			this.ty = ty;
			this.width = w;
			this.height = h;
			
			this.tb = GL2Sprite.getTextureFan (tx, tx + w, ty - h, ty);
			
			// Width-to-height ratio of the glyph. It sets the quad's x span from 0 to char_scale
			// against a y span of -1 to 0, and drawLabel also uses it as the pen advance.
			char_scale = width / height;
			this.vb = GL2Sprite.getPlaneFanXY (0, char_scale, -1, 0);
		}
		
		public GLChar (String from)
		{
			String [] parts = from.split (",");
			this.charector = (char) Integer.parseInt (parts [0]);
			this.tx = Float.parseFloat (parts [1]);
			this.ty = Float.parseFloat (parts [2]);
			this.width = Float.parseFloat (parts [3]);
			this.height = Float.parseFloat (parts [4]);
			
			this.tb = GL2Sprite.getTextureFan (tx, tx + width, ty - height, ty);
			
			char_scale = width / height;
			this.vb = GL2Sprite.getPlaneFanXY (0, char_scale, -1, 0);
		}
		
		/**
		 * Writes the code, tx, ty, width and height, comma-separated, in the same order that
		 * GLChar(String) parses them.
		 */
		public String getString ()
		{
			return (int)this.charector+","+this.tx+","+this.ty+","+this.width+","+this.height+"\n";
		}	
	}
	
	/**
	 * Cached geometry for one string: vertex and texture buffers, vertex count, size in GL units
	 * and the offsets last applied. Height is negative because lines grow downward.
	 */
	private static class Label
	{
		@SuppressWarnings("unused")
		String label = "";
		FloatBuffer vb, tb;
		long lastused = -1;
		short ibsize = 0;
		float width = 0;
		float height = 0;
		float offsetX = 0;
		float offsetY = 0;
	}
	
	
	
	/**
	 * Copies vertex src_offset of a glyph fan into slot dest_offset. Texture coordinates are
	 * unchanged, x and y are scaled by size and shifted to the pen position, and z is kept.
	 */
	private void copyVertex (short dest_offset, float [] dest_tb, float [] dest_vb, short src_offset, float [] src_tb, float [] src_vb, float offsetX, float offsetY, float size)
	{
		dest_tb [dest_offset*2] = src_tb [src_offset*2];
		dest_tb [dest_offset*2+1] = src_tb [src_offset*2+1];
		
		dest_vb [dest_offset*3] = (src_vb [src_offset*3] * size) + offsetX;
		dest_vb [dest_offset*3+1] = (src_vb [src_offset*3+1] * size) + offsetY;
		dest_vb [dest_offset*3+2] = src_vb [src_offset*3+2];
	}
	
	/**
	 * Returns the label width in GL units after size scaling. A cached label keeps the size it was
	 * built with.
	 */
	public float drawLabel (Util util, String text, int gravity)
	{
		Label label = labels.get (text);
		
		if (label == null)
		{
			label = new Label ();
			float xx = 0;
			float yy = 0;
			
			float size = getSize (util); 
			// Reserves room for six vertices per character. Newlines, spaces and skipped codes
			// leave the tail unused, and the index count trims it later.
			float [] vb = new float [text.length () * 3 * 6];
			float [] tb = new float [text.length () * 2 * 6];
			int c;
			short index = 0;
			
			for (short i = 0; i < text.length (); i ++)
			{
				c = text.charAt(i);
				
				// A newline records the widest line so far and moves down one size step. With
				// allowlinefeeds off, code 10 falls through and is drawn with its own glyph.
				if (c == 10 && this.allowlinefeeds)
				{
					if (label.width < xx) { label.width = xx; }
					xx = 0;
					yy -= size;
					continue;
				}
				
				if (!(c >= 0 && c < this.chars.length)) { continue; }
				
				if (c == 32)
				{
					//space
					xx += (this.chars[c].char_scale) * size;
					continue;
				}
				
				float [] ftb = Buffers.extractBuffer (this.chars [c].tb);
				float [] fvb = Buffers.extractBuffer (this.chars [c].vb);
				
				// Splits the four-corner fan into triangles 0-1-3 and 1-2-3, so the whole string
				// draws in one GL_TRIANGLES call.
				copyVertex (index++, tb, vb, (short)0, ftb, fvb, xx, yy, size);
				copyVertex (index++, tb, vb, (short)1, ftb, fvb, xx, yy, size);
				copyVertex (index++, tb, vb, (short)3, ftb, fvb, xx, yy, size);
				
				copyVertex (index++, tb, vb, (short)1, ftb, fvb, xx, yy, size);
				copyVertex (index++, tb, vb, (short)2, ftb, fvb, xx, yy, size);
				copyVertex (index++, tb, vb, (short)3, ftb, fvb, xx, yy, size);
				
				xx += (this.chars [c].char_scale) * size;
			}
			
			label.vb = Buffers.createFloatBuffer (vb, 0, (index * 3));
			label.tb = Buffers.createFloatBuffer (tb, 0, (index * 2));
			label.ibsize = index;
			label.label = text;
			
			if (label.width < xx) { label.width = xx; }
			// Example: two lines at size 0.1 leave yy at -0.1, so height is -0.2.
			label.height = yy - size;
			
			labels.put (text, label);
		}
		
		
		
		
		// 0 means centered, 1 left or top, and 2 right or bottom. Any value not matched below
		// stays centered.
		int gx = 0;
		int gy = 0;
		
		if (gravity != Gravity.NO_GRAVITY)
		{	
			if (Gravity.isHorizontal(gravity))
			{
				int hgravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			
				if (hgravity == Gravity.LEFT)
				{
					gx = 1;
				}
				
				if (hgravity == Gravity.RIGHT)
				{
					gx = 2;
				}
			}
			
			if (Gravity.isVertical (gravity))
			{
				int vgravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
				
				if (vgravity == Gravity.TOP)
				{		
					gy = 1;
				}
				
				if (vgravity == Gravity.BOTTOM)
				{
					gy = 2;
				}
			}
		}
		
		if (gx == 0)
		{
			label.offsetX = (label.width / -2f);
		}
		else if (gx == 2)
		{
			label.offsetX = -label.width;
		}
		else
		{
			label.offsetX = 0;
		}
		
		// Height is negative, so centering a label with height -0.2 shifts it up by 0.1, and
		// bottom gravity shifts it up by the full 0.2. Top leaves the glyphs hanging below the
		// origin.
		if (gy == 0)
		{
			label.offsetY = (label.height / -2f);
		}
		else if (gy == 2)
		{
			label.offsetY = -label.height;
		}
		else
		{
			label.offsetY = 0;
		}
		
		
		
		// Source color is added without alpha scaling, which suits color already multiplied by
		// alpha.
		if (transparent)
		{
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		
		// If the texture cannot be set, the label is still cached and its width returned, but
		// nothing is drawn.
		if (util.tex.setTexture (util, this.tex, false))
		{
			util.matrixPush ();
			Matrix.translateM (util.activeMatrix, 0, label.offsetX, label.offsetY, 0);
			
			
			int mPositionHandle = GLES20.glGetAttribLocation (util.activeProgram, "vPosition");
			GLES20.glEnableVertexAttribArray (mPositionHandle);
			GLES20.glVertexAttribPointer (mPositionHandle, 3, GLES20.GL_FLOAT, false, 3*4, (label.vb));
			
			int mTexHandle = GLES20.glGetAttribLocation (util.activeProgram, "vTexCoord");
			GLES20.glEnableVertexAttribArray (mTexHandle);
			GLES20.glVertexAttribPointer (mTexHandle, 2, GLES20.GL_FLOAT, false, 2*4, (label.tb));
			
			int mHasColor = GLES20.glGetUniformLocation (util.activeProgram, "hasColor");
			GLES20.glUniform1i (mHasColor, 0);
			
			// Published after the translate so the shader receives the offset matrix.
			util.publishMatrix ();
			
			GLES20.glDrawArrays (GLES20.GL_TRIANGLES, 0, label.ibsize);
			
			util.matrixPop ();
		}
		
		if (transparent)
		{
			GLES20.glDisable (GLES20.GL_BLEND);
		}
		
		label.lastused = Util.TIME;
		
		
		// Every 5000 Util.TIME units, drops labels not drawn within the last 1000. label.label
		// equals the cache key, so remove finds the entry.
		if (this.lastused_checked < Util.TIME)
		{
			this.lastused_checked = Util.TIME + 5000;
			
			Enumeration <Label> lbl = this.labels.elements ();
			
			while (lbl.hasMoreElements ())
			{
				Label oldLabel = lbl.nextElement ();
				
				if (oldLabel.lastused + 1000 < Util.TIME)
				{
					this.labels.remove (oldLabel.label);
				}
			}
		}
	
		return label.width;
	}
	
	/**
	 * Returns the widest line by summing each glyph's atlas width field, a fraction of the 256-px
	 * texture, rather than the size-scaled advance that drawLabel uses. Spaces count here even
	 * though drawLabel emits no geometry for them.
	 */
	public float measureText (Util util, String text)
	{
		if (text == null || text.length () == 0)
		{
			return 0;
		}
		
		float width = 0;
		float maxwidth = 0;
		
		int c;
		
		for (int i = 0; i < text.length (); i ++)
		{
			c = text.charAt(i);
			
			if (c == 10 && this.allowlinefeeds)
			{
				if (width > maxwidth)
				{
					maxwidth = width;
				}
				
				width = 0;
				continue;
			}
			
			if (!(c >= 0 && c < this.chars.length)) { continue; }
			width += this.chars [c].width;
		}
		
		if (width > maxwidth)
		{
			maxwidth = width;
		}
		
		return maxwidth;
	}
}
