package com.quasaren.andop;

import android.content.res.Resources;

import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Builds the renderer and dataset of a line chart. Series i of the dataset is drawn with series
 * renderer i, so the colours, styles and titles given must be in the same order.
 */
public class CommonGraphStuff {
	/** Text sizes in dp, turned into pixels by AdjustFontsToDensity. */
	public static final float CHART_TITLE_TEXT_SIZE = 15f;
	public static final float AXIS_TITLE_TEXT_SIZE = 12f;

	/**
	 * One series renderer per colour; styles must have at least as many entries as colors.
	 */
	public XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		for (int i = 0; i < colors.length; i++) {
			XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setColor(colors[i]);
			seriesRenderer.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(seriesRenderer);
		}
		return renderer;
	}

	/**
	 * One series per title, holding the points (x.get(i)[k], y.get(i)[k]). Both lists must have
	 * an entry per title, and each x array must be as long as its y array.
	 */
	public XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> x,
			List<double[]> y) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < titles.length; i++) {
			XYSeries series = new XYSeries(titles[i]);
			double[] xValues = x.get(i);
			double[] yValues = y.get(i);
			for (int k = 0; k < xValues.length; k++) {
				series.add(xValues[k], yValues[k]);
			}
			dataset.addSeries(series);
		}
		return dataset;
	}

	public static void setChartSettingsStatic(XYMultipleSeriesRenderer renderer,
			String title, String xTitle, String yTitle) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
	}

	/**
	 * The sizes are set from the dp constants rather than multiplied, because a renderer restored
	 * from the saved state comes through here again and would otherwise grow each time.
	 */
	public void AdjustFontsToDensity(XYMultipleSeriesRenderer renderer, Resources resources) {
		float density = resources.getDisplayMetrics().density;
		renderer.setChartTitleTextSize(CHART_TITLE_TEXT_SIZE * density);
		renderer.setAxisTitleTextSize(AXIS_TITLE_TEXT_SIZE * density);
	}
}
