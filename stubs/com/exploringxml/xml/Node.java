/*
 * Stand-in for the small J2ME XML library that the engine reads its design with; that library
 * is not served. Only what the project calls: parse a document, then read element names,
 * attributes and child elements. Text content, CDATA and namespaces are not kept.
 */
package com.exploringxml.xml;

import java.util.Hashtable;
import java.util.Vector;

public class Node
{
	private String name;
	private Hashtable attributes = new Hashtable();
	private Vector children = new Vector();

	/** Parses xml and returns its root element, or null when it holds none. */
	public static Node parse(String xml)
	{
		Node root = new Node();
		Vector open = new Vector();
		open.addElement(root);
		int pos = 0;
		while ((pos = xml.indexOf('<', pos)) >= 0)
		{
			if (xml.startsWith("<!--", pos))
			{
				pos = xml.indexOf("-->", pos) + 3;
				continue;
			}
			int end = xml.indexOf('>', pos);
			String tag = xml.substring(pos + 1, end).trim();
			pos = end + 1;
			if (tag.startsWith("?") || tag.startsWith("!"))
				continue;
			if (tag.startsWith("/"))
			{
				open.removeElementAt(open.size() - 1);
				continue;
			}
			boolean empty = tag.endsWith("/");
			if (empty)
				tag = tag.substring(0, tag.length() - 1);
			Node node = readTag(tag);
			((Node) open.lastElement()).children.addElement(node);
			if (!empty)
				open.addElement(node);
		}
		return root.children.size() > 0 ? (Node) root.children.elementAt(0) : null;
	}

	private static Node readTag(String tag)
	{
		Node node = new Node();
		int i = 0;
		while (i < tag.length() && !Character.isWhitespace(tag.charAt(i)))
			i++;
		node.name = tag.substring(0, i);
		while (true)
		{
			int eq = tag.indexOf('=', i);
			if (eq < 0)
				break;
			int q1 = tag.indexOf('"', eq);
			int q2 = tag.indexOf('"', q1 + 1);
			node.attributes.put(tag.substring(i, eq).trim(), unescape(tag.substring(q1 + 1, q2)));
			i = q2 + 1;
		}
		return node;
	}

	private static String unescape(String s)
	{
		String[][] entities = { { "&lt;", "<" }, { "&gt;", ">" }, { "&quot;", "\"" }, { "&apos;", "'" }, { "&amp;", "&" } };
		for (int i = 0; i < entities.length; i++)
		{
			int at;
			while ((at = s.indexOf(entities[i][0])) >= 0)
				s = s.substring(0, at) + entities[i][1] + s.substring(at + entities[i][0].length());
		}
		return s;
	}

	public String getName()
	{
		return name;
	}

	/** The attribute's value, or null when the element has none of that name. */
	public String getAttribute(String attr)
	{
		return (String) attributes.get(attr);
	}

	/** The child elements, in document order. */
	public Vector getChildren()
	{
		return children;
	}
}
