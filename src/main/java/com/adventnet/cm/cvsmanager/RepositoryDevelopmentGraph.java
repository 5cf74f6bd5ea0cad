/*
 * Plots, for one or more comma-separated repositories, a daily time series of cumulative file
 * additions plus deletions read from file_data_cache. It saves the plot as a PNG in the temp
 * directory and returns the HTML image map. createDataSet builds one series per repository and
 * fills instance state: f_added_del_hash, read by the tooltip generator, and mintotal and
 * maxtotal, which createGraph sets as the y-axis range. createDataSet therefore has to run before
 * the chart is drawn, which createGraph ensures.
 */
package com.adventnet.cm.cvsmanager;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.io.File;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.StandardXYItemRenderer;
import org.jfree.chart.renderer.XYItemRenderer;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.XYDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.Spacer;

public class RepositoryDevelopmentGraph
{

	/**
	 * Maps "repository:checkindate", with the date in yyyy-MM-dd form, to that day's running
	 * added/deleted text. Entries are never removed, so they build up across calls on one
	 * instance.
	 */
	Hashtable f_added_del_hash = new Hashtable();
	/**
	 * mintotal is the smallest pre-window total across repositories and maxtotal the largest final
	 * total; both become the y-axis bounds.
	 */
	double mintotal = 0;
	double maxtotal = 0;

	public XYDataset createDataSet(String reponames , String sDate)
	{
		String 	datecondition	= Utilities.getDateQuery(sDate);	
		// Stays false until the first repository is processed, so that repository sets mintotal
		// and maxtotal and later ones can only widen the range.
		boolean is_first        =   false;
		if(datecondition != null )
			datecondition = " and " + datecondition ;
		else
			datecondition = "";
		TimeSeriesCollection dataset = new TimeSeriesCollection();	
		try
		{
			Statement	stm			= ConnectionManager.getStatement();
			
			
			// Each comma-separated token is one repository, and StringTokenizer skips empty
			// tokens.
			StringTokenizer st = new StringTokenizer(reponames , ",", false);
	
			//The below loop run for the no of repositories
			while(st.hasMoreTokens())
			{
				String reponame = st.nextToken();
				TimeSeries timeSeries = new TimeSeries(reponame , Day.class);
	
				int repid = 0;
				int filesadded = 0 , filesdeleted = 0;
			
		
				// An unknown repository name leaves repid at 0, which produces an empty series.
				PreparedStatement ps = stm.getConnection().prepareStatement("select repid from repository where repname = ?");
				ps.setString(1 , reponame);
				ResultSet rs2  = ps.executeQuery();
				while(rs2.next())
				{
					repid = rs2.getInt(1);
				}
				ps.close();
			
				int total 		= 	0;	
				boolean datecondition_chk = false;
				if( datecondition.equals("") == false )
				{
					datecondition_chk = true;
				}
				if(datecondition_chk)
				{
					// Turns the window condition into one for the rows before it: '>' becomes '<'
					// and '=' becomes a space, so a '>=' test becomes a strict '<' on the same
					// value.
					String dcond = datecondition.replace('>','<').replace('=',' ');
					ResultSet rs6 = stm.executeQuery("select sum(fileadded) , sum(filedeleted) from file_data_cache where repid = '"+repid+"' "	+dcond+";");
					int beftotal = 0;
					while(rs6.next())
					{
						filesadded      = rs6.getInt(1);
						filesdeleted	= rs6.getInt(2);						
					}
					// The sums before the window seed filesadded and filesdeleted, so the series
					// starts at the running total and not at zero. Sums over no rows read as 0.
					// mintotal changes only when a date condition is given.
					beftotal = filesadded + filesdeleted;
					if( is_first == false )
					{
						mintotal = beftotal;
					}
					else
					{
						if( beftotal < mintotal )
							mintotal = beftotal;
					}
				}
		
				ResultSet rs3 = stm.executeQuery("select checkindate , fileadded , filedeleted  from file_data_cache where repid = '"+repid+"' " 
					+datecondition+" group by checkindate");
					
				Date prevcheckindate = null,checkindate = null;	
		
				while(rs3.next())
				{
					checkindate  = rs3.getDate(1);
					int added    = rs3.getInt(2);
					int deleted  = rs3.getInt(3);	
					
					// Running totals per day. For example, a baseline of 10 added and 2 deleted,
					// followed by day rows (3,1) and (0,4), gives plotted totals of 16 and then
					// 20.
					filesadded   += added ;
					filesdeleted += deleted;
					total = filesadded + filesdeleted;
					String key = reponame + ":"+checkindate;	
					String str = " Added = "+filesadded+ " : Deleted = "+filesdeleted;
					f_added_del_hash.put(key , str);
					timeSeries.add(new Day(checkindate) ,total);
				}
				// Recomputed after the loop so that a repository with no rows inside the window
				// still reports its baseline total to maxtotal.
				total = filesadded + filesdeleted; 
				

				if( is_first == false )
				{
					maxtotal = total;
				}				
				else
				{
					if( total > maxtotal )
						maxtotal = total;
				}
				
				dataset.addSeries(timeSeries);
				is_first = true;
			} // repositories....
				
			ConnectionManager.close(stm);
		}
		catch(Exception e)
		{
			System.err.println("Exception while creating dataset : stack trace ...");
			e.printStackTrace();
			// A partly read dataset is not charted as if it were complete.
			dataset.removeAllSeries();
		}
		// Each value is drawn at a point in time.
		dataset.setDomainIsPointsInTime(true);
		return dataset;
	}
	
