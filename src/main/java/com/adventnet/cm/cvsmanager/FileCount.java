/*
 * Value object pairing a count of active entries with a count of dead entries, with two FileCounts
 * equal when both counts match. Diff relies on equals to detect modified entries, and
 * DiffInfo.print reads both counts.
 */
package com.adventnet.cm.cvsmanager;

public class FileCount
{
	private int active=0;
	private int dead=0;
	
	public FileCount()
	{
	}
	public FileCount(int active,int dead)
	{
		this.active = active;
		this.dead = dead;
	}
	public void setActive(int active)
	{
		this.active = active;
	}
	public int getActive()
	{
		return active;
	}
	
	public void setDead(int dead)
	{
		this.dead = dead;
	}
	public int getDead()
	{
		return dead;
	}
	
	/**
	 * Requires exactly the same class, so an instance of a subclass never equals a FileCount. For
	 * example, (2,2) and (2,1) are not equal, and Diff reports that change as modified.
	 */
	public boolean equals(Object o)
	{
		if(this == o)
		{
			return true;
		}
		if(o == null || o.getClass() != this.getClass())
		{
			return false;
		}
		FileCount f = (FileCount)o;
		if(f.getActive() == this.getActive() && f.getDead() == this.getDead())
		{
			return true;
		}
		return false;
	}

	/**
	 * Equal counts give equal hash codes, so FileCounts can be keys of hash-based sets and maps.
	 */
	public int hashCode()
	{
		return 31 * active + dead;
	}
	
	public static void main(String[] args)
	{

	}

}
