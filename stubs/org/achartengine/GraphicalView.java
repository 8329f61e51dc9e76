// A small stand-in for the achartengine chart library, written for this project, with only the
// members the app calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws every series of the dataset as a line through its points, in the colour and line width
 * of the series renderer with the same index, on a black background with the chart title, the
 * axis titles and the two axes. Both axes span the minimum to the maximum of all points.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	/**
	 * Redraws the chart from the current dataset and renderer.
	 */
	public void repaint() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.BLACK);
		float titleSize = mRenderer.getChartTitleTextSize();
		float axisSize = mRenderer.getAxisTitleTextSize();
		float pad = axisSize / 2;
		float left = axisSize * 1.5f + pad;
		float top = titleSize * 1.5f + pad;
		float right = getWidth() - pad;
		float bottom = getHeight() - axisSize * 1.5f - pad;
		if (right <= left || bottom <= top)
			return;

		// Titles
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.LTGRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		drawText(canvas, mRenderer.getChartTitle(), getWidth() / 2f, titleSize * 1.2f, titleSize);
		drawText(canvas, mRenderer.getXTitle(), (left + right) / 2, getHeight() - pad, axisSize);
		canvas.save();
		canvas.rotate(-90, axisSize * 1.2f, (top + bottom) / 2);
		drawText(canvas, mRenderer.getYTitle(), axisSize * 1.2f, (top + bottom) / 2, axisSize);
		canvas.restore();

		// Axes
		mPaint.setStrokeWidth(1f);
		canvas.drawLine(left, top, left, bottom, mPaint);
		canvas.drawLine(left, bottom, right, bottom, mPaint);

		// The range of all points. A flat range is widened so the scaling never divides by zero.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		XYSeries[] allSeries = mDataset.getSeries();
		for (XYSeries series : allSeries) {
			for (int i = 0; i < series.getItemCount(); i++) {
				minX = Math.min(minX, series.getX(i));
				maxX = Math.max(maxX, series.getX(i));
				minY = Math.min(minY, series.getY(i));
				maxY = Math.max(maxY, series.getY(i));
			}
		}
		if (minX > maxX)
			return;
		if (maxX - minX == 0) {
			minX -= 0.5;
			maxX += 0.5;
		}
		if (maxY - minY == 0) {
			minY -= 0.5;
			maxY += 0.5;
		}
		double xScale = (right - left) / (maxX - minX);
		double yScale = (bottom - top) / (maxY - minY);

		// Series i without a series renderer i is not drawn.
		mPaint.setStyle(Paint.Style.STROKE);
		int count = Math.min(allSeries.length, mRenderer.getSeriesRendererCount());
		for (int s = 0; s < count; s++) {
			XYSeries series = allSeries[s];
			XYSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(s);
			mPaint.setColor(seriesRenderer.getColor());
			mPaint.setStrokeWidth(seriesRenderer.getLineWidth());
			mPath.reset();
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = (float) (left + (series.getX(i) - minX) * xScale);
				float y = (float) (bottom - (series.getY(i) - minY) * yScale);
				if (i == 0)
					mPath.moveTo(x, y);
				else
					mPath.lineTo(x, y);
			}
			canvas.drawPath(mPath, mPaint);
		}
	}

	private void drawText(Canvas canvas, String text, float x, float y, float size) {
		if (text == null || text.length() == 0)
			return;
		mPaint.setTextSize(size);
		canvas.drawText(text, x, y, mPaint);
	}
}
