// A small stand-in for the achartengine chart library, written for this project, with only the
// members the app calls.
package org.achartengine.renderer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * How a whole chart is drawn: one series renderer per series, the titles and their text sizes
 * in pixels. Click handling is left to the view's listeners, so the click flag is only kept.
 */
public class XYMultipleSeriesRenderer implements Serializable {
	private static final long serialVersionUID = 1L;
	private final ArrayList<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private String mChartTitle = "";
	private String mXTitle = "";
	private String mYTitle = "";
	private float mChartTitleTextSize = 15f;
	private float mAxisTitleTextSize = 12f;
	private boolean mClickEnabled = false;

	public synchronized void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public synchronized XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public synchronized int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public String getChartTitle() {
		return mChartTitle;
	}

	public void setChartTitle(String title) {
		mChartTitle = title;
	}

	public String getXTitle() {
		return mXTitle;
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public String getYTitle() {
		return mYTitle;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public float getChartTitleTextSize() {
		return mChartTitleTextSize;
	}

	public void setChartTitleTextSize(float size) {
		mChartTitleTextSize = size;
	}

	public float getAxisTitleTextSize() {
		return mAxisTitleTextSize;
	}

	public void setAxisTitleTextSize(float size) {
		mAxisTitleTextSize = size;
	}

	public void setClickEnabled(boolean enabled) {
		mClickEnabled = enabled;
	}
}
