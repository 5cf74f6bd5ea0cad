/*
 * Draws a 3D bar chart of a repository's check-in activity as a PNG and returns an HTML image map
 * for it. createGraph calls createDataSet, which queries the repository's checkins table and
 * groups it by year, month, week or day. The level depends on which of year, month and week are
 * non-zero. createGraph then styles the chart and attaches the inner tooltip, colour and link
 * classes. The tooltip and link classes decode the dash-separated row keys that createDataSet
 * builds. main maps command-line arguments onto one createGraph call and prints the image map.
 */
package com.adventnet.cm.cvsmanager;

import java.awt.Color;
import java.awt.Paint;
import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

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

public class YearwiseReport {

	Connection con = null;
	Statement stm = null;
	Statement stm2 = null;

	/**
	 * Pads to two digits: 5 gives "05", 12 gives "12", 123 stays "123", and zero or any negative
	 * value gives "00".
	 */
	public String getDoubleDigit(int value) {
		String doubleDigit = "00";
		if (value > 0) {
			if (value < 10) {
				doubleDigit = "0" + value;
			} else {
				doubleDigit = "" + value;
			}
		}
		return doubleDigit;
	}

	/**
	 * Wraps the name in backticks and doubles any backtick inside it, so "a`b_checkins" becomes
	 * "`a``b_checkins`".
	 */
	private static String quoteIdentifier(String name) {
		StringBuffer quoted = new StringBuffer("`");
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '`') {
				quoted.append('`');
			}
			quoted.append(c);
		}
		return quoted.append('`').toString();
	}

	/**
	 * Builds one grouped SQL query and loads each result row into the dataset. Column 1 becomes
	 * the row key, column 2 the column key and column 3 the value, so each row key pairs with
	 * exactly one column key, added in the same order.
	 */
	public DefaultCategoryDataset createDataSet(String repositoryName,
			int inputDay, int inputMonth, int inputYear, String graphType,
			int inputWeek) {
		DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
		Statement stmt = null;
		String query = null;
		String keyFormat = null;
		String groupCol = null;
		String condition = null;

		// Counts check-ins for "commitsgraph"; any other type sums net lines, which can be
		// negative when more lines were deleted than added.
		String intProcessing = "count(id)";
		if (!graphType.equals("commitsgraph")) {
			intProcessing = "sum(lines_added - lines_deleted)";
		}

		// Week is tested first, so a week view also needs inputMonth, because its condition reuses
		// the month prefix.
		if (inputWeek != 0) {
			keyFormat = "date_format(checkindate,'%Y-%m-%U-%d')";
			query = "date_format(checkindate, '%d')";
			groupCol = "date";
			// MySQL '%U' numbers weeks from 00 with Sunday as the first day, so adding 1 makes
			// weeks 1-based. For example, inputWeek 10 matches dates whose '%U' is "09".
			condition = "checkindate like '" + inputYear + "-"
					+ getDoubleDigit(inputMonth) + "-%' and date_format(checkindate, '%U') + 1 = "
					+ inputWeek;
		} else if (inputMonth != 0) {
			keyFormat = "date_format(checkindate,'%Y-%m-%U')";
			query = "date_format(checkindate,'%U') + 1";
			groupCol = "week";
			condition = "checkindate like '" + inputYear + "-"
					+ getDoubleDigit(inputMonth) + "-%'";
		} else if (inputYear != 0) {
			keyFormat = "date_format(checkindate,'%Y-%m')";
			query = "date_format(checkindate,'%m')";
			groupCol = "month";
			condition = "checkindate like '" + inputYear + "-%'";
		} else {
			keyFormat = "date_format(checkindate,'%Y')";
			query = "date_format(checkindate,'%Y')";
			groupCol = "year";
			condition = "";
		}

		String tableName = quoteIdentifier(repositoryName + "_checkins");
		query = "select " + keyFormat + ", " + query + " as " + groupCol + ", "
				+ intProcessing + " from " + tableName;
		// The all-years case has an empty condition, so no where clause is added.
		if (condition != null && condition.trim().length() > 0) {
			query = query + " where " + condition;
		}
		query = query + " group by " + groupCol + " order by " + groupCol;

		try {
			stmt = ConnectionManager.getStatement();
			ResultSet rs = stmt.executeQuery(query);
			while (rs.next()) {
				String key = rs.getString(1);
				String key1 = rs.getString(2);
				dataSet.addValue(rs.getDouble(3), key, key1);
			}
		} catch (Exception exp) {
			System.err.println("Exception while creating dataset : Query executed is "
							+ query);
			exp.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataSet;
	}

	/**
	 * Titles the chart from the deepest level given. For example, year 2005, month 3 and week 10
	 * yield " Year 2005-Mar - Week 10" with x axis "Date(s)". Any graph type other than the two
	 * named leaves the y-axis label null.
	 */
	public String createGraph(String repositoryName, int inputDay,
			int inputMonth, int inputYear, String graphType, int inputWeek,
			String outputPath, int noOfYears) {
		int chartHeight = 200;
		int chartWidth = 360;
		DefaultCategoryDataset dataSet = this.createDataSet(repositoryName, inputDay, inputMonth, inputYear, graphType, inputWeek);
		String yAxis = null;
		String xAxis = null;
		String title = null;

		if (graphType.equals("commitsgraph")) {
			yAxis = "Commits";
		} else if (graphType.equals("codechangesgraph")) {
			yAxis = "Lines Changed";
		}

		// Year wise graph
		if (inputYear == 0) {
			title = "";
			xAxis = "Year(s)";
		}

		// Month wise graph
		if (inputYear != 0) {
			title = " Year " + inputYear;
			xAxis = "Month(s)";
		}

		// Week wise graph
		if (inputYear != 0 && inputMonth != 0) {
			// Only the month name is formatted with "MMM", so the year passed here does not appear
			// in the title.
			Date date = new Date(inputYear, inputMonth - 1, 1);
			SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
			title = title + "-" + monthFormat.format(date);
			xAxis = "Week(s)";
		}

		// Day wise graph
		if (inputYear != 0 && inputMonth != 0 && inputWeek != 0) {
			title = title + " - Week " + inputWeek;
			xAxis = "Date(s)";
		}

		// The trailing flags turn off the legend and turn on tooltips and URLs, which the
		// renderer's generators below depend on.
		JFreeChart chart = ChartFactory.createBarChart3D(title, xAxis, yAxis, dataSet, PlotOrientation.VERTICAL, false, true, true);

		Color chartColor = new Color(0xff, 0xfa, 0xf6);
		chart.setBackgroundPaint(chartColor);
		CategoryPlot plot = chart.getCategoryPlot();
		plot.setNoDataMessage("No Data Available");
		plot.setDomainGridlinePaint(Color.black);
		plot.setRangeGridlinePaint(Color.black);
		plot.setBackgroundPaint(chartColor);
		plot.setForegroundAlpha(1.0f);

		CategoryAxis3D axis = (CategoryAxis3D) plot.getDomainAxis();

		axis.setLowerMargin(0.02);
		axis.setUpperMargin(0.02);
		axis.setCategoryMargin(0.10);
		axis.setCategoryLabelPositionOffset(1);
		axis.setMaxCategoryLabelWidthRatio(10f);
		axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 8));
		// Integer tick units keep counts from showing fractional ticks.
		plot.getRangeAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		Paint[] colors = new Paint[]{new Color(253, 195, 2),
				new Color(0, 172, 0),
				new Color(63, 104, 193),
				new Color(252, 105, 7),
				new Color(34, 159, 247)
		};
		CustomRenderer renderer = new CustomRenderer(colors);

		renderer.setMaxBarWidth(0.05);
		renderer.setDrawBarOutline(false);

		// Links are added only when noOfYears is non-zero. Weekly commit graphs open a per-day
		// popup; every other case links back to graphgeneration.jsp for the next level down.
		if (noOfYears != 0) {
			if(graphType.equals("commitsgraph") && inputWeek != 0){
				renderer.setItemURLGenerator(new CustomURLGenerator("../activitybyday.php?repname=" + repositoryName, true));
			}else{
				renderer.setItemURLGenerator(new CustomURLGenerator("graphgeneration.jsp?repname=" + repositoryName + "&graph=" + graphType, false));
			}
		}

		renderer.setToolTipGenerator(new CustomToolTipGenerator(yAxis));

		plot.setRenderer(renderer);

		File tmpDir = new File("tmp");
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}

		try {
			// The PNG goes under the JVM temp directory, so outputPath is relative to it.
			String file = System.getProperty("java.io.tmpdir") + File.separator + outputPath;

			ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
			ChartUtilities.saveChartAsPNG(new File(file), chart, chartWidth, chartHeight, info);
			// The image map is named after graphType and built from the entities collected while
			// saving. On any failure the method returns "".
			return ChartUtilities.getImageMap(graphType, info);
		} catch (Exception exce) {
			System.err.println("Exception while writing Image File : Stack Trace as follows ...");
			exce.printStackTrace();
		}
		return "";
	}

	/**
	 * Arguments 0 to 7 are always read. The argument count then decides the view: 9 adds noOfYears
	 * for the all-years view, 10 adds year and month, and 11 adds year, month and week. With 10 or
	 * 11 arguments noOfYears stays 0, so the chart gets no links.
	 */
	public static void main(String[] arg) {
		YearwiseReport report = new YearwiseReport();

		int day = 1;
		String repName = arg[0];
		String outputPath = arg[1];
		String jfiName = arg[2];
		String userName = arg[3];
		String userNames = arg[4];
		String user = arg[5];
		int checkinComment = Integer.parseInt(arg[6]);
		String graphType = arg[7];

		int noofYears = 0;
		int year = 0;
		int month = 0;
		int week = 0;

		if (arg.length == 9) {
			noofYears = Integer.parseInt(arg[8]);
		}
		if (arg.length == 10) {
			year = Integer.parseInt(arg[8]);
			month = Integer.parseInt(arg[9]);
		}
		if (arg.length == 11) {
			year = Integer.parseInt(arg[8]);
			month = Integer.parseInt(arg[9]);
			week = Integer.parseInt(arg[10]);
			if (!graphType.equals("commitsgraph")) {
				day = 0;
			}
		}
		// Headless mode must be set before any chart drawing so AWT works without a display.
		System.setProperty("java.awt.headless", "true");
		System.out.println(report.createGraph(repName, day, month, year, graphType, week, outputPath, noofYears));
	}

	class CustomToolTipGenerator implements CategoryToolTipGenerator {

		String toolText = "";

		public CustomToolTipGenerator(String text) {
			toolText = text;
		}

		/**
		 * Generates a tool tip text item.
		 *
		 * @param dataset  the dataset.
		 * @param row 	   the row index (zero-based).
		 * @param column   the column index (zero-based).
		 *
		 * @return The tool tip text.
		 */
		public String generateToolTip(CategoryDataset dataset, int row,
				int column) {

			String tooltip = "";

			// Reads the row key at the column's index, which matches because createDataSet adds
			// one row key per column in order. A day key like "2005-03-09-27" yields "Year = 2005
			// :: Month = 03 :: Week = 10 :: Day = 27".
			String key = (String) dataset.getRowKey(column);
			StringTokenizer st = new StringTokenizer(key, "-");
			int elementNo = 0;
			String value = null;

			while (st.hasMoreTokens()) {
				value = st.nextToken();
				if (elementNo == 0) {
					tooltip = "Year = " + value;
				} else if (elementNo == 1) {
					tooltip += " :: " + "Month = " + value;
				} else if (elementNo == 2) {
					// The key's third token is the raw '%U' value, so adding 1 matches the 1-based
					// week in the query. If parsing fails, the week shows as "00".
					int week = 0;
					try {
						week = Integer.parseInt(value) + 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
					tooltip += " :: " + "Week = " + getDoubleDigit(week);
				} else if (elementNo == 3) {
					tooltip += " :: " + "Day = " + value;
				}
				elementNo++;
			}

			// The integer format rounds and applies locale grouping, for example 1234.0 becomes
			// "1,234" in an English locale.
			Number scoreValue = dataset.getValue(row, column);
			tooltip += " :: " + toolText + " = "
					+ NumberFormat.getIntegerInstance().format(scoreValue);

			return tooltip;
		}
	}

	class CustomRenderer extends BarRenderer3D {

		private Paint[] colors;

		public CustomRenderer(Paint[] sliceColors) {
			this.colors = sliceColors;
		}

		public Paint getItemPaint(int row, int column) {
			// Colours cycle by column, so in a twelve-month view column 7 gets colors[2] and
			// column 5 wraps back to the first colour.
			return this.colors[column % this.colors.length];
		}
	}

	class CustomURLGenerator extends StandardCategoryURLGenerator {

		private String url = "";
		private boolean popup = false;

		public CustomURLGenerator(String url) {
			this.url = url;
			this.popup = false;
		}

		public CustomURLGenerator(String url, boolean popup) {
			this.url = url;
			this.popup = popup;
		}

		/**
		 * Creates the URL to be sent.
		 *
		 * @param dataset  the dataset.
		 * @param row  	   the row index.
		 * @param column   the column index.
		 *
		 * @return The URL.
		 */
		public String generateURL(CategoryDataset dataset, int row, int column) {

			// If the value represented is 0, then there should be no URL generation

			Number value = dataset.getValue(row, column);
			// Bars with a zero value get an empty string in place of a URL.
			if (value.intValue() == 0) {
				return "";
			}

			String tempUrl = null;
			// Tokens append year, month, week and day parameters in turn. For example, key
			// "2005-03-09" gives "...&year=2005&month=03&week=10".
			String key = (String) dataset.getRowKey(column);
			StringTokenizer st = new StringTokenizer(key, "-");
			String checkinDate = "";
			String value1 = null;
			String rowDelim = "&";
			if (st.hasMoreTokens()) {
				value1 = st.nextToken();
				tempUrl = url + rowDelim + "year=" + value1;
				checkinDate = value1;
			}
			if (st.hasMoreTokens()) {
				value1 = st.nextToken();
				tempUrl = tempUrl + rowDelim + "month=" + value1;

				checkinDate = checkinDate + "-" + value1;
			}
			// The week token becomes a 1-based URL parameter but is left out of checkinDate, which
			// keeps only year, month and day.
			if (st.hasMoreTokens()) {
				value1 = st.nextToken();
				int week = 0;
				try {
					week = Integer.parseInt(value1) + 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
				tempUrl = tempUrl + rowDelim + "week="
						+ getDoubleDigit(week);
			}

			if (st.hasMoreTokens()) {
				value1 = st.nextToken();
				tempUrl = tempUrl + rowDelim + "day=" + value1;
				checkinDate = checkinDate + "-" + value1;

			}

			// Popup mode discards the parameter URL and calls openWindow with the base URL plus
			// checkindate, for example "checkindate=2005-03-27".
			if (popup) {
				tempUrl = "javascript:openWindow('" + url + rowDelim + "checkindate=" + checkinDate + "','CommitsReport')";
			}

			return tempUrl;
		}
	}
}
