/*
 * Compares two maps keyed by file name. Keys found only in the new map are reported as added, keys
 * found only in the old map as deleted, and keys in both whose values differ by equals as
 * modified. The results are packed into a DiffInfo, and main demonstrates this with FileCount
 * values.
 */
package com.adventnet.cm.cvsmanager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Diff
{
	/**
	 * Works on copies, so the inputs are not changed. Each shared key is removed from both copies,
	 * leaving exactly the deleted and added entries, and modified entries carry the new value.
	 * Values in oldp must be non-null, because equals is called on them. With main's data, old
	 * {1,2,3} and new {2,4} give added {4}, deleted {1,3} and modified {2=(2,1)}.
	 */
	public static DiffInfo processDiff(HashMap oldp , HashMap newp)
	{
		HashMap newList = new HashMap();
		HashMap deletedList = new HashMap();
		HashMap modifiedList = new HashMap();
		
		Set oldSet = oldp.keySet();
		Set newSet = newp.keySet();
	        
		HashMap deletedMap = new HashMap(oldp);
		HashMap newMap = new HashMap(newp);
                
		Iterator iter = oldSet.iterator();
		
		while(iter.hasNext())
		{
			String name = (String)iter.next();
			
			if(newSet.contains(name))
			{
				Object o1 = deletedMap.get(name);
				Object o2 = newMap.get(name);
				if(!o1.equals(o2))
				{
					modifiedList.put(name,o2);
				}
				deletedMap.remove(name);
				newMap.remove(name);
			}
		}
		
		return new DiffInfo(newMap,modifiedList,deletedMap);
	}
        
	public static void main(String args[])
	{
	    HashMap h1 = new HashMap();
	    HashMap h2 = new HashMap();
	    
	    h1.put("1",new FileCount(1,1));
	    h1.put("2",new FileCount(2,2));
	    h1.put("3",new FileCount(3,3));
	    
	    h2.put("2",new FileCount(2,1));
	    h2.put("4",new FileCount(3,1));
	    
	    DiffInfo d = Diff.processDiff(h1,h2);
	    d.print();
	}
}
