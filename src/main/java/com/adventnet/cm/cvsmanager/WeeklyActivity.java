package com.adventnet.cm.cvsmanager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.BarRenderer3D;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.CategoryDataset;
import org.jfree.data.DefaultCategoryDataset;

/**
 * This class creates the weekly activity graph on demand.
 * The Bar chart is created for all the commits in all repositories.
 * The CustomURLGenerator does the work of providing the appropriately 
 * formatted urls for all the seven days ..
 */
public class WeeklyActivity  {
	
	/**
	 * Index 0 is a placeholder so MySQL DAYOFWEEK values 1 (Sunday) to 7 (Saturday) index the
	 * names directly.
	 */
	ArrayList weekdays = new ArrayList(8);

	/**
	* Gets the Total number of commits performed per day .
	*/
	public Hashtable getWeekCommits(String query , Hashtable weekCount) {
		// Adds into the given table so counts from several repositories sum per weekday. For
		// example, 3 Monday commits in one repository and 2 in another give 5 under key 2.
		Statement stmt = null;
		try {
			stmt = ConnectionManager.getStatement();
			ResultSet rs = stmt.executeQuery(query);
			while(rs.next()){
				Integer day = new Integer(rs.getInt(1));
				int count = 0;
				if(weekCount.containsKey(day)) {
					count = ((Integer)weekCount.get(day)).intValue() + rs.getInt(2);
				}
				else {
					count = rs.getInt(2);
				}
				weekCount.put(day , new Integer(count));
			}	
			rs.close();
		}
		catch(Exception e)	{
			System.err.println("Exception while executing query :"+query);
			e.printStackTrace();
		}
		finally {
		ConnectionManager.close(stmt);
		}
		
			// This is the same table that was passed in, now updated.
			return weekCount;
	}


	public DefaultCategoryDataset createDataSet() {
		
		DefaultCategoryDataset barchartDataset = new DefaultCategoryDataset();
		// On Wednesday the 17th (DAYOFWEEK 4), thisweekssecond is Saturday the 13th and
		// thisweeksfirst is Sunday the 7th. lastweekstart is Sunday the 14th. Each bound is a
		// whole day: from midnight, to 23:59:59 for thisweekssecond.
		String thisweeksfirst = "DATE_SUB((DATE_SUB(CURDATE() , INTERVAL DAYOFWEEK(CURDATE()) DAY)),INTERVAL 6 DAY)";
		String thisweekssecond ="CONCAT(DATE_SUB(CURDATE() , INTERVAL DAYOFWEEK(CURDATE()) DAY), ' 23:59:59')";
		String lastweekstart = "(DATE_SUB(CURDATE() , INTERVAL DAYOFWEEK(CURDATE())-1 DAY))";
		Statement stmt = null;
		try{
			stmt = ConnectionManager.getStatement();
			// Each bound is resolved once to a literal, so every per-repository query below uses
			// the same values.
			ResultSet dt = stmt.executeQuery("select "+thisweeksfirst);
			if(dt.next());
			thisweeksfirst = dt.getString(1);
			dt = stmt.executeQuery("select "+thisweekssecond);
			if(dt.next());
			thisweekssecond = dt.getString(1);
			dt = stmt.executeQuery("select "+lastweekstart);
			if(dt.next());
			lastweekstart = dt.getString(1);
			dt.close();
		}
		catch(Exception e) {
	 		System.out.println("Exception while calculating the date .... ");	
			e.printStackTrace();
		}
		finally{
			try{
				if (stmt != null) stmt.close();
			}
			catch(Exception e) {
	 			System.out.println("Exception while calculating the date .... ");	
				e.printStackTrace();
			}
		}
		// Each repname is used as the table prefix "<repname>_checkins".
		String repositorynamequery = "select repname , repid from repository;";			
		weekdays.clear();
		weekdays.add(0 , "");
		weekdays.add(1 , "Sun");
		weekdays.add(2 , "Mon");
		weekdays.add(3 , "Tue");
		weekdays.add(4 , "Wed");
		weekdays.add(5 , "Thu");
		weekdays.add(6 , "Fri");
		weekdays.add(7 , "Sat");
		Hashtable weekCounts = new Hashtable();
		Hashtable lastWeekCounts = new Hashtable();
		Statement st = ConnectionManager.getStatement();
		try{
			ResultSet repRs = st.executeQuery(repositorynamequery);
			while(repRs.next()){
				String currentRepositoryName = repRs.getString(1);
			 	// Rows from lastweekstart onward feed weekCounts, shown as "This week". The
			 	// bounded range feeds lastWeekCounts, shown as "Last week".
			 	String query  = "select  DAYOFWEEK(checkindate) , count(id) from "+currentRepositoryName+"_checkins where checkindate >= '"+lastweekstart+"' group by DAYOFWEEK(checkindate);";
				weekCounts = getWeekCommits(query , weekCounts);
				lastWeekCounts = getWeekCommits("select  DAYOFWEEK(checkindate) , count(id) from "+currentRepositoryName+"_checkins where checkindate >= '"+thisweeksfirst+"' and checkindate <= '"+thisweekssecond+"' group by DAYOFWEEK(checkindate);",lastWeekCounts);
			}
			// Starts at 1 to skip the placeholder. A day without commits gets 0, so every weekday
			// shows both bars.
			for(int i = 1 ; i < weekdays.size() ; i++){
				int value = 0;
				Integer check = new Integer(i);
				if(weekCounts.containsKey(check)){
					value = ((Integer)weekCounts.get(check)).intValue();
				}
				int value2 = 0;
				if(lastWeekCounts.containsKey(check)){
					value2 = ((Integer)lastWeekCounts.get(check)).intValue();
				}
				String day = (String)weekdays.get(i);
				// "Last week" is added first and so becomes row 0. Row order decides which colour
				// each series gets.
				barchartDataset.addValue(value2 , "Last week" , day);
				barchartDataset.addValue(value , "This week" , day);
			}
		}
		catch(Exception e){
			System.err.println("Exception while creating dataset : Query executed is "+repositorynamequery);
			e.printStackTrace();
		}
		finally{
			ConnectionManager.close(st);
		}
		return barchartDataset;
	}		


