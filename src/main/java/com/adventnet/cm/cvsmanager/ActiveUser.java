/*
 * Builds a 3D bar chart of the five authors with the most check-ins in a repository within a time
 * window, writes it as a PNG in the system temp directory and returns an HTML image map for it.
 * createGraph gets the counts from createDataSet, then attaches the nested renderer, tooltip and
 * URL generators. The tooltip and URL generators read the author name back from each bar's column
 * key. The database statement comes from ConnectionManager and is handed back to it after the
 * query, whether the query succeeded or threw.
 */
package com.adventnet.cm.cvsmanager;

import java.awt.Color;
import java.awt.Paint;
import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.NumberFormat;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.BarRenderer3D;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.CategoryDataset;
import org.jfree.data.DefaultCategoryDataset;

public class ActiveUser {

	/**
	 * Each result row becomes one column keyed by author name in a single series with the empty
	 * key, so the chart shows one bar per author. Rows arrive ordered by count, highest first, and
	 * limit 0,5 keeps at most five, so the dataset has zero to five columns. On any exception the
	 * query text is logged and the dataset built so far is returned, possibly empty.
	 */
	public DefaultCategoryDataset createDataSet(String repName, String timeLimit) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		
		double value = 0;
		String username = "";
		
		String date_query = Utilities.getDateQuery(timeLimit);

		Statement statement = ConnectionManager.getStatement();
		
