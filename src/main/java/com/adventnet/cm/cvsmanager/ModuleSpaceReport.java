/*
 * Builds a 3D pie chart of how a repository's files are spread over its main module directories,
 * saves it as a PNG in the JVM temp directory and returns the chart's HTML image map. createGraph
 * calls createDataSet, which opens the statement and picks directories through getDirectoryList.
 * When only one directory is mapped, getRecursiveDirectories descends below it. createDataSet then
 * counts the files checked in by the given date under each directory and keeps the four largest
 * nonzero directories, plus an "Others" slice for the rest of the repository total. The fields stm
 * and tf are shared by these steps, and tf is read again by the tooltip generator while the chart
 * is saved.
 */
package com.adventnet.cm.cvsmanager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.data.DefaultPieDataset;
import org.jfree.data.PieDataset;
import org.jfree.ui.Spacer;

public class ModuleSpaceReport
{
	/**
	 * Set by getNewConnection at the start of createDataSet and closed at its end, so tableName
	 * and the query methods rely on it being open in between.
	 */
	Statement stm;
	/**
	 * Total file count of the repository with no date limit; it sizes the "Others" slice and is
	 * shown in every tooltip.
	 */
	int tf=0;
	/**
	 * Column indexes into each row of the Object[n][2] table in createDataSet: the directory name,
	 * and the file count stored as a Double.
	 */
	final public static int DIRNAME	=0;
	final public static int FILES	=1;

	public void getNewConnection()
	{
		stm=ConnectionManager.getStatement();
	}

	/**
	 * Appends the suffix to the repository name and wraps the result in the database's identifier
	 * quote string, doubling any quote inside it. For example, with a backtick quote, "a`b" plus
	 * "_files" becomes `a``b_files`. When the driver reports no quote string (null or blank), the
	 * bare name is returned.
	 */
	private String tableName(String reponame , String suffix) throws SQLException
	{
		String quote = stm.getConnection().getMetaData().getIdentifierQuoteString();
		String name = reponame + suffix;
		if(quote == null || quote.trim().length() == 0)
			return name;
		quote = quote.trim();
		return quote + name.replace(quote , quote + quote) + quote;
	}

