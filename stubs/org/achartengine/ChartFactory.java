// A small stand-in for the achartengine chart library, written for this project, with only the
// members the app calls.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Creates chart views.
 */
public class ChartFactory {
	private ChartFactory() {
	}

	/**
	 * The view keeps the dataset and renderer given here, so later changes to them show after
	 * GraphicalView.repaint().
	 */
	public static GraphicalView getLineChartView(Context context,
			XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
