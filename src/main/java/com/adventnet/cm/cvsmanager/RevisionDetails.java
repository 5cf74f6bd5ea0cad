/*
 * Holds one revision's details; issue and feature ids default to "-".
 */
package com.adventnet.cm.cvsmanager;

class RevisionDetails{
	String revision;
	String revisiondate;
	String author;
	String state;
	int lines_added;
	int lines_deleted;
	String logmessage;
	String issueid = "-";
	String featureid = "-";
}
