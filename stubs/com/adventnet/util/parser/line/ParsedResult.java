/*
 * Stand-in for the maker's parser library, which is served nowhere: the parsed rows, as a
 * Hashtable from a column name to an ArrayList of String values, one per matching line.
 */
package com.adventnet.util.parser.line;

import java.util.Hashtable;

public class ParsedResult
{
	private Hashtable table;

	public ParsedResult(Hashtable table)
	{
		this.table = table;
	}

	public Hashtable getTableResult()
	{
		return table;
	}
}
