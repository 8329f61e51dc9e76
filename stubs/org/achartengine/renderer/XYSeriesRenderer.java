// A small stand-in for the achartengine chart library, written for this project, with only the
// members the app calls.
package org.achartengine.renderer;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

/**
 * How one series is drawn: its line colour (ARGB) and line width in pixels. The point style is
 * only kept; every series is drawn as a plain line.
 */
public class XYSeriesRenderer implements Serializable {
	private static final long serialVersionUID = 1L;
	private int mColor = 0xFF0000FF;
	private float mLineWidth = 1f;
	private PointStyle mPointStyle = PointStyle.POINT;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}
}
