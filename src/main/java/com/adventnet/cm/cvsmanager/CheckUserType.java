/*
 * Reports whether the license allows unlimited repositories; main turns the answer into exit
 * status 0 (yes) or 1 (no).
 */
package com.adventnet.cm.cvsmanager;

import com.adventnet.tools.prevalent.Wield;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class can be used to classify the user as registered or trial
 */
public class CheckUserType
{

	public static boolean isRegisteredUser()
	{
		Wield wield = Wield.getInstance();
		wield.validateInvoke("License Agreement Title");
		// If isBare() returns false, the user is reported as not registered without reading the
		// module properties.
		if (!wield.isBare())
			return false;
		try
		{
			String moduleName = "Repository";
			String key = "NumberOfRepositories";
			String wieldProp = wield.getModuleProperties(moduleName).toString();
			// matches() needs the whole properties string to start with {NumberOfRepositories= and
			// end with }; e.g. {NumberOfRepositories=unlimited} yields true. Any other value, or
			// an exception, yields false.
			Pattern pattern = Pattern.compile(("\\{" + key + "=(.*)\\}"));
			Matcher matcher = pattern.matcher(wieldProp);
			String value = "";
			if (matcher.matches())
			{
				value = matcher.group(1).trim();
				if (value.length() != 0)
				{
					if (value.equals("unlimited"))
					{
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static void main(String[] a)
	{
		if (isRegisteredUser())
		{
			System.exit(0);
		}
		else
		{
			System.exit(1);
		}
	}
}
