// A small stand-in for the achartengine chart library, written for this project, with only the
// members the app calls.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The series of one chart. Series i is drawn with series renderer i of the chart's renderer.
 */
public class XYMultipleSeriesDataset implements Serializable {
	private static final long serialVersionUID = 1L;
	private final ArrayList<XYSeries> mSeries = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}

	public synchronized int getSeriesCount() {
		return mSeries.size();
	}

	public synchronized XYSeries[] getSeries() {
		return mSeries.toArray(new XYSeries[mSeries.size()]);
	}
}
