package com.adventnet.cm.cvsmanager;

/**
 * Contains the details of a CVS file
 */
public class  CvsFileStructure {
	/**
	 * These fields are package-private, so only classes in this package can read or set them.
	 */
	FileDetails[] filelist;
	String[] authorlist;
	String[] taglist;

}
