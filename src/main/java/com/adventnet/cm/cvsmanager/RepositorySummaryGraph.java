/*
 * Counts commits per repository from a MySQL database and draws them as a horizontal 3D bar chart
 * PNG, plus an HTML image map that carries the tooltips. createGraph gets its data from
 * createDataSet, which reads each repository name and counts the rows in that repository's
 * checkins table. Each repository becomes one category in a single unnamed series, and its bar
 * colour comes from its position in a fixed palette. main runs the whole chain from five
 * command-line arguments.
 */
package com.adventnet.cm.cvsmanager;

import java.awt.Color;
import java.awt.Paint;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.Statement;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.OverLIBToolTipTagFragmentGenerator;
import org.jfree.chart.imagemap.StandardURLTagFragmentGenerator;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.BarRenderer3D;
import org.jfree.data.CategoryDataset;
import org.jfree.data.DefaultCategoryDataset;

/**This class used to create a 3D Bar Chart for Repository summary. This class contains the method to get number of commits per repository*/
public class RepositorySummaryGraph{
	/**
	 * Returns null if the failure comes before the dataset is built; otherwise it returns whatever
	 * categories were added before any error.
	 */
	public DefaultCategoryDataset createDataSet(String dbhost,String dbuser,String dbpass,String dbname){
		DefaultCategoryDataset dataset = null;
		Statement st = null;
		Statement st2 = null;
		try{
			String dshost = "jdbc:mysql://"+dbhost+"/"+dbname;
			ConnectionManager.createConnection("org.gjt.mm.mysql.Driver", dshost, dbuser, dbpass);
			st = ConnectionManager.getStatement();
			// A second statement is needed because running the count query on st would close the
			// ResultSet rs that is still being read.
			st2 = ConnectionManager.getStatement();
			dataset = new DefaultCategoryDataset();
			ResultSet rs = st.executeQuery("select repname from repository");
			while(rs.next()){
				int commits = 0;
				String  repname= rs.getString(1);
				// A repository whose tables are not made yet counts 0, and the others are still counted.
				try{
				// The table name is built from the repository name, so repository "core" is
				// counted from table core_checkins.
				ResultSet rs1 = st2.executeQuery("select count(id) from "+repname+"_checkins");
				if(rs1.next()){
			   		commits = rs1.getInt(1);
			   	}
				}catch(Exception e){
					e.printStackTrace();
				}
			   	// The empty row key puts all repositories in one series, one column per repository
			   	// name, and the renderer and tooltip both index by that column.
			   	dataset.addValue(commits,"",repname);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			ConnectionManager.close(st);
			ConnectionManager.close(st2);
		}
		return dataset;
    }

    public void createGraph(String dbhost,String dbuser,String dbpass,String dbname,String rootpath){
        String title = "";
        // Horizontal orientation puts repository names on the vertical axis; the flags turn the
        // legend off and turn on the tooltips and URLs that the image map needs.
        JFreeChart chart = ChartFactory.createBarChart3D(title,null,"commits",createDataSet(dbhost,dbuser,dbpass,dbname),PlotOrientation.HORIZONTAL,false,true,true);
        Color c = new Color(251, 251, 244);
        chart.setBackgroundPaint(c);
        CategoryPlot plot = chart.getCategoryPlot();
        plot.setNoDataMessage("No Data Available");
        plot.setDomainGridlinePaint(Color.black);
        plot.setRangeGridlinePaint(Color.black);
        plot.setBackgroundPaint(c);
        CategoryAxis3D axis = (CategoryAxis3D) plot.getDomainAxis();
        axis.setLabelAngle(0.6);
        axis.setLowerMargin(0.02);
        axis.setUpperMargin(0.02);
        axis.setMaxCategoryLabelWidthRatio(10f);
        axis.setCategoryLabelPositionOffset(1);
        NumberAxis valueAxis = (NumberAxis )plot.getRangeAxis();
        // Integer tick units keep the commit axis from showing fractional counts.
        valueAxis.setStandardTickUnits( NumberAxis.createIntegerTickUnits() );
        Paint color[] = {new Color(253, 195, 2),new Color(0, 172, 0),new Color(63, 104, 193),new Color(252, 105, 7),new Color(34, 159, 247)};
        CustomRenderer renderer = new CustomRenderer(this,color);
        renderer.setMaxBarWidth(0.05);
        renderer.setDrawBarOutline(false);
        renderer.setToolTipGenerator(new CustomToolTipGenerator());
        plot.setRenderer(renderer);
        // Both output files go under tmp, relative to the working directory, which is created here
        // if absent.
        String tmpPath = "tmp";
		File tmp = new File(tmpPath);
		if(!tmp.exists()){
			tmp.mkdirs();
		}
        String filename = "tmp/repository_summary_"+rootpath+"_graph.png";
		try {
			final ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
			final File file1 = new File(filename);
			// info gathers the bar areas during rendering, and getImageMap turns them into the map
			// named repository_summary.
			ChartUtilities.saveChartAsPNG(file1, chart, 300, 350, info);
			String tooltip = ChartUtilities.getImageMap( "repository_summary" , info,
                    new OverLIBToolTipTagFragmentGenerator(),
                    new StandardURLTagFragmentGenerator() );
             // The map file uses the same rootpath naming as the PNG.
             File file = new File("tmp"+File.separator+"repository_summary_"+rootpath+"_map.txt");
             FileOutputStream fos = new FileOutputStream(file);
             fos.write(tooltip.getBytes());
             fos.flush();
             fos.close();
		}catch(Exception exp){
			System.err.println("Exception while writing Image File : Stack Trace as follows ...");
			exp.printStackTrace();
		}
    }

    public static void main(String a[]){
    	// Expects host, user, password, database name and the rootpath used in output file names,
    	// in that order.
    	String dbhost = a[0];
    	String dbuser = a[1];
    	String dbpass = a[2];
    	String dbname = a[3];
    	String rootpath = a[4];
    	// Headless mode is set before any chart is built, so rendering works without a display.
    	System.setProperty("java.awt.headless", "true");
    	RepositorySummaryGraph rsg = new RepositorySummaryGraph();
    	rsg.createGraph(dbhost,dbuser,dbpass,dbname,rootpath);
    }
  static class CustomRenderer extends BarRenderer3D{
		private Paint[] colors;
		private final RepositorySummaryGraph owner;
		public CustomRenderer(RepositorySummaryGraph graph, final Paint[] colors) {
			owner = graph;
			this.colors = colors;
		}
		/**
		 * Colour depends only on the column and cycles the five-colour palette: the sixth
		 * repository (column 5) gets 5 % 5 = 0, the first colour.
		 */
		public Paint getItemPaint(final int row, final int column) {
			return this.colors[column % this.colors.length];
		}
		public Paint getItemOutlinePaint(int row,int column){
			return this.colors[column % this.colors.length];
		}
	}
    class CustomToolTipGenerator implements CategoryToolTipGenerator{
		public String generateToolTip(CategoryDataset data,int row,int column){
			// The tooltip shows the repository name, which is the column key set in createDataSet.
			return (String)data.getColumnKey(column);
		}
	}
}