		// The condition text returned by Utilities.getDateQuery for the time window is placed as
		// the whole where clause.
		String query = "select authorname , count(id) as countid from " + tableIdentifier(repName + "_checkins") + " where " + date_query + " group by authorname order by countid desc limit 0,5;";
		try {
			ResultSet rs = statement.executeQuery(query);
			while(rs.next()) {
				username = rs.getString(1);
				value = rs.getDouble(2);
				dataset.addValue(value,"",username);
			}
		} catch (Exception ex) {
			System.err.println("Exception while creating dataset : Query executed is " + query );
			ex.printStackTrace();
		}
		ConnectionManager.close(statement);
		return dataset;
	}

	/**
	 * Quotes a name as a MySQL identifier by wrapping it in backticks and doubling any backtick
	 * inside, so a`b_checkins becomes `a``b_checkins` and the name stays one identifier.
	 */
	private static String tableIdentifier(String name) {
		return "`" + name.replaceAll("`", "``") + "`";
	}

	/**
	 * Renders the chart at 380 by 200 pixels into java.io.tmpdir joined to imageFileName. It
	 * collects entities through a ChartRenderingInfo so getImageMap can emit an image map named
	 * activeuser with one tooltip and link per bar. Returns the empty string if writing the file
	 * fails.
	 */
	public String createGraph(String repName, String timeLimit, String imageFileName) {
		
		JFreeChart chart = ChartFactory.createBarChart3D("",null,"commits",createDataSet(repName,timeLimit),PlotOrientation.VERTICAL,false,true,true);
		
        java.awt.Color backColor = new java.awt.Color(255,250,246);

		chart.setBackgroundPaint(backColor);
		
		CategoryPlot plot = chart.getCategoryPlot();
		plot.setNoDataMessage("No Data Available");
		plot.setDomainGridlinePaint(java.awt.Color.black);
		plot.setDomainGridlinePaint(java.awt.Color.black);
		plot.setRangeGridlinePaint(java.awt.Color.black);
		plot.setBackgroundPaint(backColor);
		plot.setForegroundAlpha(1.0f);
        // Category labels are rotated up by pi/6 (30 degrees) so author names fit under narrow
        // bars. The cast to CategoryAxis3D relies on createBarChart3D building that axis type.
        plot.getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI /6.0));
        CategoryAxis3D axis = (CategoryAxis3D)plot.getDomainAxis();
        axis.setLabelAngle(0.6);
        axis.setLowerMargin(0.02);
        axis.setUpperMargin(0.02);
        axis.setMaxCategoryLabelWidthRatio(10.0f);
        axis.setCategoryLabelPositionOffset(1);
        
        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        // Integer tick units keep the commits axis from showing fractional counts.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		
		Paint [] colors = { new java.awt.Color(0xfd,0xc3,0x02), new java.awt.Color(0x00,0xac,0x00), new java.awt.Color(0x3f,0x68,0xc1), new java.awt.Color(0xfc,0x69,0x07), new java.awt.Color(0x22,0x9f,0xf7) };
		
		// Customize the renderer
		CustomRenderer renderer = new CustomRenderer(this, colors);
		renderer.setMaxBarWidth(0.05);
		// Each bar links to the per-user commit report. The query string carries the repository
		// and time window, and CustomURLGenerator appends the author name.
		renderer.setItemURLGenerator(new CustomURLGenerator(this, "../files_report.php?repname="+repName+"&timelimit="+timeLimit+"&report=usercommit"));
        renderer.setToolTipGenerator(new CustomToolTipGenerator());
		renderer.setDrawBarOutline(false);
		plot.setRenderer(renderer);
		
		// Customize the renderer ends

		try{
			String filename = System.getProperty("java.io.tmpdir")+File.separator+imageFileName;
			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());

			ChartUtilities.saveChartAsPNG(new File(filename), chart, 380, 200, info);

			return ChartUtilities.getImageMap( "activeuser", info );
		}catch(Exception e){
			System.err.println("Exception while writing Image File : Stack Trace as follows ..."); 
			e.printStackTrace();
		}
		return "";	
	}

    static class CustomRenderer extends BarRenderer3D{
        private Paint [] colors;
		final private ActiveUser owner;
     
        public CustomRenderer(final ActiveUser owner,final Paint[] colors) {
			this.owner = owner;
			this.colors = colors;
		}
        
        /**
         * The colour is chosen by column, not by series, because the dataset has one series.
         * Column i takes colors[i % length], so with five paints and at most five authors each bar
         * gets its own colour. The outline uses the same paint.
         */
        public Paint getItemPaint(int row, int column) {
            return this.colors[column % this.colors.length];
        }

        public Paint getItemOutlinePaint(int row, int column) {
            return this.colors[column % this.colors.length];
        }
    } 
    
    class CustomToolTipGenerator implements CategoryToolTipGenerator {
        
        public CustomToolTipGenerator() {
        }

        /**
         * Reads the author from the column key and formats the count with no decimals, e.g. a bar
         * of 12.0 commits for dev1 gives "Username = dev1 :: Commits = 12".
         */
        public String generateToolTip(CategoryDataset dataset, int series, int category) {
			String username = (String)dataset.getColumnKey(category);
			Number value = dataset.getValue(series,category);
			NumberFormat formatter = NumberFormat.getIntegerInstance();
			String commits = formatter.format(value);
			return "Username = "+username+" :: Commits = "+commits;
        }
    }
        
    static class CustomURLGenerator extends StandardCategoryURLGenerator {
        private String url = "";
		final private ActiveUser owner;
        
        public CustomURLGenerator(final ActiveUser owner,final String url) {
			this.owner = owner;
            this.url = url; 
        }
        
        /**
         * Wraps the report link in a JavaScript openWithParent call, e.g.
         * javascript:openWithParent('../files_report.php?...&username=dev1').
         */
        public String generateURL(CategoryDataset dataset, int series, int category) {
            String userName = (String) dataset.getColumnKey(category);
            return "javascript:openWithParent('" + this.url+"&username="+userName + "')" ;
        }     
    }
    /**
     * Command-line entry. args[1], args[5] and args[6] give the repository, time window and image
     * file name, so fewer than seven arguments throw ArrayIndexOutOfBoundsException. Headless mode
     * is set before createGraph so AWT can draw without a display. It prints the image map, then
     * the start, end and elapsed milliseconds.
     */
    public static void main(String []args) {
		long mainstart = System.currentTimeMillis(); 
		ActiveUser aU = new ActiveUser();
		String authored_cvs_folder_path = args[0];
		String repname = args[1];
		String tableName = args[2];
		String dbName = args[3];
		String dbUserName = args[4];
		String timeLimit = args[5];
		String filename = args[6];
		System.setProperty("java.awt.headless", "true");
		System.out.println(aU.createGraph(repname, timeLimit, filename));
		
		long mainend = System.currentTimeMillis();
		System.out.println("Main started "+mainstart+" : Main End : "+mainend+" : Main cal time = "+(mainend-mainstart)+"milli sec");
	}
}
