/*
 * Draws a CPU or memory percentage time-series chart for one server over a time window and saves
 * it as a PNG. main reads nine command-line arguments and calls getNewConnection, which fills the
 * shared con and stm fields. It then calls createGraph, which gets its points from createDataSet,
 * styles the chart and writes the image. getNewConnection must run first, because createDataSet
 * prepares its query on con. main closes the statement and the connection at the end.
 */
package com.adventnet.cm.cvsmanager;

import java.awt.Color;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.XYDataset;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.Spacer;

/**
* This class creates the cpu and memory utilization graphs of a server.
*/
public class UtilizationGraph {
	
	Connection con = null;
	Statement stm = null;
	/**
	* This method gets a new connection 
	*/
	
	public void getNewConnection(String host , String user , String password , String database) {
		 String driver = "org.gjt.mm.mysql.Driver";
		 String confurl = "jdbc:mysql://"+host+"/"+database;
		 try {
			ConnectDb connection = new ConnectDb();
		  con = connection.getConnection(driver , confurl  , user , password);
		  stm = con.createStatement();		
		 }
		 catch(Exception e) {
		  System.err.println("Exception while getting connection");
		  e.printStackTrace();
		  // Any connection failure ends the whole JVM with status 1, since nothing later can run
		  // without con.
		  System.exit(1);
		 }
	}
	
	/**
	* This method creates the dataset for a graph ,
	* The type argument in the parameter list is used to call the graph which we want ,
	* for exaample if type is "cpu" then cpu utilization graph will be generated.
	*/
	public XYDataset createDataSet( String serverId , String startTime , String endTime , String type) {

		// Each point is keyed by a one-second period, matching the second-level fields read back
		// from the query.
		TimeSeries series = new TimeSeries("" , Second.class);

		String query = null;

		// The type picks only which column is plotted; both queries bind start time, end time and
		// server id in that order.
		if(type.equals("cpu")){
			query = "select second(updatedtime) , minute(updatedtime) , hour(updatedtime), dayofmonth(updatedtime) , month(updatedtime) , year(updatedtime) , cpu_percent from memory_cpu_utilization where  updatedtime >= ? and updatedtime <= ? and  serverid = ?";		
		}
		else if(type.equals("memory")){
			query = "select second(updatedtime) , minute(updatedtime) , hour(updatedtime), dayofmonth(updatedtime) , month(updatedtime) , year(updatedtime) , mem_percent from memory_cpu_utilization where  updatedtime >= ? and updatedtime <= ? and  serverid = ?";		
		}
		PreparedStatement pstm = null;
	    try {
			pstm = con.prepareStatement(query);
			// Both bounds are inclusive and are passed as strings for the database to compare with
			// updatedtime.
			pstm.setString(1, startTime);
			pstm.setString(2, endTime);
			pstm.setString(3, serverId);
			ResultSet res = pstm.executeQuery();
			while(res.next()) {
			// Columns one to six rebuild the timestamp in the argument order of Second's
			// constructor; for example, a row at 14:07:09 becomes Second(9, 7, 14, day, month,
			// year), and column seven is its percentage.
			series.add(new Second(res.getInt(1) ,  res.getInt(2) , res.getInt(3) , res.getInt(4) , res.getInt(5) , res.getInt(6))  ,  res.getDouble(7));
			}
		}
		catch(Exception e) {
		 	System.err.println("Exception while creating dataset : Query executed is "+query);
			e.printStackTrace();
		}
		finally {
			// Closing the statement closes its result set too.
			ConnectionManager.close(pstm);
		}

		TimeSeriesCollection xyDataset = new TimeSeriesCollection();
		xyDataset.addSeries(series);
		xyDataset.setDomainIsPointsInTime(true);
		return xyDataset;
	}	

	/**
	* Creates the Graph after getting a new Dataset , and saves the Graph in the
	* temp folder ..
	*/
	public void createGraph(String serverId , String startTime , String endTime , String type , String pkeyString ) {
		XYDataset xyDataset = createDataSet(serverId , startTime , endTime , type); 
		JFreeChart utilizationChart = null;
		String rangeAxisLabel = null;
		if(type.equals("cpu")) {
			rangeAxisLabel = "%CPU";
		}
		else if(type.equals("memory")) {
			rangeAxisLabel = "%Memory";
		}
		
		// The arguments turn off the legend and URLs and keep tooltips; the title is empty.
		utilizationChart = ChartFactory.createTimeSeriesChart("",  "Time", rangeAxisLabel, xyDataset, false ,  true , false);
		utilizationChart.setBackgroundPaint(Color.white);
		
		XYPlot xyPlot = utilizationChart.getXYPlot();
		xyPlot.setBackgroundPaint(Color.white);
		xyPlot.setDomainGridlinePaint(Color.black);
		xyPlot.setRangeGridlinePaint(Color.black);
		xyPlot.setAxisOffset(new Spacer(Spacer.ABSOLUTE, 5.0D, 5.0D, 5.0D, 5.0D));
		xyPlot.setDomainCrosshairVisible(true);
		xyPlot.setRangeCrosshairVisible(true);
		
		File dir  = new File("tmp");
		if(!dir.exists()){
			dir.mkdirs();
		}
		try{
			// The relative tmp directory is resolved against the working directory; type cpu with
			// pkeyString 42 writes tmp/cpu_utilization_42.png at 350 by 350 pixels.
			ChartUtilities.saveChartAsPNG(new File("tmp"+File.separator+type+"_utilization_"+pkeyString+".png") , utilizationChart, 350, 350); 
		}
		catch(Exception e){
			System.err.println("Exception while writing Image File : Stack Trace as follows ...");
			e.printStackTrace();
		}
	}

	/**
	* Takes the connection and graph arguments from the command line.
	*/
	public static void main (String args[]) {
		UtilizationGraph graph = new UtilizationGraph();
		String host = args[0];
		String user = args[1];
		String password = args[2];
		String database = args[3];
		String pkeyString = args[4];
		String serverId = args[5];
		String startTime = args[6];
		String endTime = args[7];
		String type = args[8];
		// This is set before any chart is built so that AWT rendering works without a display.
		System.setProperty("java.awt.headless", "true");
		graph.getNewConnection(host , user ,password, database);
		graph.createGraph( serverId , startTime ,endTime , type , pkeyString );
		ConnectionManager.close(graph.stm);
		try {
			graph.con.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
