// A small stand-in for the achartengine chart library, written for this project, with only the
// members the app calls.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A titled list of (x, y) points, kept in the order they were added.
 */
public class XYSeries implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String mTitle;
	private final ArrayList<Double> mX = new ArrayList<Double>();
	private final ArrayList<Double> mY = new ArrayList<Double>();

	public XYSeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public synchronized void add(double x, double y) {
		mX.add(x);
		mY.add(y);
	}

	public synchronized void clear() {
		mX.clear();
		mY.clear();
	}

	public synchronized int getItemCount() {
		return mX.size();
	}

	public synchronized double getX(int index) {
		return mX.get(index);
	}

	public synchronized double getY(int index) {
		return mY.get(index);
	}
}
