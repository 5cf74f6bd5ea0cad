/*
 * Stand-in for the licence check library, which is served nowhere. It always refuses:
 * isBare() is false whatever the arguments, key files or settings.
 */
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield
{
	private static Wield instance = new Wield();

	public static Wield getInstance()
	{
		return instance;
	}

	public void validateInvoke(String title)
	{
	}

	public void validateInvoke(String title, String dir, boolean b, String libdir, boolean b2)
	{
	}

	public boolean isBare()
	{
		return false;
	}

	public Properties getModuleProperties(String module)
	{
		return new Properties();
	}
}
