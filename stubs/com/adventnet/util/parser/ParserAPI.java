/*
 * Stand-in for the maker's parser library, which is served nowhere. A rule file holds
 * <rule name="..." command="..." pattern="..." columns="a,b,..."/> elements; parse() applies the
 * named rule's regular expression to each line of the output, and each line that matches gives
 * one value per column, from the pattern's groups in order.
 */
package com.adventnet.util.parser;

import com.adventnet.util.parser.line.ParsedResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParserAPI
{
	private NodeList rules;

	public ParserAPI(String ruleFile) throws Exception
	{
		rules = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(ruleFile)).getElementsByTagName("rule");
	}

	public ParsedResult parse(String output, String rule, String command) throws Exception
	{
		for (int i = 0; i < rules.getLength(); i++)
		{
			Element e = (Element)rules.item(i);
			if (e.getAttribute("name").equals(rule) && e.getAttribute("command").equals(command))
				return apply(output, Pattern.compile(e.getAttribute("pattern")), e.getAttribute("columns"));
		}
		throw new Exception("No rule " + rule + " for command " + command);
	}

	private ParsedResult apply(String output, Pattern pattern, String columns)
	{
		ArrayList names = new ArrayList();
		Hashtable table = new Hashtable();
		StringTokenizer st = new StringTokenizer(columns, ",");
		while (st.hasMoreTokens())
		{
			String name = st.nextToken().trim();
			names.add(name);
			table.put(name, new ArrayList());
		}
		StringTokenizer lines = new StringTokenizer(output, "\r\n");
		while (lines.hasMoreTokens())
		{
			Matcher m = pattern.matcher(lines.nextToken());
			if (!m.matches())
				continue;
			for (int i = 0; i < names.size(); i++)
				((ArrayList)table.get(names.get(i))).add(m.group(i + 1));
		}
		return new ParsedResult(table);
	}
}
