/*
 * Plots the daily commit count on one branch of a repository as a time-series chart, writes it as
 * a PNG in the temp directory and returns an HTML image map. createDataSet runs a grouped query
 * joining the checkins and branch tables. It then walks the calendar from the first to the last
 * returned day to build a single TimeSeries, adding zero points beside idle stretches. createGraph
 * styles the plot, resizes the point markers and saves the chart.
 */
package com.adventnet.cm.cvsmanager;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.StandardXYItemRenderer;
import org.jfree.chart.renderer.XYItemRenderer;
import org.jfree.data.XYDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.Spacer;

public class BranchGrowthGraph {

    public XYDataset createDataSet(String repName, String branchName, int limit) {

		Statement statement = ConnectionManager.getStatement();
		TimeSeries s1 = new TimeSeries("Commits/Day in "+branchName+" Branch",Day.class);

		String checkins = tableIdentifier(repName+"_checkins");
		String branch = tableIdentifier(repName+"_branch");
		String query = "select DATE_FORMAT(checkindate,'%Y-%m-%d') , count(id) from "+checkins+" , "+branch+" where "+branch+".fileid = "+checkins+".fileid  and branchname= ? and "+checkins+".revision like concat(replace("+branch+".revision,'.0.','.'),'.%') group by date_format(checkindate,'%Y-%m-%d')";
		PreparedStatement ps = null;
	
		double value;
		int dateColumn = 1;
		int countColumn = 2;
		try {
			// The statement copies the shared statement's result set type and concurrency because
			// the walk below calls last and first. On a forward-only result those calls throw; the
			// exception is logged and the series stays empty.
			ps = statement.getConnection().prepareStatement(query, statement.getResultSetType(), statement.getResultSetConcurrency());
			ps.setString(1, branchName);
			ResultSet rs = ps.executeQuery();
			Day prevDate = null;
			Day startTime = null;
			Day endTime = null;
			Day mapDate = null;
			// The first and last rows give the walk's start and end days, so the rows are expected
			// in ascending date order. With no rows startTime stays null and the loop is skipped.
			if(rs.next()){
				startTime = new Day(rs.getDate(dateColumn));
			 	mapDate = new Day(rs.getDate(dateColumn));
			}
			if(rs.last()){
				endTime = new Day(rs.getDate(dateColumn));
			}
			rs.first();
			// Walk every day in the range; days without commits get a zero point only next to a day with commits
			while(startTime != null && startTime.compareTo(endTime)<= 0){
			    Day date = new Day(rs.getDate(dateColumn));
			    double commitCount =0d;
				if(startTime.compareTo(date) == 0){
					value = rs.getDouble(countColumn);
					s1.add(startTime,value);
					prevDate = date;
					// The cursor moves only when a row's day is consumed, so the current row stays
					// the next day that has commits.
					rs.next();
				}else if((startTime.compareTo(prevDate.next()) == 0) || (startTime.compareTo(date.previous()) == 0)){
					s1.add(startTime,commitCount);
				}
				startTime = (Day)startTime.next();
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
		    // The collection is built after the finally block, so a failed query still returns a
		    // collection holding the possibly empty series.
		    TimeSeriesCollection timeseriescollection = new TimeSeriesCollection();
		    timeseriescollection.addSeries(s1);
		    timeseriescollection.setDomainIsPointsInTime(true);
		    return timeseriescollection;
    }

    private static String tableIdentifier(String name) {
        return "`" + name.replaceAll("`", "``") + "`";
    }

	public String createGraph(String repName, String branchName, int limit, String imageFileName) {
		
		XYDataset dataset = createDataSet(repName, branchName, limit);
		XYItemRenderer r = null;
		JFreeChart chart = ChartFactory.createTimeSeriesChart("","Date","Commits",dataset , true, true,false);
        java.awt.Color backColor = new java.awt.Color(255,250,246);
		chart.setBackgroundPaint(backColor);
		StandardLegend lg = (StandardLegend)chart.getLegend();
		lg.setDisplaySeriesShapes(true);

        XYPlot xyplot = chart.getXYPlot();
		xyplot.setBackgroundPaint(backColor);
		xyplot.setDomainGridlinePaint(java.awt.Color.black);
		xyplot.setRangeGridlinePaint(java.awt.Color.black);
		xyplot.setAxisOffset(new org.jfree.ui.Spacer(org.jfree.ui.Spacer.ABSOLUTE, 5D, 5D, 5D, 5D));
		xyplot.setDomainCrosshairVisible(true);
		xyplot.setRangeCrosshairVisible(true);
        r = xyplot.getRenderer();
		// Styling runs only when the default renderer is a StandardXYItemRenderer. The series-0
		// shape, if it is a rectangle, is resized in place to a 3 by 3 square centred on each
		// point.
		if(r instanceof StandardXYItemRenderer){
		    StandardXYItemRenderer renderer = (StandardXYItemRenderer)r;
		    Shape item = renderer.getSeriesShape(0);
		    
		    if(item instanceof java.awt.geom.Rectangle2D){
		        java.awt.geom.Rectangle2D rect = (java.awt.geom.Rectangle2D)item;
		        rect.setRect(-1.5,-1.5,3,3);
		    }
		    renderer.setToolTipGenerator(new CustomDateCommitToolTipGenerator());
		    renderer.setPlotShapes(true);
		    renderer.setShapesFilled(true);
		    renderer.setItemLabelsVisible(false);
		}
	    DateAxis axis = (DateAxis) xyplot.getDomainAxis();
        axis.setDateFormatOverride(new java.text.SimpleDateFormat("dd-MM-yy"));
        axis.setVerticalTickLabels(true);
		// Integer tick units keep the commits axis from showing fractional counts.
		xyplot.getRangeAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		try{
			String filename = System.getProperty("java.io.tmpdir")+File.separator+imageFileName;
			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
			// Writes a 365 by 365 PNG and returns an image map named branchgrowth, or the empty
			// string if writing fails.
			ChartUtilities.saveChartAsPNG(new File(filename), chart, 365, 365, info);
			return ChartUtilities.getImageMap( "branchgrowth", info );
		}catch(Exception e){
			System.err.println("Exception while writing Image File : Stack Trace as follows ..."); 
			e.printStackTrace();
		}
		return "";	
	}

    public static void main(String []args) {

		BranchGrowthGraph graph = new BranchGrowthGraph();
		String authored_cvs_folder_path = args[0];
		String repname = args[1];
		String tableName = args[2];
		String imageFileName = args[3];
		String dbName = args[4];
		String dbUserName = args[5];
		String branchName = args[6];
		// args[7] must parse as an integer, or parseInt throws NumberFormatException before
		// headless mode is set or any chart is drawn.
		int limit = Integer.parseInt(args[7]);
		System.setProperty("java.awt.headless", "true");
		System.out.println(graph.createGraph(repname, branchName, limit, imageFileName));
	}
}