	/**
	* This function returns the list of directories obtained by querying the DB.
	* DB can return directory name only for the modules that has been added to the module table.
	* So when this function finds exactly one directory, recursive querying is done based on that directory.
	* @param reponame the repository whose module directories are listed
	*/
	public Vector getDirectoryList(String reponame) 
	{
		Vector directory = new Vector();
		/* This query shows the modules of all folders (including top-level)
		 * that are defined in moduletable.
		 */
		String query = "select directory from moduledirectorymapping , moduletable , repository "+
				"where repository.repid = moduletable.repid and moduletable.moduleid = " +
				"moduledirectorymapping.moduleid and repname = ?";


		try
		{
			// The repository name is bound as a parameter, so it needs no quoting here.
			PreparedStatement ps = stm.getConnection().prepareStatement(query);
			ps.setString(1 , reponame);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				directory.addElement(rs.getString(1));	
			}	
			ps.close();
		}
		catch(Exception ex)
		{
			System.out.println("Exception while executing query "+query);
			ex.printStackTrace();
		}
		// An empty list is returned as is. A single directory is replaced by its subfolders, found
		// recursively, so the chart gets more than one slice. Two or more directories are kept.
		int sdir = directory.size();
		if( ( sdir != 0 ) && ( sdir < 2 ))
			return getRecursiveDirectories(directory , reponame);
		return( directory );
	}

	/**
	* Happens to be a recursive function. Descends into subfolders until at least
	* two folders are found or no deeper folders exist.
	* @param directory - the vector that needs to be used for processing.
	* @param reponame - the repository whose folders need to be obtained.
	*/
	public Vector getRecursiveDirectories(Vector directory , String reponame)
	{
		Vector recdirectory = new Vector();
		ResultSet rs1 = null;
		String query = "";
		int ndir = directory.size();
		// Set as soon as any subfolder row is found, which decides below whether to descend again
		// or to return the current list.
		boolean	newdirectorylexists = false;
		for(int i=0;i < ndir;i++)
		{
			String dirname = (String) directory.elementAt(i);
			// The level is the number of path parts plus one; e.g. "src/main" has 2 parts, so
			// level 3, and substring_index(filename,'/',3) cuts "src/main/java/A.java" to
			// "src/main/java", the direct child folder.
			int level = new StringTokenizer(dirname , "/" ).countTokens()+1;
						
			try
			{
				// The inequality drops files lying directly in the folder: for "src/main/A.java"
				// the level-3 and level-4 prefixes are both the whole name, so only real
				// subfolders are listed.
				query = "select distinct substring_index(filename,'/','"+level+"') " + 
                           "from "+tableName(reponame , "_files")+" where filename like ? and "+
					"substring_index(filename,'/','"+level+"') != substring_index(filename,'/','"+(level+1)+"')";
				PreparedStatement ps = stm.getConnection().prepareStatement(query);
				ps.setString(1 , dirname+"/%");
				rs1 = ps.executeQuery();
				while(rs1.next())
				{
					newdirectorylexists = true;
					recdirectory.addElement(rs1.getString(1));
				}
				ps.close();
			}
			catch(Exception ex)
			{
				System.out.println("Exception while executing query "+query);
				ex.printStackTrace();
			}

		}
		// With fewer than two subfolders the method descends again through what was found, e.g.
		// "src" gives only "src/main", which then gives "src/main/java" and "src/main/res". When
		// nothing deeper exists, the current list is returned.
		if(recdirectory.size() < 2)
		{
			if(newdirectorylexists == true)
				return(getRecursiveDirectories(recdirectory , reponame));
			else
				return (directory);
		}
		else
			return (recdirectory);
	}
	
	/**
	 * This function returns the total no. of files in the repository.
	 */
	public int getTotalNoOfFiles(String repname)
	{
		int totalnooffiles = 0;
		try
		{
			// Counts every row of the repository's files table regardless of date. Any failure
			// yields 0, which makes createDataSet return an empty dataset.
			String cquery = "select count(fileid) from "+tableName(repname , "_files");
			ResultSet rsdata = stm.executeQuery(cquery);
			while(rsdata.next())
			{
				totalnooffiles = rsdata.getInt(1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			totalnooffiles = 0;
		}
		return(totalnooffiles);
	}
		
		
	/**
	 * sDate is bound as a string and compared with checkindate. The returned dataset is empty when
	 * no directory is found or the repository has no files.
	 */
	public DefaultPieDataset createDataSet(String reponame , String sDate)
	{
		getNewConnection();
		DefaultPieDataset dataset	= new DefaultPieDataset();
		
		Vector Directories = getDirectoryList(reponame);
		int n = Directories.size(); 

		if( n == 0 )
			return ( dataset );

		tf = getTotalNoOfFiles(reponame);  // tf refers to the Total files. i.e. all the files that are present in the repository
		
		if(tf == 0)
			return ( dataset );

                String query = "";
		
		Object[][] Data = new Object[n][2];

		try
		{
			String filesTable = tableName(reponame , "_files");
			String checkinsTable = tableName(reponame , "_checkins");
			for(int i=0;i < n;i++)
			{
				String dname = (String) Directories.elementAt(i);
				// Counts distinct files under the directory that have at least one checkin on or
				// before sDate, joining the files and checkins tables on fileid.
				query = "select count(distinct "+filesTable+".fileid) from "+filesTable+", "+checkinsTable+" " +
					"where "+filesTable+".fileid = "+checkinsTable+".fileid and checkindate <= ? and "+
					"filename like ?";

				PreparedStatement ps = stm.getConnection().prepareStatement(query);
				ps.setString(1 , sDate);
				ps.setString(2 , dname+"/%");
				ResultSet rs = ps.executeQuery();
				
				while(rs.next())
				{
					int t = rs.getInt(1);
					Data[i][DIRNAME] = dname;
					Data[i][FILES] = new Double(t);
				}
				ps.close();
			}
			// Sorts rows by file count, largest first, so the slice loop below takes the biggest
			// directories.
			Arrays.sort(Data,new DatasetComparator());
			int sum = 0;
			// At most four directories become slices. Directories with a zero count are skipped
			// without using up one of the four places.
			int nstop = 4;
			for(int i = 0 , j = 0;((j < nstop) && (i < n));i++)
			{
				double dfiles = ((Double)Data[i][FILES]);
				if(dfiles > 0)
				{
					dataset.setValue((String)Data[i][DIRNAME] , dfiles);
					j++;
					sum = sum + (int)(dfiles);
				}
			}
			// The "Others" slice is the repository total minus the listed slices; e.g. tf 100 with
			// slices 40, 25, 10 and 5 gives Others 20. Because tf has no date limit, this slice
			// also takes in files outside the listed directories.
			double others = (tf - sum);
			if(others > 0)
				dataset.setValue("Others", new Double(others));
		}
		catch(Exception e)
		{
			System.err.println("Exception while creating dataset : "+
				"Query executed is "+query);
			e.printStackTrace();
		}
		ConnectionManager.close(stm);
		return dataset;
	}
	
    public String createGraph(String reponame , String date , String imageFileName )
    {
        DefaultPieDataset dataset = createDataSet(reponame , date );
		JFreeChart chart = ChartFactory.createPie3DChart("",dataset, true, true, false);
		
		// Preparation of Legend 
		Color lightOrange = new Color(255, 250, 246);
		StandardLegend sl = (StandardLegend) chart.getLegend();
		sl.setAnchor(StandardLegend.SOUTH);
		sl.setBoundingBoxArcHeight(10);
		sl.setBoundingBoxArcWidth(10);
		sl.setOuterGap(new Spacer(Spacer.ABSOLUTE, 15.0, 0.0, 15.0, 10.0));
		
		//Defining Color array
		Paint palette[] = {
			  new Color(0xFF, 0x69, 0x08), 
			  new Color(0xFF, 0xc2, 0x08),
			  new Color(0xFF, 0xf2, 0x7b),
			  new Color(0x00, 0xAA, 0x00),
			  new Color(0xcd, 0x00, 0x00),
			  new Color(0xff, 0xd3, 0x00),
			  new Color(0xA4, 0x4B, 0x20),
			  new Color(0xb3, 0xd0, 0x2c),
		};
        
		// Preparation of Chart
		chart.setBackgroundPaint( lightOrange );
		PiePlot3D pieplot = (PiePlot3D) chart.getPlot();
		pieplot.setBackgroundPaint( lightOrange );
		pieplot.setLabelGenerator(null);
		pieplot.setNoDataMessage("No Data Available");
		pieplot.setLabelFont(new Font("arial",Font.PLAIN, 10));
		pieplot.setToolTipGenerator(new CustomToolTipGenerator());
		pieplot.setURLGenerator(new CustomPieURLGenerator(reponame));
		pieplot.setOutlinePaint(Color.white);   // Removed Boundary of each Pie 
		pieplot.setDepthFactor(0.15);   
		pieplot.setInteriorGap(0.2);
		
		// Replaces the null label generator set above: each slice label becomes its integer file
		// count, grouped by the default locale.
		pieplot.setLabelGenerator(new CustomPieSectionLabelGenerator());
		
		//Setting Color for each Pie
		if( dataset != null )
		{
			// Colours follow slice order, directories by size and then "Others"; slices beyond the
			// eight palette entries keep the plot's default paint.
			for(int i=0;i< dataset.getItemCount();i++)
			{
				if(i < palette.length)
				{
					pieplot.setSectionPaint(i , palette[i] );
					pieplot.setSectionOutlinePaint( i , palette[i]);
				}
			}
		}
	
		try
		{
			// The image goes to the JVM temp directory under the caller's file name at 386x200
			// pixels. The "modulemap" image map is built from entities collected during that save,
			// so the save must come first. Any failure returns an empty string.
			String tmpfilename = System.getProperty("java.io.tmpdir") + File.separator + imageFileName ;
			
			ChartRenderingInfo info = new ChartRenderingInfo( new StandardEntityCollection() );
			ChartUtilities.saveChartAsPNG(new File(tmpfilename) , chart , 386 , 200 , info );
			String maptag = ChartUtilities.getImageMap("modulemap", info );
			return( maptag );
		}
		catch(Exception ex)
		{
			System.err.println("Exception while writing Image File : Stack Trace as follows ...");
			ex.printStackTrace();
			return "";
		}
    }	
	
	/**
	 * Orders table rows by their FILES value in descending order, as the Double compare has its
	 * arguments swapped.
	 */
	class DatasetComparator implements Comparator
	{
		public int compare(Object obj1 , Object obj2)
		{
			Object[] a1 = (Object[])obj1;
			Object[] a2 = (Object[])obj2;
			Object fno1 = a1[FILES];
			Object fno2 = a2[FILES];
			//Then sort by the double (Descending)
			return(((Double)fno2).compareTo((Double)fno1));
		}
	}

	class CustomToolTipGenerator implements PieToolTipGenerator 
	{
		public String generateToolTip(PieDataset dataset , Comparable key) 
		{
			Number value = dataset.getValue( key );
			String sFilecount = NumberFormat.getIntegerInstance().format( value );
			String sTf = NumberFormat.getIntegerInstance().format(tf);
			// The directory name is HTML-escaped because the tooltip ends up inside the image map
			// markup.
			String ldevelopment = "Module Name = " +Utilities.escapeHtml(key.toString());
			ldevelopment += " :: No. of Files = " + sFilecount;
			ldevelopment += " :: Total Files = " + sTf ;

			return ldevelopment;
		}
	}

	class CustomPieURLGenerator implements PieURLGenerator 
	{

		String repname="";
	
		CustomPieURLGenerator(){}
	
		CustomPieURLGenerator(String reponame )
		{
			repname 	= reponame;
		}

		/**
		 * Links every slice to the cvsweb page for the repository, adding the directory for every
		 * slice except "Others", and wraps the link in a javascript openWithParent call.
		 */
		public String generateURL(PieDataset dataset , Comparable key , int pieindex) 
		{
			String mapURL  = "";
			mapURL += "../cvsweb.php?repname="+Utilities.encodeURL(repname);
			if(! key.equals("Others"))
			{
				mapURL += "&dirname="+Utilities.encodeURL(key.toString());
			}
			String m = "javascript:openWithParent('"+ mapURL +"')";
			return m;

		}
		
	}

	class CustomPieSectionLabelGenerator   implements PieSectionLabelGenerator
	{
		public String generateSectionLabel(PieDataset dataset , Comparable key) 
		{
			Number value = dataset.getValue( key );
			String sFilecount = NumberFormat.getIntegerInstance().format( value );
			return( sFilecount );
		}
	}

	
	/**
	 * Arguments in order: repository, date, image file name, JDBC driver, URL, user and password.
	 * Headless mode lets the chart be drawn without a display, and the image map is printed.
	 */
	public static void main(String args[])
	{
		ModuleSpaceReport msr = new ModuleSpaceReport();
		String 	reponame 	= args[0];
		String 	sDate 		= args[1];
		String	imageFileName	= args[2]; 
		String dbdriver = args[3]; 
		String dburl 	= args[4]; 
		String dbuser 	= args[5]; 
		String dbpassword = args[6];
		
		System.setProperty("java.awt.headless","true");
		ConnectionManager.createConnection(dbdriver, dburl, dbuser, dbpassword);
		System.out.println(msr.createGraph(reponame, sDate, imageFileName));
	}

}
