package com.adventnet.cm.cvsmanager;

import java.util.Base64;

/**
 * Login passwords are stored in server_account_details.login_passwd in Base64 form.
 */
public class Coding
{
	/**
	 * Decodes a stored login password.
	 */
	public static String convertFromBase(String encoded)
	{
		return new String(Base64.getDecoder().decode(encoded.trim()));
	}
}
