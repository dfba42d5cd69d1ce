/*
 * Turns UTF-8 XML bytes into a tree of Node objects in one character pass run by the constructor,
 * and root holds the first node created. Flags and four StringBuilders track whether the scan is
 * in a tag name, an attribute name, a quoted value, or text between tags. Every '<' adds a child
 * node under the current one. The following '>' then names it, removes it again as an end tag, or
 * steps back out for a self-closing tag. On a parse error the stack trace is printed and root
 * keeps the tree built so far.
 */
package hma;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

public class XmlRapidParser
{
	/**
	 * Null until the first '<' is read, so input without any tag leaves it null.
	 */
	public Node root = null;
	
	public static class Node
	{
		public Node parent = null;
		public String name = "";
		public String value = "";
		public Hashtable <String,String> attributes = null;
		public ArrayList<Node> children = null;
		
		
		/**
		 * Links itself into the parent's child list and creates that list on first use, so
		 * children stays null for a node that never gets a child.
		 */
		public Node (Node parent)
		{
			if (parent != null)
			{
				if (parent.children == null)
				{
					parent.children = new ArrayList<Node> ();
				}
				parent.children.add (this);
				this.parent = parent;
			}
		}
		
		public Hashtable <String,String> getAttributes( ) { return attributes; }
		
		public String getNamedAttribute (String attribute)
		{
			if (attribute == null || attributes == null) { return null; }
			return attributes.get (attribute);
		}
		
		/**
		 * Builds the dump recursively: each nesting level adds "---" to the indent, and attributes
		 * print before children.
		 */
		public String toString (String indent)
		{
			String output = indent + this.name + ", value:" + this.value + "\n";
			
			if (this.attributes != null)
			{
				Set <String> keys = this.attributes.keySet();
				for (String key : keys)
				{
					output += indent + "[attribute#" + key + ", value:" + this.attributes.get (key) + "]\n";
				}
			}
			
			if (this.children != null)
			{
				for (Node child : this.children)
				{
					output += child.toString (indent + "---");
				}
			}
			
			return output;
		}
	}
	
	

	/**
	 * Example: <a x='1'><b/>hi</a> gives root a with attribute x=1, value "hi" and one child b.
	 * The node made for </a> is removed, and the scan ends with node null.
	 */
	public XmlRapidParser (byte [] bytes)
	{
		long starttime = System.currentTimeMillis ();
		// The bytes are UTF-8, as the saves write them.
		char [] xml = new String (bytes, StandardCharsets.UTF_8).toCharArray ();
		Node node = null;
		
		StringBuilder buildAttributeName  = new StringBuilder ();
		StringBuilder buildAttributeValue = new StringBuilder ();
		StringBuilder buildNodeName = new StringBuilder ();
		StringBuilder buildNodeValue = new StringBuilder ();
		boolean hasTag = false;
		boolean nameDone = false;
		boolean valueStarted = false;
		boolean getValue = false;
		// '#' means the scan is outside a quoted value. Otherwise it holds the opening quote, so
		// only the same quote ends the value and the other kind is kept as text.
		char speechChar = '#';
		
		try
		{
			for (int i = 0; i < xml.length; i ++)
			{
				char ch = xml[i];
				
				if (ch == '<')
				{
					//store the text collected since the previous tag
					if (node != null && buildNodeValue.length () > 0)
					{
						node.value = buildNodeValue.toString ();
					}
					
					// End tags also get a node here, and it is taken out again when their '>'
					// arrives.
					node = new Node (node);
					
					if (this.root == null)
					{
						this.root = node;
					}
					
					hasTag = true;
					nameDone = false;
					valueStarted = false;
					getValue = false;
					speechChar = '#';
					
					buildNodeName.setLength (0);
					buildNodeValue.setLength (0);
					buildAttributeName.setLength (0);
					buildAttributeValue.setLength (0);
					
					continue;
				}
				else if (getValue)
				{
					buildNodeValue.append (ch);
					continue;
				}
				else if (hasTag == false)
				{
					// Text before the first tag, and text after the root closes, is dropped here.
					continue;
				}
				
				if (ch == '>')
				{
					String tmpName = buildNodeName.toString ();
					
					if (tmpName.startsWith("/"))
					{
						if (node.parent == null)
						{
							throw new Exception ("unexpected end tag [" + tmpName + "]");
						}
						
						if (tmpName.equals("/" + node.parent.name) == false)
						{
							throw new Exception ("no start tag for end tag [" + tmpName + "]");
						}
					
						// The node removed is the one made for the end tag, so its parent is the
						// element being closed, and the scan continues in that element's parent.
						node.parent.children.remove (node);
						
						// Puts children back to null for an element whose only child was the
						// end-tag node.
						if (node.parent.children.isEmpty ())
						{
							node.parent.children = null;
						}
						
						node = node.parent.parent;
						
						hasTag = false;
						getValue = node != null;
						
						continue;
					}
					//check for self closing tag
					else if (i > 1 && xml[i-1] == '/')
					{
						// The element is complete at once, so the current node goes back to its
						// parent. The i > 1 test keeps the look-back at xml[i-1] inside the array.
						// With no space or attribute before it, the slash was read into the name.
						node.name = nameDone ? tmpName : tmpName.substring (0, tmpName.length () - 1);
						
						node = node.parent;
						
						hasTag = false;
						getValue = node != null;
						
						continue;
					}
					
					node.name = tmpName;
					
					getValue = true;
					
					continue;
				}
				
				// Outside quotes, the first space or '=' ends the tag name. A later one that
				// follows an attribute name switches to collecting the value.
				if (speechChar == '#' && (ch == ' ' || ch == '='))
				{
					if (nameDone == false)
					{
						node.name = buildNodeName.toString ();
						nameDone = true;
					}
					else if (valueStarted == false && buildAttributeName.length () > 0)
					{
						valueStarted = true;
					}
					
					continue;
				}
				
				if ( ((ch == '"' || ch == '\'') && (speechChar == '#')) || (speechChar != '#' && speechChar == ch))
				{
					if (speechChar == '#')
					{
						//started the value
						speechChar = ch;
					}
					else
					{
						//finished the value
						speechChar = '#';
						
						if (node.attributes == null)
						{
							node.attributes = new Hashtable <String,String> ();
						}
						
						// A repeated attribute name overwrites the earlier value.
						node.attributes.put (buildAttributeName.toString(), buildAttributeValue.toString());
						
						valueStarted=false;
						
						buildAttributeName.setLength (0);
						buildAttributeValue.setLength (0);
					}
					
					continue;
				}
				
				if (nameDone == false)
				{
					buildNodeName.append (ch);
					continue;
				}
				
				if (valueStarted == false)
				{
					buildAttributeName.append (ch);
					continue;
				}
				
				buildAttributeValue.append (ch);
			}
		}
		catch (Exception ex) { ex.printStackTrace (); }
			
		Log.e ("XmlRapidParse", "Parse completed in: " + (System.currentTimeMillis()-starttime) + " miliseconds.");
	}
	
}
