/*
 * Removes HTML markup from a byte array, keeping text bytes and collapsing whitespace. A few
 * closing or break tags become CR LF, and a small set of entities is replaced. One shared instance
 * holds the entity table built from ENTITIES. The parse state is a static field that carries over
 * between stripHtml calls until resetState puts it back to normal text. Input is walked one byte
 * at a time, and bytes of 0x80 and above reach the default branch, so in normal state they are
 * copied unchanged.
 */
package unnamed;

import java.util.Hashtable;

public final class UmdHtmlFilter
{
	/**
	 * 1:normal
	 * 2:reading tag
	 * 3:reading entity
	 * 4:reading comment <!--
	 * 5:reading script
	 */
	private static byte parseState = 1;
	
	public static final String[][] ENTITIES = new String[][] { {"&nbsp;", " "} , {"&copy;", "?"} , {"&amp;", "&"} , {"&lt;", "<"} , {"&gt;", ">"} , {"&quot;", "\""}};
	/**
	 * Keys are the full entity text, including '&' and ';'; only the first char of the mapped
	 * value is written to the output.
	 */
	public Hashtable entityMap = new Hashtable();
	
	private static UmdHtmlFilter instance;
	
	public static UmdHtmlFilter getInstance()
	{
		if (instance == null)
		{
			instance = new UmdHtmlFilter();
		}
		return instance;
	}
	
	public static void resetState()
	{
		parseState = 1;// normal
	}
	
	private UmdHtmlFilter()
	{
		for (int i = 0; i < ENTITIES.length; i++)
		{
			entityMap.put(ENTITIES[i][0], ENTITIES[i][1]);
		}
	}
	
	public final byte[] stripHtml (byte[] input)
	{
		if (input == null)
		{
			return new byte[0];
		}
		
		// Sized to the input because no branch writes more bytes than it consumes: a line-break
		// tag of at least four bytes yields two, and an entity yields at most its own length.
		byte[] stripped = new byte[input.length];
		int strippedIndex = 0;
		
		StringBuffer tag = new StringBuffer();
		StringBuffer entity = new StringBuffer();
		
		for (int i = 0; i < input.length; i++)
		{
			byte b = input[i];
			switch (b)
			{
				case 0x3C:// <
					tag.append((char)b);
					// Inside a comment or a script, '<' is kept as content, so the closing marker
					// can still be matched there.
					if (parseState != 4 && parseState != 5)
					{
						parseState = 2;// started to read tag
					}
					break;
				
				case 0x3E:// >
					tag.append((char)b);
					if (parseState == 4)
					{
						// Checked on every '>', so a '>' inside the comment does not end it; only
						// one that completes "-->" does.
						if (tag.toString().endsWith("-->"))// finished reading comment
						{
							parseState = 1;// normal
							tag = new StringBuffer();
						}
					}
					else if (parseState == 5)
					{
						if (tag.toString().toLowerCase().endsWith("</script>"))
						{
							parseState = 1;// normal
							tag = new StringBuffer();
						}
					}
					else
					{
						parseState = 1;// normal
						
						boolean isNewLine = false;
						// Only these exact tags, in lower case, break a line; "<p class=x>" loses
						// its space inside the tag and becomes "<pclass=x>", which matches none of
						// them.
						String ts = tag.toString().toLowerCase();
						isNewLine |= "</p>".equals(ts);
						isNewLine |= "<br>".equals(ts);
						isNewLine |= "<br/>".equals(ts);
						isNewLine |= "</tr>".equals(ts);
						if (isNewLine)
						{
							stripped[strippedIndex++] = '\r';
							stripped[strippedIndex++] = '\n';
						}

						tag = new StringBuffer();
					}
					break;
				
				case 0x26:// &
					// An '&' inside a tag, comment or script is dropped rather than starting an
					// entity.
					if (parseState != 2 && parseState != 4 && parseState != 5)
					{
						entity.append((char)b);
						parseState = 3;// started reading entity
					}
					break;
				
				// CR, LF and space are dropped inside tags, which turns "<br />" into "<br/>" before
				// it is compared. In text a run of them gives one space after a visible byte.
				case 0x0D:
				case 0x0A:
				case 0x20:
					if (parseState == 1 && strippedIndex > 0 && (stripped[strippedIndex - 1] & 0xff) > 0x20)
					{
						stripped[strippedIndex++] = ' ';
					}
					break;
				
				default:
					switch (parseState)
					{
						case 1:// normal
							stripped[strippedIndex++] = b;
							break;
						
						case 2:// tag
							tag.append((char)b);
							// A comment is recognised when the tag's fourth byte completes "<!--".
							if ((tag.length() == 4) && tag.toString().startsWith("<!--"))
							{
								parseState = 4;// comment
								break;
							}
							else if ((tag.length() == 7) && tag.toString().toLowerCase().startsWith("<script"))
							{
								// Matched in lower case, so "<SCRIPT" also switches to script
								// state; body bytes then collect until the tag ends with
								// "</script>".
								parseState = 5;// script
							}
							break;
						
						case 3:// entity
							entity.append((char)b);
							// Entities are looked up as they grow: "&amp;" matches at its fifth
							// byte and writes '&'.
							if (entity.length() < 7)
							{
								if (entityMap.get(entity.toString()) != null)// found the entity
								{
									stripped[strippedIndex++] = (byte)((String)entityMap.get(entity.toString())).charAt(0);
									parseState = 1;// normal
									entity = new StringBuffer();
								}
							}
							else
							{
								// Seven bytes with no match, such as "&foobar", are written back
								// as plain text.
								for (int j = 0; j < entity.length(); j++)
								{
									stripped[strippedIndex++] = (byte)entity.charAt(j);
								}
								
								parseState = 1;// normal
								entity = new StringBuffer();
							}
							break;
						
						case 4:// comment
							tag.append((char)b);
							break;
						
						case 5:// script
							tag.append((char)b);
							break;
					}
			}
		}
		
		// Trims the output to the bytes actually written.
		byte[] newStripped = new byte[strippedIndex];
		System.arraycopy(stripped, 0, newStripped, 0, newStripped.length);
		return newStripped;
	}
}
