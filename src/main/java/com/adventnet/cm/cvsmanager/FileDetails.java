/*
 * Plain package-private holder of one file's name, revisions, size and histories.
 */
package com.adventnet.cm.cvsmanager;

import java.util.Hashtable;
import java.util.Vector;

class FileDetails
{

    String filename;
    String keyWord;
    String headrevision;
    long filesize;
    Vector revisionhistory;
    Hashtable taghistory;
}
