/*
 * Formats a chart tool-tip for one XY point, reading x as epoch milliseconds shown as a
 * day-month-year date and y as a count.
 */
package com.adventnet.cm.cvsmanager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.XYDataset;

class CustomDateCommitToolTipGenerator  implements XYToolTipGenerator {

	public String generateToolTip(XYDataset xydataset, int series, int item) {
			Number x = xydataset.getXValue(series, item);
			Number y = xydataset.getYValue(series, item);
			Date date = new Date();
			date.setTime(x.longValue());
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
			// The count is truncated, not rounded: a y of 4.7 prints as 4.
			return "( "+y.intValue() + " , " + df.format(date) + " )";
	}
	
} //End of Class