	/**
	* Creates the Graph, saves it in the temp dir as image file and
	* returns its image map.
	*/
	public String createGraph(String pkeyString){		
		DefaultCategoryDataset dataset = createDataSet();
		// Flags: legend and tooltips on, URLs off. The renderer's URL generator set below still
		// supplies the image-map links.
		JFreeChart chart  = ChartFactory.createBarChart3D("",null, "commits" ,dataset, PlotOrientation.VERTICAL, true, true, false);
	    chart.setBackgroundPaint(new Color(252,255,245));
	    CategoryPlot plot  = chart.getCategoryPlot();
	    plot.setNoDataMessage("No Data Available");
	    plot.setForegroundAlpha(1f);  
		plot.getRangeAxis().setLabelFont(new Font("Arial", Font.PLAIN , 12));
		// Category labels are rotated upward by π/6, i.e. 30 degrees.
		plot.getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));
		// Row 0 ("Last week") takes the first colour and row 1 ("This week") the second.
		Paint p[] = { new Color(253,195,2) , new Color(0,172,0) };
		CustomRenderer renderer = new CustomRenderer(this, p);
		renderer.setItemURLGenerator(new CustomURLGenerator(this));
		plot.setRenderer(renderer);
		String imgfilename  = "";
		String imgMap = "";
        try {
        	// The file is named by pkeyString alone, with no extension added, inside
        	// java.io.tmpdir.
        	imgfilename = System.getProperty("java.io.tmpdir")+File.separator+pkeyString;
			// The entity collection records each bar's area so getImageMap can emit clickable
			// regions for the 310×220 image.
			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
			ChartUtilities.saveChartAsPNG(new File(imgfilename) , chart, 310, 220, info);
	    	// "weeklyactivity" is the map name the page's image must reference.
	    	imgMap = ChartUtilities.getImageMap( "weeklyactivity", info );
		}
      	catch(Exception e){           	
      		 System.err.println("Exception while writing Image File : Stack Trace as follows ...");
      		 e.printStackTrace();
        } 
		// An empty string is returned if rendering fails.
		return imgMap;
	}

	public WeeklyActivity(){
	}
	
	public static void main(String[] args){
		WeeklyActivity barChart = new WeeklyActivity();
		String host = args[0];
		String user = args[1];
		String password = args[2];
		String database = args[3];
		String pkeyString = args[4];
		System.setProperty("java.awt.headless", "true");
		ConnectionManager.createConnection("org.gjt.mm.mysql.Driver", "jdbc:mysql://"+host+"/"+database, user, password);
		System.out.println(barChart.createGraph(pkeyString));
	}

	/**
	* This renderer is used to set the color for the bar.
	*/
	static class CustomRenderer extends BarRenderer3D {

		/** The colors. */
		private Paint[] colors;
		private final WeeklyActivity activity;

		/**
	     * Creates a new renderer.
	     */
			public CustomRenderer(final WeeklyActivity activity , final Paint[] colors) {
		        this.activity = activity;
				this.colors = colors;
		    }
		/** Change color based on row.
		    *
		    * @param row  the row index.
		    * @param column  the column index.
		    *
		    * @return The color used to fill items.
		    */
		
			   public Paint getItemPaint(final int row, final int column) {
			        // The modulo cycles colours when there are more rows than colours; with two
			        // series and two colours, each series gets its own.
			        return this.colors[row % this.colors.length];
			   }
		/**
		    * Change colors based on row.
		    *
		    * @param row  the row index.
		    * @param column  the column index.
		    *
		    * @return The color used to draw item outlines.
		    *
		    */			
			public Paint getItemOutlinePaint(final int row, final int column) {
			        return this.colors[row % this.colors.length];
			}
		/**
		    * Change colors based on series.
		    *
		    * @param series  the series index.
		    *
		    * @return The paint.
		    */    
			public Paint getSeriesPaint(final int series) {
			        return this.colors[series % this.colors.length];
			}

		}

		static class CustomURLGenerator extends  StandardCategoryURLGenerator {
			private final WeeklyActivity activity;
			
					/**
				    * Creates a new URL generator.
				    */
					CustomURLGenerator(final WeeklyActivity activity) {  
							this.activity = activity; 
	
						}
					
					/**
				    * Generates a URL for a particular item within a series.
				    *
				    * @param dataset  the dataset.
				    * @param series  the series.
				    * @param category  the item (in this case, the category).
				    *
				    * @return The generated URL.
				    */
					
					public String generateURL(final CategoryDataset dataset, final int series, final int category) {
							// Column keys are the weekday names and row keys the series names, so
							// both casts to String hold.
							String day = (String) dataset.getColumnKey(category);
							String week = (String) dataset.getRowKey(series);
							// Any other series name passes through unchanged.
							if (week.equals("Last week")) { week = "lastweek"; }
							else if (week.equals("This week"))  { week = "thisweek"; }
							StringBuffer url = new StringBuffer();
							url.append("javascript:openWindow(");
							// Yields e.g.
							// javascript:openWindow('../weeklyactivity.php?week=thisweek&day=Mon','WeeklyActivity').
							url.append("'../weeklyactivity.php?week="+week+"&day="+day+"','WeeklyActivity')");
							return url.toString();
					}
			}
	}
