/*
 * Holds the added, modified and deleted maps produced by Diff.processDiff and prints them.
 * Printing assumes String keys and FileCount values and writes each entry as KEY = k VAL =
 * active,dead under a heading for its map.
 */
package com.adventnet.cm.cvsmanager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DiffInfo
{
	private HashMap addedList = null;
	private HashMap deletedList = null;
	private HashMap modifiedList = null;
	
	public DiffInfo()
	{
	
	}
	
	/**
	 * The argument order is added, modified, deleted, which differs from the order the fields are
	 * declared in; Diff.processDiff passes its maps in this order.
	 */
	public DiffInfo(HashMap addedList,HashMap modifiedList,HashMap deletedList)
	{
	  this.addedList = addedList;
	  this.modifiedList = modifiedList;
	  this.deletedList = deletedList;
	}
	
	public void setAddedList(HashMap addedList)
	{
		this.addedList = addedList;
	}
	public HashMap getAddedList()
	{
		return addedList;
	}
        
	public void setDeletedList(HashMap deletedList)
	{
	    this.deletedList = deletedList;        
	}
        
	public HashMap getDeletedList()
	{
	    return deletedList;
	}
        
	public void setModifiedList(HashMap modifiedList)
	{
	    this.modifiedList = modifiedList;
	}
        
	public HashMap getModifiedList()
	{
	    return modifiedList;
	}
        
	/**
	 * Throws NullPointerException when h is null, as with the no-argument constructor until the
	 * maps are set. Throws ClassCastException for keys that are not Strings or values that are not
	 * FileCounts.
	 */
	public void print(HashMap h)
	{
		Set set = h.keySet();
		for(Iterator i = set.iterator();i.hasNext();)
		{
			String key = (String)i.next();
			FileCount f = (FileCount)h.get(key);
			System.out.println("KEY = "+key+" VAL = "+f.getActive()+","+f.getDead());
		}
	}
	
	public void print()
	{
		System.out.println("ADDED LIST");
		print(addedList);
		
		System.out.println("\n\nDELETED LIST");
		print(deletedList);
		
		System.out.println("\n\nMOD LIST");
		print(modifiedList);
	}
}
