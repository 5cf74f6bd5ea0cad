/*
 * Draws a stacked 3D bar chart of one day's commits by hour for a repository, writes it as a PNG
 * in the temp directory and returns an HTML image map. The chart has twelve two-hour bars, each
 * split into the commits of its first and its second hour. createDataSet fixes the category and
 * series order that both generators depend on. Each generator turns a bar's indices back into a
 * clock hour as category*2+series.
 */
package com.adventnet.cm.cvsmanager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.File;
import java.sql.PreparedStatement;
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
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.StackedBarRenderer3D;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.CategoryDataset;
import org.jfree.data.DefaultCategoryDataset;

public class ActivityByDay {

	/**
	 * Seeds all twelve categories, 0-2 through 22-24, with zeros in both series before querying.
	 * Every bar therefore exists even for hours with no commits, and series index 0 is First Hour
	 * and index 1 is Second Hour.
	 */
	public DefaultCategoryDataset createDataSet(String repName, String checkindate) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		
		double value = 0;
		String catKey1 = "";
		String catKey2 = "";

		Statement statement = ConnectionManager.getStatement();
		
		String query = "select HOUR(checkindate) as hrs, count(id)  from "+tableIdentifier(repName+"_checkins")+" where checkindate like ? group by hrs";
		PreparedStatement ps = null;
		try {
			String cat = "";
			for(int i = 0; i < 24; i+=2) {
				cat = i+"-"+(i+2);
				dataset.addValue(0,"First Hour",cat);
				dataset.addValue(0,"Second Hour",cat);
			}
			ps = statement.getConnection().prepareStatement(query);
			// The date is bound as a LIKE prefix, so every check-in whose timestamp text starts
			// with checkindate is counted.
			ps.setString(1, checkindate + "%");
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				int intval = rs.getInt(1);
				// Even hours are the first hour of their pair and odd hours the second. Hour 8
				// goes to First Hour of 8-10, and hour 13 goes to Second Hour of 12-14. setValue
				// then overwrites the seeded zero.
				if(intval%2 == 0) {
					catKey1 = "First Hour";
					catKey2 = intval+"-"+(intval+2);
				} else {
					catKey1 = "Second Hour";
					catKey2 = (intval-1)+"-"+(intval+1);
				}
				value = rs.getDouble(2);
				dataset.setValue(value,catKey1,catKey2);
			}
		} catch (Exception ex) {
			System.err.println("Exception while creating dataset : Query executed is " + query );
			ex.printStackTrace();
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
				}
			}
			ConnectionManager.close(statement);
		}
		return dataset;
	}

	private static String tableIdentifier(String name) {
		return "`" + name.replaceAll("`", "``") + "`";
	}

	public String createGraph(String repName, String checkindate, String imageFileName) {
				
		StackedBarRenderer3D renderer;
		CategoryPlot plot;
		// The legend is on so the two series can be told apart. The URLs flag is false because the
		// item URL generator is set on the renderer below.
		JFreeChart chart = ChartFactory.createStackedBarChart3D("",null,"commits",createDataSet(repName,checkindate),PlotOrientation.VERTICAL,true,true,false);
        java.awt.Color backColor = new java.awt.Color(255,250,246);


    	Paint [] colors = {new java.awt.Color(0x00,0xab,0x02), new java.awt.Color(0xfd,0xc3,0x02)};

		chart.setBackgroundPaint(backColor);
		plot = chart.getCategoryPlot();
		plot.setNoDataMessage("No Data Available");        
		plot.setDomainGridlinePaint(java.awt.Color.black);
		plot.setRangeGridlinePaint(java.awt.Color.black);
    	// The supplier hands out paints in series order, so First Hour takes the first colour and
    	// Second Hour the second.
    	plot.setDrawingSupplier(new DefaultDrawingSupplier(colors, colors,DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE));
        plot.setBackgroundPaint(backColor);

		CategoryAxis3D axis = (CategoryAxis3D)plot.getDomainAxis();
        axis.setLabelAngle(0.6);
        axis.setLowerMargin(0.02);
        axis.setUpperMargin(0.02);
        // A category margin of 0.7 gives most of the axis width to the gaps between the twelve
        // bars.
        axis.setCategoryMargin(0.7);
        axis.setCategoryLabelPositionOffset(5);
        axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI /8.0));

    	plot.getRangeAxis().setLabelFont(new Font("Arial", Font.PLAIN, 12));

        // Format and make it numbers without any decimal values (using a Factory design pattern).
        NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		// The cast relies on createStackedBarChart3D installing a StackedBarRenderer3D. The
		// existing renderer is kept and adjusted, so it still draws with the supplier's colours.
		renderer = ((StackedBarRenderer3D)plot.getRenderer());
		renderer.setMaxBarWidth(0.03);
		renderer.setToolTipGenerator(new CustomToolTipGenerator());
		// The URL prefix leaves openWindow's first quoted argument open; CustomURLGenerator
		// appends the hour and closes it.
		renderer.setItemURLGenerator(new CustomURLGenerator(this, "javascript:openWindow('../activitybyday.php?repname="+repName+"&checkindate="+checkindate));

		try{
			String filename = System.getProperty("java.io.tmpdir")+File.separator+imageFileName;
			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());

			// Writes a 360 by 200 PNG and returns an image map named activitymap, or the empty
			// string if writing fails.
			ChartUtilities.saveChartAsPNG(new File(filename), chart, 360, 200, info);

			return ChartUtilities.getImageMap( "activitymap", info );
		}catch(Exception e){
			System.err.println("Exception while writing Image File : Stack Trace as follows ..."); 
			e.printStackTrace();
		}
		return "";	
	}
	
	  class CustomToolTipGenerator implements CategoryToolTipGenerator {
        
      
        public CustomToolTipGenerator() {
        }

        /**
         * Recovers the clock hour from the indices. Category 6 (12-14) in series 1 gives hour 13,
         * so a count of 4 reads "Hour = 13-14 :: Commits = 4".
         */
        public String generateToolTip(CategoryDataset dataset, int series, int category) {
			Number value = dataset.getValue(series,category);
			NumberFormat formatter = NumberFormat.getIntegerInstance();
			String commits = formatter.format(value);
			int hour = category*2+series;
			return "Hour = "+hour+"-"+(hour+1)+" :: Commits = "+commits;
        }
     }
     
     static class CustomURLGenerator extends StandardCategoryURLGenerator {
        
        private String url = "";
		final private ActivityByDay owner;
        
        public CustomURLGenerator(final ActivityByDay owner,final String url) {
			this.owner = owner;
            this.url = url; 
        }
        
        public String generateURL(CategoryDataset dataset, int series, int category) {
			Number value = dataset.getValue(series,category);
			NumberFormat formatter = NumberFormat.getIntegerInstance();
			formatter.format(value);

            // Appends the hour and closes the call, e.g. ...&hour=13', 'ActivityByDayCommits'), so
            // ActivityByDayCommits becomes openWindow's second argument.
            return this.url + "&hour="+(category*2+series)+"', 'ActivityByDayCommits')";
        }     
    }

    /**
     * Command-line entry. args[1], args[5] and args[6] give the repository, day prefix and file
     * name. Headless mode is set before any drawing, and the image map is printed to standard
     * output.
     */
    public static void main(String []args) {

		ActivityByDay graph = new ActivityByDay();
		String authored_cvs_folder_path = args[0];
		String repname = args[1];
		String tableName = args[2];
		String dbName = args[3];
		String dbUserName = args[4];
		String checkindate = args[5];
		String filename = args[6];
		System.setProperty("java.awt.headless", "true");
		System.out.println(graph.createGraph(repname, checkindate, filename));
	}
}