    /**
     * reponame may hold several comma-separated repositories, each drawn as its own series.
     */
    public String createGraph(String reponame , String date , String imageFileName )
    {
        XYDataset dataset = createDataSet(reponame , date ); 
		String title = "";
		JFreeChart chart = ChartFactory.createTimeSeriesChart(title,null,"File count",
		dataset,true,true,false );
	Color lightOrange = new Color(252, 255, 245);
  chart.setBackgroundPaint(lightOrange);
		XYPlot xyplot = chart.getXYPlot();
	    xyplot.setBackgroundPaint(Color.white);
	    xyplot.setDomainGridlinePaint(Color.black);
	    xyplot.setRangeGridlinePaint(Color.black);
		xyplot.setAxisOffset(new Spacer(Spacer.ABSOLUTE, 5D, 5D, 5D, 5D));
		xyplot.setDomainCrosshairVisible(true);
		xyplot.setRangeCrosshairVisible(true);
	
		Paint seriecolor[] = {

		new Color(0xff , 0x00 , 0x00 ),  //red  1	
		new Color(0xFD , 0x8E , 0x03),    //orange 2
		new Color(0x88 , 0x36 , 0x05),     //khaki-brown 3
		new Color(0x1B , 0x09 , 0xC9),   //purple 4
		new Color(0x00, 0xD2, 0xFF),   //pastel blue 5
		new Color(0x72, 0xFF, 0x00),   //pastel green 6
		new Color(0x2E, 0x64, 0x03),   //deepgreen 7
		new Color(0x81, 0x81, 0xF9),   //pastel purple 8
		new Color(0x71, 0xFF, 0xCB),   //pastel emerald 9
		new Color(0x00 , 0x00 , 0x00 )

		};
		int colorCount = seriecolor.length;
		// Only a StandardXYItemRenderer gets the shapes, colours, tooltips and links. Each series
		// gets a small square marker, and series after the tenth keep the renderer's default
		// colour.
		XYItemRenderer itemRenderer = xyplot.getRenderer();
		if( itemRenderer instanceof StandardXYItemRenderer )
		{
			StandardXYItemRenderer renderer = (StandardXYItemRenderer) itemRenderer;
			double width = 1.7;
			int seriesCount = xyplot.getSeriesCount();
			Rectangle shape = new Rectangle();
			shape.setRect(-1, -1, width, width);
			for(int i=0;i<seriesCount;i++)
			{
				renderer.setSeriesShape(i, shape);
				if(i < colorCount)
				{
					renderer.setSeriesPaint(i , seriecolor[i]);
				}	
			
			}
			renderer.setToolTipGenerator(new CustomToolTipGenerator());
			renderer.setURLGenerator(new CustomURLGenerator());
			renderer.setPlotShapes(true); 

		}
		DateAxis dateAxis = (DateAxis)xyplot.getDomainAxis();
		dateAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM-yy"));
		ValueAxis range = xyplot.getRangeAxis();
		// Uses the bounds computed by createDataSet, with integer tick units so the file-count
		// axis shows whole numbers.
		range.setRange(mintotal, maxtotal);
		range.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        try
        {
			// The image is saved in the JVM temp directory at 470x210 pixels, and the
			// "repdevelopment" image map is built from entities collected during that save. Any
			// failure returns an empty string.
			String tmpfilename = System.getProperty("java.io.tmpdir") + File.separator+imageFileName ;
			ChartRenderingInfo info = new ChartRenderingInfo( new StandardEntityCollection() );
			ChartUtilities.saveChartAsPNG( new File(tmpfilename) , chart , 470 , 210 , info );
			String maptag = ChartUtilities.getImageMap( "repdevelopment" , info );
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
	 * Takes the same seven arguments as the pie report, prints the image map, then prints the run
	 * time in milliseconds.
	 */
	public static void main(String args[])
	{
		long mainstart = System.currentTimeMillis();
		RepositoryDevelopmentGraph rdg = new RepositoryDevelopmentGraph();
	   	String reponame = args[0];
		String date		= args[1];
		String imageFileName = args[2];
		String dbdriver = args[3];
		String dburl	= args[4];
		String dbuser	= args[5];
		String dbpassword = args[6];

		System.setProperty("java.awt.headless","true");
		ConnectionManager.createConnection(dbdriver, dburl, dbuser, dbpassword);
		System.out.println(rdg.createGraph(reponame, date, imageFileName));
		long mainend = System.currentTimeMillis();
		System.out.println("Main started "+mainstart+" : Main End : "+mainend+" : Main cal time = "+(mainend - mainstart)+"milli sec");
	}

	class CustomToolTipGenerator implements XYToolTipGenerator
	{
		/**
		 * Rebuilds the hash key by formatting the point's x value as yyyy-MM-dd in the default
		 * time zone. When no entry matches, the added/deleted part of the tooltip is left empty.
		 */
		public String generateToolTip(XYDataset dataset, int series, int item)
		{
			Number xval		 = dataset.getXValue(series , item);
			Number yval		 = dataset.getYValue(series , item);
			java.util.Date m = new java.util.Date(); 
			m.setTime(xval.longValue());
			SimpleDateFormat timeFormat1 = new SimpleDateFormat("yyyy-MM-dd");
			String aDate = timeFormat1.format(m);
			String key = dataset.getSeriesName(series)+":"+aDate;
			String addedDel  = "";
			if(f_added_del_hash.containsKey(key))
			{
				addedDel = ((String)f_added_del_hash.get(key));
			} 
			String ldevelopment = dataset.getSeriesName(series) + ":" + aDate;
			ldevelopment += " ( Total Files = "+yval.intValue()+" : "+addedDel+")";
			return ldevelopment;
		}
	}

	class CustomURLGenerator implements XYURLGenerator
	{
		/**
		 * Every point of a series links to the repositoryhome page for that series' repository,
		 * wrapped in a javascript openWithParent call.
		 */
		public String generateURL(XYDataset dataset, int series, int item)
		{
			StringBuffer mapURL  = new StringBuffer();
			mapURL.append("javascript:openWithParent('../repositoryhome.php?repname=").append(dataset.getSeriesName(series)).append("')");
			return mapURL.toString();
		}
	}

}
