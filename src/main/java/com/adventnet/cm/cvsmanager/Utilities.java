package com.adventnet.cm.cvsmanager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
* This class holds some common utilities.
*/
public class Utilities {
	
	/**
	* This method gets the date for a given constant and value.
	* @param constant holds the value of constant for expressing date (like year,month,date..).
	* @param value holds the value to be added or substracted to the current value.
	* @param format gives the format in which the date is to be expressed.
	*/
	public static String getDateValue(int constant , int value , String format ) {
		Calendar cal = Calendar.getInstance();
		// Calendar.add carries into larger fields and clamps the day, e.g. 31 May minus 3 months
		// gives the last day of February.
		cal.add(constant,value);
		Date date = cal.getTime();
		SimpleDateFormat formater = new SimpleDateFormat(format);
		String finaldate = formater.format(date);
		return finaldate;
	}
	
	/**
	* This method gives the date query.
	* @param value is any of the options available among Last day, Last three months ... 
	* @return the query appropriately selected date.
	*/
	public static String getDateQuery(String value) {
		String date = "";
		String format = "";
		// Only "48hrs" keeps the time of day; the other options format a bare date, so their bound
		// is a whole day.
		if (value.equals("48hrs")) {
			date = getDateValue(Calendar.HOUR,-48,"yyyy-MM-dd HH:mm:ss");
		}			
		else if (value.equals("last7days")) {
			// -6 rather than -7 because today is one of the seven days: on the 10th the bound is
			// the 4th, covering the 4th to the 10th. The same reasoning gives -29 for thirty days.
			date = getDateValue(Calendar.DATE,-6,"yyyy-MM-dd");
		} else if (value.equals("last30days")) {
			date  = getDateValue(Calendar.DATE,-29,"yyyy-MM-dd");
		} else if (value.equals("last3months")) {
			date  = getDateValue(Calendar.MONTH,-3,"yyyy-MM-dd");
		} else if (value.equals("last6months")) {
			date  = getDateValue(Calendar.MONTH,-6,"yyyy-MM-dd");
		} else if (value.equals("lastyear")) {
			date  = getDateValue(Calendar.YEAR,-1,"yyyy-MM-dd");
		}
		// Leading and trailing spaces let the caller append this clause to a query without adding
		// its own.
		String query = " checkindate >= '"+date+"' ";
		return query;		
	}
	
	/**
	* This method finds the number of '.' character occurance. This can be used to 
	* predict the version number.
	* A simple String.indexOf and looping till -1 occurs is done here.
	* Sample : 1.12 -> returns 1
	* 1.10.2.4 -> returns 3
	*/
	public int getDotCount(String version) {
		int offset = 0;
		int count = 0;
		while(version.indexOf('.',offset) != -1) {
			offset = version.indexOf('.',offset) + 1;
			count++;
		}
		return count;
	}

	/**
	* This method replaces every occurrence of old with the given string,
	* unless the original string already contains the replacement.
	*/
	public String  replaceChars(String old , String with , String orignalString) {	
		// A string that already holds the replacement is returned untouched, so escaping it a
		// second time does not double the escapes.
		if(orignalString.indexOf(with) >= 0 ) return orignalString;
		StringBuffer orignalBuffer = new StringBuffer(orignalString);
		int startIndex = 0;
		int position = 0;
		while(orignalString.indexOf(old,startIndex) >= 0)	{
			position = orignalString.indexOf(old,startIndex);
			orignalBuffer.replace(position, position + old.length() , with);
			orignalString = orignalBuffer.toString();
			// Searching resumes after the inserted text, so a replacement that contains old is not
			// matched again. For example, "a'b" becomes "a\\'b" and the next search starts at 3.
			startIndex = position + with.length();
		}
		return orignalBuffer.toString();
	}

 	/** 
	* prints a line.
	*/
	public void printErrorLine() {
		System.err.println("\n#########################################\n");
	}

	/**
	* This method checks if the machine, in which the 
	* application is running is windows 
	*@return true if the platform is windows
	*@return false for all other platforms.
	*
	*/
	public static boolean isPlatformWindows() {
		String WINDOWS = "Windows";
		String osName =  System.getProperty("os.name");
		// os.name may be absent; the prefix test matches every name that begins with "Windows".
		if( (osName!=null) && (osName.startsWith(WINDOWS)) ) {
			return true;
		}
		return false;
	}
 
	/**
	* In windows *.bat files will be used while in 
	* any other platforms *.sh files will be used.
	* This method returns the correct extension.
	*@return corresponding extension for executables
	*/
	
	public static  String getCmdExtn() {
		String ext = ".sh";
		if(Utilities.isPlatformWindows()) {
			ext = ".bat";
		}
		return ext;
	}
	/**
	* This is the command to execute shell scripts in 
	* different platforms.
	* @return corresponding command for windows and 
	* any other platforms
	*/
	public static String getCmdHeader() {
		// The trailing space lets a script path be appended directly, e.g. getCmdHeader() + "run"
		// + getCmdExtn().
		String cmdHeader = "sh ";
		if(Utilities.isPlatformWindows()) {
			cmdHeader = "cmd /c ";
		}
		return cmdHeader;
	}

	/**
	* Escapes a name for an HTML attribute of an image map, e.g. it's<b> becomes
	* it&#39;s&lt;b&gt;.
	*/
	public static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	* Encodes a value for a query string of a link, e.g. it's<b> becomes it%27s%3Cb%3E.
	*/
	public static String encodeURL(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			return text;
		}
	}

	public static void main (String args[])	{
		Utilities util = new Utilities();

		String out1 = util.replaceChars("'","\\'", "Description:changes made to remove an jar entry as per jdoe's request on 08/11/2003");
		System.out.println(out1);

		// Two adjacent quotes are each escaped separately.
		String out2 = util.replaceChars("'","\\'", "* Url construction and '' for hidden fields are changed.");
		System.out.println(out2);
		
		String out3 = util.replaceChars("'","\\'", "<?xml version='1.0' encoding='ISO-8859-1'?> appended to SourceDiff.xml");
		System.out.println(out3);

	}

}
