/*
 * Turns an x position into a Date on a scale of 31 units per month and 12 months per year counted
 * from year xstart; checkValidity rejects days the month lacks.
 */
package com.adventnet.cm.cvsmanager;

import java.util.Date;

public class GraphUtils 
{
	/**
	 * With date_obj in year xstart+1, x = 420 gives month 420/31 - 12 = 1 and day 420 - 13*31 =
	 * 17, a January 17; null comes back for a negative month or an invalid day.
	 */
	public Date getDateformat( int x , Date date_obj , int xstart )
	{
		Date date=null;
		int year = date_obj.getYear()+1900;
		int day;
		int month = x/31 - (year-xstart)*12;
		if( month < 0 )
		{
			return date;
		}
		day = x - ( month +  ( year - xstart)*12 )*31;
		if( checkValidity(day , month , year ) )
		{	
			date=new Date( year-1900 , month-1 , day );
		}
		return date;
	}

	public boolean checkValidity( int day , int month , int year )
	{
		if( day == 0 )
		{
			return false;
		}
		if( month < 7 && month != 2  && month%2 == 0 && day == 31 )
		{
			return false;
		}
		if( month > 7 && month%2 != 0 && day == 31 )
		{
			return false;
		}
		if( month == 2 )
		{
			if( year%4 == 0 && day > 29 )
			{
				return false;
			}
			else
				if( year%4 != 0 && day > 28 )
				{
					return false;
				}
		}
		return true;
	}
}
